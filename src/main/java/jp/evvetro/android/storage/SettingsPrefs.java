/*
 * Keeps SDK settings as key/value pairs in one private SharedPreferences file, each key being the
 * name of an enum constant below. Each accessor opens that file anew through the given Context, so
 * the class holds no cached copy and a read sees the latest stored value. Getters that check for a
 * null Context return the same default they pass for a missing key, so callers cannot tell those
 * two cases apart. Several setters silently drop out-of-range values, and every setter writes
 * synchronously with commit(), while removePref uses apply().
 */
package jp.evvetro.android.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import jp.evvetro.android.logger.PPLogger;

final public class SettingsPrefs {
    /**
     * Name of the single preferences file every accessor in this class reads and writes; changing
     * it leaves all values saved under the old name unread.
     */
    private static String PP_PREFS = "pp_settings_data";

    /**
     * Keys are stored as name(), the constant's identifier, so renaming a constant changes the
     * stored key and values saved under the old name are no longer read; the four enums only group
     * keys, and all of them share the one file.
     */
    private enum TimingKey {
        PP_ARRIVE_RSSI,
        PP_DEPART_RSSI,
        PP_EXECUTION_TIME,
        PP_INTERVAL_TIME,
        PP_DECISION_TIME,
    }

    private enum GeneralKey {
        PP_ACTIVE_NOTIFICATION,
        PP_NOTIFICATION_SMALL_ICON,
        PP_NOTIFICATION_LARGE_ICON,
        PP_CUSTOM_ID,
        PP_APP_VALUE,
        PP_NOTIFICATION_CHANNEL_NAME,
        PP_DETAIL_LOC_VALUE,
    }

    private enum SendCountKey {
        PP_CREATE_VISIT,
        PP_SEND_BEACONSTART,
        PP_SEND_ARRIVE,
        PP_SEND_VISIT,
        PP_SEND_DEPART,
        PP_SEND_IMP,
        PP_SEND_CLICK,
        PP_SEND_GEOAREASTART,
        PP_SEND_GEO_AT,
        PP_SEND_GEO_LEFT,
        PP_CREATE_WIFI_VISIT,
        PP_SEND_WIFISTART,
        PP_SEND_WIFI_ARRIVE,
        PP_SEND_WIFI_VISIT,
        PP_SEND_WIFI_DEPART,
        PP_SEND_ERROR,
    }

    private enum WifiScanKey {
        PP_WIFI_LOW_SCAN_INTERVAL,
        PP_WIFI_HIGH_SCAN_INTERVAL,
        PP_WIFI_CREATE_SEND_DETECT_LOG,
    }

    ///////////////////////////////////////////////////////////
    // setter/getter
    ///////////////////////////////////////////////////////////

    public static void setArriveRssi(Context context, int value) {
        // Accepts -100 through 0 inclusive; for example -101 or 5 returns here without writing and
        // without any error to the caller.
        if (context == null || value < -100 || 0 < value) {
            return;
        }

        context.getSharedPreferences(PP_PREFS, Context.MODE_PRIVATE)
                .edit().putInt(TimingKey.PP_ARRIVE_RSSI.name(), value).commit();
    }

    public static int getArriveRssi(Context context) {
        if (context == null) {
            // The default 1 lies outside the -100..0 range setArriveRssi accepts, so that setter
            // can never store it; a 1 comes back for a null Context or when no value has been
            // written.
            return 1;
        }

        return context.getSharedPreferences(PP_PREFS, Context.MODE_PRIVATE)
                .getInt(TimingKey.PP_ARRIVE_RSSI.name(), 1);
    }

    public static void setDepartRssi(Context context, int value) {
        if (context == null || value < -100 || 0 < value) {
            return;
        }

        context.getSharedPreferences(PP_PREFS, Context.MODE_PRIVATE)
                .edit().putInt(TimingKey.PP_DEPART_RSSI.name(), value).commit();
    }

