package net.lanvevik.trainad_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;
import stubserver.TapTrackRoutes;

@RunWith(RobolectricTestRunner.class)
public class InstanceIDServiceTest {
    @Test
    public void tokenIsRegisteredAsEndpointAndKept() throws Exception {
        StubServer.start();
        InstanceIDService service = Robolectric.setupService(InstanceIDService.class);
        service.tokenRegister("fcm-token-1");

        String arn = TapTrackRoutes.INSTANCE.endpoints.get("fcm-token-1");
        assertNotNull(arn);
        SharedPreferences prefs = service.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        assertEquals("fcm-token-1", prefs.getString("DeviceToken", null));
        assertEquals(arn, prefs.getString("EndpointArn", null));
        assertEquals("true", TapTrackRoutes.INSTANCE.endpointAttributes.get(arn).get("Enabled"));
    }
}
