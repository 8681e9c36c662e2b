/*
 * Checks that shareGame routes a share by the provider of the last login and reports its outcome,
 * and that trackCustomEvent passes its event data on to AppsFlyer. Each test calls init() and
 * SDK.login, then shareGame with JSON from share(), and reads the newest recorded type and
 * message. A facebook login gives a facebook.share result, and a default login a session.share
 * result whose flag turns non-zero when the picture file is absent. Guest and Google logins give
 * no share record.
 */
package com.jaldavel.sdk;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.*;

public class ShareTrackTest extends SdkTestBase {

    /**
     * Builds the JSON text that shareGame takes; only picUrl varies, so a test can point it at a
     * file that exists or one that does not.
     */
    private String share(String picUrl) throws Exception {
        return new JSONObject().put("sharePlat", "fb").put("picUrl", picUrl).put("mediaTag", "win")
                .put("messageExt", "ext").put("link", "https://example.org").toString();
    }

    /**
     * Writes an 8x8 PNG into the activity's cache folder and returns its path, so the share has a
     * real picture file to find.
     */
    private String png() throws Exception {
        File file = new File(activity.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /**
     * Checks the newest record: its type is share, it came from the given source, flag 0 means it
     * was posted, and it carries both message and status.
     */
    private void assertShared(String source) throws Exception {
        assertEquals("share", types.get(types.size() - 1));
        assertEquals(source, last().getString("source"));
        assertEquals(0, last().getInt("flag"));
        assertTrue(last().has("message") && last().has("status"));
    }

    @Test
    public void shareAfterFacebookLogin() throws Exception {
        init();
        SDK.login("facebook");
        SDK.shareGame(share(png()));
        assertShared("facebook.share");
    }

    @Test
    public void shareAfterDefaultLoginGoesToSession() throws Exception {
        init();
        SDK.login("default");
        SDK.shareGame(share(png()));
        assertShared("session.share");
        // none.png is never written, so the session share finds no file and reports a non-zero
        // flag.
        SDK.shareGame(share(new File(activity.getCacheDir(), "none.png").getPath()));
        assertNotEquals(0, last().getInt("flag"));
    }

    @Test
    public void noShareAfterGuestOrGoogleLogin() throws Exception {
        init();
        SDK.login("guest");
        SDK.shareGame(share(png()));
        SDK.loginViaGoogle("");
        SDK.shareGame(share(png()));
        // Neither the guest nor the Google login leads to a share record; the last record is the
        // Google login itself.
        assertFalse(types.contains("share"));
        assertEquals("Google", last().getString("provider"));
    }

    @Test
    public void trackCustomEventReachesAppsFlyer() throws Exception {
        init();
        SDK.trackCustomEvent("{\"eventName\":\"af_level_achieved\",\"eventData\":{\"level\":3,\"tags\":[\"a\"]}}");
        // AppsFlyer's debug log shows the request it builds for the event.
        JSONObject sent = null;
        // Polls every 10 ms for up to 3000 rounds (about 30 s), because the log line may appear
        // only some time after the call.
        for (int i = 0; i < 3000 && sent == null; i++) {
            Thread.sleep(10);
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                if (item.tag.startsWith("AppsFlyer") && item.msg.contains("\"eventName\":\"af_level_achieved\"")) {
                    // The request JSON starts at the first brace of the log message; the text
                    // before it is dropped.
                    sent = new JSONObject(item.msg.substring(item.msg.indexOf('{')));
                }
            }
        }
        // eventValue holds the eventData object as JSON text, so it is parsed a second time before
        // the checks.
        JSONObject values = new JSONObject(sent.getString("eventValue"));
        assertEquals(3, values.getInt("level"));
        assertEquals("a", values.getJSONArray("tags").getString(0));
        // An event without eventData makes trackCustomEvent throw JSONException straight to the
        // caller.
        assertThrows(JSONException.class, () -> SDK.trackCustomEvent("{\"eventName\":\"x\"}"));
    }
}
