/*
 * Hosts the app's web page in a WebView and links it to native features. Page scripts call native
 * code through a JavaScript interface, and native results go back to the page by loading URLs or
 * running script. Barcode and NFC scans start in scanItem and finish in onActivityResult, which
 * adds the scanned value to the static returnUrl and mode and then clears both. Notification data
 * from launch or new intents becomes pubNotiIntent, which is broadcast again on each resume.
 * Receivers are registered in onResume and removed in onPause, and back presses go to the page's
 * own handler first.
 */
package kr.jalviro.umobile4lib;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import kr.jalviro.umobile4lib.common.BaseActivity;
import kr.jalviro.umobile4lib.common.WebViewInterface;

public class UMobileMainActivity extends BaseActivity {
    // Web View
    private WebView webView;
    private WebSettings webSettings;
    public WebViewInterface webViewInterface;

    // Constant Value
    public static final int REQUEST_SCAN_BARCODE = IntentIntegrator.REQUEST_CODE;
    /**
     * The NFC and permission codes must differ from IntentIntegrator.REQUEST_CODE, because
     * duplicate case constants in the onActivityResult switch would not compile.
     */
    public static final int REQUEST_SCAN_NFC = 1000;
    public static final int REQUEST_WRITE_NFC = 1001;
    public static final int CONFIRM_REQUEST_PERMISSIONS = 2000;
    public static final int REQUEST_PERMISSIONS = 2001;

    // receive data for NFC
    public static String returnUrl = null;
    /**
     * These are static so onActivityResult can combine them with a scan result. It resets both to
     * null after any result, so they must be set again before each scan.
     */
    public static String mode = null;

    // intent for notification view
    public static Intent pubNotiIntent;

    // deep link
    public static String calledUrl;

    // beacon manager
    public UMobileBeaconManager uMobileBeaconManager;

    // broadcast receiver
    public UMobileBroadcastReceiver uMobileBroadcastReceiver;

    // support API
    public UMobileFirebaseMessagingService uMobileFirebaseMessagingService;

