/*
 * Turns PUSH_MESSAGE_POPUP broadcasts into calls to the page's showNotiPopup function in the held
 * WebView. The call is made at once, or after a two-second delay when the intent's isAppLaunched
 * extra is true.
 */
package kr.jalviro.umobile4lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.webkit.WebView;

public class UMobileBroadcastReceiver extends BroadcastReceiver {

    public static final String POPUP_ACTION = "PUSH_MESSAGE_POPUP";
    private WebView webView = null;

    public UMobileBroadcastReceiver(WebView view) {
        webView = view;
    }

    // JS 문자열 리터럴 안에 넣을 값을 이스케이프
    private static String escapeJs(String value) {
        if (value == null) return null;
        // Backslashes are escaped first so the escapes added afterwards are not doubled; for
        // example, it's becomes it\'s.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    private void showNotificationPopup(String messageType, String pushMsg, String beaconId) {
        webView.evaluateJavascript("showNotiPopup('" + escapeJs(messageType) + "', '" + escapeJs(pushMsg) + "', '" + escapeJs(beaconId) + "');", null);
        // Showing a popup also clears the pending notification intent held in UMobileMainActivity.
        if (UMobileMainActivity.pubNotiIntent != null) {
            UMobileMainActivity.pubNotiIntent = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        if (intent.getAction().equals(POPUP_ACTION)) {
            String messageType = intent.getStringExtra("messageType");
            String pushMsg = intent.getStringExtra("pushMsg");
            String beaconId = intent.getStringExtra("beaconId");
            boolean isAppLaunched = intent.getBooleanExtra("isAppLaunched", false);
            if (!isAppLaunched) {
                showNotificationPopup(messageType, pushMsg, beaconId);
            } else {
                // 앱 구동 직후에는 2초 지연 후 팝업 표출
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        showNotificationPopup(messageType, pushMsg, beaconId);
                    }
                }, 2000);
            }
        }
    }
}
