package com.sytaren.alerty.comm;

/**
 * Server endpoints; entries are either full URLs or paths relative to URL_ALERTY, and those with
 * format specifiers must be filled by String.format before use.
 */
public class URIConstantsPS {

    private static final String ALERTY_URL = "https://portal.safetyapp.example";

    /**
     * Ends in "/ws/" so names appended to it, as in urlAlertInfo, must not start with a slash.
     */
    public static final String urlRootPS = ALERTY_URL + "/ws/";

	public final static String URL_ALERTY = ALERTY_URL + "/";
	/**
	 * Relative paths below are meant to be appended to URL_ALERTY, which already ends in a slash,
	 * so they must not begin with one.
	 */
	public final static String URL_ALERTY_GETPOSITION = "getposition.php";
	public final static String URL_ALERTY_KEEPALIVE = "ws/keepalive.php";
	public final static String URL_ALERTY_SCREENSHOT = "screenshot";
	public final static String URL_ALERTY_ALERT_INFO = "ws/alertinfo.php";
	public final static String URL_ALERTY_FOLLOW_ME = "ws/followme.php";
	public final static String URL_ALERTY_CANCEL_CALL = "ws/canceldirectcalltokbox.php";
	public final static String URL_ALERTY_MAP = "map.php";

	public final static String URL_ALERTY_UPDATE_USER = "wss/updateuser.php";

	public final static String URL_PRIVACY_POLICY = "http://safetyapp.example/legal/pp.php";

	public final static String URL_ALERTY_STORE_TOKEN = "ws/registertoken.php";

	public static final String URL_ALERTY_LAST_POSITION = "wss/lastposition.php";

	public static final String URL_ALERTY_ALERT_TOKEN = "wss/alerttoken.php";

	public static final String URL_RESET_PASSWORD = "https://portal.safetyapp.example/wss/resetpwd.php";

    public static final String urlGpsLocPS = "https://portal.safetyapp.example/wss/sync_new.php?";

    public static final String urlRegister = "https://portal.safetyapp.example/ws/register.php?imei=";

    /**
     * Three %s slots in order imei, email, pass; values are inserted unencoded, so callers must
     * URL-encode them first.
     */
    public static final String urlLogin = "https://portal.safetyapp.example/wss/login.php?imei=%s&email=%s&pass=%s";
    public static final String urlCreateAccount =  "https://portal.safetyapp.example/ws/createaccount.php?imei=%s&email=%s&pass=%s";


    /**
     * Argument order is int, String, int, String, String, String; passing a non-integer for a %d
     * throws IllegalFormatConversionException.
     */
    public static final String urlSoSInvitation =  "https://portal.safetyapp.example/ws/sendinvitation.php?c=%d&p=%s&userid=%d&u=%s&n=%s&lang=%s";


    public static final String urlStartDirectCall =  "https://portal.safetyapp.example/ws/startdirectcalltwilio.php";

    public static final String urlStartRecordingUrl =  "https://portal.safetyapp.example/ws/startrecording.php";




    /**
     * %f formats with six decimals and the default locale, so a comma decimal separator can appear
     * unless a locale is given.
     */
    public static final String urlSoSStart =  "https://portal.safetyapp.example/wss/startalert.php?userid=%d&lang=%s&latitude=%f&longitude=%f";
    /**
     * Note the parameter is "user" here, while startalert uses "userid".
     */
    public static final String urlSoSStop =  "https://portal.safetyapp.example/wss/closesos2.php?user=%d&name=%s&lang=%s";
    public static final String urlRegisterToken = "https://portal.safetyapp.example/ws/registertoken.php";
    public static final String urlKeepAlive =  "https://portal.safetyapp.example/ws/keepalive.php?id=%s";
    public static final String urlPreviousAlerts =  "https://portal.safetyapp.example/ws/getpreviousalertsjson.php?userid=%d";
    public static final String urlPreviousAlertInfo =  "https://portal.safetyapp.example/ws/getvideodatajson.php?userid=%d&id=%d";
    public static final String urlICEContact_notice =  "https://portal.safetyapp.example/ws/icecontact.php?id=%d&lang=%s&p=%s&userName=%s";
    public static final String urlAlertInfo = urlRootPS + "alertinfo.php";
    /**
     * The long URL goes in as a query value, so it must be URL-encoded or its own query string
     * will split this one.
     */
    public static final String urlShortener =  "https://is.gd/create.php?format=simple&url=%s";
    /**
     * userid is %s here, unlike the %d used by the SOS endpoints, so a string or number both
     * format.
     */
    public static final String urlFollowMeStart =  "https://portal.safetyapp.example/ws/startfollowme.php?userid=%s&lang=%s";
    public static final String urlFollowMeStop =  "https://portal.safetyapp.example/ws/stopfollowme.php?userid=%s&lang=%s";
    /**
     * Ends in "?" so the caller appends the query parameters directly without another separator.
     */
    public static final String urlAddWifi =  "https://portal.safetyapp.example/ws/addwifi.php?";
    public static final String urlAddFlicTest =  "https://portal.safetyapp.example/wss/addflictest.php?";
    public static final String urlCancelDirectCall = "https://portal.safetyapp.example/ws/canceldirectcalltokbox.php";
    public static final String urlCancelDirectCall2 = "https://portal.safetyapp.example/ws/canceldirectcalltokbox2.php";

    public static final String urlFollowMe =  "https://portal.safetyapp.example/followmap.php?id=%d&lang=%s";

    public static final String urlMaps =  "https://portal.safetyapp.example/wss/maps.php?id=%d&pin=%s";


    public static final String urlAccept = "https://portal.safetyapp.example/ws/accept.php";
    public static final String urlAddTimer = "https://portal.safetyapp.example/ws/addtimer.php";
    public static final String urlPurchase = "https://portal.safetyapp.example/ws/droidpurchase.php";
    public static final String urlTermsOfService = "https://portal.safetyapp.example/ws/tos_ios/";
    public static final String urlConfirmPhone = "https://portal.safetyapp.example/wss/confirmphone.php";
    public static final String urlSetReferral = "https://portal.safetyapp.example/ws/setreferral.php";
}
