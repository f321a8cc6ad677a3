// Stand-in for the Facebook SDK's callback manager: no Facebook sign-in screen is started here, so no
// result comes back through onActivityResult; LoginManager reports to the registered callback itself.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Always false in this stub, whereas the SDK's manager passes the result on to
                    // the registered callbacks.
                    return false;
                }
            };
        }
    }
}
