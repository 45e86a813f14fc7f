/*
 * Runs AppConfigManager.sendAppConfig against a stub S3 server and checks which stop flags it
 * leaves in PermissionPreferences and AppConfigStore. Each test edits the stored JSON fixture by
 * plain text replacement and puts the result on the stub under KEY. A config that is rejected
 * makes the call return false and keeps the flags from the earlier fetch.
 */
package jp.evvetro.android.request;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.nio.charset.StandardCharsets;

import jp.evvetro.android.config.ApiKeyHolder;
import jp.evvetro.android.storage.AppConfigStore;
import jp.evvetro.android.storage.PermissionPreferences;
import jp.evvetro.android.tasks.AppConfigManager;
import stubserver.PpRequestsRoutes;
import stubserver.StubServer;

/** A changed app config on S3 flips the SDK's kill switches. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    /**
     * The object key ends in .json.gz, while setUp reads the plain .json fixture that the edited
     * configs are built from.
     */
    private static final String KEY = "manager_v2/app_key/pp-test-app/app_config.json.gz";
    private Context context;
    private String config;

    @Before
    public void setUp() throws Exception {
        // The stub is started and its routes are reset before each test, so an object put by one
        // test does not carry over into the next.
        StubServer.start();
        PpRequestsRoutes.reset();
        context = RuntimeEnvironment.getApplication();
        // The app asks for location at its start; the logger settings that the config sets need it.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        // This app key is the same "pp-test-app" that appears in KEY and in the fixture path.
        ApiKeyHolder.getInstance(context).setAppKey("pp-test-app");
        config = new String(StubServer.readData("pp-requests/s3/manager_v2/app_key/pp-test-app/app_config.json"),
                StandardCharsets.UTF_8);
    }

    @Test
    public void aStopInTheConfigStopsTheSdk() {
        // The first fetch uses the unedited config, which leaves the SDK-wide stop off.
        assertTrue(AppConfigManager.getInstance(context).sendAppConfig(false));
        assertFalse(PermissionPreferences.isRemoteStopPpsdk(context));

        // replace only works if the fixture contains exactly "\"stop\": false", with one space
        // after the colon. Otherwise the config stays unchanged and the asserts below fail.
        PpRequestsRoutes.putObject(KEY, config.replace("\"stop\": false", "\"stop\": true"));
        assertTrue(AppConfigManager.getInstance(context).sendAppConfig(false));

        assertTrue(AppConfigStore.isStop(context));
        assertTrue(PermissionPreferences.isRemoteStopPpsdk(context));
        // The Wi-Fi stop also reads true, even though only "stop" was changed.
        assertTrue(PermissionPreferences.isRemoteStopWifi(context));
    }

    @Test
    public void oneSwitchStopsOnlyItsDetectorAndAFailedFetchKeepsTheStoredConfig() {
        PpRequestsRoutes.putObject(KEY, config.replace("\"wifi_stop\": false", "\"wifi_stop\": true"));
        assertTrue(AppConfigManager.getInstance(context).sendAppConfig(false));
        assertTrue(PermissionPreferences.isRemoteStopWifi(context));
        // wifi_stop on its own sets neither the beacon stop nor the SDK-wide stop.
        assertFalse(PermissionPreferences.isRemoteStopBeacon(context));
        assertFalse(PermissionPreferences.isRemoteStopPpsdk(context));

        // A file that is not a config (no status 2000) changes nothing.
        PpRequestsRoutes.putObject(KEY, "{\"status_code\": 4000, \"stop\": true}");
        // The rejected file makes the call return false, and the Wi-Fi stop from the earlier fetch
        // is still kept.
        assertFalse(AppConfigManager.getInstance(context).sendAppConfig(false));
        assertFalse(AppConfigStore.isStop(context));
        assertTrue(PermissionPreferences.isRemoteStopWifi(context));
    }
}