    public static int getDepartRssi(Context context) {
        if (context == null) {
            // Same fallback of 1 as getArriveRssi, outside the range setDepartRssi accepts.
            return 1;
        }

        return context.getSharedPreferences(PP_PREFS, Context.MODE_PRIVATE)
                .getInt(TimingKey.PP_DEPART_RSSI.name(), 1);
    }

    public static int getExecutionTime(Context context) {
        if (context == null) {
            // Default of 5 is used for both a null Context and a missing key.
            return 5;
        }

        return context.getSharedPreferences(PP_PREFS, Context.MODE_PRIVATE)
                .getInt(TimingKey.PP_EXECUTION_TIME.name(), 5);
    }

    public static int getCreateVisitCount(Context context) {
        if (context == null) {
            // Default of 10, which lies inside the 0..86400 range setCreateVisitCount accepts.
            return 10;
        }

        return context.getSharedPreferences(PP_PREFS, Context.MODE_PRIVATE)
                .getInt(SendCountKey.PP_CREATE_VISIT.name(), 10);
    }

    public static void setCreateVisitCount(Context context, int value) {
        // Accepts 0 through 86400 inclusive; a negative value or 86401 is dropped silently.
        if (context == null || value < 0 || 86400 < value) {
            return;
        }

        context.getSharedPreferences(PP_PREFS, Context.MODE_PRIVATE)
                .edit().putInt(SendCountKey.PP_CREATE_VISIT.name(), value).commit();
    }

    public static int getBeaconStartSendInterval(Context context) {
        if (context == null) {
            // Unset send intervals in this group default to 86400, the same value that bounds the
            // create-visit setters.
            return 86400;
        }
        return context.getSharedPreferences(PP_PREFS, Context.MODE_PRIVATE)
                .getInt(SendCountKey.PP_SEND_BEACONSTART.name(), 86400);
    }

    public static int getArriveSendCount(Context context) {
        if (context == null) {
            return 86400;
        }
        return context.getSharedPreferences(PP_PREFS, Context.MODE_PRIVATE)
                .getInt(SendCountKey.PP_SEND_ARRIVE.name(), 86400);
    }

    public static int getVisitSendCount(Context context) {
        if (context == null) {
            return 86400;
        }
        return context.getSharedPreferences(PP_PREFS, Context.MODE_PRIVATE)
                .getInt(SendCountKey.PP_SEND_VISIT.name(), 86400);
    }

    public static int getDepartSendCount(Context context) {
        if (context == null) {
            return 86400;
        }
        return context.getSharedPreferences(PP_PREFS, Context.MODE_PRIVATE)
                .getInt(SendCountKey.PP_SEND_DEPART.name(), 86400);
    }

    public static int getImpSendCount(Context context) {
        if (context == null) {
            // Unlike the interval getters, the imp and click values default to 0.
            return 0;
        }
        return context.getSharedPreferences(PP_PREFS, Context.MODE_PRIVATE)
                .getInt(SendCountKey.PP_SEND_IMP.name(), 0);
    }

    public static int getClickSendCount(Context context) {
        if (context == null) {
            return 0;
        }
        return context.getSharedPreferences(PP_PREFS, Context.MODE_PRIVATE)
                .getInt(SendCountKey.PP_SEND_CLICK.name(), 0);
    }

    public static int getGeoAreaStartSendInterval(Context context) {
        if (context == null) {
            return 86400;
        }
        return context.getSharedPreferences(PP_PREFS, Context.MODE_PRIVATE)
                .getInt(SendCountKey.PP_SEND_GEOAREASTART.name(), 86400);
    }

    public static int getGeoAtSendInterval(Context context) {
        if (context == null) {
            return 86400;
        }
        return context.getSharedPreferences(PP_PREFS, Context.MODE_PRIVATE)
                .getInt(SendCountKey.PP_SEND_GEO_AT.name(), 86400);
    }

