package com.zaltazo.Utils;

/**
 * Action names a push notification carries in its "action" extra; FullscreenActivity opens the
 * screen each one names.
 */
public class Notifications {

    public static final String RFID_ACTIVATED = "RFID_ACTIVATED";
    public static final String CHARGING_SESSION = "CHARGING_SESSION";
    public static final String LOW_BALANCE = "LOW_BALANCE";
    public static final String TRANSACTION = "TRANSACTION";
    public static final String NOTIFY_ME = "NOTIFY_ME";
}
