/*
 * Ranges Bluetooth beacons for a page shown in a WebView and, for beacons the server has
 * configured, records each sighting in the page's localStorage and posts a recommendation request
 * with the user's access token. bindBeaconService checks the preconditions, requests the settings,
 * then binds. BeaconManager then calls onBeaconServiceConnect, which installs a range notifier and
 * starts ranging under the configured UUID. The notifier filters beacons against config and passes
 * qualifying ones to beaconReceived. That method keeps per-beacon state in readBeacons, throttles
 * by notifyInterval, and writes the state to localStorage before calling the recommendation API.
 * unbind releases the binding.
 */
package kr.jalviro.umobile4lib;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import kr.jalviro.umobile4lib.common.ApiHandler;
import kr.jalviro.umobile4lib.common.BaseActivity;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class UMobileBeaconManager extends BaseActivity implements BeaconConsumer {
    /**
     * Server settings keyed by a beacon's second identifier, then its third; each leaf is a
     * JSONArray whose first entry supplies notifyInterval, boundary, id and messageType.
     */
    private JSONObject config = new JSONObject();
    /**
     * Per-beacon tracking, keyed like config, with leaves holding rssi, created and storedDate;
     * the whole object is what gets written to localStorage as APP_NOTIFICATION_RECORDS.
     */
    private JSONObject readBeacons = new JSONObject();
    private BeaconManager beaconManager;
    private Context mContext;
    private WebView view;

    public UMobileBeaconManager(WebView webView) {
        mContext = webView.getContext();
        view = webView;
        // BeaconManager.bind calls this consumer's own Context methods.
        attachBaseContext(mContext);
    }

    /**
     * The answer is applied on the UI thread when the request finishes; until then config holds
     * no entry, so ranged beacons are skipped. On a null response, config and readBeacons stay
     * unchanged. Leaves start with a null storedDate, so the first sighting of a beacon always
     * passes the interval check.
     */
    private void loadBeaconSettings() {
        HashMap<String, String> params = new HashMap<>();
        params.put("url", mContext.getResources().getString(BaseActivity.getStringId("beacon_config_api", mContext)));
        params.put("method", "GET");

        ApiHandler apiHandler = new ApiHandler(params) {
            @Override
            protected void onPostExecute(JSONObject response) {
                if (response == null) return;
                // On success, data maps each second identifier to an object keyed by third
                // identifiers; a matching set of empty tracking leaves is built alongside it.
                if ((Boolean) response.get("success")) {
                    JSONObject data = (JSONObject) response.get("data");
                    for (Object key : data.keySet()) {
                        JSONObject value = (JSONObject) data.get(key);
                        JSONObject majors = new JSONObject();
                        for (Object major : value.keySet()) {
                            JSONObject obj = new JSONObject();
                            obj.put("rssi", null);
                            obj.put("created", null);
                            obj.put("storedDate", null);
                            majors.put(major, obj);
                        }
                        // Both puts replace any earlier entry for the key, so reloading settings
                        // also resets that key's storedDate values and lets the next sighting
                        // through again.
                        config.put(key, value);
                        readBeacons.put(key, majors);
                    }
                } else {
                    Log.w("BEACON", "loadBeaconSettings Fail " + response.get("data"));
                }
            }
        };
        apiHandler.execute();
    }

    /**
     * messageType picks the URL template: the first list uses beacon_recommend_api, the second
     * beacon_recommend_api_2, and any other type sends no request, although the localStorage
     * record is still written first.
     */
    private final List<String> COM_NOTI_MESSAGE_TYPES = Arrays.asList("holds", "ccl", "fcl", "overdue");
    private final List<String> REC_NOTI_MESSAGE_TYPES = Arrays.asList("pyxisRecNoti", "smufRecNoti", "roomCheckinNoti");
    /**
     * Reads the login record from localStorage through the page, then posts to the recommendation
     * URL for beaconId with the stored accessToken.
     */
    private void callRecommendApi(int beaconId, String messageType) {
        String cookieName = mContext.getResources().getString(BaseActivity.getStringId("cookie_name", mContext));

        view.evaluateJavascript("window.localStorage.getItem('"+cookieName +"')", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // evaluateJavascript hands back the script result JSON-encoded, so a stored string
                // arrives as a quoted string; both quoted and raw forms of null and of an empty
                // object are rejected.
                if(!"\"null\"".equals(value) && !"\"{}\"".equals(value) && !"null".equals(value) && !"{}".equals(value) && value != null) {
                    try {
                        // The first parse unwraps the JSON string literal into its text, and the
                        // second parses that text into the record. For example, a value of
                        // "{\"data\":{...}}" becomes the object {"data":{...}}.
                        JSONObject auth = (JSONObject) new JSONParser().parse(new JSONParser().parse(value).toString());
                        JSONObject userInfo = (JSONObject) auth.get("data");
                        HashMap<String, String> params = new HashMap<>();
                        if (COM_NOTI_MESSAGE_TYPES.contains(messageType)) {
                            // String.format inserts beaconId into the configured template.
                            params.put("url", String.format(mContext.getResources().getString(BaseActivity.getStringId("beacon_recommend_api", mContext)), beaconId));
                        } else if (REC_NOTI_MESSAGE_TYPES.contains(messageType)) {
                            params.put("url", String.format(mContext.getResources().getString(BaseActivity.getStringId("beacon_recommend_api_2", mContext)), beaconId));
                        } else {
                            return;
                        }
                        params.put("method", "POST");
                        params.put("accessToken", (String) userInfo.get("accessToken"));
                        // Handled when the request ends, so the UI thread does not wait for it.
                        ApiHandler apiHandler = new ApiHandler(params) {
                            @Override
                            protected void onPostExecute(JSONObject response) {
                                if (response != null && (Boolean) response.get("success")) {
                                    // A success response with code success.noRecord is only
                                    // logged; other success codes do nothing.
                                    if (response.get("code").equals("success.noRecord")) {
                                        Log.d("BEACON", "callRecommendApi No Record");
                                    }
                                } else {
                                    Log.w("BEACON", "callRecommendApi Fail ");
                                }
                            }
                        };
                        apiHandler.execute();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Serializes all of readBeacons into APP_NOTIFICATION_RECORDS, and the script then reports
     * whether the key is missing; the callback only logs. The method returns true without waiting
     * for that result, so beaconReceived always goes on to stamp storedDate.
     */
    private boolean writeReadBeaconToLocalStorage(int beaconId, String messageType) {
        view.evaluateJavascript("window.localStorage.setItem('APP_NOTIFICATION_RECORDS','" + readBeacons.toString() + "');" +
                "(function() { return window.localStorage.getItem('APP_NOTIFICATION_RECORDS') === null })();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                if ("true".equals(value)) {
                    Log.e("BEACON", "APP_NOTIFICATION_RECORDS set Fail");
                }
            }
        });
        // For these two types, the beacon id and type are also stored so the page can read them.
        if ("smufRecNoti".equals(messageType) || "roomCheckinNoti".equals(messageType)) {
            view.evaluateJavascript("window.localStorage.setItem('APP_RECNOTI_SMUF_BEACONID','" + beaconId + "');" + "window.localStorage.setItem('APP_RECNOTI_SMUF_MESSAGETYPE','" + messageType + "');", null);
        }
        return true;
    }

    /**
     * Lookups assume readBeacons holds the beacon's identifiers; loadBeaconSettings fills it
     * together with config, so a beacon that passed the config check has a leaf. Any exception
     * propagates to the range notifier's catch.
     */
    private void beaconReceived(int beaconId, Beacon beacon, int notifyInterval, String messageType) throws Exception {
        Boolean shouldProcess = true;

        JSONObject majorsConfig = (JSONObject) readBeacons.get(beacon.getId2().toString());
        JSONObject beaconConfig = (JSONObject) majorsConfig.get(beacon.getId3().toString());
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String now = fmt.format(new Date());

        // Both times are parsed from whole-second strings and compared in milliseconds. Example:
        // storedDate 10:00:00 and notifyInterval 60000 suppress every sighting up to and including
        // 10:01:00.
        if (beaconConfig.get("storedDate") != null && (fmt.parse(beaconConfig.get("storedDate").toString()).getTime() + notifyInterval) >= fmt.parse(now).getTime()) {
            shouldProcess = false;
        }

        // rssi and created are refreshed on every qualifying sighting, including suppressed ones,
        // so the next snapshot written carries the latest reading.
        beaconConfig.put("rssi", beacon.getRssi());
        beaconConfig.put("created", now);
        majorsConfig.put(beacon.getId3().toString(), beaconConfig);
        readBeacons.put(beacon.getId2().toString(), majorsConfig);
        if (shouldProcess) {
            if (writeReadBeaconToLocalStorage(beaconId, messageType)) {
                // storedDate changes only when a write is made, so the interval counts from the
                // last processed sighting, not the last one seen.
                beaconConfig.put("storedDate", now);
                majorsConfig.put(beacon.getId3().toString(), beaconConfig);
                readBeacons.put(beacon.getId2().toString(), majorsConfig);
                callRecommendApi(beaconId, messageType);
            }
        }
    }

    /**
     * Once an adapter has been found, later checks skip the adapter-present test.
     */
    private boolean isSupported = false;
    /**
     * Non-null while a Bluetooth-off prompt has been shown, so repeated checks do not stack
     * dialogs; cleared once Bluetooth is found on.
     */
    private AlertDialog beaconCheckDialog;
    @Override
    public void onBeaconServiceConnect() {
        // The range notifier below replaces any earlier one via setRangeNotifier.
        beaconManager.removeAllMonitorNotifiers();
        beaconManager.setRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                if (beacons.size() > 0) {
                    // The try wraps the whole loop. An exception for one beacon abandons the rest
                    // of that batch; a major missing from config is skipped.
                    try {
                        for (Beacon beacon : beacons) {
                            // Beacons with a negative distance estimate are ignored.
                            if (beacon.getDistance() < 0) continue;
                            if (config == null) continue;
                            if (config.get(beacon.getId2().toString()) == null) continue;

                            // Only the first settings entry for a second/third identifier pair is
                            // used; pairs with no entry are skipped.
                            JSONArray configObj = (JSONArray) ((JSONObject) config.get(beacon.getId2().toString())).get(beacon.getId3().toString());

                            if (configObj == null || configObj.size() < 1) continue;
                            JSONObject obj = (JSONObject) configObj.get(0);
                            int notifyInterval = Integer.parseInt(obj.get("notifyInterval").toString());
                            int boundary = Integer.parseInt(obj.get("boundary").toString());
                            int beaconId = Integer.parseInt(obj.get("id").toString());
                            String messageType = obj.get("messageType").toString();
                            // boundary is a minimum RSSI. For example, boundary -70 passes a
                            // beacon at -65 and skips one at -80.
                            if (boundary <= beacon.getRssi()) {
                                beaconReceived(beaconId, beacon, notifyInterval, messageType);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("BEACON", e.getMessage());
                    }
                }
            }
        });

        try {
            String beaconUuid = mContext.getResources().getString(BaseActivity.getStringId("beacon_uuid", mContext));
            // Leaving the second and third identifiers null makes the region match any values
            // under the configured UUID.
            beaconManager.startRangingBeaconsInRegion(new Region("SMUF", Identifier.parse(beaconUuid), null, null));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when use_beacon is set, the inherited isLogined flag is true, an adapter
     * exists and is on, and this consumer is not already bound. The failing cases show a dialog
     * where the user must act.
     */
    private boolean checkServiceBeforeBinding() {
        if (!mContext.getResources().getBoolean(getResId("use_beacon", "bool", mContext))) return false;
        if (!isLogined) return false;

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (!isSupported) {
            if (bluetoothAdapter == null) {
                new AlertDialog.Builder(mContext)
                        .setMessage(mContext.getResources().getString(BaseActivity.getStringId("bluetooth_not_supported", mContext)))
                        .setPositiveButton(mContext.getResources().getString(BaseActivity.getStringId("ok", mContext)), null)
                        .show();
                return false;
            } else {
                isSupported = true;
            }
        }

        // Tapping OK asks the system to enable Bluetooth and reloads the current page.
        if (!bluetoothAdapter.isEnabled() && beaconCheckDialog == null) {
            beaconCheckDialog = new AlertDialog.Builder(mContext)
                    .setTitle(mContext.getResources().getString(BaseActivity.getStringId("bluetooth_title", mContext)))
                    .setMessage(mContext.getResources().getString(BaseActivity.getStringId("bluetooth_content", mContext)))
                    .setPositiveButton(mContext.getResources().getString(BaseActivity.getStringId("ok", mContext)), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            mContext.startActivity(intent);
                            view.loadUrl(view.getUrl());
                        }
                    })
                    .show();
            return false;
        }
        beaconCheckDialog = null;

        if (beaconManager != null) {
            // An already-bound consumer returns false, so bindBeaconService does not register a
            // parser or bind a second time.
            return !beaconManager.isBound(this);
        }
        return true;
    }

    /**
     * Settings are requested before binding because the range notifier reads config.
     * loadBeaconSettings does not wait for the server response.
     */
    public void bindBeaconService() {
        /**
         * 선행 처리: 블루투스 켜기
         */
        if (checkServiceBeforeBinding() == false) return;

        /**
         * Load config from server
         */
        loadBeaconSettings();

        // The application-wide BeaconManager instance is used, and the parser is added to its list
        // before bind.
        beaconManager = BeaconManager.getInstanceForApplication(mContext);
        // The layout yields three identifiers. The region fixes the first identifier, and config
        // is keyed by the second and third.
        beaconManager.getBeaconParsers().add(
                new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
        // Binding completes asynchronously through onBeaconServiceConnect.
        beaconManager.bind(this);
    }

    public void unbind() {
        if (beaconManager != null && beaconManager.isBound(this)) {
            beaconManager.unbind(this);
        }
    }
}
