// Stand-in for com.google.firebase.perf.network.FirebasePerfOkHttpClient (Firebase Performance
// Monitoring). The package is served but needs Google's servers, which can't be had here. It is a
// stand-in written for this app, with only the member the app calls; it is not Google's code.
package com.google.firebase.perf.network;

import okhttp3.Call;
import okhttp3.Callback;

/**
 * Runs OkHttp calls; this stand-in measures nothing and hands each call on to OkHttp.
 */
public class FirebasePerfOkHttpClient {

    private FirebasePerfOkHttpClient() {
    }

    public static void enqueue(Call call, Callback callback) {
        call.enqueue(callback);
    }
}
