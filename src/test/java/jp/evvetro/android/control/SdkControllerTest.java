/*
 * Checks how SdkController handles a click on the app's own notification and reports the device
 * id. A counter row for notification 12345 is inserted first, so a click with that id raises its
 * openedCount to 1. The token 12ab reaches the listener as failure 1001 instead. The uuid stored
 * through UuidStore is what getDeviceIdentifier returns.
 */
package jp.evvetro.android.control;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.evvetro.android.PPSDKClickUserAppNotificationListener;
import jp.evvetro.android.SdkTestSupport;
import jp.evvetro.android.storage.UuidStore;
import jp.evvetro.android.data.dao.NotificationRecordRepository;
import jp.evvetro.android.data.entity.CounterEntry;
import jp.evvetro.android.data.provider.CounterDaoProvider;

/** A click on the app's own notification is counted; a bad token is refused; the device id. */
@RunWith(RobolectricTestRunner.class)
public class SdkControllerTest {

    @Test
    public void aClickIsCountedAndABadTokenRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Sets the started flags on new workers before any controller call.
        SdkTestSupport.markStarted(app);
        UuidStore.setUuid(app, "0a1b2c3d-0000-4000-8000-000000000001");
        CounterEntry shown = new CounterEntry();
        shown.notificationId = "12345";
        NotificationRecordRepository counts = CounterDaoProvider.getWritableRepository(app);
        // Without this row there would be no count for the click on 12345 to raise.
        counts.insert(app, Collections.singletonList(shown));
        final List<Integer> failures = new CopyOnWriteArrayList<>();
        PPSDKClickUserAppNotificationListener listener = new PPSDKClickUserAppNotificationListener() {
            @Override
            public void onFailure(int errorCode) {
                failures.add(errorCode);
            }
        };

        SdkController.getInstance().handleClickUserAppNotification(app, "12345", listener);
        // The count changes on a worker thread, so the test polls for openedCount == 1 rather than
        // reading it once.
        SdkTestSupport.await(() -> counts.findById(app, "12345").openedCount == 1);
        SdkController.getInstance().handleClickUserAppNotification(app, "12ab", listener);
        // This listener only hears of failures, and the second click must add exactly one.
        SdkTestSupport.await(() -> failures.size() == 1);

        assertEquals(1001, (int) failures.get(0));
        assertEquals("0a1b2c3d-0000-4000-8000-000000000001", SdkController.getDeviceIdentifier(app));
    }
}
