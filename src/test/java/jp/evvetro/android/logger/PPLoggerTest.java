/*
 * Follows the logger from opt-in to stop. A click on the opt-in screen's button finishes that
 * screen and sets the logger's start flag. The logger's action, handed straight to
 * PPLoggerReceiver, leads to pending jobs 2432 and 2433 in JobScheduler. Unchecking the setting
 * screen's toggle clears the flag and cancels job 2432.
 */
package jp.evvetro.android.logger;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.evvetro.android.SdkTestSupport;
import jp.evvetro.android.logger.activity.PPLoggerOptinActivity;
import jp.evvetro.android.logger.activity.PPLoggerSettingActivity;

/** The opt-in and setting screens switch the logger and its jobs. */
@RunWith(RobolectricTestRunner.class)
public class PPLoggerTest {

    /**
     * Searches the view tree depth-first for the first view whose class is exactly type.
     * Subclasses don't match, so asking for Button never returns a ToggleButton. Returns null when
     * no view matches.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (v.getClass() == type) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void optInSchedulesTheLoggerJobsAndTheSettingScreenStopsThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JobScheduler jobs = app.getSystemService(JobScheduler.class);

        PPLoggerOptinActivity optin = Robolectric.buildActivity(PPLoggerOptinActivity.class).setup().get();
        // performClick runs the click listener synchronously, so the asserts right after it
        // already see its effects.
        find(optin.getWindow().getDecorView(), Button.class).performClick();
        assertTrue(optin.isFinishing());
        assertTrue(PPLogger.getLogger(app).getStartFlag());

        // the logger's alarm reaches its receiver, which registers the jobs
        new PPLoggerReceiver().onReceive(app, new Intent("jp.evvetro.android.logger.action.PP_LOGGER_ACTION"));
        // Job registration is awaited rather than assumed to be done when onReceive returns. Once
        // 2433 is pending, 2432 is checked without waiting.
        SdkTestSupport.await(() -> jobs.getPendingJob(2433) != null);
        assertNotNull(jobs.getPendingJob(2432));

        PPLoggerSettingActivity setting = Robolectric.buildActivity(PPLoggerSettingActivity.class).setup().get();
        ToggleButton toggle = find(setting.getWindow().getDecorView(), ToggleButton.class);
        // The toggle opens checked, matching the start flag that opt-in set.
        assertTrue(toggle.isChecked());
        // setChecked calls the change listener synchronously, which is why the flag and job 2432
        // can be checked straight after it.
        toggle.setChecked(false);
        assertFalse(PPLogger.getLogger(app).getStartFlag());
        assertNull(jobs.getPendingJob(2432));
    }
}
