/*
 * Converts the server's camera configuration JSON to CameraConfiguration objects and back. parse
 * reads only each element's front key and replaces the held list. serialize writes the same key,
 * so any other keys in the input are dropped on a round trip.
 */
package renlario.client.protocol.responsecontainers;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import renlario.client.camera.CameraConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * The camera configurations from the server, kept as a JSON array such as [{"front":true}].
 */
public class CameraConfigList {
    private List<CameraConfiguration> configurations = new ArrayList<CameraConfiguration>();

    /**
     * Returns the held list itself, so a caller's changes show up in the next serialize.
     */
    public List<CameraConfiguration> getConfigurations() {
        return configurations;
    }

    // An empty or unreadable text gives an empty list.
    public void parse(String text) {
        // Entries go into a fresh list that always replaces the held one, even after an error, and
        // a bad element keeps the entries before it. For example, [{"front":true},5] fails at
        // index 1 and leaves one entry.
        List<CameraConfiguration> parsed = new ArrayList<CameraConfiguration>();
        if (!TextUtils.isEmpty(text)) {
            try {
                JSONArray array = new JSONArray(text);
                for (int i = 0; i < array.length(); i++) {
                    CameraConfiguration configuration = new CameraConfiguration();
                    // optBoolean gives false when "front" is absent or cannot be read as a
                    // boolean.
                    configuration.front = array.getJSONObject(i).optBoolean("front");
                    parsed.add(configuration);
                }
            } catch (JSONException e) {
                Log.e("CameraConfigList", "parse() -> " + e.getMessage());
            }
        }
        configurations = parsed;
    }

    public String serialize() {
        JSONArray array = new JSONArray();
        try {
            for (CameraConfiguration configuration : configurations) {
                // For example, two entries give [{"front":true},{"front":false}].
                array.put(new JSONObject().put("front", configuration.front));
            }
        } catch (JSONException e) {
            Log.e("CameraConfigList", "serialize() -> " + e.getMessage());
        }
        return array.toString();
    }
}
