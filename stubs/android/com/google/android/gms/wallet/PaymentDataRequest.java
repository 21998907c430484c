// Stand-in for com.google.android.gms.wallet.PaymentDataRequest, part of Google Pay
// (play-services-wallet), which the package registry does not serve. It is a stand-in written for
// this app, with only the members the app calls; it is not Google's code. Billing: it answers
// unpaid unless a test sets PaymentsClient.paid.
package com.google.android.gms.wallet;

/**
 * The Google Pay payment request; the stand-in reads nothing of its JSON.
 */
public final class PaymentDataRequest {

    private PaymentDataRequest() {
    }

    public static PaymentDataRequest fromJson(String json) {
        return new PaymentDataRequest();
    }
}
