/*
 * Collects every server endpoint the app calls as a static string. All of them share one host and
 * one path prefix. Callers hand these constants to an HTTP client, as the receivers do with a
 * client wrapped by AuthUtils. Because each address is written out in full, moving to another
 * server means changing every entry here.
 */
package co.raldalin.app.constants;

public class WebUrls {
    public static final String LOGIN_URL = "https://www.server.example/app/loginv1.php";

    public static final String FB_LOGIN = "https://www.server.example/app/fb_signup.php";

    public static final String REGISTER = "https://www.server.example/app/cash_registerv1.php";

    public static final String OFFERS = "https://www.server.example/app/homev3.php";

    public static final String PROFILE_DETAILS = "https://www.server.example/app/profile_details.php";

    public static final String MOBILE_VERIFY = "https://www.server.example/app/verifycodev1.php";

    public static final String APP_CLICK = "https://www.server.example/app/app_click.php";

    public static final String CODE_RESEND = "https://www.server.example/app/resend.php";

    /**
     * InstallReceiver posts here when a package is added, sending the user's id, the package name
     * and the stored mobile number. The reply is ignored either way, so the server gets no second
     * chance at an install it failed to record.
     */
    public static final String APP_INSTALLED = "https://www.server.example/app/install.php";

    /**
     * Receives uninstall reports from two paths: live from InstallReceiver, and replayed from the
     * local queue by NetworkChangeReceiver with the time the row was stored. The replay path
     * depends on the JSON reply carrying a package field, because that value picks which queued
     * rows are deleted. Changing this reply's shape would leave rows queued and resent on every
     * reachable network change.
     */
    public static final String APP_UNINSTALLED = "https://www.server.example/app/uninstall.php";

    /**
     * This endpoint is separate from APP_INSTALLED and receives different calls, so the two
     * constants must not be swapped.
     */
    public static final String SAVE_REFERRER = "https://www.server.example/app/app_install.php";

    public static final String SAVE_NOTIFICATIONS = "https://www.server.example/app/save_notifications.php";

    public static final String VIEW_NOTIFICATIONS = "https://www.server.example/app/notifications.php";

    public static final String RECHARGE_URL = "https://www.server.example/app/recharge_success.php";

    public static final String UPDATE_PROFILE = "https://www.server.example/app/update_profile.php";

    public static final String FORGOT_PASSWORD = "https://www.server.example/app/forgotpassword.php";

    public static final String QUIZ = "https://www.server.example/app/quiz_questions.php";

    public static final String QUIZ_SUBMIT = "https://www.server.example/app/quiz_submitv1.php";

    public static final String WALLET_HISTORY = "https://www.server.example/app/wallet_historyv1.php";

    public static final String GET_REFER_DATA = "https://www.server.example/app/refernearn.php";

    public static final String GET_POINTS = "https://www.server.example/app/total_points.php";

    public static final String REDEEM = "https://www.server.example/app/redeem_options.php";

    public static final String REDEEM_INFO = "https://www.server.example/app/redeem_details.php";

    public static final String LOC_UPDATE = "https://www.server.example/app/save_location.php";

    public static final String DAILY_CREDITS = "https://www.server.example/app/daily_creditsv1.php";

    public static final String CLAIM_CREDITS = "https://www.server.example/app/claim_creditsv1.php";

    public static final String RECHARGE_HISTORY = "https://www.server.example/app/recharge_historyv1.php";

    public static final String UPDATE_PASSWORD = "https://www.server.example/app/savepassword.php";

    public static final String EDIT_MOBILE = "https://www.server.example/app/editmobilev1.php";

    public static final String SPIN_INFO = "https://www.server.example/app/status_spinner.php";

    public static final String SPIN_ADD = "https://www.server.example/app/add_spinner.php";

    public static final String SHARE_AND_EARN = "https://www.server.example/app/share_and_earn.php";

    public static final String CONTEST = "https://www.server.example/app/contestv2.php";

    public static final String CONTEST_UPDATE = "https://www.server.example/app/contest_updatev1.php";

    public static final String NETWORK_OPERATOR = "https://www.server.example/app/network.php";

    public static final String NETWORK_OPERATORS = "https://www.server.example/app/operators.php";

    public static final String IN_PROGRESS = "https://www.server.example/app/inprogress.php";

    public static final String APP_RETAIN = "https://www.server.example/app/app_retainv1.php";

    public static final String UPLOAD_CONTACTS = "https://www.server.example/app/upload_contacts.php";

    public static final String GET_COUNTRY = "https://www.server.example/app/get_country.php";

    public static final String GCM_UPDATE = "https://www.server.example/app/gcm_ids.php";

    public static final String VIDEO_POSTBACK = "https://www.server.example/app/return_response_videos4.php";

}
