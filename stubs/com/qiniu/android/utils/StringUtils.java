/*
 * Stand-in for the Qiniu SDK (com.qiniu.android.utils), which is not served: its string helper.
 */
package com.qiniu.android.utils;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
