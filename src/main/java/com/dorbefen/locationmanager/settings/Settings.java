/*
 * Static settings store. values maps each key supplied by a config or a setter to a Preference
 * holding its type and value; get returns that value, or the entry in defaults when the key is
 * absent. Every write goes through put, which converts each value with toPreference. Once init has
 * opened SharedPreferences, put also saves all values as one JSON string under the settings key,
 * and init reads that string back through put on its first call. update records the keys whose
 * value differed, for changed to report, and getState merges defaults with the current values.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.dorbefen.locationmanager.TSLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's settings. values holds each setting that a config or a setter gave, as a typed
 * Preference; a getter falls back to its default. Values are kept in SharedPreferences once
 * init(Context) has run, so they outlive a restart. Both JSON types are kept as their text.
 */
public class Settings {
    private static final String PREFERENCES_NAME = "TSLocationManager";
    private static final String PREFERENCES_KEY = "settings";

    private static final String ENABLED = "enabled";
    private static final String SCHEDULER_ENABLED = "schedulerEnabled";
    private static final String IS_MOVING = "isMoving";
    private static final String URL = "url";
    private static final String METHOD = "method";
    private static final String PARAMS = "params";
    private static final String HEADERS = "headers";
    private static final String AUTO_SYNC = "autoSync";
    private static final String AUTO_SYNC_THRESHOLD = "autoSyncThreshold";
    private static final String BATCH_SYNC = "batchSync";
    private static final String MAX_BATCH_SIZE = "maxBatchSize";
    private static final String MAX_RECORDS_TO_PERSIST = "maxRecordsToPersist";
    private static final String SCHEDULE = "schedule";
    private static final String GEOFENCES = "geofences";

    /**
     * Public and mutable: a direct change here skips put, so it is neither saved nor tracked as
     * changed.
     */
    public static Map<String, Preference> values = new HashMap<String, Preference>();

    /**
     * The fallback for get and the base of getState; url has no entry here, so getUrl returns null
     * until a url is set.
     */
    private static final Map<String, Object> defaults = new HashMap<String, Object>();
    /**
     * Shared by configure and update and cleared by each, so it only holds keys from the most
     * recent update.
     */
    private static final Set<String> changedKeys = new HashSet<String>();
    private static SharedPreferences preferences;

    static {
        defaults.put(ENABLED, false);
        defaults.put(SCHEDULER_ENABLED, false);
        defaults.put(IS_MOVING, false);
        defaults.put(METHOD, "POST");
        defaults.put(PARAMS, new JSONObject());
        defaults.put(HEADERS, new JSONObject());
        defaults.put(AUTO_SYNC, true);
        defaults.put(AUTO_SYNC_THRESHOLD, 0);
        defaults.put(BATCH_SYNC, false);
        defaults.put(MAX_BATCH_SIZE, -1);
        defaults.put(MAX_RECORDS_TO_PERSIST, -1);
        defaults.put(SCHEDULE, new JSONArray());
        defaults.put(GEOFENCES, new JSONArray());
    }

    /**
     * Loads the values kept in SharedPreferences and keeps later changes there.
     */
    public static synchronized void init(Context context) {
        // Second and later calls return at once, so the saved string is read only once per
        // process.
        if (preferences != null) {
            return;
        }
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        try {
            // Passing null as changed loads saved values without marking them changed; with
            // nothing saved, the string reads as an empty object.
            put(new JSONObject(preferences.getString(PREFERENCES_KEY, "{}")), null);
        } catch (JSONException e) {
            TSLog.e(e.getMessage());
        }
    }

    /**
     * Applies a config on top of the current values.
     */
    public static void configure(JSONObject config) {
        // Because the set is cleared here, changed reports false for every key after a configure.
        changedKeys.clear();
        put(config, null);
    }

    /**
     * Applies a config on top of the current values and records which of them changed.
     */
    public static void update(JSONObject config) {
        changedKeys.clear();
        put(config, changedKeys);
    }

    /**
     * @return whether the last update changed the value of key
     */
    public static boolean changed(String key) {
        return changedKeys.contains(key);
    }

    public static JSONObject getState() {
        JSONObject state = new JSONObject();
        try {
            // Defaults are written first so that putValues overwrites each one with its set value;
            // set keys that have no default, such as url, are added.
            for (Map.Entry<String, Object> entry : defaults.entrySet()) {
                state.put(entry.getKey(), entry.getValue());
            }
            putValues(state);
        } catch (JSONException e) {
            TSLog.e(e.getMessage());
        }
        return state;
    }

    public static void print() {
        try {
            TSLog.i(getState().toString(2));
        } catch (JSONException e) {
            TSLog.e(e.getMessage());
        }
    }

    public static boolean getEnabled() {
        return (Boolean) get(ENABLED);
    }

    public static void setEnabled(boolean enabled) {
        set(ENABLED, enabled);
    }

    public static boolean getSchedulerEnabled() {
        return (Boolean) get(SCHEDULER_ENABLED);
    }

    public static void setSchedulerEnabled(boolean enabled) {
        set(SCHEDULER_ENABLED, enabled);
    }

    public static void setIsMoving(boolean isMoving) {
        set(IS_MOVING, isMoving);
    }

    /**
     * @return the server's url, or null when none is set
     */
    public static String getUrl() {
        Object url = get(URL);
        // An unset url and one with no characters both give null.
        return (url == null || url.toString().isEmpty()) ? null : url.toString();
    }

