/*
 * Checks that a refreshed Firebase token is registered with TapTrackRoutes as an endpoint. The
 * test also requires that the token and the returned endpoint ARN are saved in the DataStore
 * preferences. A Robolectric shadow makes FirebaseInstanceId.getToken answer a fixed token.
 */
package net.lanvevik.trainad_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubserver.StubServer;
import stubserver.TapTrackRoutes;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = InstanceIDServiceTest.FirebaseToken.class)
public class InstanceIDServiceTest {
    /** Firebase's token as a device's Firebase would hand it out (null at the placeholder google-services values). */
    @Implements(FirebaseInstanceId.class)
    public static class FirebaseToken {
        /**
         * Replaces the real getToken for every FirebaseInstanceId in this test class. The service
         * therefore always sees "fcm-token-1".
         */
        @Implementation
        public String getToken() {
            return "fcm-token-1";
        }
    }

    @Test
    public void refreshedTokenIsRegisteredAsEndpointAndKept() throws Exception {
        StubServer.start();
        InstanceIDService service = Robolectric.setupService(InstanceIDService.class);
        // The refresh callback is called directly rather than through Firebase.
        service.onTokenRefresh();

        // The server maps each registered token to the ARN it issued. Null here means the token
        // was never registered.
        String arn = TapTrackRoutes.INSTANCE.endpoints.get("fcm-token-1");
        assertNotNull(arn);
        // The service's own DataStore preferences must hold the same token and ARN that the server
        // has.
        SharedPreferences prefs = service.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        assertEquals("fcm-token-1", prefs.getString("DeviceToken", null));
        assertEquals(arn, prefs.getString("EndpointArn", null));
        // The endpoint's Enabled attribute is stored as the string "true", not a boolean.
        assertEquals("true", TapTrackRoutes.INSTANCE.endpointAttributes.get(arn).get("Enabled"));
    }
}
