// Stand-in for com.google.android.gms.wallet.Wallet, part of Google Pay
// (play-services-wallet), which the package registry does not serve. It is a stand-in written for
// this app, with only the members the app calls; it is not Google's code. Billing: it answers
// unpaid unless a test sets PaymentsClient.paid.
package com.google.android.gms.wallet;

import android.app.Activity;

/**
 * Makes the Google Pay client for an activity.
 */
public final class Wallet {

    private Wallet() {
    }

    public static PaymentsClient getPaymentsClient(Activity activity, WalletOptions walletOptions) {
        return new PaymentsClient(activity, walletOptions);
    }

    /**
     * The client's options: the environment (WalletConstants.ENVIRONMENT_TEST or
     * ENVIRONMENT_PRODUCTION). The stand-in has no environments, so it keeps none.
     */
    public static final class WalletOptions {

        private WalletOptions() {
        }

        public static final class Builder {

            public Builder setEnvironment(int environment) {
                return this;
            }

            public WalletOptions build() {
                return new WalletOptions();
            }
        }
    }
}
