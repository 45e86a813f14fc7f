package jp.evvetro.android.control;

import android.content.Context;
import android.text.TextUtils;

import java.util.UUID;

import jp.evvetro.android.PPSDKManagerListener;
import jp.evvetro.android.config.ApiKeyHolder;
import jp.evvetro.android.control.sender.SdkManagerListenerSender;
import jp.evvetro.android.request.TokenRequest;
import jp.evvetro.android.s3.S3Manager;
import jp.evvetro.android.storage.PermissionPreferences;
import jp.evvetro.android.storage.UuidStore;
import jp.evvetro.android.tasks.BatchTaskManager;
import jp.evvetro.android.util.TokenSyncTask;

/**
 * Starts and stops the SDK on the main queue: the app key and device id, authentication, the
 * service start flag, the batch jobs, the remote config and lists, the FCM token and the
 * detectors. The start listener is told the result.
 */
public final class ProfileSdkController {

    private static ProfileSdkController instance;

    private ProfileSdkController() {
    }

    public static synchronized ProfileSdkController getInstance() {
        if (instance == null) {
            instance = new ProfileSdkController();
        }
        return instance;
    }

    /**
     * 1001: no context or app key. 1008: the SDK is stopped remotely. 1002: authentication failed.
     */
    public void startSdk(Context context, String appToken, PPSDKManagerListener listener) {
        SdkManagerListenerSender sender = new SdkManagerListenerSender(listener);
        if (context == null || TextUtils.isEmpty(appToken)) {
            sender.notifyFailureStart(1001);
            return;
        }
        if (PermissionPreferences.isRemoteStopPpsdk(context)) {
            sender.notifyFailureStart(1008);
            return;
        }
        ApiKeyHolder.getInstance(context).setAppKey(appToken);
        if (TextUtils.isEmpty(UuidStore.getUuid(context))) {
            UuidStore.setUuid(context, UUID.randomUUID().toString());
        }
        if (!new TokenRequest(context).authenticate()) {
            sender.notifyFailureStart(1002);
            return;
        }
        PermissionPreferences.setStartPermissionsGeoareaFlag(context, true);
        PermissionPreferences.setStartPermissionsWifiFlag(context, true);
        startServices(context);
        sender.notifySuccessStart();
    }

    /**
     * Start again after a remote un-stop, with the stored app key.
     */
    public void restartSdk(Context context) {
        if (context == null || !PermissionPreferences.isStartPermissionsPpsdk(context)) {
            return;
        }
        if (!new TokenRequest(context).authenticate()) {
            return;
        }
        startServices(context);
    }

    public void stopSdk(Context context) {
        if (context == null) {
            return;
        }
        SdkController controller = SdkController.getInstance();
        controller.stopGeofenceMonitoring(context);
        controller.stopBeaconDetection(context);
        controller.stopWifiDetection(context);
        BatchTaskManager.resetBatchDates(context);
        PermissionPreferences.setServiceStartFlag(context, false);
    }

    private void startServices(Context context) {
        PermissionPreferences.setServiceStartFlag(context, true);
        BatchTaskManager.getInstance(context);
        // The config applied here starts or stops the detectors by its stops and limits.
        S3Manager.getInstance(context).refresh();
        TokenSyncTask.syncTokenOnStart(context);
        SdkController controller = SdkController.getInstance();
        controller.startGeofenceMonitoring(context);
        controller.enableBeaconDetection(context);
        controller.startWifiDetection(context);
    }
}
