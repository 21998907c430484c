package com.zaltazo.Utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;

import com.zaltazo.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stateless helpers shared by the screens: connectivity, formatting, and the texts, colours and
 * icons of port statuses and connectors.
 */
public class Utils {

    private static final String TAG = "Utils";

    /**
     * Height of the system status bar in pixels, 0 when the system does not say.
     */
    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Fills AppConfig.NETWORK_TYPE and AppConfig.NETWORK_SPEED (downstream, in
     * AppConfig.NETWORK_SPEED_UNIT) from the active network.
     */
    public static void checkConnectivity(Context context) {
        AppConfig.NETWORK_TYPE = AppConfig.UNKNOWN;
        AppConfig.NETWORK_SPEED = 0;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = connectivityManager.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null : connectivityManager.getNetworkCapabilities(network);
        if (capabilities == null) return;

        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            AppConfig.NETWORK_TYPE = "WiFi";
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            AppConfig.NETWORK_TYPE = "Cellular";
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            AppConfig.NETWORK_TYPE = "Ethernet";
        }
        AppConfig.NETWORK_SPEED = capabilities.getLinkDownstreamBandwidthKbps();
    }

    /**
     * Logs how long the call took, with a warning when it took longer than
     * AppConfig.EXPECTED_API_RESPONSE_TIME milliseconds.
     */
    public static void printResponseTime(retrofit2.Response<?> response) {
        printResponseTime(response.raw());
    }

    public static void printResponseTime(okhttp3.Response response) {
        long time = response.receivedResponseAtMillis() - response.sentRequestAtMillis();
        String message = response.request().method() + " " + response.request().url().encodedPath() + ": " + time + " ms";
        if (time > AppConfig.EXPECTED_API_RESPONSE_TIME) {
            Log.w(TAG, message + " (expected " + AppConfig.EXPECTED_API_RESPONSE_TIME + " ms, " + AppConfig.NETWORK_TYPE + " " + AppConfig.NETWORK_SPEED + " " + AppConfig.NETWORK_SPEED_UNIT + ")");
        } else {
            Log.d(TAG, message);
        }
    }

    public static void hideKeyBoard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) view = new View(activity);
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * A phone number of 10 to 15 digits, optionally written with spaces, dashes or brackets.
     */
    public static boolean isValidPhone(String phone) {
        int digits = phone.replaceAll("[^0-9]", "").length();
        return Patterns.PHONE.matcher(phone).matches() && digits >= 10 && digits <= 15;
    }

    public static boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Whole number of an amount as plain digits, e.g. "1,250.00" → "1250".
     */
    public static String numberFormat(String number) {
        return String.valueOf(Double.valueOf(number.replace(",", "").trim()).longValue());
    }

    /**
     * Two decimals, e.g. 5 → "5.00".
     */
    public static String currencyFormat(double amount) {
        return String.format(Locale.US, "%.2f", amount);
    }

    /**
     * The station's currency symbol: the server's symbol text (an HTML entity such as "&#36;"),
     * else the symbol of the currency code, else the app's own symbol.
     */
    public static String currencySymbol(String currencyCode, String currencySymbol) {
        if (currencySymbol != null && currencySymbol.length() > 0) {
            return AppConfig.currencySymbol(currencySymbol).toString();
        }
        try {
            return Currency.getInstance(currencyCode).getSymbol(Locale.getDefault());
        } catch (Exception e) {
            return AppConfig.currencySymbol().toString();
        }
    }

    public static String kWhFormat(double kWh) {
        return String.format(Locale.US, "%.2f", kWh);
    }

    /**
     * Whole percent, e.g. 56.6 → "57".
     */
    public static String percentage(double percentage) {
        return String.valueOf(Math.round(percentage));
    }

    /**
     * Distance with one decimal; text that is not a number (e.g. "null") shows as "0.0".
     */
    public static String distance(String distance) {
        try {
            return String.format(Locale.US, "%.1f", Double.valueOf(distance));
        } catch (Exception e) {
            return "0.0";
        }
    }

    /**
     * Seconds as "HH:MM:SS", e.g. 3725 → "01:02:05".
     */
    public static String hHMMSS(long duration) {
        return String.format(Locale.US, "%02d:%02d:%02d", duration / 3600, (duration % 3600) / 60, duration % 60);
    }

    /**
     * Converts a local date-time written in AppConfig.DATE_FORMAT_LOCAL to AppConfig.SERVER_TIME_ZONE,
     * written in the given format. Text that does not parse is returned as it is.
     */
    public static String localDateTimeToUTCDateTime(String localDateTime, String format) {
        SimpleDateFormat local = new SimpleDateFormat(AppConfig.DATE_FORMAT_LOCAL, Locale.getDefault());
        local.setTimeZone(TimeZone.getDefault());
        SimpleDateFormat utc = new SimpleDateFormat(format, Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone(AppConfig.SERVER_TIME_ZONE));
        try {
            Date date = local.parse(localDateTime);
            return utc.format(date);
        } catch (ParseException e) {
            return localDateTime;
        }
    }

    //region PORT STATUS

    /**
     * Text shown for a port's status.
     */
    public static String portStatus(Context context, String status) {
        if (AppConfig.AVAILABLE.equalsIgnoreCase(status)) {
            return context.getString(R.string.status_available);
        } else if (AppConfig.CHARGING.equalsIgnoreCase(status)) {
            return context.getString(R.string.status_charging);
        } else if (AppConfig.PREPARING.equalsIgnoreCase(status)) {
            return context.getString(R.string.status_preparing);
        } else if (AppConfig.PLANNED.equalsIgnoreCase(status)) {
            return context.getString(R.string.status_planned);
        } else if (AppConfig.RESERVED.equalsIgnoreCase(status)) {
            return context.getString(R.string.status_reserved);
        } else if (AppConfig.FINISHING.equalsIgnoreCase(status) || AppConfig.REMOVED.equalsIgnoreCase(status)) {
            return context.getString(R.string.status_finishing);
        } else if (AppConfig.OCCUPIED.equalsIgnoreCase(status)) {
            return context.getString(R.string.status_occupied);
        } else if (AppConfig.FAULTED.equalsIgnoreCase(status)) {
            return context.getString(R.string.status_faulted);
        } else if (AppConfig.UNAVAILABLE.equalsIgnoreCase(status) || AppConfig.INOPERATIVE.equalsIgnoreCase(status)
                || AppConfig.BLOCKED.equalsIgnoreCase(status) || AppConfig.OUT_OF_ORDER.equalsIgnoreCase(status)) {
            return context.getString(R.string.status_unavailable);
        }
        return context.getString(R.string.status_unknown);
    }

    /**
     * Text shown for the status of a charging session's port; a stopped or completed session
     * reads "Completed".
     */
    public static String portStatusForChargingSession(Context context, String status) {
        if (AppConfig.CHARGING.equalsIgnoreCase(status)) {
            return context.getString(R.string.status_charging);
        } else if (AppConfig.PREPARING.equalsIgnoreCase(status) || AppConfig.PLANNED.equalsIgnoreCase(status)) {
            return context.getString(R.string.status_preparing);
        } else if (AppConfig.FINISHING.equalsIgnoreCase(status)) {
            return context.getString(R.string.status_finishing);
        } else if (AppConfig.COMPLETED.equalsIgnoreCase(status) || AppConfig.REMOVED.equalsIgnoreCase(status) || AppConfig.AVAILABLE.equalsIgnoreCase(status)) {
            return context.getString(R.string.status_completed);
        }
        return portStatus(context, status);
    }

    /**
     * Colour of a port's status.
     */
    public static int portTextColor(Context context, String status) {
        int color;
        if (AppConfig.AVAILABLE.equalsIgnoreCase(status)) {
            color = R.color.colorStatusAvailable;
        } else if (AppConfig.CHARGING.equalsIgnoreCase(status)) {
            color = R.color.colorStatusCharging;
        } else if (AppConfig.PREPARING.equalsIgnoreCase(status) || AppConfig.PLANNED.equalsIgnoreCase(status)) {
            color = R.color.colorStatusPreparing;
        } else if (AppConfig.RESERVED.equalsIgnoreCase(status)) {
            color = R.color.colorReserved;
        } else if (AppConfig.FINISHING.equalsIgnoreCase(status) || AppConfig.REMOVED.equalsIgnoreCase(status) || AppConfig.OCCUPIED.equalsIgnoreCase(status)) {
            color = R.color.colorStatusFinishing;
        } else if (AppConfig.FAULTED.equalsIgnoreCase(status)) {
            color = R.color.colorStatusFaulted;
        } else {
            color = R.color.colorStatusUnavailable;
        }
        return ContextCompat.getColor(context, color);
    }

    /**
     * Rounded badge in the status colour, behind the status text.
     */
    public static Drawable statusBackground(Context context, String status) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(12 * context.getResources().getDisplayMetrics().density);
        drawable.setColor(portTextColor(context, status));
        return drawable;
    }
    //endregion

    //region CONNECTOR

    /**
     * Name of a port by its place in the station's list: position 0 is "Port 1".
     */
    public static String connectorName(Context context, int position) {
        return String.format(context.getString(R.string.port_n), position + 1);
    }

    /**
     * Charging level text for AppConfig.LEVEL1 … LEVEL4; any other value is shown as it is.
     */
    public static String connectorLevel(Context context, String level) {
        if (AppConfig.LEVEL1.equalsIgnoreCase(level)) {
            return context.getString(R.string.level_1);
        } else if (AppConfig.LEVEL2.equalsIgnoreCase(level)) {
            return context.getString(R.string.level_2);
        } else if (AppConfig.LEVEL3.equalsIgnoreCase(level)) {
            return context.getString(R.string.level_3);
        } else if (AppConfig.LEVEL4.equalsIgnoreCase(level)) {
            return context.getString(R.string.level_4);
        }
        return level == null ? "" : level;
    }

    /**
     * Icon of a connector family; an unknown connector gets the usual one for the charger type
     * (CCS1 for "DC", J1772 otherwise).
     */
    public static int connectorTypeResource(String connectorType, String chargerType) {
        if (equalsAny(connectorType, AppConfig.J1772, AppConfig.SAE_J1772, AppConfig.IEC_62196_T1)) {
            return R.drawable.ic_connector_j1772;
        } else if (equalsAny(connectorType, AppConfig.CCS1, AppConfig.IEC_62196_T1_COMBO)) {
            return R.drawable.ic_connector_ccs1;
        } else if (equalsAny(connectorType, AppConfig.CCS2_COMBO, AppConfig.IEC_62196_T2_COMBO)) {
            return R.drawable.ic_connector_ccs2;
        } else if (equalsAny(connectorType, AppConfig.CHADEMO)) {
            return R.drawable.ic_connector_chademo;
        } else if (equalsAny(connectorType, AppConfig.GBT)) {
            return R.drawable.ic_connector_gbt;
        } else if (equalsAny(connectorType, AppConfig.TESLA, AppConfig.TESLA_S, AppConfig.TESLA_R)) {
            return R.drawable.ic_connector_tesla;
        } else if (equalsAny(connectorType, AppConfig.TYPE2, AppConfig.IEC_62196_T2, AppConfig.IEC_62196_T3C, AppConfig.IEC_62196_T3A)) {
            return R.drawable.ic_connector_type2;
        } else if (connectorType != null && (connectorType.toUpperCase(Locale.US).startsWith("DOMESTIC_") || connectorType.toUpperCase(Locale.US).startsWith("IEC_60309"))) {
            return R.drawable.ic_connector_domestic;
        }
        return "DC".equalsIgnoreCase(chargerType) ? R.drawable.ic_connector_ccs1 : R.drawable.ic_connector_j1772;
    }

    private static boolean equalsAny(String value, String... names) {
        for (String name : names) {
            if (name.equalsIgnoreCase(value)) return true;
        }
        return false;
    }
    //endregion

    /**
     * Alert for a WorldPay payment the server did not accept, by the server's message.
     * @param finishActivity true closes the calling screen when the alert is dismissed
     */
    public static void worldPayAlert(Context context, String message, boolean finishActivity) {
        String text;
        if (ResponseMessage.PAYMENT_FAILED.equalsIgnoreCase(message)) {
            text = context.getString(R.string.payment_failed);
        } else if (ResponseMessage.AMOUNT_REVERSED.equalsIgnoreCase(message)) {
            text = context.getString(R.string.reversal_has_been_initiated);
        } else if (ResponseMessage.REVERSAL_FAILED.equalsIgnoreCase(message)) {
            text = context.getString(R.string.reversal_failed);
        } else {
            text = context.getString(R.string.somthing_went_wrong);
        }

        if (finishActivity) {
            Alert.alertOkButtonWithFinishActivity(context, null, text);
        } else {
            Alert.alertOkButton(context, null, text);
        }
    }
}
