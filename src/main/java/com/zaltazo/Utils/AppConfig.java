/*
 * Holds app-wide settings as public static, non-final fields, so any code can change them at
 * runtime and every reader sees the new value. These include status words matched against server
 * replies, connector and level names, request codes, money amounts and endpoints. Two helpers
 * build numeric ids from the clock and a user id, and two turn HTML-encoded currency symbols into
 * Spanned text for display.
 */
package com.zaltazo.Utils;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

public class AppConfig {

    public static String ENVIRONMENT = "PRODUCTION";
    public static double PAY_AS_YOU_GO_PRE_AUTHORIZATION_AMOUNT = 40.0;
    public static double PAY_AS_YOU_GO_PROCESSING_FEE = 1.0;
    public static String TIME_FORMAT = "hh:mm a", NETWORK_TYPE = "Unknown";
    public static String DATE_FORMAT_LOCAL = "yyyy-MM-dd HH:mm:ss", DATE_FORMAT_UTC = "yyyy-MM-dd HH:mm:ss", OUTPUT_DATE_FORMAT = "dd MMM, yyyy", OUTPUT_DATE_TIME_FORMAT = "dd MMM, yyyy HH:mm:ss", OUTPUT_SHORT_DATE_TIME_FORMAT = "dd MMM, yyyy HH:mm",  SERVER_TIME_ZONE = "UTC", UNKNOWN = "Unknown";
    /**
     * ACCEPTED and REJECTED are matched case-insensitively against the status field of websocket
     * replies.
     */
    public static String CARD_MASK = "XXXX XXXX XXXX ", USER_INFO = "User Info", ACTIVITY_RESULT = "Acivity Result", SELECT = "Select", RESERVED = "Reserved", PREPARING = "Preparing", ACCEPTED = "Accepted", REJECTED = "Rejected", AVAILABLE = "Available", OCCUPIED = "Occupied", CLOSE_APP = "Close App", APP_VERSION = "", ADD_REVIEW = "Add Review", EDIT_REVIEW = "Edit Review", REMOVE_REVIEW = "Remove Review", DELETE = "Delete";
    public static String ADD_CARD = "Add Card", CHARGING_IN_PROGRESS = "Charging in Progress", ADD_MONEY = "Add Money", DEVICE_TOKEN = "";
    /**
     * CHARGING is sent as a port status when a stop request fails.
     */
    public static String UPDATE_FEEDBACK = "Update Feedback", PORT_STATUS_UPDATE = "Port Status Update", UNAVAILABLE = "Unavailable", CHARGING = "Charging", INOPERATIVE = "Inoperative";
    public static String BLOCKED = "Blocked", LOWBALANCE = "LowBalance", OUT_OF_ORDER = "Out of order", FAULTED = "Faulted", PLANNED = "Planned";
    /**
     * REMOVED is sent as a port status after an accepted stop or a stop timeout.
     */
    public static String FINISHING = "Finishing", WORLDPAY = "WorldPay", REMOVED = "Removed", CURRENCY_CODE = "USD", CURRENCY_SYMBOL = "$", NOT_ACTIVATED = "Not Activated", NETWORK_SPEED_UNIT="Kbps", DEACTIVATED = "DeActivated", ACTIVATED = "Activated";
    /**
     * STATION_DISCONNECTED is matched against websocket reply status.
     */
    public static String PORT_NOT_AVAILABLE = "Port Not Available", PORT_UPDATE = "Port Update", COMPLETED = "Completed", STATION_DISCONNECTED = "StationDisconnected";
    public static String CCS2_COMBO = "CCS2 Combo", INVALID_PHONE_NUMBER = "Invalid PhoneNumber";
    /**
     * CURRENCY_SYMBOL_CODE is HTML-encoded and must go through currencySymbol() to display as
     * text.
     */
    public static String COUNTRY_CODE = "US", CURRENCY_SYMBOL_CODE = "&#36;", ORG_NAME = "Example Energy";
    public static String CCS1 = "CCS1", IEC_62196_T1_COMBO = "IEC_62196_T1_COMBO";
    public static String CHADEMO = "CHAdeMO";
    public static String GBT = "GB/T";
    public static String TESLA = "Tesla", TESLA_S = "TESLA_S", TESLA_R = "TESLA_R";
    public static String J1772 = "J1772", SAE_J1772 = "SAE-J1772", IEC_62196_T2 = "IEC_62196_T2", IEC_62196_T2_COMBO = "IEC_62196_T2_COMBO";
    public static String IEC_62196_T1 = "IEC_62196_T1";
    public static String TYPE2 = "Type2", IEC_62196_T3C = "IEC_62196_T3C", IEC_62196_T3A = "IEC_62196_T3A";
    public static String LEVEL1 = "LEVEL 1", LEVEL2 = "LEVEL 2";
    public static String LEVEL3 = "LEVEL 3", LEVEL4 = "LEVEL 4", DOMESTIC_A = "DOMESTIC_A", DOMESTIC_B = "DOMESTIC_B", DOMESTIC_D = "DOMESTIC_D";
    public static String DOMESTIC_C = "DOMESTIC_C", DOMESTIC_E = "DOMESTIC_E", DOMESTIC_F = "DOMESTIC_F", DOMESTIC_G = "DOMESTIC_G", DOMESTIC_H = "DOMESTIC_H", DOMESTIC_I = "DOMESTIC_I";
    public static String DOMESTIC_J = "DOMESTIC_J", DOMESTIC_K = "DOMESTIC_K", DOMESTIC_L = "DOMESTIC_L";
    public static String IEC_60309_2_single_16 = "IEC_60309_2_single_16", IEC_60309_2_three_16 = "IEC_60309_2_three_16", IEC_60309_2_three_32 = "IEC_60309_2_three_32", IEC_60309_2_three_64 = "IEC_60309_2_three_64";

