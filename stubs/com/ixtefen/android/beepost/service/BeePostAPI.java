// Stand-in for the BeePost push server's tag API (no push server can be reached here). It keeps
// each device's tags, per app id, in a JSON file in the app's files folder.
package com.ixtefen.android.beepost.service;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class BeePostAPI {

    private static final String STORE = "beepost-tags.json";

    /**
     * Replaces the device's tags with tags (JSON array text). False when the app id or key is
     * empty.
     */
    public static synchronized boolean setTags(Context context, String appId, String appKey,
            String deviceId, String tags) throws IOException, JSONException {
        if (appId.isEmpty() || appKey.isEmpty()) {
            return false;
        }
        JSONArray given = new JSONArray(tags);
        JSONObject store = read(context);
        store.put(appId + "/" + deviceId, given);
        write(context, store);
        return true;
    }

    /**
     * Removes the given tags (JSON array text) from the device's tags. False when the app id or
     * key is empty.
     */
    public static synchronized boolean deleteTags(Context context, String appId, String appKey,
            String deviceId, String tags) throws IOException, JSONException {
        if (appId.isEmpty() || appKey.isEmpty()) {
            return false;
        }
        JSONArray given = new JSONArray(tags);
        JSONObject store = read(context);
        JSONArray kept = store.optJSONArray(appId + "/" + deviceId);
        if (kept != null) {
            for (int i = kept.length() - 1; i >= 0; i--) {
                for (int j = 0; j < given.length(); j++) {
                    if (kept.get(i).equals(given.get(j))) {
                        kept.remove(i);
                        break;
                    }
                }
            }
            write(context, store);
        }
        return true;
    }

    private static JSONObject read(Context context) throws IOException, JSONException {
        File file = new File(context.getFilesDir(), STORE);
        if (!file.exists()) {
            return new JSONObject();
        }
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private static void write(Context context, JSONObject store) throws IOException {
        try (Writer out = new FileWriter(new File(context.getFilesDir(), STORE))) {
            out.write(store.toString());
        }
    }
}
