/*
 * Checks under Robolectric that the application object Android creates from the manifest is a
 * YamadaApplication.
 */
package jp.co.fenrenix.android.yamadamobile;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YamadaApplicationTest {
    @Test
    public void manifestApplicationIsCreated() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof YamadaApplication);
    }
}
