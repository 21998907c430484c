package com.zaltazo;

import com.zaltazo.Utils.AppConfig;

/**
 * Payment gateway settings held in mutable public statics, like AppConfig; the values are filled
 * per deployment and a change is seen app-wide.
 */
public class PaymentConfig {

    /**
     * WorldPay Express: the XML endpoint and the credentials XmlBuilder puts in each request.
     */
    public static class WorldPay {

        /**
         * Endpoint the XML requests are posted to; a setting, so it can point at this machine.
         */
        public static String URL = "https://transaction.worldpay.example/express.asmx";

        public static String ACCOUNT_ID = "", ACCOUNT_TOKEN = "", ACCEPTOR_ID = "";
        public static String APPLICATION_ID = "", APPLICATION_NAME = AppConfig.ORG_NAME, APPLICATION_VERSION = "1.0";
        public static String TERMINAL_ID = "01";

        public static String API_URL() {
            return URL;
        }
    }

    /**
     * Google Pay with Stripe tokenization, read by GooglePaymentsUtil.
     */
    public static class GooglePay {

        public static String GATEWAY = "stripe", STRIPE_VERSION = "2018-10-31", STRIPE_PUBLISHABLE_KEY = "";
        public static String MERCHANT_NAME = AppConfig.ORG_NAME;
    }
}
