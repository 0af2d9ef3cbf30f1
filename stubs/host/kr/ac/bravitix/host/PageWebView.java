package kr.ac.bravitix.host;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for the web engine (Robolectric runs no page; named in robolectric.properties): every
 * URL loaded reports a successful page load to the WebViewClient, as the engine would, and every
 * script the app runs is kept in order with its callback, so that a run can read them and give
 * the page's answer.
 */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
    public final List<String> scripts = new ArrayList<>();
    private final List<ValueCallback<String>> callbacks = new ArrayList<>();

    public static PageWebView of(WebView webView) {
        return Shadow.extract(webView);
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        performSuccessfulPageLoadClientCallbacks();
        super.loadUrl(url);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
        callbacks.add(callback);
    }

    /** The page's answer to the latest script that contains part; false when none waits for one. */
    public boolean answer(String part, String value) {
        for (int i = scripts.size() - 1; i >= 0; i--) {
            if (scripts.get(i).contains(part) && callbacks.get(i) != null) {
                ValueCallback<String> callback = callbacks.set(i, null);
                callback.onReceiveValue(value);
                return true;
            }
        }
        return false;
    }
}
