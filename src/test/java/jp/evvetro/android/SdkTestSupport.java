package jp.evvetro.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.PersistableBundle;

import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import jp.evvetro.android.control.WifiScanController;
import jp.evvetro.android.geoarea.GeofenceManager;
import jp.evvetro.android.s3.S3Manager;
import jp.evvetro.android.storage.PermissionPreferences;
import jp.evvetro.android.tasks.AdjustmentLogScheduler;
import jp.evvetro.android.tasks.BatchTaskManager;
import jp.evvetro.android.tasks.MainHandlerThreadTask;
import jp.evvetro.android.tasks.TaskScheduler;

/** Helpers of the PP SDK tests: the SDK's worker threads run on their own, so tests wait. */
public final class SdkTestSupport {

    private SdkTestSupport() {
    }

    /** Waits up to 30 s, running the main looper, until the condition holds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * New worker threads of the SDK (those of an earlier test ended with its loopers), a new batch
     * queue and new singletons of those that keep an earlier test's application or lists.
     */
    public static void newWorkers() {
        BatchTaskManager.resetInstance();
        for (Class<?> single : new Class<?>[]{TaskScheduler.class, S3Manager.class, WifiScanController.class,
                GeofenceManager.class, AdjustmentLogScheduler.class}) {
            ReflectionHelpers.setStaticField(single, "instance", null);
        }
        for (String thread : new String[]{"mainThread", "beaconThread", "wifiThread", "notificationThread",
                "geoAreaThread", "logCreateThread"}) {
            ReflectionHelpers.setStaticField(MainHandlerThreadTask.class, thread, null);
        }
    }

    /** The flags a successful start leaves, on new worker threads. */
    public static void markStarted(Context context) {
        newWorkers();
        PermissionPreferences.setStartPermissionsPpsdkFlag(context, true);
        PermissionPreferences.setServiceStartFlag(context, true);
    }

    /** Collects the broadcasts of an action. */
    public static List<Intent> catchBroadcasts(Context context, String action) {
        final List<Intent> caught = new CopyOnWriteArrayList<>();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                caught.add(intent);
            }
        }, new IntentFilter(action));
        return caught;
    }

    /** The parameters JobScheduler hands a job (its id and extras). */
    public static JobParameters jobParameters(int jobId, PersistableBundle extras) throws Exception {
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        JobParameters params = (JobParameters) unsafe.getClass().getMethod("allocateInstance", Class.class)
                .invoke(unsafe, JobParameters.class);
        Field id = JobParameters.class.getDeclaredField("jobId");
        id.setAccessible(true);
        id.setInt(params, jobId);
        Field bundle = JobParameters.class.getDeclaredField("extras");
        bundle.setAccessible(true);
        bundle.set(params, extras);
        return params;
    }
}
