/*
 * Broadcasts the kind and cause of a held-back notice to the host app's own package, but only when
 * SdkFlags reports the debug error-cause setting on; with that off, or with a null context or
 * cause, nothing is sent.
 */
package jp.evvetro.android.control.sender;

import android.content.Context;
import android.content.Intent;

import jp.evvetro.android.PPErrorCause;
import jp.evvetro.android.util.SdkFlags;

/**
 * Broadcasts why a notice was held back, when the app's meta-data
 * PP_DEBUG_ERROR_CAUSE_NOTIFICATION asks for it.
 */
public final class ErrorCauseBroadcaster {

    public static final String ACTION_ERROR_CAUSE = "jp.evvetro.android.PP_ERROR_CAUSE_ACTION";

    private ErrorCauseBroadcaster() {
    }

    public static void sendErrorCause(Context context, PPErrorCause errorCause) {
        if (context == null || errorCause == null || !SdkFlags.isDebugErrorCauseNotification(context)) {
            return;
        }
        Intent intent = new Intent(ACTION_ERROR_CAUSE);
        intent.setPackage(context.getPackageName());
        // Both values go out as enum constant names, so a receiver reads them as text.
        intent.putExtra("pp_error_kind", errorCause.getErrorKind().name());
        intent.putExtra("pp_error_cause", errorCause.getErrorCause().name());
        context.sendBroadcast(intent);
    }
}
