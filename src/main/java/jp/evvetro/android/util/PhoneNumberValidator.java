/*
 * Accepts a string only when it has one to eleven characters, all digits.
 */
package jp.evvetro.android.util;

import android.text.TextUtils;

public final class PhoneNumberValidator {
    public static boolean isValidPhoneNumber(String str) {
        if (str == null || str.isEmpty()) {
            return false;
        }
        return str.length() <= 11 && TextUtils.isDigitsOnly(str);
    }
}
