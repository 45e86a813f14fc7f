/*
 * Starts the SDK through PPSDKManager.serviceStartWithAppId and checks what the listener is told.
 * Before each test, setUp starts the StubServer, renews the SDK's worker threads and singletons,
 * and grants fine location. The SDK answers on its own threads, so awaitListener polls until the
 * listener records something, running the main looper between polls. A known app id must report
 * started, mark the service started and leave two pending jobs. An id the server refuses must
 * report failure 1002.
 */
package jp.evvetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.storage.PermissionPreferences;
import stubserver.StubServer;

/** The app's start call against the stand-in API and S3. */
@RunWith(RobolectricTestRunner.class)
public class PPSDKManagerTest {

    private Application app;
    /**
     * Each listener callback appends one entry, so toString shows both the number and the order of
     * calls, e.g. "[started]".
     */
    private final List<String> told = new ArrayList<>();

    private final PPSDKManagerListener listener = new PPSDKManagerListener() {
        @Override
        public void onSuccessStart() {
            told.add("started");
        }

        @Override
        public void onFailureStart(int errorCode) {
            told.add("failed " + errorCode);
        }
    };

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        SdkTestSupport.newWorkers();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void awaitListener() throws InterruptedException {
        // 600 polls of 50 ms cap the wait at 30 s. The loop ends as soon as told has an entry, and
        // it returns without failing on timeout, leaving the assertions to report it.
        for (int i = 0; i < 600 && told.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void startTellsTheListenerAndSchedulesTheBatch() throws Exception {
        PPSDKManager.serviceStartWithAppId(app, "pp-test-app", listener);
        awaitListener();

        assertEquals("[started]", told.toString());
        assertTrue(PermissionPreferences.isServiceStarted(app));
        // The two pending jobs are told apart by the BUNDLE_JOB_TASK_NETWORK_FLAG extra: 0 on job
        // 3585, 1 on job 3586.
        JobInfo network = app.getSystemService(JobScheduler.class).getPendingJob(3585);
        JobInfo offline = app.getSystemService(JobScheduler.class).getPendingJob(3586);
        assertEquals(0, network.getExtras().getInt("BUNDLE_JOB_TASK_NETWORK_FLAG"));
        assertEquals(1, offline.getExtras().getInt("BUNDLE_JOB_TASK_NETWORK_FLAG"));
    }

    @Test
    public void anAppIdTheServerRefusesFails() throws Exception {
        PPSDKManager.serviceStartWithAppId(app, "YOUR_PPSDK_APP_ID", listener);
        awaitListener();

        assertEquals("[failed 1002]", told.toString());
    }
}
