/*
 * Tests that a string is neither null nor of length zero.
 */
package jp.evvetro.android.util;

import android.text.TextUtils;

public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isNotEmpty(String value) {
        return !TextUtils.isEmpty(value);
    }
}
