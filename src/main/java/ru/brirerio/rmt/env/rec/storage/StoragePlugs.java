/*
 * Persists the plug-in list in the private sync_plugs preferences file. Each plug-in is one string
 * entry whose key is its tag and whose value is a JSON object with all six PlugItem fields.
 * SetPlugins replaces the whole file, and GetPlugins and GetPluginForTag rebuild PlugItems from
 * the JSON, skipping entries that do not parse.
 */
package ru.brirerio.rmt.env.rec.storage;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.brirerio.rmt.env.log.Loger;
import ru.brirerio.rmt.env.plugs.PlugItem;

/**
 * The sync plug-ins last found, kept in their own SharedPreferences file as JSON, keyed by tag.
 */
public class StoragePlugs {

    private static final String NAME_PREFS = "sync_plugs";

    private static final String J_NAME = "name";
    private static final String J_DESC = "desc";
    private static final String J_VERS = "vers";
    private static final String J_STATE = "state";
    private static final String J_TAG = "tag";
    private static final String J_PCKG = "pckg";

    private final SharedPreferences _prefs;

    public StoragePlugs(Context context) {
        _prefs = context.getSharedPreferences(NAME_PREFS, Context.MODE_PRIVATE);
    }

    // Replaces the stored plug-ins with the given list
    public void SetPlugins(List<PlugItem> plugs) {
        // clear takes effect before the puts of the same commit, so plug-ins missing from the new
        // list disappear; plug-ins that share a tag leave only the later one.
        SharedPreferences.Editor editor = _prefs.edit().clear();
        for (PlugItem pi : plugs) {
            try {
                JSONObject json = new JSONObject();
                json.put(J_NAME, pi.getName());
                json.put(J_DESC, pi.getDesc());
                json.put(J_VERS, pi.getVers());
                json.put(J_STATE, pi.getState());
                json.put(J_TAG, pi.getTag());
                json.put(J_PCKG, pi.getPckgName());
                // A plug-in whose JSON fails to build is left out rather than failing the whole
                // write.
                editor.putString(pi.getTag(), json.toString());
            } catch (JSONException e) {
                Loger.ToLogDebug("StoragePlugs: " + e.getMessage());
            }
        }
        // commit writes synchronously, which fits the scan's background thread.
        editor.commit();
    }

    public List<PlugItem> GetPlugins() {
        List<PlugItem> plugs = new ArrayList<>();
        for (Map.Entry<String, ?> entry : _prefs.getAll().entrySet()) {
            // Non-string values are skipped.
            if (entry.getValue() instanceof String) {
                PlugItem pi = fromJson((String) entry.getValue());
                if (pi != null) {
                    plugs.add(pi);
                }
            }
        }
        return plugs;
    }

    // The plug-in with this tag, or null when unknown
    public PlugItem GetPluginForTag(String tag) {
        String line = _prefs.getString(tag, null);
        if (line == null) {
            return null;
        }
        return fromJson(line);
    }

    private static PlugItem fromJson(String line) {
        try {
            JSONObject json = new JSONObject(line);
            // Missing fields fall back to empty strings and state 0; text that is not a JSON
            // object yields null.
            return new PlugItem(json.optString(J_NAME, ""), json.optString(J_DESC, ""),
                    json.optString(J_VERS, ""), json.optInt(J_STATE, 0),
                    json.optString(J_TAG, ""), json.optString(J_PCKG, ""));
        } catch (JSONException e) {
            Loger.ToLogDebug("StoragePlugs: " + e.getMessage());
            return null;
        }
    }
}
