package com.zaltazo.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.zaltazo.Class.LoginCredentials;

/**
 * Small key/value store on SharedPreferences; values survive a restart of the app.
 */
public class DataProcessor {

    /**
     * Keys of the stored values.
     */
    public static final String fcmToken = "fcmToken", email = "email", password = "password";

    private static final String PREFERENCES = "com.zaltazo.preferences";

    private SharedPreferences sharedPreferences;

    public DataProcessor(Context context) {
        sharedPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * @return the saved value, or null when the key was never saved
     */
    public String getString(String key) {
        return sharedPreferences.getString(key, null);
    }

    public void setString(String key, String value) {
        sharedPreferences.edit().putString(key, value).apply();
    }

    /**
     * Saved email and password; the email is "" when none is saved.
     */
    public LoginCredentials getLoginCredentials() {
        LoginCredentials loginCredentials = new LoginCredentials();
        loginCredentials.email = getString(email) == null ? "" : getString(email);
        loginCredentials.password = getString(password);
        return loginCredentials;
    }
}
