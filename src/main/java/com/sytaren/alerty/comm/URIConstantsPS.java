/*
 * Collects the web addresses the app calls. It reads four base URLs once, from system properties,
 * when the class first loads, so a property must be set before then. The constants come in three
 * forms: relative paths joined onto URL_ALERTY, complete URLs, and String.format templates whose
 * placeholders callers fill in the order shown.
 */
package com.sytaren.alerty.comm;

import io.prinedex.mapbox.library.ProximiioMapbox;
import io.prinedex.proximiiolibrary.ProximiioAPI;

public class URIConstantsPS {

    /**
     * The backend's base URL; the system property "alerty.server" points it at another server (one on this machine).
     */
    public static final String ALERTY_URL = System.getProperty("alerty.server", "https://portal.safetyapp.example");
    /**
     * The URL shortener's and the geocoder's base URLs; the system properties "alerty.shortener" and "alerty.geocoder"
     * point them at other servers.
     */
    public static final String SHORTENER_URL = System.getProperty("alerty.shortener", "https://is.gd");
    public static final String GEOCODER_URL = System.getProperty("alerty.geocoder", "https://maps.googleapis.com");
    /**
     * The map library's data server and the positioning SDK's server; the system properties "alerty.maps" and
     * "alerty.positioning" point them at other servers, unset each library keeps its own.
     */
    public static final String MAPS_URL = System.getProperty("alerty.maps", ProximiioMapbox.BASE_URL);
    public static final String POSITIONING_URL = System.getProperty("alerty.positioning", ProximiioAPI.BASE_URL);

    /**
     * The trailing "/ws/" lets urlAlertInfo add only "alertinfo.php", which gives ALERTY_URL +
     * "/ws/alertinfo.php".
     */
    public static final String urlRootPS = ALERTY_URL + "/ws/";

	/**
	 * The relative paths below have no leading slash, so they must be appended to this base, which
	 * ends in "/". For example, URL_ALERTY + URL_ALERTY_KEEPALIVE gives ALERTY_URL +
	 * "/ws/keepalive.php".
	 */
	public final static String URL_ALERTY = ALERTY_URL + "/";
	public final static String URL_ALERTY_GETPOSITION = "getposition.php";
	public final static String URL_ALERTY_KEEPALIVE = "ws/keepalive.php";
	public final static String URL_ALERTY_SCREENSHOT = "screenshot";
	public final static String URL_ALERTY_ALERT_INFO = "ws/alertinfo.php";
	public final static String URL_ALERTY_FOLLOW_ME = "ws/followme.php";
	public final static String URL_ALERTY_CANCEL_CALL = "ws/canceldirectcalltokbox.php";
	public final static String URL_ALERTY_MAP = "map.php";

	public final static String URL_ALERTY_UPDATE_USER = "wss/updateuser.php";

	/**
	 * A fixed absolute address that is not built from ALERTY_URL, so the "alerty.server" property
	 * does not change it.
	 */
	public final static String URL_PRIVACY_POLICY = "http://safetyapp.example/legal/pp.php";

	public final static String URL_ALERTY_STORE_TOKEN = "ws/registertoken.php";

	public static final String URL_ALERTY_LAST_POSITION = "wss/lastposition.php";

	public static final String URL_ALERTY_ALERT_TOKEN = "wss/alerttoken.php";

	/**
	 * Unlike the URL_ALERTY_ paths above, this one is already a complete URL.
	 */
	public static final String URL_RESET_PASSWORD = ALERTY_URL + "/wss/resetpwd.php";

    /**
     * The trailing "?" means callers append their own query string; urlAddWifi and urlAddFlicTest
     * work the same way.
     */
    public static final String urlGpsLocPS = ALERTY_URL + "/wss/sync_new.php?";

    /**
     * The caller appends the IMEI value directly after "imei=".
     */
    public static final String urlRegister = ALERTY_URL + "/ws/register.php?imei=";

    /**
     * The three %s slots take the IMEI, email and password in that order. String.format inserts
     * them as given, so any URL encoding is up to the caller.
     */
    public static final String urlLogin = ALERTY_URL + "/wss/login.php?imei=%s&email=%s&pass=%s";
    public static final String urlCreateAccount =  ALERTY_URL + "/ws/createaccount.php?imei=%s&email=%s&pass=%s";


    /**
     * The %d slots for c and userid need integer arguments; a String passed there makes
     * String.format throw IllegalFormatConversionException.
     */
    public static final String urlSoSInvitation =  ALERTY_URL + "/ws/sendinvitation.php?c=%d&p=%s&userid=%d&u=%s&n=%s&lang=%s";


    public static final String urlStartDirectCall =  ALERTY_URL + "/ws/startdirectcalltwilio.php";

    public static final String urlStartRecordingUrl =  ALERTY_URL + "/ws/startrecording.php";




    /**
     * %f prints six decimals by default, so a latitude of 52.1 becomes "52.100000" in the query.
     */
    public static final String urlSoSStart =  ALERTY_URL + "/wss/startalert.php?userid=%d&lang=%s&latitude=%f&longitude=%f";
    /**
     * This endpoint names its id parameter "user" rather than "userid".
     */
    public static final String urlSoSStop =  ALERTY_URL + "/wss/closesos2.php?user=%d&name=%s&lang=%s";
    public static final String urlRegisterToken = ALERTY_URL + "/ws/registertoken.php";
    public static final String urlKeepAlive =  ALERTY_URL + "/ws/keepalive.php?id=%s";
    public static final String urlPreviousAlerts =  ALERTY_URL + "/ws/getpreviousalertsjson.php?userid=%d";
    public static final String urlPreviousAlertInfo =  ALERTY_URL + "/ws/getvideodatajson.php?userid=%d&id=%d";
    public static final String urlICEContact_notice =  ALERTY_URL + "/ws/icecontact.php?id=%d&lang=%s&p=%s&userName=%s";
    public static final String urlAlertInfo = urlRootPS + "alertinfo.php";
    /**
     * Builds on SHORTENER_URL, not the backend; the %s takes the long URL.
     */
    public static final String urlShortener =  SHORTENER_URL + "/create.php?format=simple&url=%s";
    public static final String urlFollowMeStart =  ALERTY_URL + "/ws/startfollowme.php?userid=%s&lang=%s";
    public static final String urlFollowMeStop =  ALERTY_URL + "/ws/stopfollowme.php?userid=%s&lang=%s";
    public static final String urlAddWifi =  ALERTY_URL + "/ws/addwifi.php?";
    public static final String urlAddFlicTest =  ALERTY_URL + "/wss/addflictest.php?";
    public static final String urlCancelDirectCall = ALERTY_URL + "/ws/canceldirectcalltokbox.php";
    public static final String urlCancelDirectCall2 = ALERTY_URL + "/ws/canceldirectcalltokbox2.php";

    /**
     * This page sits at the server root, not under /ws/ or /wss/.
     */
    public static final String urlFollowMe =  ALERTY_URL + "/followmap.php?id=%d&lang=%s";

    public static final String urlMaps =  ALERTY_URL + "/wss/maps.php?id=%d&pin=%s";


    public static final String urlAccept = ALERTY_URL + "/ws/accept.php";
    public static final String urlAddTimer = ALERTY_URL + "/ws/addtimer.php";
    public static final String urlPurchase = ALERTY_URL + "/ws/droidpurchase.php";
    public static final String urlTermsOfService = ALERTY_URL + "/ws/tos_ios/";
    public static final String urlConfirmPhone = ALERTY_URL + "/wss/confirmphone.php";
    public static final String urlSetReferral = ALERTY_URL + "/ws/setreferral.php";
}
