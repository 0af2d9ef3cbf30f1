/*
 * Reacts to a "MOBILE_CARD_RESULT" broadcast by marking the card as issued in the WebView's local
 * storage and showing a non-cancelable confirmation dialog. It then hands every intent, whatever
 * its action, to the parent receiver. The WebView supplies both the script target and the Context
 * used to build the dialog.
 */
package kr.ac.bravitix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import kr.jalviro.umobile4lib.UMobileBroadcastReceiver;

import listener.ResultDialogClickListener;

import umobile.UMobileBaseActivity;

/**
 * 브로드캐스트 리시버
 */
public class BroadcastReceiver extends UMobileBroadcastReceiver {
    public Context activity;
    public AlertDialog dialog;
    public WebView webView;

    public BroadcastReceiver(WebView webView) {
        super(webView);
        this.webView = webView;
        activity = webView.getContext();
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("MOBILE_CARD_RESULT")) {
            webView.evaluateJavascript("window.localStorage.setItem('ISSUED_MOBILE_CARD','\"Y\"');", null);
            // The dialog is kept in a field, so while it stays non-null, later results skip
            // building and showing it again.
            if (dialog == null) {
                dialog = new AlertDialog.Builder(activity).setTitle("NFC 모바일 열람증 등록").setMessage("NFC 모바일 열람증 등록이 완료되었습니다. " +
                "앱 실행 여부에 상관없이 휴대폰 화면이 켜진 상태에서 휴대폰 뒷면을 리더기에 접촉하여 사용할 수 있습니다.").setCancelable(false)
                        .setPositiveButton(activity.getString(UMobileBaseActivity.getStringResourceId(activity, "ok")), new ResultDialogClickListener(this)).create();
                if (!dialog.isShowing())
                    dialog.show();
            }
        }
        // Runs after the result handling, so the parent also sees this action.
        super.onReceive(context, intent);
    }
}
