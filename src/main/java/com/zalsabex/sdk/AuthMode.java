package com.zalsabex.sdk;

/**
 * How a session signs in; LEGACY_ENABLED lets the older token flow be used.
 */
public enum AuthMode {
    LEGACY_ENABLED
}
