/*
 * Runs the SDK's scheduled JobScheduler work. onStartJob returns false without doing anything
 * unless the SDK start permission is held. Otherwise it posts a runnable to the main handler
 * thread and returns true; that runnable always calls jobFinished in its finally block and asks
 * for a reschedule only if an exception escaped. The job ID selects the work: two IDs run the
 * batch path with an HTTP flag read from extras, and two others send one log type and then drop
 * that job ID from SchedulePreferences. Both worker methods are synchronized on the service
 * instance, so their bodies never overlap within one instance.
 */
package jp.evvetro.android.schedule;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.evvetro.android.beacon.service.DeviceSyncManager;
import jp.evvetro.android.beacon.service.ServiceHeartbeat;
import jp.evvetro.android.control.SdkController;
import jp.evvetro.android.events.EventSender;
import jp.evvetro.android.events.RequestExecutor;
import jp.evvetro.android.request.TokenRequest;
import jp.evvetro.android.s3.S3Manager;
import jp.evvetro.android.tasks.AppConfigManager;
import jp.evvetro.android.tasks.BatchTaskManager;
import jp.evvetro.android.tasks.MainHandlerThreadTask;
import jp.evvetro.android.util.NetworkUtil;
import jp.evvetro.android.util.PackageUtil;
import jp.evvetro.android.util.SdkFlags;
import jp.evvetro.android.storage.BatchPrefsStore;
import jp.evvetro.android.storage.LogsPreferences;
import jp.evvetro.android.storage.PermissionPreferences;
import jp.evvetro.android.storage.SchedulePreferences;

/**
 *
 * JobScheduler用タスク定義
 *
 */
public class PPJobService extends JobService {
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        // 許諾が取得されているかチェック
        boolean grantedSdk = PermissionPreferences.isStartPermissionsPpsdk(getApplicationContext());
        if (!grantedSdk) {
            // Returning false tells the system the job is already finished, so nothing is
            // rescheduled for this run.
            return false;
        }

        // 非同期で実処理を実行
        Runnable push = new Runnable() {
            @Override
            public void run() {
                boolean reschedule = false;
                try {
                    int jobId = params.getJobId();

                    new StringBuilder("[PPJobService] onStartJob jobId:").append(jobId)
                            .append(", isNetwork:").append(NetworkUtil.isNetworkConnected(getApplicationContext()));

                    if (SdkFlags.isSdkDevelop(getApplicationContext())) {
                        /* 開発時のみJobの実行履歴を追加 */
                        LogsPreferences.addJobHistoryInfo(getApplicationContext(), jobId);
                    }

                    // Any other job ID falls through both branches, and the job finishes with no
                    // work and no reschedule.
                    if (3585 == jobId ||
                            3586 == jobId) {
                        // ネットワーク状態フラグ取得
                        final int execNetworkFlag = params.getExtras().getInt("BUNDLE_JOB_TASK_NETWORK_FLAG");
                        // A missing extra reads as 0 and so also selects the network path; any
                        // nonzero flag runs the offline batch path.
                        final boolean isHttpAllow = execNetworkFlag == 0;

                        // 業務タスクの実行
                        runScheduledTasks(isHttpAllow);

                    } else if (3588 == jobId ||
                            3589 == jobId) {
                        // The job ID is removed after sendLog returns, even when sendLog skipped
                        // sending because the SDK is remotely stopped.
                        String type = params.getExtras().getString("intent_key_send_log_type");

                        // ログ送信タスクの実行
                        sendLog(type);

                        // ログ送信後、JobIdに紐づく情報を削除
                        SchedulePreferences.removeSendLogJobId(getApplicationContext(), jobId);
                    }
                } catch (Exception exx) {
                    exx.getLocalizedMessage();
                    // An exception from any step, including a failed log send, skips removal of
                    // the log job ID and asks JobScheduler to retry.
                    reschedule = true;
                } finally {
                    // Stop tracking these job parameters, as we've 'finished' executing.
                    jobFinished(params, reschedule);
                }
            }
        };

        MainHandlerThreadTask.getInstance(getApplicationContext()).postMain(push);

