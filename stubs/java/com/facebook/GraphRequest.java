// Stand-in for the Facebook SDK's Graph API request: no Facebook service runs here; the "me" request
// answers, on the main looper, with the fields asked for ("id,name" by default) from the account the
// token stands for.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Returns nothing in this stub, whereas the SDK's executeAsync returns a
     * GraphRequestAsyncTask. A JSONException here is thrown as a FacebookException on the main
     * looper rather than reported through the response's error. Fields that the account lacks are
     * left out of the object.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.onCompleted(new JSONObject(accessToken.account,
                            parameters.getString("fields", "id,name").split(",")), new GraphResponse());
                } catch (JSONException e) {
                    throw new FacebookException();
                }
            }
        });
    }
}
