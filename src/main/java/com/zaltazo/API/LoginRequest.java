package com.zaltazo.API;

import android.content.Context;
import android.provider.Settings;

import com.zaltazo.Utils.AppConfig;

/**
 * Body of the login call: the credentials plus what the server keeps of this device.
 */
public class LoginRequest {

    public String email;
    public String password;
    public String deviceId;
    public String deviceToken;
    public String deviceType = "Android";
    public String appVersion;

    public LoginRequest(Context context) {
        deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        deviceToken = AppConfig.DEVICE_TOKEN;
        appVersion = AppConfig.APP_VERSION;
    }
}
