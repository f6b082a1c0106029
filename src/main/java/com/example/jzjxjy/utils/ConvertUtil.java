/*
 * Parses trimmed text as a double, so " 50 " gives 50.0, and returns the default when parsing
 * fails, as for "abc".
 */
package com.example.jzjxjy.utils;

public class ConvertUtil {
    /**
     * The number in the text, or defaultValue when the text is not one.
     */
    public static double convertToDouble(String text, double defaultValue) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
