/*
 * Receives a plugin's result, which GGPluginManager delivers on the UI thread.
 */
package com.zalsabex.sdk.plugin;

public interface GGPluginCallback<T> {
    void onPluginResult(T result);
}
