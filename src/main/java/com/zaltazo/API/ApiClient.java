package com.zaltazo.API;

import android.os.Handler;
import android.os.Looper;

import com.zaltazo.Class.User;
import com.zaltazo.Utils.AppConfig;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit clients for the app server at AppConfig.API_URL, read at each call.
 */
public class ApiClient {

    /**
     * Client for calls made without a signed-in user.
     */
    public static Retrofit getClient() {
        return build(httpClient().build());
    }

    /**
     * Client that sends the signed-in user's token with every call.
     */
    public static Retrofit getAuthClient() {
        OkHttpClient client = httpClient().addInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                Request request = chain.request().newBuilder()
                        .header("Authorization", "Bearer " + User.token)
                        .build();
                return chain.proceed(request);
            }
        }).build();
        return build(client);
    }

    private static OkHttpClient.Builder httpClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(AppConfig.API_CONNECTION_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(AppConfig.API_CONNECTION_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(AppConfig.API_CONNECTION_TIMEOUT, TimeUnit.SECONDS);
    }

    private static Retrofit build(OkHttpClient client) {
        return new Retrofit.Builder()
                .baseUrl(AppConfig.API_URL)
                // Replies on the main thread, as Retrofit does on Android (it sees no Dalvik VM here).
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
