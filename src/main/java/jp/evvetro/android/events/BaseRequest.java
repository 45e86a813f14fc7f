package jp.evvetro.android.events;

import android.content.Context;
import android.net.Uri;

import jp.evvetro.android.config.ApiKeyHolder;
import jp.evvetro.android.util.DateUtil;
import jp.evvetro.android.util.PackageUtil;

/**
 * Base of the event log payloads: a query string of the common values followed by the values that
 * appendParams() adds. The stored payload starts with "?", which the uploader leaves out.
 */
public abstract class BaseRequest {

    protected Context context;

    protected Uri.Builder uriBuilder;

    public BaseRequest(final Context context) {
        this.context = context;
    }

    /**
     * ログの種類
     */
    protected abstract String getLogType();

    /**
     * ログ固有のパラメータを uriBuilder に追加
     */
    protected abstract void appendParams();

    /**
     * 端末のUUID
     */
    protected String getTccm() {
        return ApiKeyHolder.getInstance(context).getUuid();
    }

    /**
     * "?log_type=..&uuid=..&app=..&os=android&time=..&" followed by the log's own parameters.
     */
    final String buildPayload() {
        uriBuilder = new Uri.Builder();
        uriBuilder.appendQueryParameter("log_type", getLogType())
                .appendQueryParameter("uuid", getTccm())
                .appendQueryParameter("app", PackageUtil.getPackageNameOrSandbox(context))
                .appendQueryParameter("os", "android")
                .appendQueryParameter("time", DateUtil.formatNow("yyyy/MM/dd HH:mm:ss.SSS"));
        appendParams();
        return uriBuilder.build().toString();
    }
}
