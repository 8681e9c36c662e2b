package com.zalsabex.sdk.plugin;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs plugins and keeps each one's callback under the plugin's id until the plugin publishes its
 * result. A plugin counts as running from executePlugin until then; running the same id again
 * replaces the kept callback. Used from the main thread.
 */
public class GGPluginManager {

    private static GGPluginManager sInstance;

    private final Map<String, GGPlugin<?, ?>> mRunning = new HashMap<>();
    private final Map<String, GGPluginCallback<?>> mCallbacks = new HashMap<>();

    public static synchronized GGPluginManager getInstance() {
        if (sInstance == null) {
            sInstance = new GGPluginManager();
        }
        return sInstance;
    }

    public <D, R> void executePlugin(Activity activity, GGPlugin<D, R> plugin, D data,
            GGPluginCallback<R> callback) {
        mRunning.put(plugin.getId(), plugin);
        mCallbacks.put(plugin.getId(), callback);
        plugin.executeAction(activity, data);
    }

    /**
     * Hands the result, on the activity's UI thread, to the callback kept under id, which is then
     * dropped with its plugin. An id with no callback kept gets nothing.
     */
    @SuppressWarnings("unchecked")
    public <R> void publishResult(final R result, Activity activity, String id) {
        mRunning.remove(id);
        final GGPluginCallback<R> callback = (GGPluginCallback<R>) mCallbacks.remove(id);
        if (callback != null) {
            activity.runOnUiThread(() -> callback.onPluginResult(result));
        }
    }

    /**
     * Offers the result to the running plugin whose request code is requestCode; false when none
     * is running or it did not take it.
     */
    public boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (GGPlugin<?, ?> plugin : mRunning.values()) {
            Integer code = plugin.getRequestCode();
            if (code != null && code == requestCode) {
                return plugin.onActivityResult(activity, requestCode, data);
            }
        }
        return false;
    }
}