    public static String ABOUT_US_URL = "https://vendor.example/content/company3/about.html";
    public static String FAQ_URL = "https://vendor.example/content/company3/EVCS.html";

    /**
     * ORG_ID goes into the orgId field of websocket requests.
     */
    public static int ORG_ID = 253;
    /**
     * The request codes are distinct values from 99 to 106, so activity and permission results can
     * be told apart.
     */
    public static int RFID_FOB_LIMIT_PER_ORDER = 10, RATING_REVIEW_REQUEST_CODE = 104, MAP_FILTER_REQUEST_CODE = 103, LOCATION_REQUEST_CODE = 102, GPS_ACCESS_PERMISSIONS_REQUEST = 100, CAMERA_ACCESS_PERMISSIONS_REQUEST = 99, LOCATION_PERMISSIONS_REQUEST = 101, PAY_WITH_GOOGLE_REQUEST_CODE = 106, QR_SCANNER_REQUEST_CODE = 105;
    /**
     * NETWORK_SPEED has no initializer and starts at 0.
     */
    public static int API_CONNECTION_TIMEOUT = 30, LIST_LIMIT = 50, EXPECTED_API_RESPONSE_TIME = 2000, NETWORK_SPEED, CLUSTER_DEFAULT = 1, CLUSTER_SMALL = 2, CLUSTER_MEDIUM = 3, CLUSTER_LARGE = 4;
    /**
     * The value is in milliseconds, as Handler.postDelayed expects.
     */
    public static int WEBSOCKET_CONNECTION_TIMEOUT = 60 * 1000; // 1 Minute = 60 sec

    public static double MINIMUM_BALANCE = 20.00;
    public static double RFID_FOB_PRICE = 5.00;                                                         // RFID Fob Price $5
    public static double AUTO_RELOAD_MINIMUM_AMOUNT = 20.00;
    public static double LOW_BALANCE = 5.00;

    /**
     * WS_URL is the wss endpoint that WebSocketStop opens.
     */
    public static String API_URL = "https://portal.platform.example:8443/api/v2/", LEGACY_KEY = "", WS_URL = "wss://portal.platform.example/ocpp/Android";

    /**
     * Get Current Date/Time
     */
    public static String timestamp(){
        // Milliseconds since the epoch as a decimal string, currently 13 digits.
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * Get Unique ID for transaction: Current Date/Time plus User ID
     */
    public static long timestamp(int userId){
        // The user id is appended as digits, not added. For example "1234567890123" + "42" parses
        // to 123456789012342. A long holds at most 19 digits, so a user id longer than six digits,
        // or a negative one, makes the string unparsable and throws NumberFormatException.
        return Long.valueOf(timestamp() + String.valueOf(userId));
    }

    /**
     * Get Currency Symbol
     */
    public static Spanned currencySymbol(){
        // From API 24 the flag-taking overload is used; older versions fall back to the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(AppConfig.CURRENCY_SYMBOL_CODE, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(AppConfig.CURRENCY_SYMBOL_CODE);
    }

    /**
     * Get Currency Symbol
     * @param currencySymbol source string with symbol from server
     * @return Get Currency symbol user Locale based on currency code
     */
    public static Spanned currencySymbol(String currencySymbol){
        // The server-supplied string is parsed as HTML, so entities in it become their characters
        // in the returned Spanned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(currencySymbol, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(currencySymbol);
    }

    public static Context CURRENT_CONTEXT;
}
