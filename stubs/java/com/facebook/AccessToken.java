// Stand-in for the Facebook SDK's access token: no Facebook service issues it; it stands for the
// account signed in on this device (LoginManager.setAccount).
package com.facebook;

import org.json.JSONObject;

/**
 * Built from an account JSONObject in this stub, unlike the Facebook SDK, whose token is made from
 * a token string, an application id and a user id.
 */
public class AccessToken {
    final JSONObject account;

    public AccessToken(JSONObject account) {
        this.account = account;
    }
}