    // splash view
    public ImageView splashView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getResId("activity_main", "layout", this));
        // The window's layout attributes are kept here so changeBrightness can edit and reapply
        // them later.
        params = getWindow().getAttributes();

        webView = findViewById(getResId("webview", "id", this));
        splashView = findViewById(getResId("splashView", "id", this));

        webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        WebView.setWebContentsDebuggingEnabled(true);
        webView.setWebViewClient(new UMobileWebViewClient());
        webView.setDownloadListener(new UMobileDownloadListener(webView));

        // A WebChromeClient is installed only when the use_web_chrome_client resource is true.
        if (getResources().getBoolean(getResId("use_web_chrome_client", "bool", this))) {
            webView.setWebChromeClient(new WebChromeClient());
        }

        webViewInterface = new WebViewInterface(webView);
        // Page scripts reach the methods webViewInterface exposes under the global name NATIVE.
        webView.addJavascriptInterface(webViewInterface, "NATIVE");

        clearApplicationCache(this, null);
        webView.loadUrl(getString(getStringId("main_url", this)));

        uMobileBeaconManager = new UMobileBeaconManager(webView);
        uMobileBroadcastReceiver = new kr.ac.bravitix.BroadcastReceiver(webView);
        uMobileFirebaseMessagingService = new UMobileFirebaseMessagingService();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // check open app by scheme
        Uri data = getIntent().getData();
        if (data != null) {
            // A launch URI is kept in calledUrl only when its scheme equals the app_scheme
            // resource; URIs with any other scheme are ignored.
            if (data.getScheme().equals(getString(getStringId("app_scheme", this)))) {
                calledUrl = data.toString();
            }
        }

        // remove notification when open my notice page
        if (webView.getUrl().startsWith(getString(getStringId("my_notice_page_url", this)))) {
            // Notifications are removed when the WebView's current URL starts with the
            // my_notice_page_url resource.
            removeNotification(this);
        }

        //get URL when notification click
        if (getIntent().hasExtra("myNoticeUrl")) {
            String myNotiUrl = getIntent().getStringExtra("myNoticeUrl");
            // Only URLs on the app's own hosts are loaded, as decided by isAppPageUrl.
            if (isAppPageUrl(myNotiUrl)) {
                webView.loadUrl(myNotiUrl);
            }
        }

        //get notice from FCM
        if (getIntent().hasExtra("messageType") && getIntent().hasExtra("message")) {
            // The extras are removed once pubNotiIntent is built, so a later onStart on the same
            // launch intent does not build it again. onNewIntent here does not replace
            // getIntent(), so the launch intent stays in place across restarts.
            pubNotiIntent = buildNotificationIntent(getIntent(), true);
            getIntent().removeExtra("messageType");
            getIntent().removeExtra("message");
            getIntent().removeExtra("beaconId");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This registration is paired with the unregistration in onPause. Unregistering a receiver
        // that is not registered throws IllegalArgumentException, so the two calls must stay
        // balanced.
        registerReceiver(uMobileBroadcastReceiver, new IntentFilter("PUSH_MESSAGE_POPUP"));
        LocalBroadcastManager.getInstance(this).registerReceiver(uMobileBroadcastReceiver, new IntentFilter("MOBILE_CARD_RESULT"));
        // While pubNotiIntent is non-null, it is broadcast again on every resume.
        sendMyBroadcast();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(uMobileBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(uMobileBroadcastReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // For a logged-in user the notification and badge count are refreshed from the WebView;
        // otherwise notifications are cleared.
        if (isLogined) {
            setNotificationAndBadgeCount(webView);
        } else {
            removeNotification(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        uMobileBeaconManager.unbind();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String myNoticeUrl = intent.getStringExtra("myNoticeUrl");

        if (myNoticeUrl != null && isAppPageUrl(myNoticeUrl)) {
            webView.loadUrl(myNoticeUrl);
        }

        if (intent.hasExtra("messageType") && intent.hasExtra("message")) {
            // Unlike onStart, this call passes false and leaves the extras on the intent.
            pubNotiIntent = buildNotificationIntent(intent, false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            case REQUEST_SCAN_BARCODE:
                if (resultCode == RESULT_OK) {
                    // Only a RESULT_OK scan is parsed. Its contents can still be null, and then no
                    // URL is loaded.
                    IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

                    if (result.getContents() != null) {
                        String resultKey = getString(getStringId("scan_result_key", this));
                        // This builds returnUrl?<key>=<value>&mode=<mode>. Only the value is
                        // percent-encoded, so a scan of "A B&C" becomes "A%20B%26C", while
                        // returnUrl and mode are inserted unchanged.
                        String url = returnUrl + "?" + resultKey + "=" + Uri.encode(result.getContents()) + "&mode=" + mode;
                        webView.loadUrl(url);
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    // 바코드 스캔 취소
                    Log.d("SCAN_BARCODE", "Barcode Scan Cancel");
                } else {
                    // 바코드 스캔 에러
                    Log.e("SCAN_BARCODE", "Barcode Scan Error!");
                    showToastMessage(Toast.makeText(this, getString(getStringId("fail_to_read_barcode", this)), Toast.LENGTH_LONG));
                }
                break;
            case REQUEST_SCAN_NFC:
                if (resultCode == RESULT_OK) {
                    // UMobileNFCActivity returns the text it read under the result extra. NFC
                    // results use the fixed parameter name code instead of scan_result_key.
                    String serialNo = intent.getStringExtra("result");
                    if (serialNo != null) {
                        String url = returnUrl + "?code=" + Uri.encode(serialNo) + "&mode=" + mode;
                        webView.loadUrl(url);
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    // NFC 스캔 취소
                    Log.d("SCAN_NFC", "NFC Scan Cancel");
                } else {
                    // NFC 스캔 에러
                    Log.e("SCAN_NFC", "NFC Scan Error!");
                    // UMobileNFCActivity signals failure with its result code 2, which is neither
                    // RESULT_OK nor RESULT_CANCELED and so reaches this toast.
                    showToastMessage(Toast.makeText(this, getString(getStringId("fail_to_read_nfc", this)), Toast.LENGTH_LONG));
                }
                break;
            case REQUEST_WRITE_NFC:
                if (resultCode == RESULT_OK) {
                    // A successful write is reported to the page by calling its nfcWriteDone
                    // function.
                    webView.evaluateJavascript("nfcWriteDone();", null);
                } else if (resultCode == RESULT_CANCELED) {
                    // NFC 쓰기 취소
                    Log.d("WRITE_NFC", "NFC Write Cancel");
                } else {
                    // NFC 쓰기 에러
                    Log.e("WRITE_NFC", "NFC Write Error!");
                    showToastMessage(Toast.makeText(this, getString(getStringId("fail_to_write_nfc", this)), Toast.LENGTH_LONG));
                }
                break;
            case CONFIRM_REQUEST_PERMISSIONS:
                if (resultCode == RESULT_OK) {
                    try {
                        // Exceptions from the permission request are printed and swallowed, so
                        // handling still reaches the reset of returnUrl and mode below.
                        requestPermissionForApp(webView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Any result other than RESULT_OK, including a back press, shows the denial
                    // toast.
                    showToastMessage(Toast.makeText(this, getString(getStringId("deny_req_permissions", this)), Toast.LENGTH_LONG));
                }
                break;
            default:
                break;
        }

        // initialize global values
        returnUrl = null;
        mode = null;
    }

    /**
     * Starts the scan that matches serialCategory. "barcode" uses IntentIntegrator with
     * UMobileBarcodeScannerActivity and no beep, while "nfc" and "nfcWrite" open
     * UMobileNFCActivity in read or write mode. Any other value does nothing, and every started
     * scan returns through onActivityResult.
     */
    public void scanItem(String serialCategory) {
        if ("barcode".equals(serialCategory)) {
            IntentIntegrator integrator = new IntentIntegrator(this);
            integrator.setCaptureActivity(UMobileBarcodeScannerActivity.class);
            integrator.setBeepEnabled(false);
            integrator.initiateScan();
        } else if ("nfc".equals(serialCategory)) {
            Intent intent = new Intent(this, UMobileNFCActivity.class);
            intent.putExtra("mode", "read");
            startActivityForResult(intent, REQUEST_SCAN_NFC);
        } else if ("nfcWrite".equals(serialCategory)) {
            Intent intent = new Intent(this, UMobileNFCActivity.class);
            intent.putExtra("mode", "write");
            startActivityForResult(intent, REQUEST_WRITE_NFC);
        }
    }

    private float brightness;
    private WindowManager.LayoutParams params;

    /**
     * Passing true saves the current window brightness and sets full brightness (1); passing false
     * restores the saved value. Call with true before false, because until then brightness holds
     * its initial 0f and that value would be applied.
     */
    public void changeBrightness(boolean toMembership) {
        if (toMembership){
            brightness = params.screenBrightness;
            params.screenBrightness = 1;
        } else {
            params.screenBrightness = brightness;
        }
        getWindow().setAttributes(params);
    }

    @Override
    public void onBackPressed() {
        // evaluateJavascript returns results as JSON text, so a boolean true arrives as the string
        // "true", and the callback runs later. If the page defines backButtonPress, the page
        // handles the press; otherwise webViewGoBack is called.
        webView.evaluateJavascript("(function() { return typeof backButtonPress === 'function' })();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                if("true".equals(s)) {
                    webView.evaluateJavascript("backButtonPress();",null);
                } else {
                    webViewGoBack(webView);
                }
            }
        });
    }

    public void sendMyBroadcast() {
        if (pubNotiIntent != null) {
            sendBroadcast(pubNotiIntent);
        }
    }

    /**
     * Accepts only http or https URLs whose host matches the host of main_url or
     * my_notice_page_url, ignoring case. Null URLs, other schemes and URLs without a host are
     * rejected; for example, a javascript: URL has no host and returns false.
     */
    private boolean isAppPageUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri target = Uri.parse(url);
        String scheme = target.getScheme();
        String host = target.getHost();
        if (host == null || (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme))) {
            return false;
        }
        for (int id : new int[]{getStringId("main_url", this), getStringId("my_notice_page_url", this)}) {
            if (host.equalsIgnoreCase(Uri.parse(getString(id)).getHost())) {
                return true;
            }
        }
        return false;
    }
}
