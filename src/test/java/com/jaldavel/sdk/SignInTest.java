/*
 * Drives sign-in through the SDK facade and checks the RetCode it reports. RetCode 1 means a login
 * opened, 0 means success with a token, and 2 means failure with an error code. 999 means there is
 * no stored account to restore, and 998 means a storage permission answer is awaited. GGPlatform
 * signs in locally, so the open id and token come from Security.md5, and the guest id is kept in
 * PersistentCache. freshStart() clears the static current session to act like a new launch.
 * denyStorage() sets up the API 29 permission prompt, which grantStorage or refuseStorage then
 * answer for request code 90 (guest login) or 91 (delete guest).
 */
package com.jaldavel.sdk;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.cache.PersistentCache;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends SdkTestBase {

    /**
     * GGPlatform.login calls back twice, first with the opening RetCode 1 and then with the
     * outcome, which is returned.
     */
    private JSONObject login(String provider) throws Exception {
        int before = messages.size();
        SDK.login(provider);
        assertEquals(1, messages.get(before).getInt("RetCode"));
        return last();
    }

    /**
     * Clears GGLoginSession's static current session, so the next autoLogin must restore from
     * storage as on a fresh launch.
     */
    private static void freshStart() {
        ReflectionHelpers.setStaticField(GGLoginSession.class, "currentSession", null);
    }

    private void denyStorage() {
        // Pretends the device runs API 29 and denies WRITE_EXTERNAL_STORAGE, which makes the guest
        // flows ask for the permission first.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        shadowOf((Application) activity.getApplicationContext()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void initChoosesEnvironmentAndReadsAppId() throws Exception {
        // A sandbox flag of false selects the production key. The environment is part of the text
        // hashed into the open id, so the same facebook login gives a different open id after
        // init() switches to sandbox.
        SDK.init("{\"msdk_env_sandbox\":\"false\",\"msdk_debug\":\"false\"}");
        assertEquals(SDK.APP_SDK_KEY_PROD, SDK.APP_SDK_KEY);
        assertEquals("100067", SDK.APP_SDK_ASSIGN_ID);
        String production = login("facebook").getString("openId");
        init();
        assertEquals(SDK.APP_SDK_KEY_SAND, SDK.APP_SDK_KEY);
        assertNotEquals(production, login("facebook").getString("openId"));
        // Without msdk_debug in the config, init throws JSONException.
        assertThrows(JSONException.class, () -> SDK.init("{\"msdk_env_sandbox\":\"true\"}"));
    }

    @Test
    public void loginGivesTokenAndProviderForEachWord() throws Exception {
        init();
        // Each login word maps to a provider name; a word not listed falls back to Garena.
        String[][] words = {{"guest", "Guest"}, {"facebook", "Facebook"}, {"anything", "Garena"}};
        for (String[] word : words) {
            JSONObject result = login(word[0]);
            assertEquals(0, result.getInt("RetCode"));
            assertEquals(word[1], result.getString("provider"));
            // The token is checked to be 32 characters. Expiry is the sign-in time plus
            // TOKEN_LIFETIME_MILLIS, while lastInspectTime is the sign-in time itself, so expiry
            // is the larger of the two.
            assertEquals(32, result.getString("accessToken").length());
            assertTrue(result.getLong("expiryTimestamp") > result.getLong("lastInspectTime"));
            assertEquals(result.getString("openId"), SDK.getOpenId(""));
            assertEquals(result.getString("accessToken"), SDK.getAccessToken(""));
        }
        SDK.loginViaGoogle("");
        assertEquals("Google", last().getString("provider"));
        // The first guest login saves a new UUID in PersistentCache, and later guest logins reuse
        // it, so sourceId stays the same.
        String guest = login("guest").getString("sourceId");
        assertEquals(guest, PersistentCache.getInstance().getGuestId());
        assertEquals(guest, login("guest").getString("sourceId"));
    }

    @Test
    public void loginBeforeInitClosesWithError() throws Exception {
        // An empty key and a null app id act like a call made before init. signIn then sets
        // ERROR_APP_NOT_SET, and no open id or token is kept.
        SDK.APP_SDK_KEY = "";
        SDK.APP_SDK_ASSIGN_ID = null;
        JSONObject result = login("facebook");
        assertEquals(2, result.getInt("RetCode"));
        assertTrue(result.getInt("errorCode") != 0);
        assertEquals("", SDK.getOpenId(""));
        assertEquals("", SDK.getAccessToken(""));
    }

    @Test
    public void autoLoginRestoresTheStoredAccountUntilLogout() throws Exception {
        // Before init, with nothing stored, autoLogin reports 999.
        SDK.autoLogin("");
        assertEquals(999, last().getInt("RetCode"));
        init();
        String openId = login("facebook").getString("openId");
        freshStart();
        SDK.autoLogin("");
        // autoLogin reports the opening RetCode 1 and then success with the open id stored by the
        // earlier facebook login.
        assertEquals(1, messages.get(messages.size() - 2).getInt("RetCode"));
        assertEquals(0, last().getInt("RetCode"));
        assertEquals(openId, last().getString("openId"));
        // logout answers true only while a session exists, so the second call finds none and
        // answers false.
        assertEquals("true", SDK.logout(""));
        assertEquals("false", SDK.logout(""));
        SDK.autoLogin("");
        assertEquals(999, last().getInt("RetCode"));
    }

    @Test
    public void expiredStoredTokenIsRefused() throws Exception {
        init();
        login("guest");
        // Stores an expiry of 1 ms after the epoch. GGPlatform.login then sees the token as
        // expired, clears the session and fails with ERROR_TOKEN_EXPIRED, so the next autoLogin
        // finds nothing.
        activity.getSharedPreferences("gg_login_session", Context.MODE_PRIVATE).edit().putLong("expiry", 1).commit();
        freshStart();
        SDK.autoLogin("");
        assertEquals(2, last().getInt("RetCode"));
        assertTrue(last().getInt("errorCode") != 0);
        SDK.autoLogin("");
        assertEquals(999, last().getInt("RetCode"));
    }

    @Test
    public void deleteGuestDropsTheGuestAccount() throws Exception {
        init();
        String guest = login("guest").getString("sourceId");
        // Sets the guest login flag, so the test can see deleteGuest clear it.
        SharedPreferenceUtil.setLoginAsGuest(activity, true);
        SDK.deleteGuest();
        // The toast names the deleted guest id. GGResetGuest removed the cached id, so the next
        // guest login gets a new UUID.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(guest));
        assertFalse(SharedPreferenceUtil.hasLoginAsGuestBefore(activity));
        assertNotEquals(guest, login("guest").getString("sourceId"));
    }

    @Test
    public void belowApi30GuestLoginWaitsForThePermission() throws Exception {
        init();
        denyStorage();
        SDK.login("guest");
        assertEquals(998, last().getInt("RetCode"));
        // The guest login is held at RetCode 998 until the answer for request 90 arrives; granting
        // it finishes the login.
        assertEquals(90, shadowOf(activity).getLastRequestedPermission().requestCode);
        grantStorage(90);
        assertEquals("Guest", last().getString("provider"));
    }

    @Test
    public void belowApi30DeleteGuestWaitsForThePermission() throws Exception {
        init();
        String guest = login("guest").getString("sourceId");
        denyStorage();
        SDK.deleteGuest();
        // No toast appears until request 91 is answered.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(91, shadowOf(activity).getLastRequestedPermission().requestCode);
        grantStorage(91);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(guest));
    }

    private void grantStorage(int requestCode) {
        shadowOf((Application) activity.getApplicationContext()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Calls the activity's permission callback directly, as the system would after the user
        // answers the prompt.
        activity.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    private void refuseStorage(int requestCode) {
        activity.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
    }

    @Test
    public void belowApi30RefusedGuestLoginGoesOnWithoutAskingAgain() throws Exception {
        init();
        denyStorage();
        SDK.login("guest");
        refuseStorage(90);
        // A refusal does not stop the guest login, and the prompt is not shown again.
        assertEquals("Guest", last().getString("provider"));
    }

    @Test
    public void belowApi30RefusedDeleteGuestGoesOnWithoutAskingAgain() throws Exception {
        init();
        String guest = login("guest").getString("sourceId");
        denyStorage();
        SDK.deleteGuest();
        refuseStorage(91);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(guest));
    }

    @Test
    public void belowApi30RationaleWarnsAndGoesOn() throws Exception {
        init();
        denyStorage();
        // When a rationale is wanted, the login goes on at once and warns with a toast instead of
        // asking.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        login("guest");
        assertEquals("Guest", last().getString("provider"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("External storage not accessible"));
    }

    @Test
    public void guestBindCarriesBothTokens() throws Exception {
        init();
        JSONObject guest = login("guest");
        SDK.startGuestBind("facebook");
        // A known provider gives 10000, with the guest's token and the bind account's own open id.
        // An unsupported provider such as twitter gives 10002.
        assertEquals(10000, last().getInt("RetCode"));
        assertEquals(guest.getString("accessToken"), last().getString("guestToken"));
        assertNotEquals(guest.getString("openId"), last().getString("loginOpenId"));
        SDK.startGuestBind("garena");
        assertTrue(last().has("loginToken"));
        SDK.startGuestBind("twitter");
        assertEquals(10002, last().getInt("RetCode"));

        // A failed bind keeps the guest session. A successful bind drops both the guest id and the
        // session.
        SDK.guestBindFailed("");
        assertEquals(guest.getString("openId"), SDK.getOpenId(""));
        SDK.guestBindSuccess("");
        assertNull(PersistentCache.getInstance().getGuestId());
        assertEquals("", SDK.getOpenId(""));
    }

    @Test
    public void bindWithoutGuestHasNoGuestToken() throws Exception {
        init();
        // Without an earlier guest login, the bind result carries no guestToken.
        SDK.startGuestBind("facebook");
        assertEquals(10000, last().getInt("RetCode"));
        assertFalse(last().has("guestToken"));
    }
}
