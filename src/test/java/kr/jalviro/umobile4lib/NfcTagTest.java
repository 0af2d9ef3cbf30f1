/*
 * Tests UMobileNFCActivity, the NFC screen that the main screen opens when the page navigates to a
 * barcode.scan URL, for reading tag text and for writing. scan makes the page navigate and builds
 * the NFC screen from the intent the main screen started for a result. touch hands the tag over as
 * the NFC service would. finish returns the screen's result code and intent to the main screen
 * through receiveResult. Each test checks what the main web view loads, the toasts shown or the
 * tag's state after the write.
 */
package kr.jalviro.umobile4lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import kr.ac.bravitix.R;
import kr.ac.bravitix.host.Iso15693Tag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NfcTagTest {
    private static final byte[] UID = {(byte) 0xE0, 0x04, 0x01, 0x50, 0x12, 0x34, 0x56, 0x78};
    private final Iso15693Tag tag = new Iso15693Tag(UID, "ISBN 978-89-1234", 8);
    private MainRun run;

    @Before
    public void nfcOn() {
        // NFC must be reported present before MainRun starts the main screen.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        run = new MainRun();
        // Drops whatever the start launched, so later peeks see only the scan screen.
        shadowOf(run.activity).getNextStartedActivity();
    }

    /** Opens the scan screen the page asks for, as UMobileMainActivity starts it. */
    private ActivityController<UMobileNFCActivity> scan(String type) {
        // The query gives mode, type and returnUrl; the type "nfc" reads and "nfcWrite" writes.
        run.navigate("http://barcode.scan?mode=search&type=" + type + "&returnUrl=http://127.0.0.1:18080/book");
        return Robolectric.buildActivity(UMobileNFCActivity.class, shadowOf(run.activity).peekNextStartedActivityForResult().intent);
    }

    /** The tag at the phone, as the NFC service hands it over; the result back to the main screen. */
    private void touch(ActivityController<UMobileNFCActivity> screen) {
        // setup runs the screen's lifecycle first, so the tag arrives as a new intent to a resumed
        // screen.
        screen.setup().newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag.tag()));
        finish(screen);
    }

    private void finish(ActivityController<UMobileNFCActivity> screen) {
        assertTrue(screen.get().isFinishing());
        shadowOf(run.activity).receiveResult(shadowOf(run.activity).getNextStartedActivityForResult().intent,
                shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
    }

    @Test
    public void readLoadsTagTextIntoReturnUrl() {
        touch(scan("nfc"));
        // The tag text "ISBN 978-89-1234" comes back without its space, and the app appends it to
        // returnUrl with mode=search.
        assertEquals("http://127.0.0.1:18080/book?code=ISBN978-89-1234&mode=search", shadowOf(run.webView).getLastLoadedUrl());
    }

    @Test
    public void lostOrOtherTagIsAReadErrorAndBackLoadsNothing() {
        // A tag no longer at the phone fails the read, which the main screen reports with a toast.
        tag.present = false;
        touch(scan("nfc"));
        assertEquals(run.string(R.string.fail_to_read_nfc), ShadowToast.getTextOfLatestToast());

        ActivityController<UMobileNFCActivity> screen = scan("nfc").setup();
        // Going back returns no code, so the main screen loads main_url.
        screen.get().onBackPressed();
        finish(screen);
        assertEquals(run.string(R.string.main_url), shadowOf(run.webView).getLastLoadedUrl());

        // a tag without ISO 15693, which the generic tag filter also hands over
        ShadowToast.reset();
        screen = scan("nfc").setup();
        // Only NFC-A, no ISO 15693: TAG_DISCOVERED still delivers it, and the read fails.
        screen.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(UID, new int[]{TagTechnology.NFC_A}, new Bundle[]{new Bundle()}, 0L)));
        finish(screen);
        assertEquals(run.string(R.string.fail_to_read_nfc), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void writeSetsAfiAndTellsThePage() {
        touch(scan("nfcWrite"));
        // A successful write leaves the AFI at 0xC2, and the page is told through nfcWriteDone().
        assertEquals((byte) 0xC2, tag.afi);
        assertEquals("nfcWriteDone();", run.lastScript());

        tag.present = false;
        touch(scan("nfcWrite"));
        assertEquals(run.string(R.string.fail_to_write_nfc), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noNfcClosesAndNfcOffAsksForSettings() {
        ActivityController<UMobileNFCActivity> screen = scan("nfc");
        // Hardware is removed before create, so the screen shows the not-supported toast and
        // finishes.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        screen.create();
        assertEquals(run.string(R.string.nfc_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.get().isFinishing());

        ShadowNfcAdapter.setNfcHardwareExists(true);
        // NFC present but off: the screen asks through a dialog and stays open until the negative
        // button closes it.
        shadowOf(NfcAdapter.getDefaultAdapter(run.activity)).setEnabled(false);
        UMobileNFCActivity off = scan("nfc").setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(run.string(R.string.nfc_title), shadowOf(dialog).getTitle());
        assertFalse(off.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        MainRun.idle(0);
        assertTrue(off.isFinishing());
    }
}
