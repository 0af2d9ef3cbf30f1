package kr.ac.bravitix.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.os.IMessenger;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;

/**
 * Stand-in for the NFC controller with a card reader at it, which Robolectric lacks: binds the
 * host card emulation service as Android does (SERVICE_INTERFACE), sends each of the reader's
 * APDUs to the service's Messenger (MSG_COMMAND_APDU) and takes the service's answer
 * (MSG_RESPONSE_APDU) through an IMessenger.Stub, reading it at once.
 */
public class CardReader {
    private static final int MSG_COMMAND_APDU = 0;
    private static final int MSG_RESPONSE_APDU = 1;
    private static final long ANSWER_TIMEOUT_MS = 1000;

    private final Messenger service;
    private final BlockingQueue<byte[]> answers = new LinkedBlockingQueue<>();
    private final Messenger nfcController = new Messenger(new IMessenger.Stub() {
        @Override
        public void send(Message message) {
            if (message.what == MSG_RESPONSE_APDU) {
                byte[] data = message.getData().getByteArray("data");
                answers.add(data == null ? new byte[0] : data);
            }
        }
    });

    public CardReader(Context context, Class<? extends HostApduService> serviceClass) {
        Intent intent = new Intent(HostApduService.SERVICE_INTERFACE).setClass(context, serviceClass);
        service = new Messenger(Robolectric.buildService(serviceClass, intent).create().get().onBind(intent));
    }

    /** The service's answer to apdu: its bytes, empty for an answer without data, null for none. */
    public byte[] transceive(byte[] apdu) throws RemoteException, InterruptedException {
        Message message = Message.obtain(null, MSG_COMMAND_APDU);
        Bundle data = new Bundle();
        data.putByteArray("data", apdu);
        message.setData(data);
        message.replyTo = nfcController;
        service.send(message);
        long deadline = System.currentTimeMillis() + ANSWER_TIMEOUT_MS;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            byte[] answer = answers.poll(10, TimeUnit.MILLISECONDS);
            if (answer != null) {
                return answer;
            }
        }
        return null;
    }
}
