/*
 * Reads or writes an ISO 15693 (NfcV) tag for a calling activity and returns the outcome as an
 * activity result. onCreate takes the mode extra and checks that NFC exists and is enabled.
 * onResume turns on foreground dispatch so a discovered tag returns to this same instance through
 * onNewIntent, and onPause turns it off. onNewIntent handles one tag, reading four blocks in read
 * mode or writing an AFI or EAS setting otherwise, then sets RESULT_OK or RESULT_ERROR and
 * finishes; a back press returns RESULT_CANCELED.
 */
package kr.jalviro.umobile4lib;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import java.io.IOException;

import kr.jalviro.umobile4lib.common.BaseActivity;

public class UMobileNFCActivity extends BaseActivity {
    private NfcAdapter mNfcAdapter;
    /**
     * This tech list is passed to foreground dispatch and limits technology matches to NfcV; it is
     * filled in init.
     */
    private String[][] mNFCTechLists;

    private String mode;

    /**
     * This result code differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller treats
     * it as a failure.
     */
    private static final int RESULT_ERROR = 2;

    /**
     * With no NFC adapter, the activity shows a toast and finishes before the tech list is built.
     * If NFC is present but off, a dialog that can't be dismissed offers the NFC settings screen
     * or cancel, and both choices finish the activity. The tech list is still built in that case.
     */
    private void init() {
        // check NFC settings
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // device does not support nfc
        if (mNfcAdapter == null) {
            Context context = getApplicationContext();
            String message = getString(getStringId("nfc_not_supported", this));
            int duration = Toast.LENGTH_SHORT;

            Toast toast = Toast.makeText(context, message, duration);
            toast.show();
            finish();
            return;
        }

        // device's nfc settings is disabled
        if (!mNfcAdapter.isEnabled()) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(getStringId("nfc_title", this)))
                    .setMessage(getString(getStringId("nfc_content", this)))
                    .setCancelable(false)
                    .setPositiveButton(getString(getStringId("settings", this)),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
                                    finish();
                                }
                            }
                    )
                    .setNegativeButton(getString(getStringId("cancel", this)),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }
                    )
                    .show();
        }

        mNFCTechLists = new String[][]{
                new String[]{
                        NfcV.class.getName()
                }
        };
    }

    // read
    private String readBarcode(Tag tag) {
        // check NFC tag reference
        if (tag == null) {
            return null;
        }

        // get NFC tag ID
        byte[] tagId = tag.getId();

        // get ISO15693 NFC tag
        NfcV nfcvTag = NfcV.get(tag);
        // A tag without ISO 15693 has no NfcV.
        if (nfcvTag == null) {
            return null;
        }

        //create output buffer
        byte[] cmd = new byte[tagId.length + 3];
        // The command is two header bytes, then the tag ID, then one block-address byte. An 8-byte
        // ID gives an 11-byte command with the address at index 10.
        cmd[0] = (byte) 0x22; // Flags
        cmd[1] = (byte) 0x20; // Read command code
        System.arraycopy(tagId, 0, cmd, 2, tagId.length);

        // build result string
        StringBuilder resultStr = new StringBuilder();

        try {
            // connect
            nfcvTag.connect();

            // Blocks 0 to 3 are read in turn with the same command, changing only the last byte,
            // and their text is joined in that order.
            for (int i = 0; i < 4; i++) {
                cmd[tagId.length + 2] = (byte) i; // address of the block to be read
                byte[] result = nfcvTag.transceive(cmd);

                // Only bytes 33 to 126 are kept. Java bytes are signed, so 0x80 and above are
                // negative and fail the <= ' ' test, as do space and control bytes. For example,
                // the bytes 0x41, 0x20, 0x42, 0x00 add "AB".
                for (byte b : result) {
                    // ignore undefined characters
                    if (b <= ' ' || b >= 127) {
                        continue;
                    }

                    char ch = (char) b;
                    resultStr.append(ch);
                }
            }

            nfcvTag.close();
        } catch (Exception e) {
            e.printStackTrace();

            // Any exception, such as the tag leaving the field mid-read, closes the connection and
            // returns null, which onNewIntent turns into RESULT_ERROR.
            try {
                nfcvTag.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return null;
        }

        return resultStr.toString().trim();
    }

    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
    /**
     * Converts the tag ID to uppercase hex, two characters per byte. Masking with 0xFF turns the
     * signed byte back into 0 to 255, and its high and low nibbles index HEX_ARRAY. For example,
     * 0xF3 gives v = 243, then 243 >>> 4 = 15 gives 'F' and 243 & 0x0F = 3 gives '3'.
     */
    private String readSerialNo(Tag tag) {
        // get NFC tag ID
        byte[] tagId = tag.getId();

        // check NFC tag reference
        if (tagId == null) {
            return null;
        }

        char[] hexChars = new char[tagId.length * 2];

        for (int j = 0; j < tagId.length; j++) {
            int v = tagId[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }

        return new String(hexChars);
    }

    // write
    private boolean writeAFI(Tag tag, boolean acquire) {
        // get NFC tag ID
        byte[] tagId = tag.getId();

        // get ISO15693 NFC tag
        NfcV nfcvTag = NfcV.get(tag);

        // Without NfcV support, nothing is sent and the method returns false.
        if (nfcvTag != null) {
            //create output buffer
            byte[] cmd = new byte[tagId.length + 2 + 1];
            cmd[0] = (byte) 0x22; // Flags
            cmd[1] = (byte) 0x27; // write AFI command code
            System.arraycopy(tagId, 0, cmd, 2, tagId.length);
            // The last byte is chosen by acquire; onNewIntent always passes true.
            cmd[tagId.length + 2] = acquire ? (byte) 0xC2 : (byte) 0x07;

            try {
                nfcvTag.connect();
                // Success means only that transceive did not throw; the tag's response bytes are
                // not checked.
                nfcvTag.transceive(cmd);
                nfcvTag.close();

                return true;
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    nfcvTag.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }

        return false;
    }

    private boolean writeEAS(Tag tag, boolean acquire) {
        // get NFC tag ID
        byte[] tagId = tag.getId();

        // get ISO15693 NFC tag
        NfcV nfcvTag = NfcV.get(tag);

        if (nfcvTag != null) {
            //create output buffer
            byte cmd[] = new byte[tagId.length + 3];
            cmd[0] = (byte) 0x22; // Flags
            // acquire picks between the two command codes. Unlike writeAFI, the block-address byte
            // comes before the tag ID, which starts at index 3.
            cmd[1] = acquire ? (byte) 0xA3 : (byte) 0xA2; // set/reset EAS command code
            cmd[2] = (byte) 0x04; // Memory block address
            System.arraycopy(tagId, 0, cmd, 3, tagId.length);

            try {
                nfcvTag.connect();
                nfcvTag.transceive(cmd);
                nfcvTag.close();

                return true;
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    nfcvTag.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }

        return false;
    }

    // lifecycle methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfc_reader);

        Intent intent = getIntent();
        // Only "read" selects reading; any other value, including a missing extra, leads to a
        // write in onNewIntent.
        mode = intent.getStringExtra("mode");

        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // SINGLE_TOP sends tag intents to this running instance through onNewIntent instead of
        // starting a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        IntentFilter filter = new IntentFilter();
        filter.addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
        filter.addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        filter.addAction(NfcAdapter.ACTION_TECH_DISCOVERED);

        // While this activity is in front, foreground dispatch delivers matching tags to it. The
        // filter covers tag, NDEF and technology discoveries.
        mNfcAdapter.enableForegroundDispatch(this, pendingIntent, new IntentFilter[] {filter}, mNFCTechLists);
    }

    @Override
    protected void onPause() {
        if (mNfcAdapter != null) {
            // Foreground dispatch must be turned off before the activity leaves the foreground, so
            // this call comes before super.onPause.
            mNfcAdapter.disableForegroundDispatch(this);
        }
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        if (tag != null) {
            if ("read".equals(mode)) {
                String result = readBarcode(tag);
                if (result != null) {
                    Intent intentResult = new Intent().putExtra("result", result);
                    setResult(RESULT_OK, intentResult);
                } else {
                    setResult(RESULT_ERROR);
                }
            } else {
                boolean writeResult;
                // The security_mode string resource picks the write: "EAS" uses writeEAS, and any
                // other value uses writeAFI.
                if ("EAS".equals(getString(getStringId("security_mode", this)))) {
                    writeResult = writeEAS(tag, true);
                } else {
                    writeResult = writeAFI(tag, true);
                }
                setResult(writeResult ? RESULT_OK : RESULT_ERROR);
            }
        } else {
            setResult(RESULT_ERROR);
        }
        // Every delivered intent ends the activity, so each launch handles at most one tag.
        finish();
    }

    @Override
    public void onBackPressed() {
        // RESULT_CANCELED is logged as a cancel by the main activity, not shown as an error.
        setResult(RESULT_CANCELED);
        finish();
    }
}
