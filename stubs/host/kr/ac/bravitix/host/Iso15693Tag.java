package kr.ac.bravitix.host;

import android.nfc.INfcTag;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.os.Bundle;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.robolectric.annotation.Implements;

/**
 * Stand-in for an ISO 15693 (NfcV) tag and the NFC service's side of it, which Robolectric lacks:
 * a UID, 4-byte blocks, an AFI byte and an EAS flag. tag() is the android.nfc.Tag the NFC service
 * would hand over (EXTRA_TAG); NfcV's connect, transceive and close reach answer() through
 * INfcTag. Addressed commands: READ SINGLE BLOCK (0x20), WRITE AFI (0x27), and NXP's custom
 * SET EAS (0xA2) and RESET EAS (0xA3) with manufacturer code 0x04. Another UID or an unknown
 * command gets the error answer (flags 0x01, then the code); a removed tag is lost.
 * NfcTechnology (named in robolectric.properties) takes the place of Robolectric's own shadow of
 * the tag technologies, whose connect and close only flip a flag, so that they reach INfcTag.
 */
public class Iso15693Tag {
    private static final int NFC_V = 5;
    private static final byte ERROR_NOT_SUPPORTED = 0x01;
    private static final byte ERROR_BLOCK_NOT_AVAILABLE = 0x10;
    private static final byte ERROR_UNKNOWN = 0x0F;

    public final byte[] uid;
    public final byte[][] blocks;
    public byte afi = 0x07;
    public boolean eas = true;
    public boolean present = true;

    /** A tag whose blocks hold text, 4 bytes a block, padded with zeros. */
    public Iso15693Tag(byte[] uid, String text, int blockCount) {
        this.uid = uid;
        blocks = new byte[blockCount][];
        byte[] bytes = Arrays.copyOf(text.getBytes(), blockCount * 4);
        for (int i = 0; i < blockCount; i++) {
            blocks[i] = Arrays.copyOfRange(bytes, i * 4, i * 4 + 4);
        }
    }

    public Tag tag() {
        Bundle extras = new Bundle();
        extras.putByte("respflags", (byte) 0);
        extras.putByte("dsfid", (byte) 0);
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "transceive":
                            return present ? new TransceiveResult(TransceiveResult.RESULT_SUCCESS, answer((byte[]) args[1]))
                                    : new TransceiveResult(TransceiveResult.RESULT_TAGLOST, null);
                        case "isPresent":
                            return present;
                        case "isTagUpToDate":
                            return true;
                        case "getMaxTransceiveLength":
                            return 253;
                        default:
                            Class<?> type = method.getReturnType();
                            return type == int.class ? 0 : type == boolean.class ? Boolean.FALSE : null;
                    }
                });
        return new Tag(uid, new int[]{NFC_V}, new Bundle[]{extras}, 1, 0L, service);
    }

    /** The tag's answer to one command frame: flags, command code, [manufacturer code,] UID, parameters. */
    public byte[] answer(byte[] frame) {
        int command = frame[1] & 0xFF;
        boolean custom = command >= 0xA0;
        int uidAt = custom ? 3 : 2;
        if (frame.length < uidAt + uid.length
                || !Arrays.equals(Arrays.copyOfRange(frame, uidAt, uidAt + uid.length), uid)
                || (custom && frame[2] != 0x04)) {
            return new byte[]{0x01, ERROR_UNKNOWN};
        }
        int parameter = uidAt + uid.length;
        switch (command) {
            case 0x20:
                int block = frame[parameter] & 0xFF;
                if (block >= blocks.length) {
                    return new byte[]{0x01, ERROR_BLOCK_NOT_AVAILABLE};
                }
                byte[] data = new byte[5];
                System.arraycopy(blocks[block], 0, data, 1, 4);
                return data;
            case 0x27:
                afi = frame[parameter];
                return new byte[]{0x00};
            case 0xA2:
            case 0xA3:
                eas = command == 0xA2;
                return new byte[]{0x00};
            default:
                return new byte[]{0x01, ERROR_NOT_SUPPORTED};
        }
    }

    @Implements(className = "android.nfc.tech.BasicTagTechnology")
    public static class NfcTechnology {
    }
}
