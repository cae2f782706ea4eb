/*
 * Keeps up to ten logs by identifier in insertion order and mirrors them into private
 * SharedPreferences as a JSON array of identifier and log objects, so queued logs survive a
 * restart. Every change rewrites the whole array, and the constructor reloads it.
 */
package nl.galtatia.logging.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LogStorage {
    private final Logger logger = Logger.getLogger("nl.galtatia");
    private final SharedPreferences preferences;
    /**
     * Insertion order makes the first key the oldest; putting an existing identifier replaces its
     * log but keeps its old position.
     */
    private final LinkedHashMap<String, String> entries;

    LogStorage(Context context) {
        preferences = context.getSharedPreferences("LOG_STORAGE_PREFERENCES", Context.MODE_PRIVATE);
        entries = new LinkedHashMap<>();
        restore();
    }

    private void save() {
        if (entries.isEmpty()) {
            // An empty map removes the key instead of saving an empty array.
            preferences.edit().remove("LOG_STORAGE_PREFERENCES_KEY").apply();
        } else {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                try {
                    JSONObject object = new JSONObject();
                    object.put("IDENTIFIER_FIELD", entry.getKey());
                    object.put("LOG_FIELD", entry.getValue());
                    array.put(object);
                } catch (JSONException ex) {
                    logger.warning("LogStorage.storeLogs: " + ex.getMessage());
                }
            }
            preferences.edit()
                    .putString("LOG_STORAGE_PREFERENCES_KEY", array.toString())
                    .apply();
        }
    }

    private void restore() {
        String text = preferences.getString("LOG_STORAGE_PREFERENCES_KEY", null);
        // No saved text is the normal first-run case.
        if (TextUtils.isEmpty(text)) {
            return;
        }

        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); ++i) {
                JSONObject object = array.getJSONObject(i);
                entries.put(object.getString("IDENTIFIER_FIELD"),
                        object.getString("LOG_FIELD"));
            }
        } catch (JSONException ex) {
            // Unreadable stored text is dropped so it does not fail again on the next start;
            // entries read before the bad element stay in memory.
            preferences.edit().remove("LOG_STORAGE_PREFERENCES_KEY").apply();
            logger.warning("LogStorage.restoreLogs: " + ex.getMessage());
        }
    }

    synchronized Map<String, String> getEntries() {
        // Returns a copy, so callers can iterate while other threads store or remove.
        return Collections.unmodifiableMap(new LinkedHashMap<>(entries));
    }

    synchronized void store(String identifier, String log) {
        entries.put(identifier, log);
        // Keep at most 10 logs, dropping the oldest first
        while (entries.size() > 10) {
            // Example: storing an eleventh log removes the one stored first, leaving ten.
            entries.remove(entries.keySet().iterator().next());
        }
        save();
    }

    synchronized String get(String identifier) {
        return entries.get(identifier);
    }

    synchronized void remove(String identifier) {
        entries.remove(identifier);
        save();
    }
}
