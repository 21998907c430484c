/*
 * Declares the app server's REST calls for Retrofit; each method is one HTTP request whose Call
 * the caller executes or enqueues. Replies are parsed into the StatusResponse subclasses of this
 * package, and request bodies are written as JSON by the Gson converter that ApiClient adds.
 * Driver calls name the user, account or station by id, while guest calls pass a device token
 * instead. Every GET call also takes a timestamp query parameter, sent as the caller gives it.
 */
package com.zaltazo.API;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The app server's REST calls; paths are relative to AppConfig.API_URL.
 */
public interface ApiInterface {

    /**
     * The reply's data carries the token that User.set stores in User.token, which
     * ApiClient.getAuthClient then sends as a Bearer header.
     */
    @POST("login")
    Call<UserResponse> login(@Body LoginRequest request);

    @GET("accounts/{accountId}/balance")
    Call<AccountBalanceResponse> accountBalance(@Path("accountId") int accountId, @Query("timestamp") String timestamp);

    @GET("accounts/{accountId}/worldpay/cards")
    Call<CardListResponse> worldPayCardList(@Path("accountId") int accountId, @Query("timestamp") String timestamp);

    @POST("worldpay/payment")
    Call<StatusResponse> addAmountWithExistingWorldPayCard(@Body WorldPayPaymentRequest request);

    /**
     * The body type comes from com.zaltazo.Class, not this package, and its amount is an int count
     * of cents.
     */
    @POST("googlepay/stripe")
    Call<StatusResponse> googlePayWithStripe(@Body com.zaltazo.Class.GooglePayWithStripe request);

    @GET("users/{userId}/charging-session")
    Call<ChargingSessionResponse> chargingSession(@Path("userId") int userId, @Query("mobile") String mobile, @Query("timestamp") String timestamp);

    @GET("charging-sessions/{sessionId}")
    Call<ChargingSessionResponse> chargingSessionBasedOnSessionId(@Path("sessionId") String sessionId, @Query("timestamp") String timestamp);

    @GET("charging-sessions/{sessionId}/activity")
    Call<ChargingActivityInfoResponse> chargingActivityInfo(@Path("sessionId") String sessionId, @Query("timestamp") String timestamp);

    /**
     * Resolves a reference number to the station id that the stationId path calls below take.
     */
    @GET("guest/stations")
    Call<StationIDFromRefNoResponse> guestStationIdFromReferNo(@Query("referNo") String referNo, @Query("orgId") int orgId, @Query("timestamp") String timestamp);

    @GET("guest/charging-session")
    Call<ChargingSessionResponse> guestChargingSession(@Query("deviceToken") String deviceToken, @Query("timestamp") String timestamp);

    @GET("guest/charging-sessions/{sessionId}")
    Call<ChargingSessionResponse> guestChargingSessionBasedOnSessionId(@Path("sessionId") String sessionId, @Query("timestamp") String timestamp);

    @POST("guest/pre-authorization")
    Call<StatusResponse> preAuthorizationAmount(@Body PreAuthorizationRequest request);

    /**
     * Same path as ocppActiveTransaction under guest/, with deviceToken in place of userId.
     */
    @GET("guest/stations/{stationId}/ports")
    Call<OCPPActiveTransactionResponse> guestOcppActiveTransaction(@Path("stationId") int stationId, @Query("deviceToken") String deviceToken, @Query("orgId") int orgId, @Query("timestamp") String timestamp);

    @GET("stations/{stationId}/ports")
    Call<OCPPActiveTransactionResponse> ocppActiveTransaction(@Path("stationId") int stationId, @Query("userId") int userId, @Query("orgId") int orgId, @Query("timestamp") String timestamp);
}