    public static int getGeoLeftSendInterval(Context context) {
        if (context == null) {
            return 86400;
        }
        return context.getSharedPreferences(PP_PREFS, Context.MODE_PRIVATE)
                .getInt(SendCountKey.PP_SEND_GEO_LEFT.name(), 86400);
    }

    public static int getCreateWifiVisitCount(Context context) {
        if (context == null) {
            return 10;
        }

        return context.getSharedPreferences(PP_PREFS, Context.MODE_PRIVATE)
                .getInt(SendCountKey.PP_CREATE_WIFI_VISIT.name(), 10);
    }

    public static void setCreateWifiVisitCount(Context context, int value) {
        // Same 0..86400 inclusive check as setCreateVisitCount.
        if (context == null || value < 0 || 86400 < value) {
            return;
        }

        context.getSharedPreferences(PP_PREFS, Context.MODE_PRIVATE)
                .edit().putInt(SendCountKey.PP_CREATE_WIFI_VISIT.name(), value).commit();
    }

    public static int getWifiStartSendInterval(Context context) {
        if (context == null) {
            return 86400;
        }
        return context.getSharedPreferences(PP_PREFS, Context.MODE_PRIVATE)
                .getInt(SendCountKey.PP_SEND_WIFISTART.name(), 86400);
    }

    public static int getWifiArriveSendInterval(Context context) {
        if (context == null) {
            return 86400;
        }
        return context.getSharedPreferences(PP_PREFS, Context.MODE_PRIVATE)
                .getInt(SendCountKey.PP_SEND_WIFI_ARRIVE.name(), 86400);
    }

    public static int getWifiVisitSendInterval(Context context) {
        if (context == null) {
            return 86400;
        }
        return context.getSharedPreferences(PP_PREFS, Context.MODE_PRIVATE)
                .getInt(SendCountKey.PP_SEND_WIFI_VISIT.name(), 86400);
    }

    public static int getWifiDepartSendInterval(Context context) {
        if (context == null) {
            return 86400;
        }
        return context.getSharedPreferences(PP_PREFS, Context.MODE_PRIVATE)
                .getInt(SendCountKey.PP_SEND_WIFI_DEPART.name(), 86400);
    }

    public static int getErrorSendInterval(Context context) {
        if (context == null) {
            return 86400;
        }
        return context.getSharedPreferences(PP_PREFS, Context.MODE_PRIVATE)
                .getInt(SendCountKey.PP_SEND_ERROR.name(), 86400);
    }

    public static void setWifiLowScanInterval(Context context, int value) {
        // No range or null check here, so any int is stored and the Context must be non-null.
        context.getSharedPreferences(PP_PREFS, Context.MODE_PRIVATE)
                .edit().putInt(WifiScanKey.PP_WIFI_LOW_SCAN_INTERVAL.name(), value).commit();
    }

    public static int getWifiLowScanInterval(Context context) {
        if (context == null) {
            // Low-scan default is 600 and high-scan default is 60, so without stored values the
            // low interval is ten times the high one.
            return 600;
        }

        return context.getSharedPreferences(PP_PREFS, Context.MODE_PRIVATE)
                .getInt(WifiScanKey.PP_WIFI_LOW_SCAN_INTERVAL.name(), 600);
    }

    public static void setWifiHighScanInterval(Context context, int value) {
        context.getSharedPreferences(PP_PREFS, Context.MODE_PRIVATE)
                .edit().putInt(WifiScanKey.PP_WIFI_HIGH_SCAN_INTERVAL.name(), value).commit();
    }

    public static int getWifiHighScanInterval(Context context) {
        if (context == null) {
            return 60;
        }

        return context.getSharedPreferences(PP_PREFS, Context.MODE_PRIVATE)
                .getInt(WifiScanKey.PP_WIFI_HIGH_SCAN_INTERVAL.name(), 60);
    }

