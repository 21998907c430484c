/*
 * Gson writes these public fields as the JSON body of the guest pre-authorisation call.
 */
package com.zaltazo.API;

import com.zaltazo.Utils.AppConfig;

/**
 * Body of the guest's card pre-authorisation before charging starts.
 */
public class PreAuthorizationRequest {

    public int stationId;
    public int portId;
    public String email;
    public String phone;
    public String billingAddress;
    public String zipCode;
    public double authorizeAmount;
    public String cardNo;
    public String expiryMonth;
    public String expiryYear;
    public String CVV;
    /**
     * The initializer reads AppConfig.DEVICE_TOKEN when the object is built, so set that token
     * before building the request.
     */
    public String deviceToken = AppConfig.DEVICE_TOKEN;
}
