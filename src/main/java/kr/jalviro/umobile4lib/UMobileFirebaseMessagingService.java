/*
 * Receives Firebase Cloud Messaging messages and rebroadcasts those that carry a notification
 * payload as PUSH_MESSAGE_POPUP intents for UMobileBroadcastReceiver. setFcmToken fetches the
 * device token and writes it to the page's localStorage under FCM_REG_TOKEN, but only if the
 * stored value differs. The use_fcm boolean resource gates that token work.
 */
package kr.jalviro.umobile4lib;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

public class UMobileFirebaseMessagingService extends FirebaseMessagingService {

    // PUSH 수신 이후 동작
    private void sendNotification(Map<String, Object> msgData) {
        // No isAppLaunched extra is added, so the receiver reads false and shows the popup without
        // delay.
        Intent intent = new Intent(UMobileBroadcastReceiver.POPUP_ACTION);
        intent.putExtra("pushMsg", (String) msgData.get("message"));
        intent.putExtra("messageType", (String) msgData.get("messageType"));
        intent.putExtra("beaconId", (String) msgData.get("beaconId"));
        sendBroadcast(intent);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        final Map<String, Object> data = new HashMap<>();

        if (remoteMessage.getData().size() > 0) {
            // The data payload is copied with an extra wasTapped flag; the intent uses only
            // message, messageType and beaconId, which are null when absent.
            data.put("wasTapped", false);
            for (String key : remoteMessage.getData().keySet()) {
                data.put(key, remoteMessage.getData().get(key));
            }
        }
        // Messages without a notification part produce no broadcast.
        if (remoteMessage.getNotification() != null) {
            sendNotification(data);
        }
    }

    // Android Device에서 Firebase Cloud Messaging 토큰 생성 및 Web:localstorage setting
    public void setFcmToken(WebView webView) {
        // UMobile4Lib XML에 use_fcm == true 인 경우에만 동작
        Context ctx = webView.getContext();
        if (!ctx.getResources().getBoolean(ctx.getResources().getIdentifier("use_fcm", "bool", ctx.getPackageName()))) {
            return;
        }

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {

                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.e("FCM", "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        final String fcmToken = task.getResult();
                        if (fcmToken == null) {
                            Log.w("FCM", "FCM_REG_TOKEN is null!");
                            return;
                        }

                        // The script returns true or false depending on whether the stored token
                        // equals the new one, and only a false result triggers a write.
                        webView.evaluateJavascript("(function() { return window.localStorage.getItem('FCM_REG_TOKEN') === '" + fcmToken + "' })();", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                if ("false".equals(s)) {
                                    webView.evaluateJavascript("window.localStorage.setItem('FCM_REG_TOKEN', '" + fcmToken + "');", null);
                                    Log.d("FCM", "FCM_REG_TOKEN Set Done.");
                                } else {
                                    Log.d("FCM", "FCM_REG_TOKEN already Set.");
                                }
                            }
                        });

                    }
                });
    }
}
