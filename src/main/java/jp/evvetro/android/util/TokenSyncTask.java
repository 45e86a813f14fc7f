/*
 * Refreshes the stored FCM token on the notification handler thread and then sends a
 * UserInputRequest. Both tasks swallow every exception, including the ones fetchFcmToken rethrows.
 */
package jp.evvetro.android.util;

import android.content.Context;
import android.text.TextUtils;

import jp.evvetro.android.request.UserInputRequest;
import jp.evvetro.android.tasks.MainHandlerThreadTask;
import jp.evvetro.android.storage.PermissionPreferences;
import jp.evvetro.android.storage.UuidStore;

public final class TokenSyncTask {
    /**
     * Sends a request only when the fetched token differs from the stored one, and only while the
     * remote stop flag is clear and the service has started.
     */
    public static void syncTokenOnStart(final Context context) {
        MainHandlerThreadTask.getInstance(context).postNotification(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!PermissionPreferences.isRemoteStopPpsdk(context) && PermissionPreferences.isServiceStarted(context)) {
                        String fetchFcmToken = PushTokenUtil.fetchFcmToken(context);
                        boolean changed = false;
                        String savedToken = UuidStore.getFcmRegistrationId(context);
                        // A change means exactly one side is empty, or both are set and differ.
                        // E.g. saved "a" with fetched null stores null and sends, while both empty
                        // sends nothing.
                        if (TextUtils.isEmpty(fetchFcmToken) ^ TextUtils.isEmpty(savedToken) || !TextUtils.isEmpty(fetchFcmToken) && !fetchFcmToken.equals(savedToken)) {
                            changed = true;
                            UuidStore.setFcmRegistrationId(context, fetchFcmToken);
                        }
                        if (changed) {
                            new UserInputRequest(context).sendUserInput();
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        });
    }

    public static void syncToken(final Context context, final boolean force) {
        MainHandlerThreadTask.getInstance(context).postNotification(new Runnable() {
            @Override
            public void run() {
                try {
                    // Without force, the token is stored and sent only after the service has
                    // started. With force it is always stored and sent, even when fetchFcmToken
                    // returns null because its own flags block the request.
                    if (!force) {
                        if (PermissionPreferences.isServiceStarted(context)) {
                            UuidStore.setFcmRegistrationId(context, PushTokenUtil.fetchFcmToken(context));
                            new UserInputRequest(context).sendUserInput();
                        }
                    } else {
                        UuidStore.setFcmRegistrationId(context, PushTokenUtil.fetchFcmToken(context));
                        new UserInputRequest(context).sendUserInput();
                    }
                } catch (Exception ignored) {
                }
            }
        });
    }
}
