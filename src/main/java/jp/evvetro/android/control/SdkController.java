/*
 * Public facade of the SDK: it checks persisted preferences, then hands the real work to other
 * controllers as Runnables posted through MainHandlerThreadTask. Beacon and Wi-Fi use a "start
 * permission" preference set by the app, a "remote stop" preference and a "started" preference.
 * Their start requests go ahead only when the permission is on, no remote stop applies and the
 * feature is not already started. SDK lifecycle, beacon, Wi-Fi and geofence-stop work is posted
 * with postMain. Clicks, tag and Wi-Fi notifications and FCM token deletion use postNotification,
 * and geofence start uses postGeoArea. Each Runnable catches its own exceptions, so a failing task
 * does not escape into the handler.
 */
package jp.evvetro.android.control;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.content.ContextCompat;

import jp.evvetro.android.PPNotificationListener;
import jp.evvetro.android.PPSDKClickUserAppNotificationListener;
import jp.evvetro.android.PPSDKManagerListener;
import jp.evvetro.android.PPTagInf;
import jp.evvetro.android.control.sender.ClickNotificationSender;
import jp.evvetro.android.store.VisitCounter;
import jp.evvetro.android.events.EventSender;
import jp.evvetro.android.logger.PPLogger;
import jp.evvetro.android.tasks.AppConfigManager;
import jp.evvetro.android.tasks.FcmManager;
import jp.evvetro.android.tasks.MainHandlerThreadTask;
import jp.evvetro.android.util.GeofenceChecker;
import jp.evvetro.android.util.PackageUtil;
import jp.evvetro.android.util.PhoneNumberValidator;
import jp.evvetro.android.util.SdkFlags;
import jp.evvetro.android.util.WakeLockUtil;
import jp.evvetro.android.storage.AppConfigStore;
import jp.evvetro.android.storage.PermissionPreferences;
import jp.evvetro.android.storage.SettingsPrefs;
import jp.evvetro.android.storage.UuidStore;

public final class SdkController {

    private static SdkController instance;

    private SdkController() {
    }

    public static synchronized SdkController getInstance() {
        if (instance == null) {
            instance = new SdkController();
        }
        return instance;
    }

    /**
     * Returns the PackageUtil Android version check, or false when that check throws; every beacon
     * method uses it as a gate.
     */
    private static boolean isPermissionGranted() {
        boolean available = false;
        try {
            available = PackageUtil.isAndroidAtLeast443();
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
        return available;
    }

    /**
     * Returns the UUID kept by UuidStore.
     */
    public static String getDeviceIdentifier(Context context) {
        return UuidStore.getUuid(context);
    }

    /**
     * Clears the SDK start-permission preference before posting the stop, so startBeaconDetection
     * and startWifiDetection reject requests from this point on.
     */
    public final void stop(Context context) {
        if (context == null) {
            return;
        }
        PermissionPreferences.setStartPermissionsPpsdkFlag(context, false);
        stopPpsdkService(context);
    }

    public final void handleClickUserAppNotification(
            final Context context,
            final String token,
            final PPSDKClickUserAppNotificationListener listener) {
        // All three arguments are required; a missing one fails with code 1001, the same code as a
        // token rejected below.
        if (context == null || token == null || listener == null) {
            ClickNotificationSender.notifyFailure(1001, listener);
            return;
        }

        // The token must pass PhoneNumberValidator; it is then both sent as the click event and
        // used as the VisitCounter key.
        if (!PhoneNumberValidator.isValidPhoneNumber(token)) {
            ClickNotificationSender.notifyFailure(1001, listener);
            return;
        }

        // 1007 covers both a service that has not started and a remote stop of the SDK, whereas
        // sendTagNotification reports a remote stop as 1008.
        if (!PermissionPreferences.isServiceStarted(context)
                || PermissionPreferences.isRemoteStopPpsdk(context)) {
            ClickNotificationSender.notifyFailure(1007, listener);
            return;
        }

        Runnable action = new Runnable() {
            @Override
            public void run() {
                try {
                    EventSender.sendClick(context, token);
                    VisitCounter.incrementCount(context, token);
                } catch (Exception e) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("[PPSDKController][doClickAppUserNotification] run : ");
                    sb.append(e.getMessage());
                }
            }
        };
        // The click event and the count increment run later from the notification queue, not
        // during this call.
        MainHandlerThreadTask.getInstance(context).postNotification(action);
    }