    /**
     * @return the Volley Request.Method of the method setting
     */
    public static int getHttpMethod() {
        String method = get(METHOD).toString();
        // Any value other than PUT, in any letter case, maps to POST; for example, "get" gives
        // POST and "put" gives PUT.
        return method.equalsIgnoreCase("PUT") ? Request.Method.PUT : Request.Method.POST;
    }

    /**
     * @return a new copy of the params, for the caller to add to
     */
    public static JSONObject getParams() {
        try {
            // Parsing the text again gives an object separate from both values and the shared
            // default, so a caller's additions reach neither.
            return new JSONObject(get(PARAMS).toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public static JSONObject getHeaders() {
        return (JSONObject) get(HEADERS);
    }

    public static boolean getAutoSync() {
        return (Boolean) get(AUTO_SYNC);
    }

    public static Integer getAutoSyncThreshold() {
        // Read as Number because a stored value can come back as Integer, Long or Float depending
        // on how it was given; intValue truncates, so 2.9 gives 2.
        return ((Number) get(AUTO_SYNC_THRESHOLD)).intValue();
    }

    public static boolean getBatchSync() {
        return (Boolean) get(BATCH_SYNC);
    }

    public static int getMaxBatchSize() {
        return ((Number) get(MAX_BATCH_SIZE)).intValue();
    }

    public static int getMaxRecordsToPersist() {
        return ((Number) get(MAX_RECORDS_TO_PERSIST)).intValue();
    }

    public static JSONArray getSchedule() {
        return (JSONArray) get(SCHEDULE);
    }

    public static JSONArray getGeofences() {
        return (JSONArray) get(GEOFENCES);
    }

    public static void setGeofences(JSONArray geofences) {
        set(GEOFENCES, geofences);
    }

    private static void set(String key, Object value) {
        try {
            // A setter goes through a one-key JSON object, so its value is saved like a config but
            // is never recorded in changedKeys.
            put(new JSONObject().put(key, value), null);
        } catch (JSONException e) {
            TSLog.e(e.getMessage());
        }
    }

    /**
     * Set JSON values are rebuilt from their text on each call, so each call returns a new object;
     * default values are returned as they are.
     */
    private static synchronized Object get(String key) {
        Preference preference = values.get(key);
        return (preference != null) ? valueOf(preference) : defaults.get(key);
    }

    // Stores each key of config as a Preference, adds the keys whose value changed to changed
    // (when given) and saves all values to SharedPreferences.
    private static synchronized void put(JSONObject config, Set<String> changed) {
        for (Iterator<String> keys = config.keys(); keys.hasNext();) {
            String key = keys.next();
            Object value = config.opt(key);
            Preference preference = toPreference(key, value);
            Preference previous = values.get(key);
            // Compares string forms. A Long 5 replaced by an Integer 5 counts as unchanged ("5"
            // equals "5"), but a stored float 1.0 replaced by an Integer 1 counts as changed
            // ("1.0" differs from "1").
            if (changed != null && (previous == null || !String.valueOf(valueOf(previous)).equals(String.valueOf(value)))) {
                changed.add(key);
            }
            values.put(key, preference);
        }
        // Before init there is nowhere to save, so values stay in memory only.
        if (preferences != null) {
            JSONObject saved = new JSONObject();
            try {
                putValues(saved);
            } catch (JSONException e) {
                TSLog.e(e.getMessage());
            }
            // The whole values map is rewritten on every put; apply writes it asynchronously.
            preferences.edit().putString(PREFERENCES_KEY, saved.toString()).apply();
        }
    }

    // Puts each value, read as its type, into json.
    private static synchronized void putValues(JSONObject json) throws JSONException {
        for (Preference preference : values.values()) {
            json.put(preference.name, valueOf(preference));
        }
    }

    private static Preference toPreference(String key, Object value) {
        if (value instanceof Boolean) {
            // The type tag decides how valueOf reads the value back; both JSON types are kept as
            // text and parsed again when read.
            return new Preference(key, Preference.TYPE_BOOLEAN, (boolean) (Boolean) value);
        } else if (value instanceof Integer) {
            return new Preference(key, Preference.TYPE_INT, (int) (Integer) value);
        } else if (value instanceof Long) {
            return new Preference(key, Preference.TYPE_LONG, (long) (Long) value);
        } else if (value instanceof Number) {
            // Any other Number, such as a Double, is narrowed to float, so 0.1 comes back as a
            // Float.
            return new Preference(key, Preference.TYPE_FLOAT, ((Number) value).floatValue());
        } else if (value instanceof JSONObject) {
            return new Preference(key, Preference.TYPE_JSON_OBJECT, value.toString());
        } else if (value instanceof JSONArray) {
            return new Preference(key, Preference.TYPE_JSON_ARRAY, value.toString());
        }
        // Strings and anything else end up here; JSONObject.NULL and null are stored as a null
        // string.
        return new Preference(key, Preference.TYPE_STRING, (value == null || value == JSONObject.NULL) ? null : value.toString());
    }

    private static Object valueOf(Preference preference) {
        try {
            switch (preference.type) {
                case Preference.TYPE_BOOLEAN: return preference.getBooleanValue();
                case Preference.TYPE_INT: return preference.getIntValue();
                case Preference.TYPE_LONG: return preference.getLongValue();
                case Preference.TYPE_FLOAT: return preference.getFloatValue();
                case Preference.TYPE_JSON_OBJECT: return new JSONObject(preference.getStringValue());
                case Preference.TYPE_JSON_ARRAY: return new JSONArray(preference.getStringValue());
                default: return preference.getStringValue();
            }
        } catch (JSONException e) {
            // Stored JSON text that no longer parses is returned as a String.
            return preference.getStringValue();
        }
    }
}
