package jp.evvetro.android.tasks;

import android.content.Context;

import java.io.Serializable;
import java.util.List;

import jp.evvetro.android.db.entity.LogEntity;
import jp.evvetro.android.error.wrap.ExceptionWrapper;
import jp.evvetro.android.events.EventSender;
import jp.evvetro.android.events.LogUploader;
import jp.evvetro.android.events.UploadResult;
import jp.evvetro.android.storage.AppConfigStore;
import jp.evvetro.android.storage.PermissionPreferences;
import jp.evvetro.android.store.EventStore;
import jp.evvetro.android.store.RecordStore;

/**
 * 端末内に保存したログの送信 (feedback): the stored event logs, or the error records for
 * "ppm2_error", go to the log server. As a batch task it sends both every send_log_interval.
 */
public class RequestTask extends BatchTask implements Serializable {

    private static final long serialVersionUID = 2764817055420176374L;

    @Override
    public final String getTaskKey() {
        return "prepare.send.feedback.task";
    }

    @Override
    public final long getInterval(Context context) {
        return AppConfigStore.getSendLogInterval(context);
    }

    @Override
    public final int execute(final Context context) {
        if (PermissionPreferences.isRemoteStopPpsdk(context)) {
            return 0;
        }
        send(context, "event", -1L, null);
        // The error records are kept back while the error log is stopped.
        if (!PermissionPreferences.isErrorLogStopped(context)) {
            send(context, "ppm2_error", -1L, null);
        }
        return 0;
    }

    /**
     * 保存済みログを送信する
     *
     * @param logType "ppm2_error" for the error records; any other type sends the event logs
     * @return true when every stored log was sent, or none was waiting
     */
    public final boolean send(final Context context, final String logType, final long time, final String sendId) {
        try {
            List<LogEntity> logs = "ppm2_error".equals(logType)
                    ? RecordStore.loadAll(context) : EventStore.listEvents(context);
            if (logs == null || logs.isEmpty()) {
                return true;
            }
            UploadResult result = LogUploader.uploadLogs(context, logs, logType);
            return result != null && "true".equals(result.getStatus());
        } catch (Exception e) {
            EventSender.reportMessage(context, ExceptionWrapper.wrap(e));
        }
        return false;
    }
}