    public final void start(
            Context context, String appToken, PPSDKManagerListener listener) {
        SdkFlags.isSdkDevelop(context);

        // Without a listener start does nothing: no permission flag is set and no service start is
        // posted.
        if (listener == null) {
            return;
        }

        // On API 23 and above, with the "vl_area" app-config flag on, a granted fine-location
        // permission turns on the logger's "vl_area" data source if it is off. checkSelfPermission
        // returns 0 for PERMISSION_GRANTED.
        if (Build.VERSION.SDK_INT >= 23 && AppConfigStore.getAppConfigFlag(context, "vl_area")) {
            try {
                PPLogger logger = PPLogger.getLogger(context);
                if (ContextCompat.checkSelfPermission(
                                context, "android.permission.ACCESS_FINE_LOCATION")
                        == 0) {
                    if (!logger.getDataSource("vl_area")) {
                        logger.setDataSource("vl_area", true);
                    }
                }
            } catch (Exception e) {
                StringBuilder sb = new StringBuilder();
                sb.append("[PPSDKController][resetCfgForAllowedPermission] : ");
                sb.append(e.getMessage());
            }
        }

        // The permission flag is persisted before the start is posted, so feature starts that
        // check it can go ahead while the SDK start is still queued.
        PermissionPreferences.setStartPermissionsPpsdkFlag(context, true);
        startPpsdkService(context, appToken, listener, false);
    }

