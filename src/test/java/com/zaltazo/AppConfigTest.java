/*
 * Checks that AppConfig.timestamp() gives the current epoch milliseconds as text, that
 * timestamp(n) appends n's digits to such a value, and that currencySymbol gives "$" by default
 * and turns an HTML numeric character entity into the one character it names.
 */
package com.zaltazo;

import com.zaltazo.Utils.AppConfig;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AppConfigTest extends AppTestCase {

    @Test
    public void timestampsAndCurrencySymbol() {
        long before = System.currentTimeMillis();
        String millis = AppConfig.timestamp();
        String unique = String.valueOf(AppConfig.timestamp(101));
        long after = System.currentTimeMillis();
        assertTrue(Long.parseLong(millis) >= before && Long.parseLong(millis) <= after);
        assertTrue(unique, unique.endsWith("101") && unique.length() == millis.length() + 3);
        // Cuts off the three appended digits, so 1700000000000101 gives back 1700000000000, which
        // must also fall inside the before/after window.
        long uniqueMillis = Long.parseLong(unique.substring(0, unique.length() - 3));
        assertTrue(uniqueMillis >= before && uniqueMillis <= after);
        assertEquals("$", AppConfig.currencySymbol().toString());
        assertEquals("\u20b9", AppConfig.currencySymbol("&#8377;").toString());
    }
}
