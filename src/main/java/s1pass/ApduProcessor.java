package s1pass;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import apdu.ApduConstants;

/**
 * One reader exchange of the mobile card, a command at a time.
 *
 * A reader runs four steps, each known by its ISO 7816-4 header (CLA, INS):
 * 1. 00 A4 SELECT of the card's application (CARD_AID), answered here (commandMode 0):
 *    90 00 for CARD_AID, 6A 82 for another application.
 * 2. 80 50 INITIALIZE, 3. 84 82 EXTERNAL AUTHENTICATE, 4. 80 CA GET DATA: answered by the native
 *    module (commandMode 1) from commandApdu, siteKey and the card data. Step 4 ends the exchange.
 * Any other command is step 0, answered here with 6D 00 (instruction not supported).
 *
 * parseCommand sets step to this command's step and nextStep to the step that should follow the
 * previous command: its step plus one, or -1 when there was none (at the start, after a reset).
 * The caller resets both to -1 when the exchange ends or a step repeats where the next was due.
 */
public class ApduProcessor {
    /** The card application's AID, as res/xml/apduservice lists it. */
    public static final byte[] CARD_AID = {(byte) 0xF0, 0x53, 0x31, 0x50, 0x41, 0x53, 0x53};

    private static final int[][] STEP_HEADERS = {{0x00, 0xA4}, {0x80, 0x50}, {0x84, 0x82}, {0x80, 0xCA}};

    public byte[] commandApdu;
    public String siteKey;
    public String cardNumber;
    public int degree;
    public int step = -1;
    public int nextStep = -1;
    public int commandMode;
    public int error;

    public void parseCommand(byte[] apdu, String siteKey, String cardNumber, int degree) {
        this.commandApdu = apdu;
        this.siteKey = siteKey;
        this.cardNumber = cardNumber;
        this.degree = degree;
        nextStep = step < 0 ? -1 : step + 1;
        step = 0;
        for (int i = 0; i < STEP_HEADERS.length && apdu.length >= 2; i++) {
            if ((apdu[0] & 0xFF) == STEP_HEADERS[i][0] && (apdu[1] & 0xFF) == STEP_HEADERS[i][1]) {
                step = i + 1;
            }
        }
        commandMode = step > 1 ? 1 : 0;
    }

    /** The card number's digits, then the degree as two digits. */
    public byte[] getCardData() {
        return (cardNumber + String.format("%02d", degree)).getBytes(StandardCharsets.US_ASCII);
    }

    /** The answer to a command of commandMode 0. */
    public byte[] buildResponse() {
        if (step != 1) {
            return ApduConstants.SW_INS_NOT_SUPPORTED;
        }
        // SELECT by name: 00 A4 04 00 Lc AID
        int length = commandApdu.length > 4 ? commandApdu[4] & 0xFF : 0;
        boolean isCardAid = commandApdu.length >= 5 + length
                && Arrays.equals(Arrays.copyOfRange(commandApdu, 5, 5 + length), CARD_AID);
        return isCardAid ? ApduConstants.SW_OK : ApduConstants.SW_FILE_NOT_FOUND;
    }
}
