// Stand-in for the Facebook SDK's login: no Facebook service runs here. It signs in the account set
// on this device by setAccount (a test's own call, like an account added to the Facebook app) and
// reports, on the main looper, success with a token for it, or a cancel when none is set.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import org.json.JSONObject;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private static JSONObject account;
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    /** The account signed in on this device (id, name, email, gender, birthday), or null for none. */
    public static void setAccount(JSONObject deviceAccount) {
        account = deviceAccount;
    }

    /**
     * The callback manager is ignored in this stub, whereas the SDK ties the callback to it and
     * reports through its onActivityResult.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> loginCallback) {
        callback = loginCallback;
    }

    /**
     * The activity and permissions are ignored in this stub and no sign-in screen starts, whereas
     * the SDK opens its own login screen asking for those permissions.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final JSONObject signedIn = account;
        final FacebookCallback<LoginResult> to = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (signedIn == null) {
                    to.onCancel();
                } else {
                    to.onSuccess(new LoginResult(new AccessToken(signedIn)));
                }
            }
        });
    }
}
