// Stand-in for the Facebook SDK: no Facebook service runs here; it only keeps the application
// context given to sdkInitialize.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    private static Context applicationContext;

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    /**
     * Null before sdkInitialize in this stub, whereas the SDK throws when it has not been
     * initialized.
     */
    public static Context getApplicationContext() {
        return applicationContext;
    }
}
