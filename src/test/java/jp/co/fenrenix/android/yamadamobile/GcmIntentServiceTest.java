/*
 * Checks the push path from broadcast to notification. A RECEIVE broadcast makes the app start
 * GcmIntentService while a wake lock is held. The service's onHandleIntent then posts notification
 * 7987, and the lock is no longer held afterwards. The handle helper runs the service on a given
 * intent and reads that notification back, so a test can begin either at the broadcast or at the
 * service. A url extra makes the tap an ACTION_VIEW on that URL; without one, the title falls back
 * to the app name and the tap opens StartupActivity.
 */
package jp.co.fenrenix.android.yamadamobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Notification handle(Intent push) {
        // create() only builds the service, and onHandleIntent is then called by hand, so the
        // notification already exists when the next line reads it.
        GcmIntentService service = Robolectric.buildService(GcmIntentService.class, push).create().get();
        service.onHandleIntent(push);
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7987);
    }

    @Test
    public void pushShowsNotification7987WhoseTapOpensItsUrl() {
        String url = "https://sp.shop.example/smrt/index.php?module=news";
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message", "本日セール").putExtra("title", "お知らせ").putExtra("url", url));
        // The broadcast is delivered through the main looper, so no service start is recorded
        // until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        Intent toService = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), toService.getComponent().getClassName());
        // The wake lock is held between the start and the handling; after handle below it must be
        // released.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        Notification notification = handle(toService);
        assertEquals("お知らせ", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("本日セール", notification.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent reads the intent wrapped in the PendingIntent without sending it.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals(url, tap.getDataString());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void pushWithoutUrlOpensStartupActivity() {
        // Skips the broadcast and calls handle directly; this push has only a "default" extra,
        // with no title and no url.
        Notification notification = handle(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("default", "本日セール"));
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(StartupActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
