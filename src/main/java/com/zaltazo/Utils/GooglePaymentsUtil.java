/*
 * Builds the Google Pay JSON requests by nesting small JSONObject pieces: a base with the API
 * version, a card method with allowed auth methods and networks, and for a payment a Stripe
 * tokenization spec, transaction info and merchant name. The readiness request uses the card
 * method without tokenization, while the payment request adds it. Each builder that can throw
 * JSONException is private, and the two public methods turn that exception into an empty Optional.
 */
package com.zaltazo.Utils;

import android.app.Activity;

import com.zaltazo.PaymentConfig;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Optional;

/**
 * Google Pay (API version 2) requests for card payments tokenized by Stripe. Optional needs API
 * 24, so callers check the SDK version first.
 */
public class GooglePaymentsUtil {

    public static PaymentsClient createPaymentsClient(Activity activity) {
        // Any ENVIRONMENT other than exactly "PRODUCTION", case included, selects the test
        // environment.
        Wallet.WalletOptions walletOptions = new Wallet.WalletOptions.Builder().setEnvironment(AppConfig.ENVIRONMENT.equals("PRODUCTION") ? WalletConstants.ENVIRONMENT_PRODUCTION : WalletConstants.ENVIRONMENT_TEST).build();
        return Wallet.getPaymentsClient(activity, walletOptions);
    }

    /**
     * @return the request asking whether Google Pay can pay with a card, or empty when it can't be built
     */
    public static Optional<JSONObject> getIsReadyToPayRequest() {
        try {
            JSONObject isReadyToPayRequest = getBaseRequest();
            isReadyToPayRequest.put("allowedPaymentMethods", new JSONArray().put(getBaseCardPaymentMethod()));
            return Optional.of(isReadyToPayRequest);
        } catch (JSONException e) {
            return Optional.empty();
        }
    }

    /**
     * @param priceCents the amount to pay, in cents
     * @return the payment request for that amount, or empty when it can't be built
     */
    public static Optional<JSONObject> getPaymentDataRequest(long priceCents) {
        try {
            JSONObject paymentDataRequest = getBaseRequest();
            // getCardPaymentMethod builds a fresh base card method, so the tokenization added here
            // never reaches the readiness request.
            paymentDataRequest.put("allowedPaymentMethods", new JSONArray().put(getCardPaymentMethod()));
            paymentDataRequest.put("transactionInfo", getTransactionInfo(centsToString(priceCents)));
            paymentDataRequest.put("merchantInfo", new JSONObject().put("merchantName", PaymentConfig.GooglePay.MERCHANT_NAME));
            return Optional.of(paymentDataRequest);
        } catch (JSONException e) {
            return Optional.empty();
        }
    }

    private static JSONObject getBaseRequest() throws JSONException {
        return new JSONObject().put("apiVersion", 2).put("apiVersionMinor", 0);
    }

    private static JSONObject getBaseCardPaymentMethod() throws JSONException {
        JSONObject parameters = new JSONObject();
        parameters.put("allowedAuthMethods", new JSONArray().put("PAN_ONLY").put("CRYPTOGRAM_3DS"));
        parameters.put("allowedCardNetworks", new JSONArray().put("AMEX").put("DISCOVER").put("MASTERCARD").put("VISA"));

        return new JSONObject().put("type", "CARD").put("parameters", parameters);
    }

    private static JSONObject getCardPaymentMethod() throws JSONException {
        JSONObject parameters = new JSONObject();
        // These three values are read at each call, so a change to PaymentConfig.GooglePay applies
        // to the next request built.
        parameters.put("gateway", PaymentConfig.GooglePay.GATEWAY);
        parameters.put("stripe:version", PaymentConfig.GooglePay.STRIPE_VERSION);
        parameters.put("stripe:publishableKey", PaymentConfig.GooglePay.STRIPE_PUBLISHABLE_KEY);

        JSONObject tokenizationSpecification = new JSONObject().put("type", "PAYMENT_GATEWAY").put("parameters", parameters);

        return getBaseCardPaymentMethod().put("tokenizationSpecification", tokenizationSpecification);
    }

    /**
     * The price arrives as text already carrying two decimals; FINAL marks the total as fixed
     * rather than estimated.
     */
    private static JSONObject getTransactionInfo(String price) throws JSONException {
        return new JSONObject()
                .put("totalPrice", price)
                .put("totalPriceStatus", "FINAL")
                .put("countryCode", AppConfig.COUNTRY_CODE)
                .put("currencyCode", AppConfig.CURRENCY_CODE);
    }

    // 1250 → "12.50"
    private static String centsToString(long cents) {
        // Dividing a long by 100 is exact and gives at most two decimals, so setScale only pads
        // and HALF_EVEN never rounds; e.g. 100 gives 1 then "1.00", and 5 gives "0.05".
        return new BigDecimal(cents).divide(new BigDecimal(100)).setScale(2, RoundingMode.HALF_EVEN).toString();
    }
}
