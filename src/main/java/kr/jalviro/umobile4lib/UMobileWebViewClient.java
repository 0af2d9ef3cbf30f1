/*
 * Hosts the app's web page in a WebView: it routes link taps, runs one-time startup work on the
 * first successful page load, and recovers pages that finished while offline.
 * shouldOverrideUrlLoading keeps URLs under main_url inside the WebView and turns the barcode.scan
 * host into a native scan request. Every other URL goes to executeUrl, which uses the lib_hosts
 * allow list, installed-app launch intents and the lib_apps scheme-to-package map. onPageFinished
 * uses isAppStart to tell the first online load from later ones, and uses targetUrl to reload a
 * page once the about:blank error page set by onReceivedError finishes online. The WebView's
 * context is cast to both BaseActivity and UMobileMainActivity, so it must be both.
 */
package kr.jalviro.umobile4lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;

import kr.jalviro.umobile4lib.common.BaseActivity;

public class UMobileWebViewClient extends WebViewClient {
    /**
     * True while the mobile card page has raised screen brightness; doUpdateVisitedHistory sets it
     * once on entry and clears it when brightness is restored.
     */
    private boolean isChangedBrightness = false;
    /**
     * False until a page finishes with a network available; after that, onPageFinished skips the
     * startup work (permission guide, version check, splash fade) and runs the per-page login and
     * beacon work instead.
     */
    private boolean isAppStart = false;
    /**
     * URL of the first page that finished while offline; it is kept until about:blank finishes
     * online, then loaded again and cleared.
     */
    private String targetUrl;


    /**
     * Resolves a resource by name at runtime; the result is 0 when no resource of that name and
     * type exists.
     */
    private int getResId(String name, String type, Context mContext) {
        return BaseActivity.getResId(name, type, mContext);
    }

    private int getStringId(String name, Context mContext) {
        return BaseActivity.getResId(name, "string", mContext);
    }