    /**
     * With reuse false, ProfileSdkController starts with the token and listener. With reuse true
     * it restarts with the context only, which is how StopFlagController resumes once a remote
     * stop is lifted.
     */
    protected final void startPpsdkService(
            Context context,
            String appToken,
            PPSDKManagerListener listener,
            boolean reuse) {
        Runnable action = new Runnable() {
            @Override
            public void run() {
                try {
                    if (!reuse) {
                        jp.evvetro.android.control.ProfileSdkController.getInstance()
                                .startSdk(context, appToken, listener);
                    } else {
                        jp.evvetro.android.control.ProfileSdkController.getInstance()
                                .restartSdk(context);
                    }
                } catch (Exception e) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("[PPSDKController][innerStartPPSDKService] run : ");
                    sb.append(e.getMessage());
                }
            }
        };
        MainHandlerThreadTask.getInstance(context).postMain(action);
    }

    public final void sendTagNotification(
            final Context context, final PPTagInf tag, final PPNotificationListener listener) {
        // A null listener gets no callback. Other precondition failures reach the listener
        // directly during this call: 1007 when the service is not started, 1008 on a remote stop,
        // 1009 when notifications are inactive, checked in that order.
        if (listener == null) {
            return;
        }

        if (!PermissionPreferences.isServiceStarted(context)) {
            listener.onFailureNotice(1007);
            return;
        }

        if (PermissionPreferences.isRemoteStopPpsdk(context)) {
            listener.onFailureNotice(1008);
            return;
        }

        if (!SettingsPrefs.isActiveNotification(context)) {
            listener.onFailureNotice(1009);
            return;
        }

        Runnable action = new Runnable() {
            @Override
            public void run() {
                // The finally block releases the wake lock even when acquire or the send throws,
                // in which case wakeLock may still be null.
                PowerManager.WakeLock wakeLock = null;
                try {
                    wakeLock = WakeLockUtil.acquire(context, SdkController.class);
                    NotificationController.getInstance().sendTagNotification(context, tag, listener);
                } catch (Exception e) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("[PPSDKController][sendTagNotificationControl] run : ");
                    sb.append(e.getMessage());
                } finally {
                    WakeLockUtil.release(SdkController.class, wakeLock);
                }
            }
        };
        MainHandlerThreadTask.getInstance(context).postNotification(action);
    }

    /**
     * Stopping the SDK also deletes the FCM token unless SdkFlags marks FCM as disused. The two
     * tasks go to different queues, so their relative order is not fixed here.
     */
    protected final void stopPpsdkService(final Context context) {
        Runnable action = new Runnable() {
            @Override
            public void run() {
                try {
                    jp.evvetro.android.control.ProfileSdkController.getInstance().stopSdk(context);
                } catch (Exception e) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("[PPSDKController][innerStopPPSDKService] run : ");
                    sb.append(e.getMessage());
                }
            }
        };
        MainHandlerThreadTask.getInstance(context).postMain(action);

        if (!SdkFlags.isDisuseFcm(context)) {
            Runnable fcmAction = new Runnable() {
                @Override
                public void run() {
                    try {
                        FcmManager.getInstance(context).deleteFcmToken();
                    } catch (Exception e) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("[PPSDKController][stopFcmForTimeNotification] run : ");
                        sb.append(e.getMessage());
                    }
                }
            };
            MainHandlerThreadTask.getInstance(context).postNotification(fcmAction);
        }
    }

    public final void callWifiNotification(
            final Context context,
            final String deviceId,
            final PPSDKManagerListener listener) {
        // Unlike sendTagNotification, every failed precondition here returns silently, with no
        // code sent to the listener.
        if (listener == null) {
            return;
        }

        // Needs the SDK and Wi-Fi both started, with neither under a remote stop.
        if (!PermissionPreferences.isServiceStarted(context)
                || !PermissionPreferences.isWifiStarted(context)
                || PermissionPreferences.isRemoteStopPpsdk(context)
                || PermissionPreferences.isRemoteStopWifi(context)) {
            return;
        }

        Runnable action = new Runnable() {
            @Override
            public void run() {
                try {
                    NotificationController.getInstance().sendByMac(context, deviceId, listener);
                } catch (Exception e) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("[PPSDKController][callNotificationForWifiControl] run : ");
                    sb.append(e.getMessage());
                }
            }
        };
        MainHandlerThreadTask.getInstance(context).postNotification(action);
    }

    /**
     * The beacon permission flag is stored before the location check. When permissions[1] is false
     * the preference stays on, so a later startBeaconDetection call can still start scanning.
     */
    public final void enableBeaconDetection(Context context) {
        if (context == null) {
            return;
        }
        if (!isPermissionGranted()) {
            return;
        }

        if (!PermissionPreferences.isStartPermissionsPpsdk(context)) {
            return;
        }

        PermissionPreferences.setStartPermissionsBeaconFlag(context, true);

        boolean[] permissions = PackageUtil.getLocationStates(context);
        if (!permissions[1]) {
            return;
        }

        startBeaconDetection(context);
    }

    /**
     * Checks, in order, the version gate, context, both SDK and beacon permission flags, the
     * AppConfigManager detect limit, both remote stops and the started flag.
     * BeaconController.start repeats the started check when the task runs.
     */
    public final void startBeaconDetection(Context context) {
        if (!isPermissionGranted()) {
            return;
        }
        if (context == null) {
            return;
        }

        if (!PermissionPreferences.isStartPermissionsPpsdk(context)
                || !PermissionPreferences.isStartPermissionsBeacon(context)) {
            return;
        }

        if (AppConfigManager.getInstance(context).isBeaconDetectLimitReached()) {
            return;
        }

        if (PermissionPreferences.isRemoteStopPpsdk(context)
                || PermissionPreferences.isRemoteStopBeacon(context)) {
            return;
        }

        if (PermissionPreferences.isBeaconStarted(context)) {
            return;
        }

        Runnable action = new Runnable() {
            @Override
            public void run() {
                try {
                    BeaconController.getInstance().start(context);
                } catch (Exception e) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("[PPSDKController][innerStartBeaconDetection] run : ");
                    sb.append(e.getMessage());
                }
            }
        };
        MainHandlerThreadTask.getInstance(context).postMain(action);
    }

    /**
     * Clears the beacon permission flag first, so a startBeaconDetection arriving afterwards is
     * rejected even before the stop task runs.
     */
    public final void disableBeaconDetection(Context context) {
        if (context == null) {
            return;
        }
        if (!isPermissionGranted()) {
            return;
        }

        PermissionPreferences.setStartPermissionsBeaconFlag(context, false);
        stopBeaconDetection(context);
    }

    public final void stopBeaconDetection(Context context) {
        if (context == null) {
            return;
        }
        if (!isPermissionGranted()) {
            return;
        }

        // Nothing is posted when beacons are not started; BeaconController.stop checks the same
        // flag again when it runs.
        if (!PermissionPreferences.isBeaconStarted(context)) {
            return;
        }

        Runnable action = new Runnable() {
            @Override
            public void run() {
                try {
                    BeaconController.getInstance().stop(context);
                } catch (Exception e) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("[PPSDKController][innerStopBeaconDetection] run : ");
                    sb.append(e.getMessage());
                }
            }
        };
        MainHandlerThreadTask.getInstance(context).postMain(action);
    }

    public final void startWifiDetection(final Context context) {
        if (context == null) {
            return;
        }

        // Same checks as beacon start, without the version gate and the detect-limit check.
        if (!PermissionPreferences.isStartPermissionsPpsdk(context)
                || !PermissionPreferences.isStartPermissionsWifi(context)) {
            return;
        }

        if (PermissionPreferences.isRemoteStopPpsdk(context)
                || PermissionPreferences.isRemoteStopWifi(context)) {
            return;
        }

        if (PermissionPreferences.isWifiStarted(context)) {
            return;
        }

        Runnable action = new Runnable() {
            @Override
            public void run() {
                try {
                    WifiScanController.getInstance().startWifiScan(context);
                } catch (Exception e) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("[PPSDKController][innerStartWifiDetection] run : ");
                    sb.append(e.getMessage());
                }
            }
        };
        MainHandlerThreadTask.getInstance(context).postMain(action);
    }

    public final void stopWifiDetection(final Context context) {
        // Stop depends only on the Wi-Fi started flag, not on permission or remote-stop flags, so
        // a remote stop can still tear scanning down.
        if (!PermissionPreferences.isWifiStarted(context)) {
            return;
        }

        Runnable action = new Runnable() {
            @Override
            public void run() {
                try {
                    WifiScanController.getInstance().stopWifiScan(context);
                } catch (Exception e) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("[PPSDKController][innerStopWifiDetection] run : ");
                    sb.append(e.getMessage());
                }
            }
        };
        MainHandlerThreadTask.getInstance(context).postMain(action);
    }

    public final void startGeofenceMonitoring(Context context) {
        // Only GeofenceChecker is checked here, and GeofenceController.start checks it again. With
        // no started-flag guard, every call posts a new start.
        if (!GeofenceChecker.isAvailable(context)) {
            return;
        }

        final Context ctx = context;
        Runnable action = new Runnable() {
            @Override
            public void run() {
                try {
                    GeofenceController.getInstance().start(ctx);
                } catch (Exception e) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("[PPSDKController][innerStartGeofenceMonitoring] run : ");
                    sb.append(e.getMessage());
                }
            }
        };
        // Goes to the geo-area queue, while the geofence stop below uses the main queue.
        MainHandlerThreadTask.getInstance(context).postGeoArea(action);
    }

    public final void stopGeofenceMonitoring(Context context) {
        // Stop is skipped when the geo-area start flag is not set.
        if (!PermissionPreferences.isGeoareaStarted(context)) {
            return;
        }

        Runnable action = new Runnable() {
            @Override
            public void run() {
                try {
                    jp.evvetro.android.control.GeofenceController.getInstance().stop(context);
                } catch (Exception e) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("[PPSDKController][innerStopGeofenceMonitoring] run : ");
                    sb.append(e.getMessage());
                }
            }
        };
        MainHandlerThreadTask.getInstance(context).postMain(action);
    }
}
