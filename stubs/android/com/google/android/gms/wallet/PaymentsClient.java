// Stand-in for com.google.android.gms.wallet.PaymentsClient, part of Google Pay
// (play-services-wallet), which the package registry does not serve. It is a stand-in written for
// this app, with only the members the app calls; it is not Google's code. Billing: it answers
// unpaid unless a test sets PaymentsClient.paid.
package com.google.android.gms.wallet;

import android.app.Activity;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Google Pay client. Unpaid (the default) it is not ready to pay and a payment request ends
 * cancelled. Only test code sets {@link #paid}; then it is ready and a payment request completes
 * with a card payment whose Stripe token has the id {@link #PAID_TOKEN_ID}.
 */
public class PaymentsClient {

    /** The test switch: false answers unpaid. Only test code sets it to true. */
    public static boolean paid = false;

    /** The "id" of the Stripe token in a paid payment. */
    public static final String PAID_TOKEN_ID = "tok_standin_paid";

    PaymentsClient(Activity activity, Wallet.WalletOptions walletOptions) {
    }

    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
        return Tasks.forResult(paid);
    }

    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        if (!paid) {
            return Tasks.forException(new ApiException(Status.RESULT_CANCELED));
        }
        try {
            // Google Pay gives the gateway's token as a JSON string inside the JSON.
            JSONObject tokenizationData = new JSONObject()
                    .put("type", "PAYMENT_GATEWAY")
                    .put("token", new JSONObject().put("id", PAID_TOKEN_ID).toString());
            JSONObject paymentMethodData = new JSONObject()
                    .put("type", "CARD")
                    .put("tokenizationData", tokenizationData);
            JSONObject json = new JSONObject()
                    .put("apiVersion", 2)
                    .put("apiVersionMinor", 0)
                    .put("paymentMethodData", paymentMethodData);
            return Tasks.forResult(PaymentData.fromJson(json.toString()));
        } catch (JSONException e) {
            return Tasks.forException(e);
        }
    }
}
