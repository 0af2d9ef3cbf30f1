/*
 * Tests the mobile card service under Robolectric. issue() builds the start intent with a card
 * number, site key and degree. start() creates and starts MobileCardService, then drains the main
 * looper so the work it posts runs before the checks. storedCard() reads the number the service
 * saved. The first test covers storing the card, telling the open page and showing a dialog, then
 * a sticky restart with no intent. The other two drive a reader exchange through CardReader and
 * compare the answers byte by byte.
 */
package kr.ac.bravitix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import kr.ac.bravitix.host.CardReader;
import kr.ac.bravitix.host.PageWebView;
import kr.ac.s1.mobilecardlib.S1MobileCardService;
import kr.co.s1.mobilecard.s1mobilecard.JniS1Pass;
import kr.jalviro.umobile4lib.UMobileMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MobileCardServiceTest {
    /**
     * SELECT by name: Lc 07 followed by the seven bytes of ApduProcessor.CARD_AID, so
     * buildResponse finds the card's application and answers 90 00.
     */
    private static final byte[] SELECT = {0x00, (byte) 0xA4, 0x04, 0x00, 0x07, (byte) 0xF0, 0x53, 0x31, 0x50, 0x41, 0x53, 0x53};
    /**
     * The headers 80 50, 84 82 and 80 CA match STEP_HEADERS entries two, three and four, so
     * parseCommand gives steps 2 to 4 and commandMode 1.
     */
    private static final byte[] INITIALIZE = {(byte) 0x80, 0x50, 0x00, 0x00, 0x08, 1, 2, 3, 4, 5, 6, 7, 8};
    private static final byte[] AUTHENTICATE = {(byte) 0x84, (byte) 0x82, 0x00, 0x00, 0x04, 9, 9, 9, 9};
    private static final byte[] GET_DATA = {(byte) 0x80, (byte) 0xCA, 0x00, 0x00, 0x00};
    private static final byte[] OK = {(byte) 0x90, 0x00};

    /**
     * The degree 2 becomes the two digits "02" at the end of the card data that getCardData
     * builds.
     */
    private static Intent issue(String cardNumber) {
        return new Intent(RuntimeEnvironment.getApplication(), MobileCardService.class)
                .putExtra("strCardNum", cardNumber).putExtra("strSiteKey", "SITE-01").putExtra("nDegree", 2);
    }

    private static void start(Intent intent) {
        // startCommand(0, 1) passes no flags and start id 1.
        Robolectric.buildService(MobileCardService.class, intent).create().startCommand(0, 1);
        // Drains the main looper so anything the service posted, such as the page script or the
        // dialog, has run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String storedCard() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("STR_CARD_NUM", Context.MODE_PRIVATE).getString("STR_CARD_NUM", null);
    }

    @Test
    public void issuanceStoresCardAndTellsThePageOnce() {
        // With isNewIssuing false the assertion below expects nothing to be stored.
        start(issue("1234567890123").putExtra("isNewIssuing", false));
        assertNull(storedCard());

        // The main screen has to be open for the service to find a page to tell.
        UMobileMainActivity main = Robolectric.buildActivity(UMobileMainActivity.class).setup().get();
        PageWebView page = PageWebView.of((WebView) main.findViewById(R.id.webview));
        start(issue("1234567890123"));
        assertEquals("1234567890123", storedCard());
        assertTrue(page.scripts.contains("window.localStorage.setItem('ISSUED_MOBILE_CARD','\"Y\"');"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("NFC 모바일 열람증 등록", shadowOf(dialog).getTitle());

        start(issue("1234567890123"));
        // After the second start, two scripts in total mention ISSUED_MOBILE_CARD, but the
        // assertion on the next line still expects only one shown dialog.
        assertEquals(2, page.scripts.stream().filter(script -> script.contains("ISSUED_MOBILE_CARD")).count());
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        // the system restarts the sticky service with no intent; the stored card stays
        MobileCardService restarted = Robolectric.buildService(MobileCardService.class).create().get();
        // A null intent with START_FLAG_RETRY must still return START_STICKY and leave the stored
        // number alone.
        assertEquals(Service.START_STICKY, restarted.onStartCommand(null, Service.START_FLAG_RETRY, 3));
        assertEquals("1234567890123", storedCard());
    }

    @Test
    public void readerExchangeGetsProcessorAndNativeAnswers() throws Exception {
        start(issue("1234567890123"));
        CardReader reader = new CardReader(RuntimeEnvironment.getApplication(), MobileCardService.class);
        assertArrayEquals(OK, reader.transceive(SELECT));
        // Expected card data: "1234567890123" plus degree 2 formatted as "%02d" gives
        // "123456789012302", which is 15 ASCII bytes.
        byte[] cardData = "123456789012302".getBytes(StandardCharsets.US_ASCII);
        for (byte[] command : new byte[][]{INITIALIZE, AUTHENTICATE, GET_DATA}) {
            byte[] answer = reader.transceive(command);
            assertArrayEquals(cardData, Arrays.copyOf(answer, cardData.length));
            // Each native answer is the card data, then four more bytes, then the 90 00 status
            // word: 15 + 6 = 21 bytes.
            assertEquals(cardData.length + 6, answer.length);
            assertArrayEquals(OK, Arrays.copyOfRange(answer, answer.length - 2, answer.length));
        }
        // the exchange ended: it starts again; a step repeated where the next was due resets it
        assertArrayEquals(OK, reader.transceive(SELECT));
        // Trace: the previous SELECT left step 1, so nextStep becomes 2. This SELECT is step 1
        // again, a repeat where step 2 was due, so the answer is 69 85 and the exchange resets.
        // The following SELECT therefore starts fresh and gets 90 00.
        assertArrayEquals(new byte[]{0x69, (byte) 0x85}, reader.transceive(SELECT));
        assertArrayEquals(OK, reader.transceive(SELECT));
        // Header 00 12 matches no STEP_HEADERS entry, so step stays 0 and buildResponse answers 6D
        // 00.
        assertArrayEquals(new byte[]{0x6D, 0x00}, reader.transceive(new byte[]{0x00, 0x12, 0x00, 0x00}));
    }

    @Test
    public void wrongCardNumberGetsEmptyAnswerAndUnloadedKeyNone() throws Exception {
        // Issues the card with a five-digit number, for which the assertion below expects an empty
        // answer.
        start(issue("12345"));
        CardReader reader = new CardReader(RuntimeEnvironment.getApplication(), MobileCardService.class);
        assertArrayEquals(new byte[0], reader.transceive(SELECT));

        // loadKeyFile is given key text with a malformed body and returns -2. That value, stored
        // in state, makes the next transceive return null.
        S1MobileCardService.state = new JniS1Pass().loadKeyFile("S1PASS-KEY/1\nNOT-HEX");
        assertEquals(-2, S1MobileCardService.state);
        assertNull(reader.transceive(SELECT));
    }
}
