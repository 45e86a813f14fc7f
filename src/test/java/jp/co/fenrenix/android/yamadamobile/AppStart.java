/*
 * Launches the app under Robolectric with native graphics, prints what its first screens show and
 * draws each one to a PNG. If the first start opens the disclosure WebView, startTheApp closes it
 * through its JavaScript bridge and pauses and resumes StartupActivity so startup can continue. It
 * then waits until StartupActivity shows content and finishes, and follows its next intent into
 * NewWebActivity. There it prints the loaded URL and the visible drawer menu titles. print lists
 * the visible texts recursively, then lays out and draws the decor view at 480 by 800 pixels.
 */
package jp.co.fenrenix.android.yamadamobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import jp.co.evvetro.ppsdk_core.user_information_disclosure.view.PP3CUserInformationDisclosureWebViewActivity;
import stubserver.StubServer;

/**
 * Starts the app (StartupActivity, as the launcher does) under Robolectric against the stand-in server and
 * prints what its first screens show; each screen is also drawn to target/screens/*.png.
 * Run: mvn -Dtest=AppStart test (not part of the normal test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void startTheApp() throws Exception {
        StubServer.start();
        YamadaApplication app = (YamadaApplication) RuntimeEnvironment.getApplication();
        // The location permissions are granted before setup, so StartupActivity finds them already
        // held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        ActivityController<StartupActivity> startup = Robolectric.buildActivity(StartupActivity.class).setup();
        // This is the intent StartupActivity started during setup, or null if it started none.
        Intent next = shadowOf(startup.get()).getNextStartedActivity();
        if (next != null && next.getComponent().getClassName().equals(PP3CUserInformationDisclosureWebViewActivity.class.getName())) {
            PP3CUserInformationDisclosureWebViewActivity disclosure =
                    Robolectric.buildActivity(PP3CUserInformationDisclosureWebViewActivity.class, next).setup().get();
            WebView page = disclosure.findViewById(jp.co.evvetro.ppsdk_core.R.id.mWebview);
            System.out.println("== user-information disclosure (first start)");
            System.out.println("WebView loads: " + shadowOf(page).getLastLoadedUrl());
            ((PP3CUserInformationDisclosureWebViewActivity.PP3CUserInformationDisclosureJS)
                    shadowOf(page).getJavascriptInterface("Android")).doCommand("close");
            // The pause and resume let StartupActivity react as it would when returning from the
            // closed disclosure screen.
            startup.pause().resume();
        }
        // The wait ends when there is either a content view or a finishing activity, so an
        // activity that finishes without any content does not hang the test.
        WebScreenTest.waitFor(() -> shadowOf(startup.get()).getContentView() != null || startup.get().isFinishing());
        print("StartupActivity", startup.get());
        WebScreenTest.waitFor(() -> startup.get().isFinishing());
        next = shadowOf(startup.get()).getNextStartedActivity();
        // If StartupActivity started nothing, its final state is printed and the test stops.
        if (next == null) {
            print("StartupActivity", startup.get());
            return;
        }
        NewWebActivity web = Robolectric.buildActivity(NewWebActivity.class, next).setup().get();
        print("NewWebActivity", web);
        System.out.println("WebView loads: " + shadowOf((WebView) web.findViewById(R.id.web)).getLastLoadedUrl());
        Menu menu = ((NavigationView) web.findViewById(R.id.navigation_drawer)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Items hidden by the activity are skipped, so only the menu a user would see is
            // printed.
            if (menu.getItem(i).isVisible()) {
                System.out.println("menu: " + menu.getItem(i).getTitle());
            }
        }
    }

    private static void print(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + " (title: " + activity.getTitle() + ")");
        printTexts(root);
        // measure and layout with EXACTLY specs must run before draw. Without them, the views have
        // no size and the bitmap stays blank.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // mkdirs creates target/screens on the first run, and each run overwrites files that have
        // the same screen name.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("drawn: " + file);
    }

    private static void printTexts(View view) {
        // Only shown, non-empty TextViews are printed, and the recursion below visits children
        // depth first in their layout order.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
