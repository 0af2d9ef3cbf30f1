package listener;

import android.content.DialogInterface;

import kr.ac.bravitix.BroadcastReceiver;

/**
 * OK of the card-result dialog: closes it and reloads the page, which then reads the new
 * ISSUED_MOBILE_CARD.
 */
public class ResultDialogClickListener implements DialogInterface.OnClickListener {
    private final BroadcastReceiver receiver;

    public ResultDialogClickListener(BroadcastReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        receiver.webView.reload();
    }
}
