/*
 * Runs the tag plugins through GGPluginManager on a MainActivity and checks the PluginResult each
 * one publishes. BeePostAPI keeps tags per app id and device in beepost-tags.json in the files
 * folder. It returns false for an empty key and throws on tags that are not a JSON array. The
 * plugins report these outcomes as flag 0, NETWORK_EXCEPTION or ERROR. run() waits for the single
 * result and checks that it arrives on the main looper and carries the plugin id. The last test
 * shows that results and activity results reach only the plugin whose id or request code matches.
 */
package com.zalsabex.sdk.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.ixtefen.pay.android.GGErrorCode;
import com.jaldavel.tkwsdk.MainActivity;
import com.zalsabex.sdk.data.TagsData;
import com.zalsabex.sdk.plugin.impl.tag.DeleteTagPlugin;
import com.zalsabex.sdk.plugin.impl.tag.SetTagsPlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TagPluginTest {
    private MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static TagsData data(String key, String tags) {
        // The app id is fixed, and the key and tags vary; an empty key makes BeePostAPI refuse the
        // call.
        TagsData d = new TagsData();
        d.mAppId = "100067";
        d.mAppKey = key;
        d.mTags = tags;
        return d;
    }

    /** Bolts runs the call on a real thread: waits for it, idling the main looper, then a little more. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The extra 50 ms and idle give a second, unexpected result time to arrive, so run() can
        // catch it.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the plugin through the manager, waits for its background call and returns the one result. */
    private PluginResult run(GGPlugin<TagsData, PluginResult> plugin, TagsData d) throws Exception {
        List<PluginResult> got = new ArrayList<>();
        GGPluginManager.getInstance().executePlugin(activity, plugin, d, r -> {
            // Results must be delivered on the main looper.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            got.add(r);
        });
        await(() -> !got.isEmpty());
        assertEquals(1, got.size());
        // The result's source is the id of the plugin that produced it.
        assertEquals(plugin.getId(), got.get(0).source);
        return got.get(0);
    }

    @Test
    public void setTagsPublishesSuccessOrRefusal() throws Exception {
        assertEquals(0, run(new SetTagsPlugin(), data("key", "[\"vip\",\"lv3\"]")).flag);
        // An empty key makes BeePostAPI return false, which the plugin reports as
        // NETWORK_EXCEPTION.
        assertEquals(GGErrorCode.NETWORK_EXCEPTION.getCode(), run(new SetTagsPlugin(), data("", "[]")).flag);
    }

    @Test
    public void deleteTagPublishesSuccessOrRefusal() throws Exception {
        assertEquals(0, run(new DeleteTagPlugin(), data("key", "[\"vip\"]")).flag);
        assertEquals(GGErrorCode.NETWORK_EXCEPTION.getCode(), run(new DeleteTagPlugin(), data("", "[]")).flag);
    }

    @Test
    public void flagsForBadTagsStorageFailureAndThrowingCall() throws Exception {
        int error = GGErrorCode.ERROR.getCode();
        // vip is not JSON array text, so parsing throws JSONException, which is reported as ERROR
        // with a message.
        PluginResult bad = run(new SetTagsPlugin(), data("key", "vip"));
        assertEquals(error, bad.flag);
        assertNotNull(bad.message);
        // A null field makes the background call throw: a plain ERROR is still published.
        PluginResult thrown = run(new SetTagsPlugin(), data("key", null));
        assertEquals(error, thrown.flag);
        assertNull(thrown.message);
        assertEquals(error, run(new DeleteTagPlugin(), data("key", null)).flag);
        // The push server's store can't be read: an IOException, reported like a network failure.
        assertTrue(new File(activity.getFilesDir(), "beepost-tags.json").mkdirs());
        PluginResult io = run(new DeleteTagPlugin(), data("key", "[]"));
        assertEquals(GGErrorCode.NETWORK_EXCEPTION.getCode(), io.flag);
        assertNotNull(io.message);
    }

    @Test
    public void callbacksAndActivityResultsGoByPluginId() throws Exception {
        GGPluginManager manager = GGPluginManager.getInstance();
        List<String> setHeard = new ArrayList<>(), deleteHeard = new ArrayList<>();
        manager.executePlugin(activity, new SetTagsPlugin(), data("key", "[]"), r -> setHeard.add(r.source));
        manager.executePlugin(activity, new DeleteTagPlugin(), data("key", "[]"), r -> deleteHeard.add(r.source));
        // A result published for another id reaches neither callback.
        manager.publishResult(new PluginResult(), activity, "other.id");
        await(() -> !setHeard.isEmpty() && !deleteHeard.isEmpty());
        // Each callback hears only its own plugin's id.
        assertEquals(List.of("beepost.set.tags"), setHeard);
        assertEquals(List.of("beepost.delete.tags"), deleteHeard);

        List<Integer> taken = new ArrayList<>();
        // A plugin with request code 77 that records each activity result code offered to it.
        GGPlugin<String, PluginResult> picker = new GGPlugin<String, PluginResult>() {
            public String getId() { return "test.picker"; }
            public Integer getRequestCode() { return 77; }
            protected void executeAction(Activity a, String d) { }
            public boolean onActivityResult(Activity a, int code, Intent i) { return taken.add(code); }
            public boolean embedInActivity() { return false; }
        };
        manager.executePlugin(activity, picker, "", r -> { });
        // MainActivity hands every code but the payment's to GGPlatform, which offers it here.
        activity.onActivityResult(78, Activity.RESULT_OK, null);
        // Code 78 matches no plugin; code 77 reaches the picker.
        activity.onActivityResult(77, Activity.RESULT_OK, null);
        // Once a result is published for test.picker, a later code 77 no longer reaches it, so
        // taken holds a single 77.
        manager.publishResult(new PluginResult(), activity, "test.picker");
        activity.onActivityResult(77, Activity.RESULT_OK, null);
        assertEquals(List.of(77), taken);
    }
}
