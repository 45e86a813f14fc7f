/*
 * Captures one error record when constructed. App id and version, process, network type, carrier
 * and last location are read once, each failing lookup leaving its value as "". The thread name,
 * build values and exception fields are read again on every getter call. The origin frame is the
 * top of the cause's stack trace, or of the exception itself when it has no cause.
 */
package jp.evvetro.android.events;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import jp.evvetro.android.error.wrap.SdkException;
import jp.evvetro.android.config.ApiKeyHolder;
import jp.evvetro.android.util.LocationUtil;
import jp.evvetro.android.util.NetworkUtil;
import jp.evvetro.android.util.PackageUtil;

/**
 * エラーレコードの内容: the error, where it was thrown, and the app and device state at that time
 */
final class EventRecord {

    private final SdkException exception;
    private final String detail;
    private final String appId;
    private final String appVersion;
    private final String processName;
    private final String networkType;
    private final String carrier;
    private final String latitude;
    private final String longitude;
    private final StackTraceElement origin;

    /**
     * Without a detail, getErrorDetail returns null.
     */
    EventRecord(final Context context, final SdkException e) {
        this(context, e, null);
    }

    EventRecord(final Context context, final SdkException e, final String detail) {
        this.exception = e;
        this.detail = detail;
        this.appId = PackageUtil.getPackageNameOrSandbox(context);
        String version = "";
        try {
            // If the package lookup fails, appVersion stays "".
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ex) {
            ex.getMessage();
        }
        this.appVersion = version;
        // This lookup is outside any try, so an error here escapes the constructor.
        this.processName = context.getApplicationInfo().processName;
        String type = "";
        String operator = "";
        try {
            // Network type and carrier share one try. If getNetworkType throws, both stay ""; if
            // it succeeds and the telephony lookup then fails, the type is kept. A null
            // TelephonyManager leaves the carrier "".
            type = String.valueOf(NetworkUtil.getNetworkType(context));
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                operator = tm.getNetworkOperatorName();
            }
        } catch (Exception ex) {
            ex.getMessage();
        }
        this.networkType = type;
        this.carrier = operator;
        String lat = "";
        String lon = "";
        try {
            // With no location or on an error, both stay "". Otherwise they hold the double's
            // text, for example 35.6812 becomes "35.6812".
            Location location = LocationUtil.getBestLastLocation(context);
            if (location != null) {
                lat = String.valueOf(location.getLatitude());
                lon = String.valueOf(location.getLongitude());
            }
        } catch (Exception ex) {
            ex.getMessage();
        }
        this.latitude = lat;
        this.longitude = lon;
        // For example, an SdkException wrapping an IOException takes its origin from the
        // IOException's first frame, while an unwrapped one uses its own.
        Throwable cause = e.getCause() != null ? e.getCause() : e;
        StackTraceElement[] trace = cause.getStackTrace();
        // A null or empty trace leaves origin null, and getMethodName and getLineNumber then
        // return "".
        this.origin = (trace != null && trace.length > 0) ? trace[0] : null;
    }

    /**
     * This and the other two build getters are static and read the value on each call.
     */
    static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    static String getDeviceModel() {
        return Build.MODEL;
    }

    static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    String getSdkVersion() {
        return ApiKeyHolder.getSdkVersion();
    }

    String getAppId() {
        return appId;
    }

    String getAppVersion() {
        return appVersion;
    }

    String getErrorCode() {
        return String.valueOf(exception.getErrorCode());
    }

    String getErrorMessage() {
        return exception.getMessage();
    }

    String getErrorDetail() {
        return detail;
    }

    String getClassName() {
        return exception.getClassName();
    }

    String getMethodName() {
        return origin == null ? "" : origin.getMethodName();
    }

    String getLineNumber() {
        return origin == null ? "" : String.valueOf(origin.getLineNumber());
    }

    String getStackTrace() {
        // It uses the same cause-or-self choice as origin, so the trace and the method and line
        // fields describe one throwable.
        return Log.getStackTraceString(exception.getCause() != null ? exception.getCause() : exception);
    }

    String getThreadName() {
        // This reads the thread that calls the getter, not the one that built the record.
        return Thread.currentThread().getName();
    }

    String getProcessName() {
        return processName;
    }

    String getNetworkType() {
        return networkType;
    }

    String getCarrier() {
        return carrier;
    }

    String getLatitude() {
        return latitude;
    }

    String getLongitude() {
        return longitude;
    }
}
