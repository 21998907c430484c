/*
 * Twelve constant message texts, with no state or behaviour.
 */
package com.zaltazo.Utils;

/**
 * Message texts the server sends with a failed status; the screens compare them ignoring case.
 */
public class ResponseMessage {

    /**
     * Utils.worldPayAlert maps this, AMOUNT_REVERSED and REVERSAL_FAILED to their own alert texts;
     * any other message there gets the generic error text.
     */
    public static final String PAYMENT_FAILED = "Payment failed";
    public static final String ACCOUNT_NOT_EXIST = "Account does not exist";
    public static final String STATION_ID_NOT_EXISTS = "Station id does not exist";
    public static final String PREAUTHORIZATION_FAILED = "Preauthorization failed";
    public static final String INVALID_STATION_ID = "Invalid station id";
    public static final String STATION_ALREADY_INUSE = "Station already in use";
    public static final String PHONE_NUMBER_ALREADY_REGISTERED = "Phone number already registered";
    public static final String PHONE_NUMBER_ALREADY_INUSE = "Phone number already in use";
    public static final String AMOUNT_REVERSED = "Amount reversed";
    public static final String REVERSAL_FAILED = "Reversal failed";
    public static final String PORT_RESERVED = "Port reserved";
    public static final String PORT_NOT_AVAILABLE = "Port not available";
}
