/*
 * Drives the permission guide, the splash screen and the download listener under Robolectric,
 * checking what each screen shows, what result it hands back and what the main activity does next.
 * The guide tests start from a MainRun launch and take the intent the main activity started for a
 * result. They build the guide activity from that intent and feed its result back through
 * receiveResult, so the main activity's handling of RESULT_OK and RESULT_CANCELED runs as it would
 * on a device.
 */
package kr.jalviro.umobile4lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import java.util.Arrays;

import kr.ac.bravitix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void permissionGuideConfirmAsksForPermissionsAndIsNotShownAgain() {
        MainRun run = new MainRun();
        // A first launch starts the guide for a result; the same intent both builds the guide and
        // matches the result fed back below.
        Intent guideIntent = shadowOf(run.activity).getNextStartedActivityForResult().intent;
        UMobilePermissionActivity guide = Robolectric.buildActivity(UMobilePermissionActivity.class, guideIntent).setup().get();
        // Each of the six permission icons must have an image loaded.
        for (int id : new int[]{R.id.img_wifi, R.id.img_exit, R.id.img_battery, R.id.img_download, R.id.img_camera, R.id.img_location}) {
            assertTrue(((ImageView) guide.findViewById(id)).getDrawable() != null);
        }
        assertEquals(View.VISIBLE, guide.findViewById(R.id.locationLayout).getVisibility());

        guide.findViewById(R.id.confirm_button).performClick();
        assertTrue(guide.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(guide).getResultCode());
        // Confirming stores false under IS_SHOW_PERMISSION_GUIDE; the second launch at the end
        // checks that the guide is then not opened again.
        assertFalse(guide.getSharedPreferences("IS_SHOW_PERMISSION_GUIDE", Context.MODE_PRIVATE).getBoolean("IS_SHOW_PERMISSION_GUIDE", true));
        shadowOf(run.activity).receiveResult(guideIntent, Activity.RESULT_OK, null);
        // Only after the OK result comes back does the main activity request runtime permissions,
        // camera among them, and then show the location permission dialog.
        assertTrue(Arrays.asList(shadowOf(run.activity).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));
        assertEquals(run.string(R.string.location_permission_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // Started intents are recorded for the whole application, so the first run's are drained
        // here; otherwise the null check on the second launch could see them.
        while (shadowOf(run.activity).getNextStartedActivity() != null) {
            // the permission request's own screen
        }
        MainRun again = new MainRun();
        assertNull(shadowOf(again.activity).getNextStartedActivity());
    }

    @Test
    public void permissionGuideBackIsRefusal() {
        MainRun run = new MainRun();
        Intent guideIntent = shadowOf(run.activity).getNextStartedActivityForResult().intent;
        UMobilePermissionActivity guide = Robolectric.buildActivity(UMobilePermissionActivity.class, guideIntent).setup().get();
        // Back counts as refusal: RESULT_CANCELED, then the deny toast in the main activity and no
        // permission request at all.
        guide.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(guide).getResultCode());
        shadowOf(run.activity).receiveResult(guideIntent, Activity.RESULT_CANCELED, null);
        assertEquals(run.string(R.string.deny_req_permissions), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(run.activity).getLastRequestedPermission());
    }

    @Test
    public void splashIgnoresBackAndClosesAfterThreeAndAHalfSeconds() {
        ActivityController<UMobileSplashActivity> splash = Robolectric.buildActivity(UMobileSplashActivity.class).setup();
        splash.get().onBackPressed();
        // 3400 ms and then 100 ms more bracket the close at 3.5 s: at 3400 the splash must still
        // be open, at 3500 finishing, and the earlier back press must not have closed it.
        MainRun.idle(3400);
        assertFalse(splash.get().isFinishing());
        MainRun.idle(100);
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void downloadTakesFileNameFromContentDisposition() {
        MainRun run = new MainRun();
        UMobileDownloadListener listener = new UMobileDownloadListener(run.webView);
        // The quoted name is percent-decoded, so %20 gives "a b.pdf"; the unquoted name with ../x/
        // keeps only its last path part, r.pdf.
        listener.onDownloadStart("http://127.0.0.1:18080/files/1", "TestAgent", "attachment; filename=\"a%20b.pdf\"", "application/pdf", 10);
        listener.onDownloadStart("http://127.0.0.1:18080/files/2", "TestAgent", "attachment; filename=../x/r.pdf", "application/pdf", 10);
        DownloadManager downloads = (DownloadManager) run.activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(2, shadowOf(downloads).getRequestCount());
        DownloadManager.Request first = shadowOf(downloads).getRequest(0);
        assertEquals("a b.pdf", shadowOf(first).getTitle());
        String headers = shadowOf(first).getRequestHeaders().toString();
        // The request carries the given User-Agent and a Cookie header; the whole header list is
        // the failure message.
        assertTrue(headers, headers.contains("Pair{User-Agent TestAgent}") && headers.contains("Pair{Cookie "));
        assertEquals("r.pdf", shadowOf(shadowOf(downloads).getRequest(1)).getTitle());
        assertEquals(run.string(R.string.download_file), ShadowToast.getTextOfLatestToast());
    }
}
