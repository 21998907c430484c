// Stand-in for com.google.android.gms.wallet.PaymentData, part of Google Pay
// (play-services-wallet), which the package registry does not serve. It is a stand-in written for
// this app, with only the members the app calls; it is not Google's code. Billing: it answers
// unpaid unless a test sets PaymentsClient.paid.
package com.google.android.gms.wallet;

import android.content.Intent;

/**
 * A completed Google Pay payment: its JSON, carried to onActivityResult in the result Intent.
 */
public final class PaymentData {

    static final String EXTRA_PAYMENT_DATA = "com.google.android.gms.wallet.PaymentData";

    private final String json;

    private PaymentData(String json) {
        this.json = json;
    }

    public static PaymentData fromJson(String json) {
        return new PaymentData(json);
    }

    /**
     * The payment in a result Intent, or null when the Intent holds none.
     */
    public static PaymentData getFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_PAYMENT_DATA) == null) {
            return null;
        }
        return new PaymentData(data.getStringExtra(EXTRA_PAYMENT_DATA));
    }

    public String toJson() {
        return json;
    }

    void putIntoIntent(Intent data) {
        data.putExtra(EXTRA_PAYMENT_DATA, json);
    }
}
