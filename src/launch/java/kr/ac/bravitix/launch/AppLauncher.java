package kr.ac.bravitix.launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.time.Duration;

import kr.ac.bravitix.host.LibraryApiServer;
import kr.ac.bravitix.host.PageWebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as Android does, under Robolectric (its host here; JUnit only carries it into
 * Robolectric's sandbox): the launcher activity resolved from the manifest and created through its
 * lifecycle, the web engine stand-in reporting the main page loaded, the library's API stand-in
 * running. Prints what the app shows. Run with: mvn -q -DskipTests test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        LibraryApiServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launcher activity: " + launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();

        WebView webView = activity.findViewById(app.getResources().getIdentifier("webview", "id", app.getPackageName()));
        PageWebView page = PageWebView.of(webView);
        System.out.println("page loaded: " + webView.getUrl());
        // a first start: the page's localStorage holds nothing yet
        page.answer("DEVICE_INFO", "false");
        page.answer("FCM_REG_TOKEN", "false");
        View splash = activity.findViewById(app.getResources().getIdentifier("splashView", "id", app.getPackageName()));
        System.out.println("splash view: " + (splash.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        System.out.println("splash view after 1.5 s: " + (splash.getVisibility() == View.VISIBLE ? "shown" : "faded out"));

        for (String script : page.scripts) {
            System.out.println("JavaScript: " + script);
        }
        Intent started = shadowOf(activity).getNextStartedActivity();
        System.out.println("activity started: " + (started == null ? "none" : started.getComponent().getClassName()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("dialog: " + (dialog == null || !dialog.isShowing() ? "none" : shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage()));
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }
}
