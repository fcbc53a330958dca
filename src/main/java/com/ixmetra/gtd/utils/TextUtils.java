/*
 * Returns value, or an empty string in place of null.
 */
package com.ixmetra.gtd.utils;

public class TextUtils {

    public static String s(String value) {
        if (value == null) {
            return "";
        } else {
            return value;
        }
    }
}
