// Stand-in for com.rilixtech.widget.countrycodepicker.CountryCodePicker (the rilixtech Country
// Code Picker library, which the package registry does not serve). It is a stand-in written for
// this app, with only the member the app calls; it is not the library's code.
package com.rilixtech.widget.countrycodepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

/**
 * Shows a country's calling code, such as "+1" for "US". The codes come from libphonenumber.
 */
public class CountryCodePicker extends TextView {

    public CountryCodePicker(Context context) {
        super(context);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the calling code of the country with this ISO 3166 name code ("US", "GB").
     */
    public void setCountryForNameCode(String nameCode) {
        setText("+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(nameCode.toUpperCase(Locale.ROOT)));
    }
}
