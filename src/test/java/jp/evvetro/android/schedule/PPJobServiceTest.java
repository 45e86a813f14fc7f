package jp.evvetro.android.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.evvetro.android.SdkTestSupport;
import jp.evvetro.android.storage.SchedulePreferences;

/** P3: a log send job is scheduled, run by PPJobService, and then forgotten. */
@RunWith(RobolectricTestRunner.class)
public class PPJobServiceTest {

    @Test
    public void aScheduledLogJobRunsAndIsForgotten() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SdkTestSupport.markStarted(app);

        LogJobScheduler.getInstance(app).scheduleJob("servicestart_wifi", System.currentTimeMillis());
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(3588);
        assertEquals("servicestart_wifi", job.getExtras().getString("intent_key_send_log_type"));
        assertTrue(SchedulePreferences.getSendLogJobIds(app).contains(3588));

        PPJobService service = Robolectric.setupService(PPJobService.class);
        assertTrue(service.onStartJob(SdkTestSupport.jobParameters(3588, job.getExtras())));
        SdkTestSupport.await(() -> !SchedulePreferences.getSendLogJobIds(app).contains(3588));
    }
}