    public static boolean isWifiCreateSendDetectLog(Context context) {
        // Requires a non-null Context; the flag reads false until something stores it.
        return context.getSharedPreferences(PP_PREFS, Context.MODE_PRIVATE)
                .getBoolean(WifiScanKey.PP_WIFI_CREATE_SEND_DETECT_LOG.name(), false);
    }

    public static int getIntervalTime(Context context) {
        if (context == null) {
            return 5;
        }

        return context.getSharedPreferences(PP_PREFS, Context.MODE_PRIVATE)
                .getInt(TimingKey.PP_INTERVAL_TIME.name(), 5);
    }

    public static void setDecisionTime(Context context, int value) {
        // Accepts 1 through 1800 inclusive, but getDecisionTime raises anything below 60, so the
        // effective range is 60..1800.
        if (context == null || 0 >= value || 1800 < value) {
            return;
        }

        context.getSharedPreferences(PP_PREFS, Context.MODE_PRIVATE)
                .edit().putInt(TimingKey.PP_DECISION_TIME.name(), value).commit();
    }

    public static int getDecisionTime(Context context) {
        if (context == null) {
            return 60;
        }

        // The default 60 passes the check below, so a missing key returns 60 without a write.
        int decisionTime = context.getSharedPreferences(PP_PREFS, Context.MODE_PRIVATE)
                .getInt(TimingKey.PP_DECISION_TIME.name(), 60);
        // A read can cause a write: a stored 30 makes this call commit 60 and return 60, so later
        // reads get 60 without the rewrite; 60 passes setDecisionTime's own 1..1800 check.
        if ( 60 > decisionTime ) {
            setDecisionTime(context, 60);
            return 60;
        }
        return decisionTime;
    }

    public static void setNotificationSmallIcon(Context context, int value) {
        // Only a null Context is rejected; any int, including 0, is stored as the icon value.
        if (null == context) {
            return;
        }

        context.getSharedPreferences(PP_PREFS, Context.MODE_PRIVATE)
                .edit().putInt(GeneralKey.PP_NOTIFICATION_SMALL_ICON.name(), value).commit();
    }

    public static int getNotificationSmallIcon(Context context) {
        // Requires a non-null Context; 0 is returned when no icon has been stored.
        return context.getSharedPreferences(PP_PREFS, Context.MODE_PRIVATE)
                .getInt(GeneralKey.PP_NOTIFICATION_SMALL_ICON.name(), 0);
    }

    public static void setNotificationLargeIcon(Context context, int value) {
        if (null == context) {
            return;
        }

        context.getSharedPreferences(PP_PREFS, Context.MODE_PRIVATE)
                .edit().putInt(GeneralKey.PP_NOTIFICATION_LARGE_ICON.name(), value).commit();
    }

    public static int getNotificationLargeIcon(Context context) {
        return context.getSharedPreferences(PP_PREFS, Context.MODE_PRIVATE)
                .getInt(GeneralKey.PP_NOTIFICATION_LARGE_ICON.name(), 0);
    }

    public static boolean isActiveNotification(Context context) {
        if (null == context) {
            // Notifications count as active by default, both for a null Context and for a missing
            // key.
            return true;
        }

        return context.getSharedPreferences(PP_PREFS, Context.MODE_PRIVATE)
                .getBoolean(GeneralKey.PP_ACTIVE_NOTIFICATION.name(), true);
    }

