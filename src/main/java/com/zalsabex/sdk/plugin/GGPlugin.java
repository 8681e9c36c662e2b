package com.zalsabex.sdk.plugin;

import android.app.Activity;
import android.content.Intent;

/**
 * One action of the SDK that takes data D and publishes a result R through GGPluginManager under
 * its id. GGPluginManager starts it with executeAction.
 */
public abstract class GGPlugin<D, R> {

    public abstract String getId();

    /**
     * The request code of the activity the plugin starts; GGPluginManager hands it the result that
     * comes back with this code.
     */
    public abstract Integer getRequestCode();

    protected abstract void executeAction(Activity activity, D data);

    /**
     * Returns true when the plugin took the activity result.
     */
    public abstract boolean onActivityResult(Activity activity, int requestCode, Intent data);

    /**
     * Whether the plugin asks for an activity of its own; GGPluginManager runs every plugin on the
     * caller's activity.
     */
    public abstract boolean embedInActivity();
}
