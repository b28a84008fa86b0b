/*
 * Static constants shared across the app: Facebook like-button options and app keys, plus numeric
 * codes for app type, contact type and status, registration errors, app state, Wi-Fi and beacon
 * entry types, and alert sources.
 */
package com.sytaren.alerty.comm;

public class AppConstants {
    /**
     * String values for the like button's colour scheme and layout style.
     */
    public static final String FBLikeButtonColorLight = "light";
    public static final String FBLikeButtonColorDark = "dark";

    public static final String FBLikeButtonStyleStandard = "standard";
    public static final String FBLikeButtonStyleButtonCount = "button_count";
    public static final String FBLikeButtonStyleBoxCount = "box_count";

    public static final String FB_APP_ID = "YOUR_FB_APP_ID";
    public static final String FB_API_KEY = "YOUR_FB_API_KEY";
    public static final String FB_APP_SECRET = "YOUR_FB_APP_SECRET";

    /**
     * APP_TYPE_UNDEFINED is the default that AlertySettingsMgr.getAppType returns when no type is
     * stored; personal is 1 and business is 0.
     */
    public static int APP_TYPE_UNDEFINED = -1;
    public static int APP_TYPE_PERSONAL = 1;
    public static int APP_TYPE_BUSINESS = 0;

    public static final int CONTACT_TYPE_USER = 0;
    public static final int CONTACT_TYPE_COMPANY = 1;

    public static final int CONTACT_STATUS_UNKNOWN = 0;
    public static final int CONTACT_STATUS_ACCEPTED = 1;
    public static final int CONTACT_STATUS_REJECTED = 2;

    /**
     * Registration error codes, numbered 0 to 5 in a single declaration.
     */
    public static final int REG_ERR_OCCUPIED_EMAIL = 0,
            REG_ERR_INCORRECT_PASS = 1,
            REG_ERR_UNKNOWN_EMAIL = 2,
            REG_ERR_OCCUPIED_USERNAME = 3,
            REG_ERR_UNKNOWN_ID = 4,
            REG_ERR_NO_ANSWER = 5;

    /**
     * App state levels run 0, 1 and 2, from full to disabled.
     */
    public static final int APP_STATE_FULL = 0;
    public static final int APP_STATE_WARNING = 1;
    public static final int APP_STATE_DISABLED = 2;

    /**
     * Values 2 and 3 are the beacon variants of the user (0) and company (1) entry types.
     */
    public static final int WIFIAP_TYPE_USER = 0;
    public static final int WIFIAP_TYPE_COMPANY = 1;
    public static final int WIFIAP_TYPE_BEACON_USER = 2;
    public static final int WIFIAP_TYPE_BEACON_COMPANY = 3;

    public static final String apiKeyDebug = "YOUR_DEBUG_API_KEY";
    public static final String apiKeyRelease = "YOUR_RELEASE_API_KEY";

    public static final boolean APP_ADD_INAPP_MAPS = false;

    public static final String API_KEY = "YOUR_API_KEY";

    //Alert source
    public static final int ALERT_SOURCE_APP_BUTTON = 0;
    public static final int ALERT_SOURCE_MANDOWN = 1;
    public static final int ALERT_SOURCE_TIMER_ALARM = 2;
    public static final int ALERT_SOURCE_PEBBLE = 3;
    public static final int ALERT_SOURCE_EXTERNAL_BUTTON = 4;
    public static final int ALERT_SOURCE_WEB = 5;
    public static final int ALERT_SOURCE_TWILIO = 6;
}
