package codec;

/**
 * The card data as the text the native module takes: upper-case hex, two digits a byte.
 */
public final class TextCodec {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private TextCodec() {}

    public static String encode(byte[] bytes) {
        char[] text = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            text[2 * i] = HEX[(bytes[i] & 0xFF) >>> 4];
            text[2 * i + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String(text);
    }
}
