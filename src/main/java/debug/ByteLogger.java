package debug;

import android.util.Log;

import codec.TextCodec;

/**
 * Writes an APDU to the log in hex.
 */
public final class ByteLogger {
    private ByteLogger() {}

    public static void log(byte[] bytes) {
        Log.d("S1PASS", bytes == null ? "null" : TextCodec.encode(bytes));
    }
}
