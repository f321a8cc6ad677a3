/*
 * Holds the fixed field keys, intent action, log tag, sender id and server timeout that other
 * classes read as static constants.
 */
package co.raldalin.app.constants;

public class AppConstants {
    public static final String FIELD_REGISTRATION_ID = "registration_id";
    public static final String FIELD_MESSAGE = "msg";
    public static final String ACTION_ON_REGISTERED = "co.cashninja.app.gcm_client.ON_REGISTERED";
    public static final String TAG = "cashninjagcm";
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final int SERVER_TIMEOUT = 60000;
}
