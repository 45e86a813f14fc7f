package jp.co.fenrenix.android.yamadamobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.webkit.WebView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;

import jp.co.fenrenix.android.yamadamobile.mobileAPI.MobileAPIClient;
import jp.co.fenrenix.android.yamadamobile.mobileAPI.MobileAPIGetInitializeInfoResult;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {
    private YamadaApplication app;

    @Before
    public void fetchInitInfo() throws Exception {
        StubServer.start();
        ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
        final MobileAPIGetInitializeInfoResult[] result = new MobileAPIGetInitializeInfoResult[1];
        MobileAPIClient.getInstance(about.get(), "https://app.example/smrt/index.php?module=api&action=GetInitializeInfo", null)
                .getInitializeInfo(r -> result[0] = r);
        for (int i = 0; i < 200 && result[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        app = (YamadaApplication) about.get().getApplication();
        app.setInitInfo(result[0]);
        app.setTimeEnteredBackground(new Date());
    }

    @Test
    public void topPageAndMenuFromInitInfo() {
        NewWebActivity web = Robolectric.buildActivity(NewWebActivity.class).setup().get();
        WebView webView = web.findViewById(R.id.web);
        assertEquals("https://sp.shop.example/smrt/index.php?module=top", shadowOf(webView).getLastLoadedUrl());
        Menu menu = ((NavigationView) web.findViewById(R.id.navigation_drawer)).getMenu();
        assertEquals("お知らせ", menu.findItem(R.id.group1_item0).getTitle().toString());
        assertEquals("設定", menu.findItem(R.id.group2_item0).getTitle().toString());
        assertTrue(!menu.findItem(R.id.group1_item2).isVisible());
    }
}
