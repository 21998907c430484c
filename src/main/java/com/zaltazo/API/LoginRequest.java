package com.zaltazo.API;

import android.content.Context;

import com.zaltazo.Utils.AppConfig;

/**
 * Body of the login call: the credentials plus what the server keeps of this device.
 */
public class LoginRequest {

    public String email;
    public String password;
    public String deviceToken;
    public String appVersion;

    public LoginRequest(Context context) {
        deviceToken = AppConfig.DEVICE_TOKEN;
        appVersion = AppConfig.APP_VERSION;
    }
}
