/*
 * Tests the update prompt driven by remote config, the FCM token sync and push delivery on
 * UMobileMainActivity, each through a fresh MainRun. publish writes a JSON file whose
 * android_app_info holds the given value and points FirebaseRemoteConfig.PUBLISHED_PROPERTY at it.
 * It has to run before MainRun starts the activity. unpublish clears the property after every
 * test, so a later test sees nothing published unless it calls publish itself.
 */
package kr.jalviro.umobile4lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.nio.file.Files;

import kr.ac.bravitix.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FirebaseServicesTest {
    @After
    public void unpublish() {
        // Without this, a published file would leak into the next test, since system properties
        // outlive the test.
        System.clearProperty(FirebaseRemoteConfig.PUBLISHED_PROPERTY);
    }

    private static void publish(String appInfo) throws Exception {
        File published = File.createTempFile("remote-config", ".json");
        published.deleteOnExit();
        // Example: publish("{\"version\": \"1.1.0\"}") writes {"android_app_info": {"version":
        // "1.1.0"}}.
        Files.writeString(published.toPath(), "{\"android_app_info\": " + appInfo + "}");
        System.setProperty(FirebaseRemoteConfig.PUBLISHED_PROPERTY, published.getPath());
    }

    @Test
    public void newerOptionalVersionOffersUpdateOrLater() throws Exception {
        // An optional newer version: the dialog must offer the update with a Later button.
        publish("{\"version\": \"1.1.0\", \"isForce\": false}");
        MainRun run = new MainRun();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(run.string(R.string.update_title), shadowOf(dialog).getTitle());
        assertEquals(run.string(R.string.update_content), shadowOf(dialog).getMessage());
        assertEquals(run.string(R.string.later), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
    }

    @Test
    public void forcedVersionOpensStoreAndFinishes() throws Exception {
        publish("{\"version\": \"2.0.0\", \"isForce\": true}");
        MainRun run = new MainRun();
        // Consumes any activity the start launched, so the next getNextStartedActivity below
        // returns the one the OK click starts.
        shadowOf(run.activity).getNextStartedActivity();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(run.string(R.string.update_content_force), shadowOf(dialog).getMessage());
        // A forced update hides the negative button, so the user cannot put it off.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainRun.idle(0);
        // The click opens the store page for the package and finishes the screen.
        assertEquals(Uri.parse("market://details?id=kr.ac.bravitix"), shadowOf(run.activity).getNextStartedActivity().getData());
        assertTrue(run.activity.isFinishing());
    }

    @Test
    public void unreadableAppInfoOffersNoUpdate() throws Exception {
        // android_app_info is a JSON string instead of an object, so no version can be read and no
        // dialog is expected.
        publish("\"soon\"");
        new MainRun();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void pageStartSetsFcmTokenOnlyWhenItDiffers() {
        MainRun run = new MainRun();
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // The page's check is answered "false", meaning the stored token differs, so the app must
        // write the current token.
        assertTrue(run.page.answer("getItem('FCM_REG_TOKEN') === '" + token + "'", "false"));
        assertEquals("window.localStorage.setItem('FCM_REG_TOKEN', '" + token + "');", run.lastScript());
        // Reloads the main page to trigger a second page start; the script count is taken after
        // it.
        run.webView.loadUrl(run.string(R.string.main_url));
        MainRun.idle(0);
        int scripts = run.page.scripts.size();
        // This time the page reports the token already stored, and no new script may follow.
        assertTrue(run.page.answer("getItem('FCM_REG_TOKEN') === '" + token + "'", "true"));
        assertEquals(scripts, run.page.scripts.size());
    }

    @Test
    public void pushMessageWithNotificationShowsPopupDataOnlyNothing() {
        MainRun run = new MainRun();
        // The gcm.notification.title extra marks a notification message; the data fields become
        // the arguments of showNotiPopup.
        Intent delivery = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("gcm.notification.title", "Library")
                .putExtra("message", "Book ready").putExtra("messageType", "holds").putExtra("beaconId", "7");
        Robolectric.buildService(UMobileFirebaseMessagingService.class, delivery).create().startCommand(0, 1);
        MainRun.idle(0);
        assertEquals("showNotiPopup('holds', 'Book ready', '7');", run.lastScript());

        // Without the title the delivery is data-only, so "Silent" must appear in no script.
        delivery.removeExtra("gcm.notification.title");
        delivery.putExtra("message", "Silent");
        Robolectric.buildService(UMobileFirebaseMessagingService.class, delivery).create().startCommand(0, 2);
        MainRun.idle(0);
        assertFalse(run.page.scripts.toString().contains("Silent"));

        // a notification without data fields: the page gets the missing fields as null
        Robolectric.buildService(UMobileFirebaseMessagingService.class, new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("gcm.notification.title", "Library")).create().startCommand(0, 3);
        MainRun.idle(0);
        // Missing data fields reach the script as the text null, each in its own quotes.
        assertEquals("showNotiPopup('null', 'null', 'null');", run.lastScript());
    }
}
