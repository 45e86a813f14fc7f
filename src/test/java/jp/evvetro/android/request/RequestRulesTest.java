/*
 * Checks the credential rules behind the S3 requests against the stub server. ConfigRequest renews
 * credentials that are close to expiry before it fetches. ObjectListRequest signs and sends with
 * an access key the server never issued, and that request is refused. TokenRequest gives the
 * placeholder app id no credentials, after which ConfigRequest fails too.
 */
package jp.evvetro.android.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.TextUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.evvetro.android.config.ApiKeyHolder;
import jp.evvetro.android.network.NetworkParamsEditor;
import stubserver.PpRequestsRoutes;
import stubserver.StubServer;

/** The rules the S3 requests rest on: temporary credentials, their renewal, and refused requests. */
@RunWith(RobolectricTestRunner.class)
public class RequestRulesTest {

    private Context context;
    private ApiKeyHolder keys;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        PpRequestsRoutes.reset();
        context = RuntimeEnvironment.getApplication();
        keys = ApiKeyHolder.getInstance(context);
        keys.setAppKey("pp-test-app");
    }

    /**
     * Formats now plus millis as a UTC timestamp with a literal Z, using Locale.US so the digits
     * are ASCII. For example, utcIn(300000) is five minutes from now.
     */
    private static String utcIn(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(System.currentTimeMillis() + millis));
    }

    @Test
    public void expiringCredentialsAreRenewedAndARefusedListIsNoList() {
        // Five minutes left is under the ten that a signed request needs: a new token comes first.
        keys.setCredentials("ASIAOLD", "old-secret", "old-token", utcIn(5 * 60_000L));
        assertTrue(new ConfigRequest(context).fetchConfig());
        assertNotEquals("ASIAOLD", keys.getAccessKey());
        // The renewal happens before the fetch, so no S3 request is refused.
        assertTrue(PpRequestsRoutes.S3_REFUSED.isEmpty());

        // Credentials the server never handed out are signed and sent, and refused.
        keys.setCredentials("ASIAUNKNOWN", "secret", "token", utcIn(86_400_000L));
        ObjectListRequest list = new ObjectListRequest(context);
        list.url = NetworkParamsEditor.buildS3ListUrl("pp-test-app", null);
        // One day of validity is far above the renewal margin, so the unknown key is sent as it is
        // and the list fetch returns false.
        assertFalse(list.fetchObjectList(true));
        // S3_REFUSED records the error code of each refused request, and exactly one refusal is
        // expected here.
        assertEquals("[InvalidAccessKeyId]", PpRequestsRoutes.S3_REFUSED.toString());
    }

    @Test
    public void theAppsPlaceholderIdGetsNoCredentials() {
        keys.setAppKey("YOUR_PPSDK_APP_ID");
        // Authentication fails and leaves the access key empty, and the config fetch that follows
        // fails as well.
        assertFalse(new TokenRequest(context).authenticate());
        assertTrue(TextUtils.isEmpty(keys.getAccessKey()));
        assertFalse(new ConfigRequest(context).fetchConfig());
    }
}
