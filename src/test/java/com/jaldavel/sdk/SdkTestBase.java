/*
 * Base for the SDK tests: before each test it clears any stored session, starts MainActivity and
 * joins SDK to it with a listener that records each message's type and parsed JSON.
 */
package com.jaldavel.sdk;

import android.os.Looper;

import com.jaldavel.tkwsdk.MainActivity;
import com.zalsabex.sdk.GGLoginSession;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Starts MainActivity and joins SDK to it with a listener that records every message, as the game does. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected MainActivity activity;
    protected final List<String> types = new ArrayList<>();
    protected final List<JSONObject> messages = new ArrayList<>();

    @Before
    public void startGame() {
        // Runs first so that no session stored by an earlier test is restored.
        GGLoginSession.clearSession();
        ReflectionHelpers.setStaticField(SDK.class, "externalStorageDenied", false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SDK.setup(activity, (type, json) -> {
            types.add(type);
            try {
                messages.add(new JSONObject(json));
            } catch (Exception e) {
                // A message that isn't JSON fails the test with its text.
                throw new AssertionError(json, e);
            }
        });
    }

    protected void init() throws Exception {
        SDK.init("{\"msdk_env_sandbox\":\"true\",\"msdk_debug\":\"true\"}");
    }

    protected JSONObject last() {
        return messages.get(messages.size() - 1);
    }

    protected static void idle() {
        // Runs every task due on the main looper without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
