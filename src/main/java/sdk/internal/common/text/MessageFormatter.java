/*
 * Reads the check-in dialog and notification format strings from resources and fills a format with
 * a shop name and a point value through String.format.
 */
package sdk.internal.common.text;

import android.content.Context;

import jp.selneza.gci_sdk.R;

/**
 * チェックインのダイアログ・通知文言
 */
public class MessageFormatter {

    public static String getDialogFormat(Context context) {
        return context.getString(R.string.gci_checkin_dialog_format);
    }

    public static String getNotificationFormat(Context context) {
        return context.getString(R.string.gci_checkin_notification_format);
    }

    /**
     * @param format %1$s 店舗名, %2$s ポイント
     */
    public static String format(String format, String shopName, String point) {
        // The arguments are positional. For example, "%1$s: %2$s" with "A" and "10" gives "A: 10".
        // A malformed format throws IllegalFormatException.
        return String.format(format, shopName, point);
    }
}
