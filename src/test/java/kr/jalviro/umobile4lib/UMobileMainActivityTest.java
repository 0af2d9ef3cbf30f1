package kr.jalviro.umobile4lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.util.Base64;
import android.webkit.WebView;

import java.security.MessageDigest;

import kr.ac.bravitix.R;
import kr.ac.bravitix.host.PageWebView;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UMobileMainActivityTest {
    @Test
    public void launchLoadsMainPageAndFirstLoadWritesDeviceInfoAndOpensGuide() throws Exception {
        UMobileMainActivity activity = Robolectric.buildActivity(UMobileMainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        assertEquals(activity.getString(R.string.main_url), shadowOf(webView).getLastLoadedUrl());
        assertSame(activity.webViewInterface, shadowOf(webView).getJavascriptInterface("NATIVE"));

        PageWebView page = PageWebView.of(webView);
        assertTrue(page.answer("DEVICE_INFO", "false"));
        String uuid = Base64.encodeToString(MessageDigest.getInstance("SHA-256")
                .digest(("widevine:" + Build.FINGERPRINT).getBytes("UTF-8")), Base64.DEFAULT).trim();
        String stored = page.scripts.get(page.scripts.size() - 1);
        assertTrue(stored.startsWith("window.localStorage.setItem('DEVICE_INFO', '"));
        JSONObject deviceInfo = (JSONObject) new JSONParser().parse(stored.substring(stored.indexOf("{"), stored.lastIndexOf("}") + 1));
        assertEquals(uuid, deviceInfo.get("uuid"));
        assertEquals("A", deviceInfo.get("deviceType"));

        Intent guide = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(UMobilePermissionActivity.class.getName(), guide.getComponent().getClassName());
    }
}