    public static void setActiveNotification(Context context, boolean value) {
        if (null == context) {
            return;
        }

        context.getSharedPreferences(PP_PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(GeneralKey.PP_ACTIVE_NOTIFICATION.name(), value).commit();
    }

    public static void setCustomId(Context context, String exId) {
        // Reads the current value first so that a write, and the logger update that goes with it,
        // happens only when the id actually changes.
        String prevExId = getCustomId(context);
        // A null id clears both the stored key and the logger's "exid" entry, and only when a
        // value was stored before; an unchanged id such as "A" set twice writes nothing the second
        // time.
        if (null == exId && prevExId != null) {
            context.getSharedPreferences(PP_PREFS, Context.MODE_PRIVATE)
                    .edit().remove(GeneralKey.PP_CUSTOM_ID.name()).commit();
            PPLogger.getLogger(context).setUserData("exid", null);
        } else if (exId != null && !exId.equals(prevExId)) {
            context.getSharedPreferences(PP_PREFS, Context.MODE_PRIVATE)
                    .edit().putString(GeneralKey.PP_CUSTOM_ID.name(), exId).commit();
            // Keeps the logger's "exid" user data in step with the stored id, and it is updated
            // only right after the commit succeeds in being issued.
            PPLogger.getLogger(context).setUserData("exid", exId);
        }
    }

    public static String getCustomId(Context context) {
        return context.getSharedPreferences(PP_PREFS, Context.MODE_PRIVATE)
                .getString(GeneralKey.PP_CUSTOM_ID.name(), null);
    }

    public static String getNotificationChannelName(Context context) {
        return context.getSharedPreferences(PP_PREFS, Context.MODE_PRIVATE)
                .getString(GeneralKey.PP_NOTIFICATION_CHANNEL_NAME.name(), getApplicationName(context) + "からのお知らせ");
    }

    public static void setNotificationChannelName(Context context, String value) {
        // Because the getter falls back to a non-null default, prevChannelName is never null: a
        // null value always reaches the remove branch, and a value equal to the default text is
        // not written, so the key stays absent.
        String prevChannelName = getNotificationChannelName(context);
        if (null == value && prevChannelName != null) {
            context.getSharedPreferences(PP_PREFS, Context.MODE_PRIVATE)
                    .edit().remove(GeneralKey.PP_NOTIFICATION_CHANNEL_NAME.name()).commit();
        } else if (value != null && !value.equals(prevChannelName)) {
            context.getSharedPreferences(PP_PREFS, Context.MODE_PRIVATE)
                    .edit().putString(GeneralKey.PP_NOTIFICATION_CHANNEL_NAME.name(), value).commit();
        }
    }

    public static void setAppValue(Context context, String value) {
        // Per SharedPreferences.Editor, putString with a null value removes the key, so
        // getAppValue then returns null.
        context.getSharedPreferences(PP_PREFS, Context.MODE_PRIVATE)
                .edit().putString(GeneralKey.PP_APP_VALUE.name(), value).commit();
    }

    /**
     * Takes a raw key string, so callers must pass the enum constant name, such as "PP_APP_VALUE";
     * a null Context or a null or empty key does nothing.
     */
    public static void removePref(Context context, String key) {
        if (context == null || TextUtils.isEmpty(key)) {
            return;
        }
        // apply() updates the in-memory values at once but writes to disk asynchronously, unlike
        // the commit() used by every setter.
        context.getSharedPreferences(PP_PREFS, Context.MODE_PRIVATE)
                .edit().remove(key).apply();
    }

    public static String getAppValue(Context context) {
        return context.getSharedPreferences(PP_PREFS, Context.MODE_PRIVATE)
                .getString(GeneralKey.PP_APP_VALUE.name(), null);
    }

    public static boolean isDetailLocValue(Context context) {
        // Detailed location reads true until a value is stored.
        return context.getSharedPreferences(PP_PREFS, Context.MODE_PRIVATE)
                .getBoolean(GeneralKey.PP_DETAIL_LOC_VALUE.name(), true);
    }

    // アプリ名
    private static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        // A labelRes of 0 means the label is not a resource, so the plain nonLocalizedLabel is
        // used; otherwise the string resource is resolved, giving the label for the current
        // locale.
        int stringId = applicationInfo.labelRes;

        String applicationName = stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() :
                context.getString(stringId);
        return applicationName;
    }
}
