/*
 * Tests the library API calls that UMobileMainActivity makes against LibraryApiServer: the
 * unread-notice badge posted when the screen stops, beacon sightings recorded from ranging, and
 * the recommendation posts they lead to. @Before starts the server, empties its recommendations
 * map and starts a fresh MainRun for each test. The API calls complete in the background.
 * MainRun.holdApi and MainRun.awaitApi decide whether an assertion runs before or after their
 * answers arrive.
 */
package kr.jalviro.umobile4lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import kr.ac.bravitix.R;
import kr.ac.bravitix.host.LibraryApiServer;
import kr.jalviro.umobile4lib.common.BaseActivity;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowPendingIntent;

@RunWith(RobolectricTestRunner.class)
public class LibraryApiTest {
    private LibraryApiServer server;
    private MainRun run;

    @Before
    public void startServerAndApp() throws Exception {
        server = LibraryApiServer.start();
        server.recommendations.clear();
        run = new MainRun();
    }

    /**
     * Builds the page's USER_INFO value as a quoted JavaScript string. Example: token-reader-1
     * gives "{\"data\":{\"accessToken\":\"token-reader-1\"}}", with the inner quotes escaped once
     * more for Java.
     */
    private static String user(String token) {
        return "\"{\\\"data\\\":{\\\"accessToken\\\":\\\"" + token + "\\\"}}\"";
    }

    @Test
    public void stoppingLoggedInPostsUnreadBadge() throws Exception {
        // The flag is static and read when the screen stops, so it is set before the stop.
        BaseActivity.isLogined = true;
        // Pausing and stopping the screen makes the app ask the page for USER_INFO, which is
        // answered on the next line.
        run.controller.pause().stop();
        assertTrue(run.page.answer("getItem('USER_INFO')", user("token-reader-1")));
        NotificationManager notifications = run.activity.getSystemService(NotificationManager.class);
        // the page's callback returned without waiting for the count
        assertEquals(0, shadowOf(notifications).size());
        MainRun.awaitApi();
        Notification badge = shadowOf(notifications).getNotification(0);
        // The server's unread count for token-reader-1 is 3, so the posted badge carries 3.
        assertEquals(3, badge.number);
        assertEquals(run.string(R.string.notification_channel_id), badge.getChannelId());
        ShadowPendingIntent tap = shadowOf(badge.contentIntent);
        // Tapping the badge opens the main screen with my_notice_page_url in the myNoticeUrl
        // extra.
        assertEquals(run.string(R.string.my_notice_page_url), tap.getSavedIntent().getStringExtra("myNoticeUrl"));
    }

    @Test
    public void noRecordPostsNothingAndLoggedOutClears() throws Exception {
        BaseActivity.isLogined = true;
        run.controller.pause().stop();
        // The server has no record for token-reader-2, so no badge may be posted.
        run.page.answer("getItem('USER_INFO')", user("token-reader-2"));
        MainRun.awaitApi();
        NotificationManager notifications = run.activity.getSystemService(NotificationManager.class);
        assertEquals(0, shadowOf(notifications).size());

        // Posts a badge of 4 directly; stopping while logged out must clear it again.
        run.activity.updateBadgeCount(run.activity, 4);
        BaseActivity.isLogined = false;
        run.controller.restart().resume().pause().stop();
        assertEquals(0, shadowOf(notifications).size());
    }

    /** A later page load with the user logged in, as the page reports it. */
    private void loggedInPageLoad() {
        // The USER_INFO answer falls between two loads, each followed by idling the looper so the
        // page-start work runs.
        run.webView.loadUrl(run.string(R.string.main_url));
        MainRun.idle(0);
        run.page.answer("getItem('USER_INFO')", user("token-reader-1"));
        run.webView.loadUrl(run.string(R.string.main_url));
        MainRun.idle(0);
    }

    private static Beacon beacon(String minor, int rssi) {
        // Builds a beacon with the default major 100, which the beacon table from the server
        // knows.
        return beacon("100", minor, rssi);
    }

