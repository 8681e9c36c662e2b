package com.jaldavel.examples;

import android.app.Activity;
import android.os.Looper;

import com.zalsabex.sdk.data.TagsData;
import com.zalsabex.sdk.plugin.GGPlugin;
import com.zalsabex.sdk.plugin.GGPluginManager;
import com.zalsabex.sdk.plugin.PluginResult;
import com.zalsabex.sdk.plugin.impl.tag.DeleteTagPlugin;
import com.zalsabex.sdk.plugin.impl.tag.SetTagsPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Sets this device's push tags, deletes one, then tries with an empty app key (the push server
 * refuses), printing each PluginResult. Run: mvn -B -q test -Dtest=TagsExample
 */
@RunWith(RobolectricTestRunner.class)
public class TagsExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        run(activity, new SetTagsPlugin(), "push-key", "[\"vip\",\"level_3\"]");
        run(activity, new DeleteTagPlugin(), "push-key", "[\"vip\"]");
        run(activity, new SetTagsPlugin(), "", "[\"vip\"]");
    }

    private static void run(Activity activity, GGPlugin<TagsData, PluginResult> plugin, String appKey,
            String tags) throws InterruptedException {
        TagsData data = new TagsData();
        data.mAppId = "100067";
        data.mAppKey = appKey;
        data.mTags = tags;
        System.out.println(plugin.getId() + " key=\"" + appKey + "\" tags=" + tags);
        PluginResult[] got = new PluginResult[1];
        GGPluginManager.getInstance().executePlugin(activity, plugin, data, result -> got[0] = result);
        // The plugin calls the push server on a background thread and publishes on the UI thread.
        for (int i = 0; i < 500 && got[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("  PluginResult source=" + got[0].source + " flag=" + got[0].flag
                + " message=" + got[0].message + " status=" + got[0].status);
    }
}
