package com.zalsabex.sdk.plugin.impl.tag;

import android.app.Activity;
import android.content.Intent;

import bolts.Continuation;
import bolts.Task;

import com.zalsabex.sdk.data.TagsData;
import com.zalsabex.sdk.plugin.GGPlugin;
import com.zalsabex.sdk.plugin.GGPluginManager;
import com.zalsabex.sdk.plugin.PluginResult;
import com.ixtefen.android.beepost.service.BeePostAPI;
import com.ixtefen.android.gpns.utility.DeviceUtil;
import com.ixtefen.pay.android.GGErrorCode;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.json.JSONException;

/**
 * Removes the TagsData tags for this device through BeePost off the main thread, then publishes
 * one PluginResult under this plugin's id on the UI thread.
 */
public class DeleteTagPlugin extends GGPlugin<TagsData, PluginResult> {

    private static final int SUCCESS = 0;

    @Override
    public Integer getRequestCode() {
        return 2893;
    }

    @Override
    public String getId() {
        return "beepost.delete.tags";
    }

    @Override
    protected void executeAction(final Activity activity,
            final TagsData data) {

        Task.callInBackground(new Callable<PluginResult>() {

            @Override
            public PluginResult call() {
                PluginResult result = new PluginResult();
                result.source = getId();
                try {
                    // A false return is reported as NETWORK_EXCEPTION, like an IOException. Only a
                    // JSONException gives ERROR, and success is flag 0.
                    result.flag = BeePostAPI.deleteTags(
                            activity.getApplicationContext(),
                            data.mAppId,
                            data.mAppKey,
                            String.valueOf(DeviceUtil.generateDeviceId(activity)),
                            data.mTags) ? SUCCESS : GGErrorCode.NETWORK_EXCEPTION.getCode();
                } catch (IOException e) {
                    result.flag = GGErrorCode.NETWORK_EXCEPTION.getCode();
                    result.message = e.getMessage();
                } catch (JSONException e) {
                    result.flag = GGErrorCode.ERROR.getCode();
                    result.message = e.getMessage();
                }

                return result;
            }
        }).continueWith(new Continuation<PluginResult, Void>() {

            @Override
            public Void then(Task<PluginResult> task) throws Exception {
                // The task has no result when the background call threw something not caught
                // above. A generic ERROR is built then, so a result is still published.
                PluginResult result = task.getResult();
                if (result == null) {
                    result = new PluginResult();
                    result.source = getId();
                    result.flag = GGErrorCode.ERROR.getCode();
                }
                GGPluginManager.getInstance().publishResult(
                        result,
                        activity,
                        getId());

                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * No activity is launched here, so no result is consumed.
     */
    @Override
    public boolean onActivityResult(Activity activity,
            int requestCode,
            Intent data) {
        return false;
    }

    @Override
    public boolean embedInActivity() {
        return false;
    }
}