    private static Beacon beacon(String major, String minor, int rssi) {
        // The UUID is the one the ranged region must carry, as the assertion on the region's Id1
        // checks.
        return new Beacon.Builder().setId1("e2c56db5-dffb-48d2-b060-d0f5a71096e0").setId2(major).setId3(minor)
                .setRssi(rssi).setTxPower(-59).build();
    }

    @Test
    public void rangedBeaconWithinBoundaryIsRecordedAndPostedOncePerInterval() throws Exception {
        // Bluetooth LE support and an enabled adapter are needed for the binding to range; without
        // them the app shows a prompt instead.
        shadowOf(run.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Holds the beacon-table request, so the sighting below arrives before the table.
        CountDownLatch table = MainRun.holdApi();
        loggedInPageLoad();
        BeaconManager beacons = BeaconManager.getInstanceForApplication(run.activity);
        assertEquals(1, beacons.getRangedRegions().size());
        RangeNotifier notifier = beacons.getRangingNotifiers().iterator().next();
        Region region = beacons.getRangedRegions().iterator().next();
        assertEquals("e2c56db5-dffb-48d2-b060-d0f5a71096e0", region.getId1().toString());

        // Fixes every distance at 1.0, so the sightings below differ only in RSSI: -80 is passed
        // over while -60 is recorded.
        Beacon.setDistanceCalculator((txPower, rssi) -> 1.0);
        int scripts = run.page.scripts.size();
        // the binding did not wait for the beacon table; until it comes, sightings are passed over
        notifier.didRangeBeaconsInRegion(Arrays.asList(beacon("1", -60)), region);
        assertEquals(scripts, run.page.scripts.size());
        table.countDown();
        MainRun.awaitApi();
        scripts = run.page.scripts.size();
        notifier.didRangeBeaconsInRegion(Arrays.asList(beacon("1", -80)), region);
        assertEquals(scripts, run.page.scripts.size());
        // a major missing from the table is passed over, not the rest of the batch
        notifier.didRangeBeaconsInRegion(Arrays.asList(beacon("200", "1", -60), beacon("1", -60), beacon("3", -70)), region);
        assertTrue(run.page.scripts.get(scripts).startsWith("window.localStorage.setItem('APP_NOTIFICATION_RECORDS',"));
        assertTrue(run.page.scripts.contains("window.localStorage.setItem('APP_RECNOTI_SMUF_BEACONID','9');"
                + "window.localStorage.setItem('APP_RECNOTI_SMUF_MESSAGETYPE','smufRecNoti');"));
        // Holds the recommendation posts, so the server can be checked while they are still
        // pending.
        CountDownLatch posts = MainRun.holdApi();
        // Empty on purpose: answer returns true while a pending query was answered, so the loop
        // stops once none is left.
        while (run.page.answer("getItem('USER_INFO')", user("token-reader-1"))) {
            // each recommendation asks the page for the user, answered here latest first
        }
        // the page's callbacks returned without waiting for the posts
        assertNull(server.recommendations.get("token-reader-1"));
        posts.countDown();
        MainRun.awaitApi();
        // The posts reach the server in the order 9 then 7, as the queries were answered latest
        // first.
        assertEquals(Arrays.asList(9L, 7L), server.recommendations.get("token-reader-1"));

        scripts = run.page.scripts.size();
        // A new sighting within the same interval must not be recorded again.
        notifier.didRangeBeaconsInRegion(Arrays.asList(beacon("1", -50)), region);
        assertFalse(run.page.scripts.subList(scripts, run.page.scripts.size()).toString().contains("APP_NOTIFICATION_RECORDS"));
    }

    @Test
    public void bluetoothOffPromptsAndNoAdapterSaysNotSupported() {
        loggedInPageLoad();
        assertEquals(run.string(R.string.bluetooth_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // With no Bluetooth adapter, a new binding shows the not-supported message instead of the
        // prompt.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        UMobileBeaconManager manager = new UMobileBeaconManager(run.webView);
        manager.bindBeaconService();
        assertEquals(run.string(R.string.bluetooth_not_supported), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
