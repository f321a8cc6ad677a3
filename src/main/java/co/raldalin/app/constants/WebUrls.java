package co.raldalin.app.constants;

public class WebUrls {
    public static final String LOGIN_URL = "http://www.server.example/app/loginv1.php";

    public static final String FB_LOGIN = "http://www.server.example/app/fb_signup.php";

    public static final String REGISTER = "http://www.server.example/app/cash_registerv1.php";

    public static final String OFFERS = "http://www.server.example/app/homev3.php";

    public static final String PROFILE_DETAILS = "http://www.server.example/app/profile_details.php";

    public static final String MOBILE_VERIFY = "http://www.server.example/app/verifycodev1.php";

    public static final String APP_CLICK = "http://www.server.example/app/app_click.php";

    public static final String CODE_RESEND = "http://www.server.example/app/resend.php";

    public static final String APP_INSTALLED = "http://www.server.example/app/install.php";

    public static final String APP_UNINSTALLED = "http://www.server.example/app/uninstall.php";

    public static final String SAVE_REFERRER = "http://www.server.example/app/app_install.php";

    public static final String SAVE_NOTIFICATIONS = "http://www.server.example/app/save_notifications.php";

    public static final String VIEW_NOTIFICATIONS = "http://www.server.example/app/notifications.php";

    public static final String RECHARGE_URL = "http://www.server.example/app/recharge_success.php";

    public static final String UPDATE_PROFILE = "http://www.server.example/app/update_profile.php";

    public static final String FORGOT_PASSWORD = "http://www.server.example/app/forgotpassword.php";

    public static final String QUIZ = "http://www.server.example/app/quiz_questions.php";

    public static final String QUIZ_SUBMIT = "http://www.server.example/app/quiz_submitv1.php";

    public static final String WALLET_HISTORY = "http://www.server.example/app/wallet_historyv1.php";

    public static final String GET_REFER_DATA = "http://www.server.example/app/refernearn.php";

    public static final String GET_POINTS = "http://www.server.example/app/total_points.php";

    public static final String REDEEM = "http://www.server.example/app/redeem_options.php";

    public static final String REDEEM_INFO = "http://www.server.example/app/redeem_details.php";

    public static final String LOC_UPDATE = "http://www.server.example/app/save_location.php";

    public static final String DAILY_CREDITS = "http://www.server.example/app/daily_creditsv1.php";

    public static final String CLAIM_CREDITS = "http://www.server.example/app/claim_creditsv1.php";

    public static final String RECHARGE_HISTORY = "http://www.server.example/app/recharge_historyv1.php";

    public static final String UPDATE_PASSWORD = "http://www.server.example/app/savepassword.php";

    public static final String EDIT_MOBILE = "http://www.server.example/app/editmobilev1.php";

    public static final String SPIN_INFO = "http://www.server.example/app/status_spinner.php";

    public static final String SPIN_ADD = "http://www.server.example/app/add_spinner.php";

    public static final String SHARE_AND_EARN = "http://www.server.example/app/share_and_earn.php";

    public static final String CONTEST = "http://www.server.example/app/contestv2.php";

    public static final String CONTEST_UPDATE = "http://www.server.example/app/contest_updatev1.php";

    public static final String NETWORK_OPERATOR = "http://www.server.example/app/network.php";

    public static final String NETWORK_OPERATORS = "http://www.server.example/app/operators.php";

    public static final String IN_PROGRESS = "http://www.server.example/app/inprogress.php";

    public static final String APP_RETAIN = "http://www.server.example/app/app_retainv1.php";

    public static final String UPLOAD_CONTACTS = "http://www.server.example/app/upload_contacts.php";

    public static final String GET_COUNTRY = "http://www.server.example/app/get_country.php";

    public static final String GCM_UPDATE = "http://www.server.example/app/gcm_ids.php";

    public static final String VIDEO_POSTBACK = "http://www.server.example/app/return_response_videos4.php";

}
