/*
 * String helpers for null-or-empty checks, capitalization and locale currency formatting.
 */
package com.ralvavan.utils;

import java.text.NumberFormat;
import java.util.Locale;

public class StringUtils {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * The first value that is neither null nor empty, or null.
     */
    public static String firstNonNullOrEmpty(String... values) {
        // For example, ("", null, "a") gives "a"; an empty list or all-empty values give null.
        for (String value : values) {
            if (!isNullOrEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    public static String capitalizeFirstLetter(String value) {
        if (isNullOrEmpty(value)) {
            return value;
        }
        // Upper-cases using the default locale, and leaves the rest of the string as it is.
        return value.substring(0, 1).toUpperCase() + value.substring(1);
    }

    /**
     * The price written as a currency amount of the locale's country, e.g. "2,99 €" in France.
     */
    public static String getLocalizedPrice(Locale locale, float price) {
        return NumberFormat.getCurrencyInstance(locale).format(price);
    }
}
