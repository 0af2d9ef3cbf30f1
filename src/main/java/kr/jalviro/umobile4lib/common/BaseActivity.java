/*
 * Provides the shared activity behavior that the web client and main activity call to connect the
 * web page with the device. Several methods read or write the page's localStorage through
 * evaluateJavascript and continue in its callback. Device info is written only when it differs,
 * and the login entry under cookie_name decides isLogined and whether unread counts are fetched
 * through ApiHandler and shown as a notification. Other members cover the notification channel,
 * the two-press back exit, the offline dialog, permission requests, a Firebase Remote Config
 * version check and cache clearing. Resources are looked up by name, and a missing name resolves
 * to 0.
 */
package kr.jalviro.umobile4lib.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import kr.jalviro.umobile4lib.UMobileMainActivity;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class BaseActivity extends AppCompatActivity {
    /**
     * The last toast shown through showToastMessage; confirmFinish cancels it on the exiting
     * press.
     */
    private Toast toast;
    /**
     * Time of the last back press that showed the exit toast; 0 means no press yet.
     */
    private long backKeyPressedTime = 0;
    /**
     * Login state from the last checkUserLogined callback, read by autoLogin; static, so every
     * instance shares it.
     */
    public static boolean isLogined;
    /**
     * The current offline dialog, kept so checkNetworkState does not stack a second one while it
     * is showing.
     */
    private AlertDialog mDialog;

    /**
     * Returns the installed versionName, or an empty string if the package lookup fails;
     * checkAppVersion compares it with the remote version.
     */
    private String getAppVersion(Context mContext) {
        String appVersionName = "";

        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            appVersionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return appVersionName;
    }

    /**
     * 사용자 단말기 UUID 생성
     */
    private String getDevicesUUID(){
        // Reads the deviceUniqueId property from the MediaDrm scheme with this fixed UUID and
        // returns it Base64-encoded. It returns null when the device does not support that scheme.
        UUID uuid = new UUID(0xedef8ba979d64aceL, 0xa3c827dcd51d21edL);

        String uuidToString = null;

        try {
            MediaDrm mediaDrm = new MediaDrm(uuid);
            byte[] widevineId = mediaDrm.getPropertyByteArray("deviceUniqueId");
            // Released right after reading, because only the one property is needed.
            mediaDrm.release();

            // trim drops the trailing newline that Base64.DEFAULT appends.
            uuidToString = Base64.encodeToString(widevineId, Base64.DEFAULT).trim();
        } catch (UnsupportedSchemeException e) {
            e.printStackTrace();
        }

        return uuidToString;
    }

    /**
     * Local storage 에 단말기 정보 저장
     */
    public void setDeviceInfoIntoStorage(WebView webView) {
        // Builds JSON such as {"uuid":"...","deviceType":"A"} and compares it in the page with
        // localStorage DEVICE_INFO. The value is embedded between single quotes in both scripts.
        JSONObject deviceInfoStorage = new JSONObject();
        deviceInfoStorage.put("uuid", getDevicesUUID());
        deviceInfoStorage.put("deviceType", "A");

        final String storeValue = deviceInfoStorage.toJSONString();

        webView.evaluateJavascript(
            "(function() { return window.localStorage.getItem('DEVICE_INFO') === '" + storeValue + "' })();",
            new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String res) {
                    // evaluateJavascript delivers the boolean as the text true or false, so only a
                    // mismatch triggers the write.
                    if("false".equals(res)) {
                        webView.evaluateJavascript(
                            "window.localStorage.setItem('DEVICE_INFO', '" + storeValue + "')",
                            null
                        );
                        Log.d("APP", "DEVICE_INFO Set Done.");
                    } else {
                        Log.d("APP", "DEVICE_INFO already Set.");
                    }
                }
            });
    }

    /**
        Local Notification 및 Badge 제거
     */
    public void removeNotification(Context mContext) {
        // Cancels every notification this app posted, including the unread-count one that
        // updateBadgeCount posts with id 0.
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    public void updateBadgeCount(Context mContext, int unreadNoticeCnt) {
        // Posts a silent notification whose number is the unread count; it always uses id 0, so
        // repeated calls update one notification. Tapping it reopens UMobileMainActivity, clearing
        // activities above it, with the notice page URL in myNoticeUrl. On O and later it reuses
        // the channel buildNotificationChannel registered under notification_channel_id.
        String channelId = mContext.getResources().getString(getStringId("notification_channel_id", mContext));

        Intent intent = new Intent(mContext, UMobileMainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("myNoticeUrl", mContext.getResources().getString(getStringId("my_notice_page_url", mContext)));
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent for the same
        // target.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            /*
            Notification Channel Builder 생성, 기본 설정
             */
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
            notificationManager.createNotificationChannel(notificationChannel);
            builder = new NotificationCompat.Builder(mContext, notificationChannel.getId());
        } else {
            /*
            일반 Notification Builder 생성
             */
            builder = new NotificationCompat.Builder(mContext);
        }


        /*
        Default 설정 및 Notification 설정
         */
        builder.setContentTitle(getString(getStringId("notification_channel_name", mContext)))
               .setContentText(getString(getStringId("unread_notifications", mContext)))
               .setSmallIcon(getResId("ic_launcher", "mipmap", mContext))
               .setNotificationSilent()
               .setAutoCancel(true)
               .setContentIntent(pendingIntent)
               .setNumber(unreadNoticeCnt);

        notificationManager.notify(0, builder.build());
    }

    /**
        Local Notification Channel 생성
     */
    public void buildNotificationChannel(Context mContext) {
        // Registers the default channel from string resources. The web client calls this on every
        // page start; registering an existing channel id again only updates its name and
        // description.
        String channelId = getString(getStringId("notification_channel_id", mContext));
        String channelName = getString(getStringId("notification_channel_name", mContext));
        String channelDesc = getString(getStringId("notification_channel_description", mContext));

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            /*
            Notification Channel Builder 생성, 기본 설정
             */
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(channelDesc);
            notificationManager.createNotificationChannel(notificationChannel);
            builder = new NotificationCompat.Builder(mContext, notificationChannel.getId());
        } else {
            /*
            일반 Notification Builder 생성
             */
            builder = new NotificationCompat.Builder(mContext);
        }

        builder.build();
    }

    /**
        App Badge Count 설정
     */
    public void setNotificationAndBadgeCount(WebView webView) {
        /*
        바코드 스캔 요청이 처리 중일 때는 실행하지 않음
         */
        if(UMobileMainActivity.returnUrl != null && UMobileMainActivity.mode != null) {
            return;
        }

        final Context mContext = webView.getContext();

        webView.evaluateJavascript(
            "window.localStorage.getItem('" + getString(getStringId("cookie_name", mContext)) + "')",
            new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String res) {
                    // The stored entry arrives JSON-encoded; missing, null and {} values, raw or
                    // quoted, count as logged out and fetch nothing.
                    if("\"null\"".equals(res) || "\"{}\"".equals(res) || "null".equals(res) || "{}".equals(res)) {
                        return;
                    }

                    try {
                        JSONParser parser = new JSONParser();

                        /*
                        JSONObject Parsing
                         */
                        String removedEscapeStr = parser.parse(res).toString();

                        // Parsed twice: the first parse unwraps the JSON string literal from
                        // evaluateJavascript into the stored text, and this second parse turns
                        // that text into the object whose data.accessToken authorizes the request.
                        JSONObject auth = (JSONObject) parser.parse(removedEscapeStr); // accessToken 을 얻기 위한 파싱.
                        JSONObject info = (JSONObject) auth.get("data");

                        HashMap<String, String> reqData = new HashMap<>();
                        reqData.put("url", mContext.getResources().getString(getResId("badge_count_api_url", "string", mContext)));
                        reqData.put("method", "GET");
                        reqData.put("accessToken", (String) info.get("accessToken"));

                        // Handled when the request ends, so the UI thread does not wait for it.
                        new ApiHandler(reqData) {
                            @Override
                            protected void onPostExecute(JSONObject response) {
                                // Runs on the UI thread. Only success true counts, code
                                // success.noRecord leaves the badge unchanged, and otherwise
                                // data.totalCount, parsed as a Long, is narrowed to int.
                                if(response != null && (Boolean) response.get("success")) {
                                    if(response.get("code").equals("success.noRecord")) {
                                        return;
                                    }

                                    int unreadNoticeCnt = ((Long) ((JSONObject) response.get("data")).get("totalCount")).intValue();

                                    updateBadgeCount(mContext, unreadNoticeCnt);

                                } else {
                                    Log.w("APP", "callRecommendApi Fail");
                                }
                            }
                        }.execute();

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        );
    }


    public void webViewGoBack(WebView webView) {
        // On the main_url page, or with no history, back asks to exit; otherwise it navigates back
        // inside the WebView.
        if(webView.getUrl().equals(getString(getStringId("main_url", webView.getContext())))
                || !webView.canGoBack()) {
            confirmFinish(webView.getContext());
        } else {
            webView.goBack();
        }
    }

    public void confirmFinish(Context mContext) {
        // Two presses within 2000 ms exit. A press more than 2 s after the last recorded one
        // records its time and shows the toast. For example, presses at t=0 and t=1500 exit, while
        // at t=0 and t=2500 the second only shows the toast again.
        if(System.currentTimeMillis() > backKeyPressedTime + 2000) {
            backKeyPressedTime = System.currentTimeMillis();
            Toast toastMsg = Toast.makeText(this, getString(getStringId("confirm_finish", mContext)), Toast.LENGTH_SHORT);

            /*
            App Finish Toast Msg
             */
            showToastMessage(toastMsg);

            return;
        }

        if(System.currentTimeMillis() <= backKeyPressedTime + 2000) {
            toast.cancel();
            // Finishes this activity and every activity below it in the same affinity.
            finishAffinity();
        }
    }

    public void showToastMessage(Toast thisToast) {
        // Stored so the exiting press can cancel the toast still on screen.
        toast = thisToast;
        toast.show();
    }

    /**
     * Returns whether an active network is available and connected. When it is not, a
     * non-cancelable dialog appears: retry reloads the WebView, which runs onPageFinished and this
     * check again, and shutdown finishes the app.
     */
    public boolean checkNetworkState(WebView webView) {
        final Context mContext = webView.getContext();
        boolean checkNetworkState;
        ConnectivityManager mConnectivityManager = (ConnectivityManager) mContext.getSystemService(CONNECTIVITY_SERVICE);

        /*
        Network 정보 Getter
         */
        checkNetworkState = mConnectivityManager.getActiveNetworkInfo() != null
                && mConnectivityManager.getActiveNetworkInfo().isAvailable()
                && mConnectivityManager.getActiveNetworkInfo().isConnected();

        if(!checkNetworkState) {
            if(mDialog != null && mDialog.isShowing()) {
                return false;
            }

            mDialog = new AlertDialog.Builder(mContext)
                .setTitle(getString(getStringId("no_internet_title", mContext)))
                .setMessage(getString(getStringId("no_internet_content", mContext)))
                .setCancelable(false)
                .setPositiveButton(getString(getStringId("retry", mContext)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        webView.reload();
                    }
                })
                .setNegativeButton(getString(getStringId("shutdown", mContext)),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finishAffinity();
                    }
                }).show();
        }

        return checkNetworkState;
    }

    /**
        앱 필수 권한인지 확인 후 권한 요청
     */
    public void requestPermissionForApp(WebView webView) throws PackageManager.NameNotFoundException {
        // Checks every permission the manifest requests and asks for the ungranted ones in one
        // batch under REQUEST_PERMISSIONS.
        Context mContext = webView.getContext();
        String permissions[] = getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        List<String> requiredPermissions = new ArrayList<>();

        /*
        1. 앱에서 요구하는 권한이 허용 되었는지 확인. 허용되지 않은 경우 requiredPermissions 리스트에 추가 ( 안드로이드 R 이상에서는 background location 권한은 제외 )
         */
        for (String permission : permissions) {
            int requiredPermissionResult = ContextCompat.checkSelfPermission(mContext, permission);

            // On R and later, background location cannot be granted from the runtime dialog
            // together with others, so it stays out of the batch and the settings dialog below
            // covers it.
            if (requiredPermissionResult != PackageManager.PERMISSION_GRANTED && !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && permission.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION))) {
                requiredPermissions.add(permission);
            }
        }

        /*
        2. requiredPermissions 권한들에 대해서 사용자에게 권한 요청
         */
        if (requiredPermissions.size() > 0) {
            ActivityCompat.requestPermissions((Activity) mContext, requiredPermissions.toArray(new String[requiredPermissions.size()]), UMobileMainActivity.REQUEST_PERMISSIONS);
        }

        /*
        3. 안드로이드 Q 위치정보 권한을 위한 Alert Dialog
         */
        if (mContext.getResources().getBoolean(getResId("use_beacon", "bool", mContext)) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            new AlertDialog.Builder(mContext)
                .setTitle(getString(getStringId("location_permission_title", mContext)))
                .setMessage(getString(getStringId("location_permission_content", mContext)))
                .setPositiveButton(getString(getStringId("settings", mContext)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + mContext.getPackageName()));
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    }
                })
                .show();
        }
    }

    /**
     * localStorage 의 로그인 정보가 null 또는 "{}" 가 아닐 때 로그인 상태로 판단함.
     * 로그인 되어 있지 않으면 알림을 제거함.
     */
    public void checkUserLogined(WebView webView) {
        // isLogined changes only when the JavaScript callback returns, after this method has
        // returned. A missing, null or {} entry clears all notifications.
        final Context mContext = webView.getContext();

        webView.evaluateJavascript(
            "window.localStorage.getItem('" + getString(getStringId("cookie_name", mContext)) + "')",
            new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String res) {
                    isLogined = !("\"null\"".equals(res) || "\"{}\"".equals(res) || "null".equals(res) || "{}".equals(res));

                    if(!isLogined) { // 로그인 되어 있지 않을 때
                        removeNotification(mContext);
                    }
                }
            }
        );
    }

    public Intent buildNotificationIntent(Intent intent, boolean isOnStart) {
        // Copies message, messageType and beaconId from an incoming intent into a
        // PUSH_MESSAGE_POPUP intent, renaming message to pushMsg. isAppLaunched is added only when
        // isOnStart is true, so otherwise it is absent.
        Intent notificationIntent = new Intent("PUSH_MESSAGE_POPUP");
        notificationIntent.putExtra("pushMsg", intent.getStringExtra("message"));
        notificationIntent.putExtra("messageType", intent.getStringExtra("messageType"));
        notificationIntent.putExtra("beaconId", intent.getStringExtra("beaconId"));

        if(isOnStart) {
            /*
            앱 실행 시 호출되었음을 표시하는 Flag
            */
            notificationIntent.putExtra("isAppLaunched", true);
        }

        return notificationIntent;
    }

    public static int getResId(String name, String type, Context mContext) {
        // Resolves a resource by name and type in this app's package; getIdentifier returns 0 when
        // no match exists.
        return mContext.getResources().getIdentifier(name, type, mContext.getPackageName());
    }

    public static int getStringId(String name, Context mContext) {
        return mContext.getResources().getIdentifier(name, "string", mContext.getPackageName());
    }

    /**
        앱 업데이트 체크 Method
     */
    public void checkAppVersion(WebView webView) {
        // A minimum fetch interval of 0 makes every call fetch instead of using cached values, and
        // the XML defaults fill keys the server lacks. The listener runs after failures too, and
        // then reads the activated or default value.
        final Context mContext = webView.getContext();

        /*
        Firebase Remote Config 체크
         */
        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(0)
            .build();

        remoteConfig.setConfigSettingsAsync(configSettings);
        remoteConfig.setDefaultsAsync(getResId("remote_config_defaults", "xml", mContext));

        remoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                JSONObject androidUpdateInfo = new JSONObject();

                String data = remoteConfig.getString("android_app_info").trim();

                try {
                    final JSONParser parser = new JSONParser();
                    // android_app_info must be a JSON object with version and isForce; unparsable
                    // text ends the check without a dialog.
                    androidUpdateInfo = (JSONObject) parser.parse(data);
                } catch (ParseException e) {
                    e.printStackTrace();
                    return;
                }

                // Only a JSON boolean true forces the update; the string "true" counts as not
                // forced.
                final boolean isForce = Boolean.TRUE.equals(androidUpdateInfo.get("isForce"));
                final String curVersion = (String) androidUpdateInfo.get("version");
                final String appVersion = getAppVersion(mContext);

                // Any mismatch prompts, older or newer, so installed 1.2.0 against remote 1.1.9
                // still shows the dialog, as does a missing version.
                if (!appVersion.equals(curVersion)) {
                    final AlertDialog.Builder alertMsg = new AlertDialog.Builder(mContext)
                        .setTitle(getString(getStringId("update_title", mContext)))
                        .setMessage(getString(getStringId("update_content_force", mContext)))
                        .setCancelable(false)
                        .setPositiveButton(getString(getStringId("update", mContext)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String packageName = mContext.getPackageName();
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("market://details?id=" + packageName));

                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                                }

                                // A forced update closes the app after opening the store, so the
                                // old version cannot keep running.
                                if (isForce) {
                                    finishAffinity();
                                }
                            }
                        });

                    // An optional update swaps in the softer message and adds a later button whose
                    // null listener just dismisses the dialog.
                    if (!isForce) {
                        alertMsg.setMessage(getString(getStringId("update_content", mContext)));
                        alertMsg.setNegativeButton(getString(getStringId("later", mContext)), null);
                    }

                    alertMsg.show();
                }
            }
        });
    }

    /**
     * Universal Link ( App Link ) Handling
     */
    public void autoLogin(WebView webView) {
        // Runs only when logged out and a calledUrl was captured; it passes the link to the page's
        // handleOpenURL function.
        if(isLogined) {
            return;
        }
        if(UMobileMainActivity.calledUrl == null) {
            return;
        }

        // JS 문자열 리터럴 안에 넣기 위해 역슬래시와 작은따옴표를 escape
        String escapedUrl = UMobileMainActivity.calledUrl.replace("\\", "\\\\").replace("'", "\\'");

        // For example, a quote in ?n='1' becomes \' inside the literal, so the URL cannot close
        // the script string early.
        webView.evaluateJavascript(

            "handleOpenURL('" + escapedUrl + "');",
            new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String jsonString) {
                    // Cleared before the reload, so the next onPageFinished does not hand the same
                    // link to the page again.
                    UMobileMainActivity.calledUrl = null;

                    webView.reload();
                }
            });
    }
    /**
     * Application Cache 삭제
     * 캐시 디렉토리의 파일들을 재귀적으로 지움
     */
    public void clearApplicationCache(Context context,File dir){
        // A null dir starts at the app cache directory. Subdirectories are walked recursively and
        // their files deleted, but the directories themselves remain. An exception is logged and
        // ends the walk of that level.
        if(dir==null)
            dir = context.getCacheDir();
        if(dir==null)
            return;

        File[] children = dir.listFiles();
        try{
            for(File child:children){
                if(child.isDirectory())
                    clearApplicationCache(context,child);
                else
                    child.delete();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        Log.i("APP","APP is launching, clean cache data.");
    }
}
