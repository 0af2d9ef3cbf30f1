/*
 * Covers the main activity: launch and its first scripts, link routing, scan results, push extras,
 * the back key, page-dependent brightness and notifications, offline handling, deep links and
 * native toasts. Each test builds a MainRun, whose page keeps every script the activity evaluates
 * with its callback, so a test can read the latest script and answer it as the page would.
 * MainRun.idle with a number of milliseconds lets delayed main-thread work that has fallen due
 * run. Several tests first take the guide intent the launch started, so later
 * getNextStartedActivity calls see only what the test itself caused.
 */
package kr.jalviro.umobile4lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import java.security.MessageDigest;

import kr.ac.bravitix.R;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UMobileMainActivityTest {
    @Test
    public void launchLoadsMainPageAndFirstLoadWritesDeviceInfoAndOpensGuide() throws Exception {
        MainRun run = new MainRun();
        assertEquals(run.string(R.string.main_url), shadowOf(run.webView).getLastLoadedUrl());
        assertSame(run.activity.webViewInterface, shadowOf(run.webView).getJavascriptInterface("NATIVE"));

        // The launch asks the page for its stored DEVICE_INFO; the answer "false" makes the
        // activity write device info into localStorage by another script.
        assertTrue(run.page.answer("DEVICE_INFO", "false"));
        // The expected uuid is the Base64 of SHA-256 over a fixed prefix plus Build.FINGERPRINT,
        // trimmed of the line break that Base64.DEFAULT appends.
        String uuid = Base64.encodeToString(MessageDigest.getInstance("SHA-256")
                .digest(("widevine:" + Build.FINGERPRINT).getBytes("UTF-8")), Base64.DEFAULT).trim();
        String stored = run.lastScript();
        assertTrue(stored.startsWith("window.localStorage.setItem('DEVICE_INFO', '"));
        // The JSON is cut out of the setItem script, from its first { to its last }.
        JSONObject deviceInfo = (JSONObject) new JSONParser().parse(stored.substring(stored.indexOf("{"), stored.lastIndexOf("}") + 1));
        assertEquals(uuid, deviceInfo.get("uuid"));
        assertEquals("A", deviceInfo.get("deviceType"));

        // A first launch then opens the permission guide for a result.
        Intent guide = shadowOf(run.activity).getNextStartedActivityForResult().intent;
        assertEquals(UMobilePermissionActivity.class.getName(), guide.getComponent().getClassName());
        // the defaults' version is this one: no update dialog
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // After 1500 ms the splash view is hidden as GONE.
        MainRun.idle(1500);
        assertEquals(android.view.View.GONE, run.activity.splashView.getVisibility());
    }

    @Test
    public void linksScanStayOrGoOut() {
        MainRun run = new MainRun();
        // Takes the guide intent started by the launch, so the next started activity is the one
        // the link opens.
        shadowOf(run.activity).getNextStartedActivity();
        // The barcode.scan host is handled in the app and not loaded: returnUrl and mode are kept
        // in static fields, and type=nfc opens the NFC screen, here with mode read although the
        // link said input.
        assertTrue(run.navigate("http://barcode.scan?mode=input&type=nfc&returnUrl=http://127.0.0.1:18080/r"));
        assertEquals("http://127.0.0.1:18080/r", UMobileMainActivity.returnUrl);
        assertEquals("input", UMobileMainActivity.mode);
        Intent scan = shadowOf(run.activity).getNextStartedActivity();
        assertEquals(UMobileNFCActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals("read", scan.getStringExtra("mode"));

        // An outside https host goes to another app by a VIEW intent carrying the URL, while
        // localhost is loaded in the web view; a market link also leaves by intent.
        assertTrue(run.navigate("https://example.org/book"));
        assertEquals(Uri.parse("https://example.org/book"), shadowOf(run.activity).getNextStartedActivity().getData());
        assertTrue(run.navigate("http://localhost/catalog"));
        assertEquals("http://localhost/catalog", shadowOf(run.webView).getLastLoadedUrl());
        assertTrue(run.navigate("market://details?id=com.example.reader"));
        assertEquals(Uri.parse("market://details?id=com.example.reader"), shadowOf(run.activity).getNextStartedActivity().getData());

        // a scheme nothing handles goes to its lib_apps package, here not installed: its store page
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, only intents that resolve can start; only the store page intent
        // is given an activity, so the custom scheme stays unhandled and the activity falls back
        // to its package's store page.
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kakao.talk"));
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = "com.example.store";
        storeApp.activityInfo.name = "Store";
        shadowOf(run.activity.getPackageManager()).addResolveInfoForIntent(store, storeApp);
        assertTrue(run.navigate("kakaotalk://open"));
        assertEquals(store.getData(), shadowOf(run.activity).getNextStartedActivity().getData());
    }

    @Test
    public void barcodeResultLoadsReturnUrlCancelNothingErrorToast() {
        MainRun run = new MainRun();
        shadowOf(run.activity).getNextStartedActivity();
        run.navigate("http://barcode.scan?mode=search&type=barcode&returnUrl=http://127.0.0.1:18080/search");
        Intent scan = shadowOf(run.activity).getNextStartedActivityForResult().intent;
        assertEquals(UMobileBarcodeScannerActivity.class.getName(), scan.getComponent().getClassName());
        // An OK result loads the kept returnUrl with barcode and mode appended:
        // .../search?barcode=9788912345678&mode=search.
        shadowOf(run.activity).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "9788912345678").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        assertEquals("http://127.0.0.1:18080/search?barcode=9788912345678&mode=search", shadowOf(run.webView).getLastLoadedUrl());

        run.navigate("http://barcode.scan?mode=search&type=barcode&returnUrl=http://127.0.0.1:18080/other");
        // Cancel loads nothing, so the last loaded URL is still the first search's.
        shadowOf(run.activity).receiveResult(shadowOf(run.activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("http://127.0.0.1:18080/search?barcode=9788912345678&mode=search", shadowOf(run.webView).getLastLoadedUrl());
        run.navigate("http://barcode.scan?mode=search&type=barcode&returnUrl=http://127.0.0.1:18080/other");
        // Any other result code, 5 here, ends in the read-failure toast instead.
        shadowOf(run.activity).receiveResult(shadowOf(run.activity).getNextStartedActivityForResult().intent, 5, null);
        assertEquals(run.string(R.string.fail_to_read_barcode), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pushExtrasOnLaunchAndNewIntentShowPopupAndNoticeUrlOnlyForAppHosts() {
        // The notice URL in these launch extras is not on one of the app's hosts, so the main page
        // loads instead of it.
        MainRun run = new MainRun(new Intent(Intent.ACTION_MAIN).putExtra("messageType", "holds")
                .putExtra("message", "Book ready").putExtra("beaconId", "7").putExtra("myNoticeUrl", "https://evil.example/notice"));
        assertEquals(run.string(R.string.main_url), shadowOf(run.webView).getLastLoadedUrl());
        // The popup script is delayed: it has not run at launch, but has by 2000 ms.
        assertFalse(run.lastScript().startsWith("showNotiPopup"));
        MainRun.idle(2000);
        // showNotiPopup gets messageType, message and beaconId, each in single quotes.
        assertEquals("showNotiPopup('holds', 'Book ready', '7');", run.lastScript());

        String notice = run.string(R.string.my_notice_page_url) + "?id=3";
        // A new intent whose notice URL is the app's own notice page has that URL loaded as is.
        run.controller.newIntent(new Intent().putExtra("myNoticeUrl", notice).putExtra("messageType", "overdue").putExtra("message", "It's due"));
        assertEquals(notice, shadowOf(run.webView).getLastLoadedUrl());
        // The popup for the new intent shows after pause and resume; the apostrophe is escaped
        // with a backslash and the missing beaconId is written as the text null.
        run.controller.pause().resume();
        MainRun.idle(0);
        assertTrue(run.page.scripts.contains("showNotiPopup('overdue', 'It\\'s due', 'null');"));
    }

    @Test
    public void backKeyPageHandlerHistoryOrPressTwiceToExit() {
        MainRun run = new MainRun();
        // Back first asks the page whether backButtonPress exists; "true" makes the activity call
        // it and do nothing more.
        run.activity.onBackPressed();
        assertTrue(run.page.answer("typeof backButtonPress", "true"));
        assertEquals("backButtonPress();", run.lastScript());

        run.webView.loadUrl(run.string(R.string.main_url) + "books");
        shadowOf(run.webView).setCanGoBack(true);
        // With no page handler and history to go back to, back takes one step back in the web
        // view.
        run.activity.onBackPressed();
        run.page.answer("typeof backButtonPress", "false");
        assertEquals(1, shadowOf(run.webView).getGoBackInvocations());

        run.webView.loadUrl(run.string(R.string.main_url));
        // On the main page, finish from the page's interface only shows the confirm toast; a back
        // press after it, with no page handler, finishes the activity.
        run.activity.webViewInterface.finish();
        assertEquals(run.string(R.string.confirm_finish), ShadowToast.getTextOfLatestToast());
        assertFalse(run.activity.isFinishing());
        run.activity.onBackPressed();
        run.page.answer("typeof backButtonPress", "false");
        assertTrue(run.activity.isFinishing());
    }

    @Test
    public void mobileCardPageBrightensAndNoticePageClearsNotifications() {
        MainRun run = new MainRun();
        float saved = run.activity.getWindow().getAttributes().screenBrightness;
        // The mobile card URL sets window brightness to full (1f); going to another page puts back
        // the brightness saved before.
        run.client().doUpdateVisitedHistory(run.webView, run.string(R.string.mobile_card_url), false);
        assertEquals(1f, run.activity.getWindow().getAttributes().screenBrightness, 0f);
        run.client().doUpdateVisitedHistory(run.webView, run.string(R.string.main_url), false);
        assertEquals(saved, run.activity.getWindow().getAttributes().screenBrightness, 0f);

        // With a badge count set, visiting the notice page clears every notification.
        run.activity.updateBadgeCount(run.activity, 2);
        run.client().doUpdateVisitedHistory(run.webView, run.string(R.string.my_notice_page_url), false);
        assertEquals(0, shadowOf(run.activity.getSystemService(android.app.NotificationManager.class)).size());
    }

    @Test
    public void offlineShowsDialogAndKeepsUrlUntilOnline() {
        MainRun run = new MainRun();
        ConnectivityManager connectivity = (ConnectivityManager) run.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        // No active network means offline; the load below then shows the no-internet dialog.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        String wanted = run.string(R.string.main_url) + "loans";
        run.webView.loadUrl(wanted);
        MainRun.idle(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(run.string(R.string.no_internet_title), shadowOf(dialog).getTitle());
        // A load error (-2) while offline swaps the page for about:blank, but the wanted URL is
        // kept.
        run.client().onReceivedError(run.webView, -2, "offline", wanted);
        MainRun.idle(0);
        assertEquals("about:blank", shadowOf(run.webView).getLastLoadedUrl());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Back online, the dialog's positive button and the blank page finishing bring back the
        // kept URL.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run.client().onPageFinished(run.webView, "about:blank");
        assertEquals(wanted, shadowOf(run.webView).getLastLoadedUrl());
    }

    @Test
    public void deepLinkRunsHandleOpenUrlOnLaterLoadThenReloads() {
        // The deep link is held at launch: no handleOpenURL script runs yet.
        MainRun run = new MainRun(new Intent(Intent.ACTION_VIEW, Uri.parse("bravitix://login?next=it's")));
        assertFalse(run.page.scripts.toString().contains("handleOpenURL"));
        run.webView.loadUrl(run.string(R.string.main_url));
        MainRun.idle(0);
        // The next load of the main page runs handleOpenURL with the link, its apostrophe escaped,
        // and the kept calledUrl is cleared.
        assertTrue(run.page.answer("handleOpenURL('bravitix://login?next=it\\'s');", "null"));
        assertNull(UMobileMainActivity.calledUrl);
    }

    @Test
    public void nativeToasts() {
        MainRun run = new MainRun();
        // Both interface toasts show exactly the text they are given.
        run.activity.webViewInterface.showToastLong("long text");
        assertEquals("long text", ShadowToast.getTextOfLatestToast());
        run.activity.webViewInterface.showToastShort("short text");
        assertEquals("short text", ShadowToast.getTextOfLatestToast());
    }
}
