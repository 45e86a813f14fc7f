/*
 * Checks whether the system lets this app post notifications, and fetches an FCM registration
 * token when stored flags permit. The notification check goes through AppOpsManager by reflection,
 * and the token request uses FirebaseInstanceId bound to the app held by FirebaseHolder.
 */
package jp.evvetro.android.util;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.google.firebase.iid.FirebaseInstanceId;

import java.lang.reflect.InvocationTargetException;

import jp.evvetro.android.events.EventSender;
import jp.evvetro.android.constants.AppConfig;
import jp.evvetro.android.error.wrap.ExceptionWrapper;
import jp.evvetro.android.notification.firebase.FirebaseHolder;
import jp.evvetro.android.storage.PermissionPreferences;
import jp.evvetro.android.storage.SettingsPrefs;

public final class PushTokenUtil {
    public static boolean isPostNotificationAllowed(Context context) {
        if (context == null || Build.VERSION.SDK_INT <= 17) {
            return true;
        }
        try {
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService("appops");
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            String packageName = context.getApplicationContext().getPackageName();
            int uid = applicationInfo.uid;
            Class<?> cls = Class.forName(AppOpsManager.class.getName());
            // Reflection reaches the notification op constant and checkOpNoThrow, and a result of
            // 0 (MODE_ALLOWED) means allowed. A reflection failure, like a null context or API 17
            // and below, counts as allowed.
            return ((Integer) cls.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class).invoke(appOpsManager, (Integer) cls.getDeclaredField("OP_POST_NOTIFICATION").get(Integer.class), Integer.valueOf(uid), packageName)).intValue() == 0;
        } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException | InvocationTargetException | IllegalAccessException e) {
            return true;
        }
    }

    public static String fetchFcmToken(Context context) throws Exception {
        // A token is requested only when FCM is not disabled, remote time-push is not stopped,
        // notifications are active and the service has started; otherwise null is returned.
        // Request failures are reported and then rethrown to the caller.
        if (!SdkFlags.isDisuseFcm(context) && !PermissionPreferences.isRemoteStopTimePush(context) && SettingsPrefs.isActiveNotification(context) && PermissionPreferences.isServiceStarted(context)) {
            try {
                String senderId = AppConfig.getSenderId();
                FirebaseInstanceId instance = FirebaseInstanceId.getInstance(FirebaseHolder.getInstance().getApp(context));
                return instance.getToken(senderId, "FCM");
            } catch (Exception e) {
                EventSender.reportMessage(context, ExceptionWrapper.wrap(e));
                throw e;
            }
        }
        return null;
    }
}
