package com.zalsabex.sdk.plugin;

/**
 * What a plugin publishes: the plugin id as source, a flag (0 for success, else an error code),
 * an optional message and a status.
 */
public class PluginResult {
    public String source;
    public int flag;
    public String message;
    public int status;
}
