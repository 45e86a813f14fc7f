package jp.evvetro.android.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import jp.evvetro.android.SdkTestSupport;
import jp.evvetro.android.events.EventSender;
import jp.evvetro.android.storage.PreferenceUtils;
import jp.evvetro.android.storage.SchedulePreferences;
import jp.evvetro.android.tasks.BatchTask;
import jp.evvetro.android.tasks.BatchTaskManager;
import jp.evvetro.android.tasks.DateBatchTask;
import jp.evvetro.android.tasks.RequestTask;
import jp.evvetro.android.tasks.TaskScheduler;
import jp.evvetro.android.tasks.ThreeHourBatchTask;
import stubserver.PpRequestsRoutes;
import stubserver.StubServer;

/** A click's log job, run by PPJobService, sends the log and is forgotten; the batch queue's times and keys. */
@RunWith(RobolectricTestRunner.class)
public class PPJobServiceTest {

    @Test
    public void aScheduledLogJobSendsItsLogAndIsForgotten() throws Exception {
        StubServer.start();
        PpRequestsRoutes.reset();
        Application app = RuntimeEnvironment.getApplication();
        SdkTestSupport.markStarted(app);

        // a click log waits for the send job it asks for
        EventSender.sendClick(app, "12345");
        int jobId = SchedulePreferences.getSendLogJobIds(app).get(0);
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(jobId);

        PPJobService service = Robolectric.setupService(PPJobService.class);
        assertTrue(service.onStartJob(SdkTestSupport.jobParameters(jobId, job.getExtras())));
        SdkTestSupport.await(() -> !SchedulePreferences.getSendLogJobIds(app).contains(jobId));

        assertEquals(PpRequestsRoutes.LOG_LINES.toString(), 1, PpRequestsRoutes.LOG_LINES.size());
        assertTrue(PpRequestsRoutes.LOG_LINES.get(0), PpRequestsRoutes.LOG_LINES.get(0).contains("12345"));
    }

    @Test
    public void theBatchTasksComeDueAtTheirIntervalsUnderTheKeysTheJobAsksFor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SdkTestSupport.markStarted(app);
        PreferenceUtils.putInt(app, "pp_app_config", "send_log_interval", 1800);
        BatchTaskManager.getInstance(app);
        // a new process reads the queue back from files/ppsdk2/jobs.obj
        ReflectionHelpers.setStaticField(TaskScheduler.class, "instance", null);

        // the feedback send comes due one configured send interval after registration
        List<BatchTask> feedback = TaskScheduler.getInstance(app).getExecuteJobsForKeys(
                Collections.singletonList("prepare.send.feedback.task"), new Date(System.currentTimeMillis() + 1800000L));
        assertEquals(1, feedback.size());
        assertTrue(feedback.get(0) instanceof RequestTask);
        // a day and a bit later the daily and the three-hour task are due under the keys PPJobService uses
        List<BatchTask> due = TaskScheduler.getInstance(app).getExecuteJobsForKeys(
                Arrays.asList("prepare.user.authentication.task", "prepare.three.hour.batch.task"),
                new Date(System.currentTimeMillis() + 25L * 3600000L));
        assertEquals(2, due.size());
        assertTrue(due.get(0) instanceof DateBatchTask || due.get(1) instanceof DateBatchTask);
        assertTrue(due.get(0) instanceof ThreeHourBatchTask || due.get(1) instanceof ThreeHourBatchTask);
    }
}
