/*
 * Starts UMobileMainActivity through a full setup as the launcher would, after clearing the static
 * fields an earlier run may have set. It keeps the controller, activity, web view and PageWebView
 * that tests drive. navigate asks the WebViewClient about a URL through a proxy request. holdApi
 * and awaitApi queue work on AsyncTask.SERIAL_EXECUTOR, which runs one task at a time in queue
 * order. That order lets a test stall the requests queued after a hold, and wait until every
 * request queued before an await is done.
 */
package kr.jalviro.umobile4lib;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kr.ac.bravitix.R;
import kr.ac.bravitix.host.PageWebView;
import kr.jalviro.umobile4lib.common.BaseActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** UMobileMainActivity started as the launcher starts it, with the app's static state new. */
final class MainRun {
    final ActivityController<UMobileMainActivity> controller;
    final UMobileMainActivity activity;
    final WebView webView;
    final PageWebView page;

    MainRun(Intent intent) {
        // These statics keep their values from one activity to the next, so each run clears them
        // before the new activity is set up.
        UMobileMainActivity.returnUrl = null;
        UMobileMainActivity.mode = null;
        UMobileMainActivity.calledUrl = null;
        UMobileMainActivity.pubNotiIntent = null;
        BaseActivity.isLogined = false;
        controller = Robolectric.buildActivity(UMobileMainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        page = PageWebView.of(webView);
    }

    MainRun() {
        this(new Intent(Intent.ACTION_MAIN));
    }

    UMobileWebViewClient client() {
        return (UMobileWebViewClient) shadowOf(webView).getWebViewClient();
    }

    /** The WebViewClient's answer when the page navigates to url. */
    boolean navigate(String url) {
        // The proxy answers only getUrl; every other method of the request returns null.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> "getUrl".equals(method.getName()) ? Uri.parse(url) : null);
        return client().shouldOverrideUrlLoading(webView, request);
    }

    String string(int id) {
        return activity.getString(id);
    }

    String lastScript() {
        return page.scripts.get(page.scripts.size() - 1);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Holds back the API requests made from now until the answer counts down, 5 s at most. */
    static CountDownLatch holdApi() {
        CountDownLatch release = new CountDownLatch(1);
        // The blocking task fills the serial executor, so every task queued after it waits until
        // release counts down or 5 s pass.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return release;
    }

    /** Waits for the API requests made so far, then runs their answers on the main thread. */
    static void awaitApi() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // This task runs only after every task queued before it, so its countdown means those
        // requests have finished.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // Waits 10 s at most and ignores a timeout; idle(0) then runs the answers the requests
        // posted to the main thread.
        done.await(10, TimeUnit.SECONDS);
        idle(0);
    }
}
