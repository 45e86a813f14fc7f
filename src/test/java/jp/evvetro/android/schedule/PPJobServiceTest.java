package jp.evvetro.android.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.evvetro.android.SdkTestSupport;
import jp.evvetro.android.storage.SchedulePreferences;
import jp.evvetro.android.tasks.BatchTask;
import jp.evvetro.android.tasks.BatchTaskManager;
import jp.evvetro.android.tasks.DateBatchTask;
import jp.evvetro.android.tasks.TaskScheduler;
import jp.evvetro.android.tasks.ThreeHourBatchTask;

/** P3: a log send job is scheduled, run by PPJobService, and then forgotten; the batch tasks' keys. */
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

    @Test
    public void theBatchTasksComeDueUnderTheKeysTheJobAsksFor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SdkTestSupport.markStarted(app);
        BatchTaskManager.getInstance(app);

        // a day and a bit later the daily and the three-hour task are due under the keys PPJobService uses
        List<BatchTask> due = TaskScheduler.getInstance(app).getExecuteJobsForKeys(
                Arrays.asList("prepare.user.authentication.task", "prepare.three.hour.batch.task"),
                new Date(System.currentTimeMillis() + 25L * 3600000L));
        assertEquals(2, due.size());
        assertTrue(due.get(0) instanceof DateBatchTask || due.get(1) instanceof DateBatchTask);
        assertTrue(due.get(0) instanceof ThreeHourBatchTask || due.get(1) instanceof ThreeHourBatchTask);
    }
}
