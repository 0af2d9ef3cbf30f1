/*
 * Gives JavaScript in a WebView callable methods to show long or short toasts and to ask the
 * hosting activity to confirm finishing.
 */
package kr.jalviro.umobile4lib.common;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

public class WebViewInterface {
    private Context context;
    private WebView webView;

    public WebViewInterface(WebView view) {
        // The view's context is stored once, and every toast and the finish request use it.
        context = view.getContext();
        webView = view;
    }

    @JavascriptInterface
    public void showToastLong(String toast) {
        Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
    }

    @JavascriptInterface
    public void showToastShort(String toast) {
        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
    }

    /**
     * The WebView's context must be a BaseActivity, or the cast throws ClassCastException.
     */
    @JavascriptInterface
    public void finish() {
        ((BaseActivity)context).confirmFinish(context);
    }
}
