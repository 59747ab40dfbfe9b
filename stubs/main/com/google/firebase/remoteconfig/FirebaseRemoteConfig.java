// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config): serves the app's res/xml/remote_config_defaults.xml as the config.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.weldaria.ninja.OyeNinjaApplication;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * There is no Firebase backend here, so the values the app reads are those of the defaults file
 * ({@code <defaultsMap><entry><key>..</key><value>..</value></entry>..</defaultsMap>}), which
 * {@link #getInstance()} loads itself because the app never calls setDefaults.
 */
public class FirebaseRemoteConfig {

    private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static FirebaseRemoteConfig instance;

    private final Map<String, String> values;

    private FirebaseRemoteConfig(Map<String, String> values) {
        this.values = values;
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            // Unlike Firebase, no FirebaseApp is needed; the context comes from
            // OyeNinjaApplication.getAppContext().
            Context context = OyeNinjaApplication.getAppContext();
            instance = new FirebaseRemoteConfig(loadDefaults(context,
                    context.getResources().getIdentifier("remote_config_defaults", "xml", context.getPackageName())));
        }
        return instance;
    }

    /**
     * Completes at once and successfully. Its result is false, as the real one gives when no new
     * config came from the backend to activate.
     */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(Boolean.FALSE);
    }

    /** As the real one: the map replaces the defaults (the values here); a test sets a remote value with it. */
    public Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
        values.clear();
        for (Map.Entry<String, Object> e : defaults.entrySet()) {
            values.put(e.getKey(), String.valueOf(e.getValue()));
        }
        return Tasks.forResult(null);
    }

    /** As the real one: the defaults come from this XML resource. */
    public Task<Void> setDefaultsAsync(int resourceId) {
        values.clear();
        values.putAll(loadDefaults(OyeNinjaApplication.getAppContext(), resourceId));
        return Tasks.forResult(null);
    }

    /** False for a missing key or a value that is not one of 1/true/t/yes/y/on. */
    public boolean getBoolean(String key) {
        String value = values.get(key);
        return value != null && TRUE.matcher(value.trim()).matches();
    }

    /** "" for a missing key. */
    public String getString(String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }

    private static Map<String, String> loadDefaults(Context context, int id) {
        Map<String, String> map = new HashMap<>();
        if (id == 0) {
            return map;
        }
        XmlResourceParser parser = context.getResources().getXml(id);
        try {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = key == null ? parser.getText() : key + parser.getText();
                    } else if ("value".equals(tag)) {
                        value = value == null ? parser.getText() : value + parser.getText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName())) {
                        if (key != null) {
                            map.put(key, value == null ? "" : value);
                        }
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read res/xml/remote_config_defaults.xml", e);
        } finally {
            parser.close();
        }
        return map;
    }
}
