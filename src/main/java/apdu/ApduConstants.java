package apdu;

/**
 * ISO 7816-4 status words of the mobile card.
 */
public final class ApduConstants {
    /** 90 00: success. */
    public static final byte[] SW_OK = {(byte) 0x90, 0x00};
    /** 6D 00: instruction not supported. */
    public static final byte[] SW_INS_NOT_SUPPORTED = {0x6D, 0x00};
    /** 6A 82: the application asked for by SELECT is not on the card. */
    public static final byte[] SW_FILE_NOT_FOUND = {0x6A, (byte) 0x82};
    /** 69 85: conditions of use not satisfied; the reader starts the exchange again. */
    public static final byte[] RESET_RESPONSE = {0x69, (byte) 0x85};

    private ApduConstants() {}
}