        // Returning true keeps the job open until the posted runnable calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        // Returning false means a job stopped by the system is not retried.
        return false;
    }

    /**
     * Builds the list of BatchTaskManager keys for this run, doing the network or offline side
     * work along the way, then records the run time and hands the keys over.
     */
    private synchronized void runScheduledTasks(boolean isHttpAllow) {

        // 業務を実行

        List<String> taskKeys = new ArrayList<>();

        /* 各種タスクを実行 */
        if (isHttpAllow) {
            // 通信が許可されている場合ユーザー認証、ファイル同期を行う
            taskKeys.add("prepare.user.authentication.task");
            taskKeys.add("prepare.send.feedback.task");

            // Authentication and the S3 refresh are invoked before runTasks is reached at the end
            // of this method.
            new TokenRequest(getApplicationContext()).authenticate();

            S3Manager.getInstance(getApplicationContext()).refresh();
        } else {
            final Context context = getApplicationContext();

            // 各検知の開始状態を許諾・端末設定に合わせる
            if (!PermissionPreferences.isRemoteStopPpsdk(getApplicationContext())) {
                boolean[] permitted = PackageUtil.getLocationStates(context);
                boolean isGpsAllow  = permitted[0];
                boolean isBleAllow  = permitted[1];
                boolean isWifiAllow = permitted[2];

                new StringBuilder("[PPJobService][checkPermissions] 各検知可能有無 ")
                        .append("ジオ:").append(isGpsAllow)
                        .append(", ビーコン:").append(isBleAllow)
                        .append(", WiFi:").append(isWifiAllow);

                final boolean enableGpsStart = PermissionPreferences.isGeoareaStarted(context);
                final boolean enableBleStart = PermissionPreferences.isBeaconStarted(context);
                final boolean enableWifiStart = PermissionPreferences.isWifiStarted(context);


                // The conditional operator binds more loosely than &&, so the whole conjunction
                // decides 1 or 0. Geo runs only with start permission, no remote stop, the detect
                // limit not reached and location allowed.
                int isGpsEnable = (PermissionPreferences.isStartPermissionsGeoarea(context)) &&
                        (!PermissionPreferences.isRemoteStopGeoarea(context)) &&
                        (!AppConfigManager.getInstance(context).isGeoAreaDetectLimitReached()) &&
                        isGpsAllow ? 1 : 0;

                // Monitoring is started or stopped only when the wanted state differs from the
                // stored started flag, so repeated runs leave a matching state alone.
                if (isGpsEnable != 0 && !enableGpsStart) {
                    SdkController.getInstance().startGeofenceMonitoring(context);
                } else if (isGpsEnable == 0 && enableGpsStart) {
                    SdkController.getInstance().stopGeofenceMonitoring(context);
                }
                int isBleEnable = (PermissionPreferences.isStartPermissionsBeacon(context)) &&
                        (!PermissionPreferences.isRemoteStopBeacon(context)) &&
                        (!AppConfigManager.getInstance(context).isBeaconDetectLimitReached()) &&
                        isBleAllow ? 1 : 0;
                if (isBleEnable != 0 && !enableBleStart) {
                    SdkController.getInstance().startBeaconDetection(context);
                } else if (isBleEnable == 0 && enableBleStart) {
                    SdkController.getInstance().stopBeaconDetection(context);
                }
                // Wi-Fi has no detect-limit check, unlike geo and beacon.
                int isWifiEnable = (PermissionPreferences.isStartPermissionsWifi(context) &&
                        !PermissionPreferences.isRemoteStopWifi(context) &&
                        isWifiAllow) ? 1 : 0;

                if (isWifiEnable != 0 && !enableWifiStart) {
                    SdkController.getInstance().startWifiDetection(context);
                } else if (isWifiEnable == 0 && enableWifiStart) {
                    SdkController.getInstance().stopWifiDetection(context);
                }
            }

            // 通信が許可されていない場合、3時間バッチタスクを実行
            taskKeys.add("prepare.three.hour.batch.task");

            // ユーザー統計処理
            if (!PermissionPreferences.isRemoteStopPpsdk(getApplicationContext())) {
                EventSender.sendUserStatistics(getApplicationContext());
            }

            // 検知回数のリセット
            AppConfigManager.getInstance(getApplicationContext()).resetDetectCountIfNeeded();

            // ビーコンが上限に達している場合、開始状態の場合、ビーコン停止
            if (AppConfigManager.getInstance(getApplicationContext()).isBeaconDetectLimitReached()) {
                // This limit check comes after resetDetectCountIfNeeded, so a count reset in this
                // run lets beacon scanning continue instead of being stopped.
                if (PermissionPreferences.isBeaconStarted(getApplicationContext())) {
                    SdkController.getInstance().stopBeaconDetection(getApplicationContext());
                }
            } else {
                // ビーコンが上限に達していない場合、起動中のビーコンスキャンを再開
                Runnable serviceHeartbeatRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The flag is read again when the posted runnable executes, so a stop
                            // made after posting is honoured.
                            if (PermissionPreferences.isBeaconStarted(getApplicationContext())) {
                                // 定期的に起動中のビーコンサービスを再度起動
                                new ServiceHeartbeat();

                                Context c = getApplicationContext();
                                if (c == null) {
                                    return;
                                }

                                // Scanning restarts only when PackageUtil's version code is at
                                // least 500; any exception in this runnable is caught here and not
                                // reported.
                                if (PackageUtil.getAndroidVersionCode() >= 500) {
                                    /* ビーコン検知を開始 */
                                    DeviceSyncManager.getInstance().startScan(c);
                                }
                            }
                        } catch (Exception ex) {
                            new StringBuilder("[PPJobService]ビーコンスキャンリスタート ").append(ex.getMessage());
                        }

                    }
                };
                MainHandlerThreadTask.getInstance(getApplicationContext()).postMain(serviceHeartbeatRunnable);
            }
        }

        // The run time is stored with the HTTP flag before the tasks execute, so it is recorded
        // even if runTasks throws.
        BatchPrefsStore.setBatchJobDoTime(getApplicationContext(), (new Date()).getTime(), isHttpAllow);

        BatchTaskManager.getInstance(getApplicationContext()).runTasks(taskKeys);
    }

    /**
     * Sends one log type through RequestExecutor unless the SDK is remotely stopped, in which case
     * it returns without sending; type may be null if the extra was absent and is passed on
     * unchecked.
     */
    private synchronized void sendLog(String type) {
        // 各種ステータスチェック remoteStop
        if (PermissionPreferences.isRemoteStopPpsdk(getApplicationContext())) {
            // stopが掛かっているため実行自体をしない
            return;
        }

        // ログ送信を行う
        RequestExecutor.getInstance(getApplicationContext()).sendRequest(type);
    }
}