    /*
    원하는 Url 실행
     */
    private void executeUrl(WebView webView, Uri url, String pkgName) {
        // A URL whose host is on the lib_hosts list loads in this WebView, and any other URL goes
        // to an ACTION_VIEW activity. With only a package name, the installed app is launched;
        // otherwise its store listing opens through the market scheme, or through the web store
        // page if nothing handles market links. An ActivityNotFoundException from the URL branch
        // is not caught here, and shouldOverrideUrlLoading relies on it for its lib_apps fallback.
        Context mContext = webView.getContext();

        if(url != null) {
            String host = url.getHost();
            // URIs without a host, such as mailto: or tel:, always go to an external activity.
            if(host != null && checkLibHosts(mContext, host)) {
                webView.loadUrl(url.toString());
            } else {
                mContext.startActivity(new Intent(Intent.ACTION_VIEW).setData(url));
            }
        } else if(pkgName != null) {
            Intent intent = getAppIntent(mContext, pkgName);

            if(intent != null) {
                // The launched app starts in its own task rather than on top of this activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            } else {
                try {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgName)));
                } catch (ActivityNotFoundException e) {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkgName)));
                }
            }
        }
    }

    /*
    설치된 앱 인텐트 확인
     */
    private Intent getAppIntent(Context mContext, String pkgName) {
        // Returns null when the package is not installed or has no launcher activity, which sends
        // executeUrl to the store.
        return mContext.getPackageManager().getLaunchIntentForPackage(pkgName);
    }

    /**
     * Each lib_apps entry has the form scheme|package, for example foo|com.example.foo, which maps
     * foo to com.example.foo. Entries that do not split into exactly two parts are skipped, and a
     * repeated scheme keeps the last package.
     */
    private HashMap<String, String> setLibApps(Context mContext) {
        HashMap<String, String> hashMap = new HashMap<>();
        String[] arr = mContext.getResources().getStringArray(getResId("lib_apps", "array", mContext));

        for(String str : arr) {
            if (str != null && str.length() > 0) {
                String[] item = str.split("\\|");

                if(item.length == 2) {
                    hashMap.put(item[0], item[1]);
                }
            }
        }

        return hashMap;
    }

    /*
    허용된 도메인인지 확인
     */
    private boolean checkLibHosts(Context mContext, String param) {
        // The host matches case-insensitively, either exactly or as a subdomain. With example.com
        // allowed, m.example.com passes the dot-suffix test, but badexample.com fails because the
        // dot is required.
        String[] libHosts = mContext.getResources().getStringArray(getResId("lib_hosts", "array", mContext));

        String target = param.toLowerCase(java.util.Locale.ROOT);

        for(String host : libHosts) {
            // Blank entries are skipped so they can never match a host.
            if(host == null || host.length() == 0) {
                continue;
            }

            String allowed = host.toLowerCase(java.util.Locale.ROOT);

            if(target.equals(allowed) || target.endsWith("." + allowed)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Runs on every navigation, not only the first. It writes device info into localStorage,
        // creates or updates the notification channel, and hands the WebView to the messaging
        // service to set the FCM token.
        super.onPageStarted(view, url, favicon);
        Context mContext = view.getContext();
        BaseActivity baseActivity = (BaseActivity) mContext;
        
        /*
        스토리지에 Device Info. 저장
         */
        baseActivity.setDeviceInfoIntoStorage(view);

        /*
        기본 알림 채널 설정
         */
        baseActivity.buildNotificationChannel(mContext);

        /*
        토큰 설정
         */
        ((UMobileMainActivity) mContext).uMobileFirebaseMessagingService.setFcmToken(view);
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        Context mContext = webView.getContext();
        BaseActivity baseActivity = (BaseActivity) mContext;
        // When offline, this also shows a retry/shutdown dialog; the page is then only remembered,
        // not processed.
        boolean checkNetworkState = baseActivity.checkNetworkState(webView);

        if(checkNetworkState) {
            if(!isAppStart) {
                /*
                권한 설명 페이지 호출
                */
                if(mContext.getSharedPreferences("IS_SHOW_PERMISSION_GUIDE", Context.MODE_PRIVATE).getBoolean("IS_SHOW_PERMISSION_GUIDE", true)) {
                    baseActivity.startActivityForResult(new Intent(mContext, UMobilePermissionActivity.class), UMobileMainActivity.CONFIRM_REQUEST_PERMISSIONS);
                }

                /*
                App 버젼 체크
                 */
                baseActivity.checkAppVersion(webView);

                /*
                Splash Loading Animation
                 */
                new Handler().postDelayed(new Runnable() {
                    // After 800 ms the splash fades to alpha 0 over 600 ms and is set GONE only
                    // when the fade ends, so it stops covering the page about 1.4 s after the
                    // first load.
                    @Override
                    public void run() {
                        ((UMobileMainActivity) mContext).splashView.animate().alpha(0f)
                                .setDuration(600).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                ((UMobileMainActivity) mContext).splashView.setVisibility(View.GONE);
                            }
                        });
                    }
                }, 800); // ms

                // Set here so the startup block runs at most once per client instance.
                isAppStart = true;

                // If the first online page is the about:blank error page, step back to the page
                // before it.
                if(webView.getUrl().equals("about:blank")) {
                    webView.goBack();
                }
            } else {
                // about:blank finishing online while a URL is remembered means an offline failure
                // is being recovered. The remembered page is loaded once and then forgotten.
                if(targetUrl != null && url.equals("about:blank")) {
                    webView.loadUrl(targetUrl);
                    targetUrl = null;
                }

                /*
                유저가 로그인 상태인지 확인
                 */
                baseActivity.checkUserLogined(webView);

                /*
                ibeacon 서비스 기동
                */
                ((UMobileMainActivity) mContext).uMobileBeaconManager.bindBeaconService();

                // autoLogin reads BaseActivity.isLogined, which checkUserLogined updates only when
                // its JavaScript callback returns, so it may still hold the value from an earlier
                // page.
                baseActivity.autoLogin(webView);
            }
        } else {
            // Only the first offline URL is kept; later offline finishes, such as the about:blank
            // error page, do not overwrite it.
            if(targetUrl == null) {
                targetUrl = url;
            }
        }
    }

    /**
        모바일 카드 페이지 이동 시 - 화면 밝기 최대화.
        공지사항 페이지 이동 시 -> 알림 제거
     */
    @Override
    public void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {
        // Brightness goes up when the exact mobile_card_url is recorded and the flag is clear.
        // Notice-page URLs, matched by prefix, clear all notifications and leave brightness alone.
        // While the flag is set, any other non-reload entry lowers brightness and clears the flag,
        // so reloads keep it raised.
        super.doUpdateVisitedHistory(webView, url, isReload);
        Context mContext = webView.getContext();

        if(url.equals(mContext.getString(getStringId("mobile_card_url", mContext))) && !isChangedBrightness) {
            ((UMobileMainActivity) mContext).changeBrightness(true);
            isChangedBrightness = true;
        } else if (url.startsWith(mContext.getString(getStringId("my_notice_page_url", mContext)))) {
            ((BaseActivity) mContext).removeNotification(mContext);
        } else if(isChangedBrightness && !isReload) {
            ((UMobileMainActivity) mContext).changeBrightness(false);
            isChangedBrightness = false;
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
        // Returns true when the app handles the URL itself: the barcode.scan host, or anything not
        // starting with main_url. URLs under main_url fall to the default handling, which loads
        // them in this WebView.
        Uri url = request.getUrl();
        Context mContext = webView.getContext();
        String uri = url.toString();

        String host = url.getHost();

        if(host != null && host.equals("barcode.scan")) { // 웹 페이지에서 해당 url 호출
            /* MODE(search, input)와 Return URL 을 받아서 처리. */
            /* e.g. barcode.scan?mode=search&type=barcode&returnUrl=https://app.example/schedule/ */

            String[] params = uri.split("\\?")[1].split("&");
            String returnUrl = null;
            String mode = "search";
            String type = "barcode";

            for(String param : params) {
                if (param.startsWith("returnUrl")) {
                    String[] item = param.split("=", 2);
                    returnUrl = item[1];
                }
                if (param.startsWith("mode")) {
                    String[] item = param.split("=");
                    mode = item[1];
                }
                if (param.startsWith("type")) {
                    String[] item = param.split("=");
                    type = item[1];
                }
            }

            // A scan starts only when a returnUrl was given. The static returnUrl and mode stay
            // set on UMobileMainActivity during the scan, and setNotificationAndBadgeCount checks
            // them to skip its work.
            if(returnUrl != null && mode != null && type != null) {
                UMobileMainActivity.returnUrl = returnUrl;
                UMobileMainActivity.mode = mode;

                ((UMobileMainActivity) mContext).scanItem(type);
            }

            // Consumed even without a returnUrl, so the pseudo-URL is never loaded as a page.
            return true;
        } else if(!uri.startsWith(mContext.getString(getStringId("main_url", mContext)))) {
            // Stops the in-flight load so the WebView does not also try to open a URL handled
            // elsewhere.
            webView.stopLoading();

            String scheme = url.getScheme();

            // Market links pass only their id to executeUrl, so an already installed app is
            // launched instead of its store page.
            if(uri.startsWith("market://details?id=")) {
                executeUrl(webView, null, url.getQueryParameter("id"));
            } else if(!scheme.startsWith("http")) {
                try {
                    executeUrl(webView, url, null);
                } catch (ActivityNotFoundException e) {
                    HashMap<String, String> linkMaps = setLibApps(mContext);

                    if(linkMaps.containsKey(scheme)) {
                        executeUrl(webView, null, linkMaps.get(scheme));
                    }
                }
            } else {
                // http(s) URLs outside main_url load in-app when their host is on lib_hosts and
                // open externally otherwise.
                executeUrl(webView, url, null);
            }

            return true;
        }

        return super.shouldOverrideUrlLoading(webView, request);
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        super.onReceivedError(webView, errorCode, description, failingUrl);

        Log.e("Page Error", "Page Error || code: " + errorCode + " / description: " + description + " / failingUrl: " + failingUrl);

        // Replacing the failed page with about:blank feeds onPageFinished, which steps back on
        // first start or reloads the remembered targetUrl later.
        webView.loadUrl("about:blank");
    }
}
