package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Stand-in for Firebase Remote Config (Google's service is not to be had here), with the members
 * the app calls. Defaults come from the app's XML defaults (a defaultsMap of key/value entries).
 * The published values are a JSON object of keys and values in the file that the system property
 * "remoteconfig.published" names, a setting that points at this machine; with no setting, or an
 * unreadable file, the fetch fails as it does offline and the defaults stand.
 */
public class FirebaseRemoteConfig {
    public static final String PUBLISHED_PROPERTY = "remoteconfig.published";
    private static FirebaseRemoteConfig instance;

    private final Context context = ActivityThread.currentApplication();
    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> activated = new HashMap<>();

    /** One instance for the app's process. */
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null || instance.context != ActivityThread.currentApplication()) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** Every fetch goes to the published values, so no fetch interval holds one back. */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    public Task<Void> setDefaultsAsync(int resourceId) {
        try (XmlResourceParser parser = context.getResources().getXml(resourceId)) {
            String tag = null;
            String key = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText().trim();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag) && key != null) {
                    defaults.put(key, parser.getText().trim());
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                }
            }
            return Tasks.forResult(null);
        } catch (XmlPullParserException | IOException e) {
            return Tasks.forException(e);
        }
    }

    /** Fetches the published values and activates them; true when they changed the active ones. */
    public Task<Boolean> fetchAndActivate() {
        String published = System.getProperty(PUBLISHED_PROPERTY);
        if (published == null) {
            return Tasks.forException(new IOException("fetch failed: no published config reachable"));
        }
        try (Reader reader = new FileReader(published)) {
            Map<String, String> fetched = new HashMap<>();
            for (Object entry : ((JSONObject) new JSONParser().parse(reader)).entrySet()) {
                Map.Entry<?, ?> keyValue = (Map.Entry<?, ?>) entry;
                Object value = keyValue.getValue();
                fetched.put(keyValue.getKey().toString(), value instanceof JSONObject ? ((JSONObject) value).toJSONString() : String.valueOf(value));
            }
            boolean changed = !fetched.equals(activated);
            activated.clear();
            activated.putAll(fetched);
            return Tasks.forResult(changed);
        } catch (IOException | ParseException | ClassCastException e) {
            return Tasks.forException(new IOException("fetch failed: " + e.getMessage(), e));
        }
    }

    /** The active value, else the default, else "". */
    public String getString(String key) {
        if (activated.containsKey(key)) {
            return activated.get(key);
        }
        return defaults.containsKey(key) ? defaults.get(key) : "";
    }
}
