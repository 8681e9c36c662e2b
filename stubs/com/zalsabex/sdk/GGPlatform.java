/*
 * Stand-in for the account service (sign-in, guest accounts, binding, sharing), which can't be had
 * here. It signs in locally: the open id and token are computed from the provider, the
 * environment, the app id and key and, for a guest, the guest id kept in PersistentCache. Shares
 * are checked against what was given, not posted anywhere.
 */
package com.zalsabex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.zalsabex.sdk.cache.PersistentCache;
import com.zalsabex.sdk.facebook.FBPostItem;
import com.zalsabex.sdk.helper.Security;
import com.zalsabex.sdk.plugin.GGPluginCallback;
import com.zalsabex.sdk.plugin.GGPluginManager;
import com.zalsabex.sdk.plugin.PluginResult;
import com.ixtefen.pay.android.GGErrorCode;

import java.io.File;
import java.util.UUID;

public class GGPlatform {

    public static final int ERROR_APP_NOT_SET = 1001;
    public static final int ERROR_TOKEN_EXPIRED = 1002;
    public static final int ERROR_NO_PERMISSION = 1003;
    public static final long TOKEN_LIFETIME_MILLIS = 30L * 24 * 60 * 60 * 1000;
    private static final String TAG = "GGPlatform";

    private static SDKConstants.GGEnvironment environment = SDKConstants.GGEnvironment.PRODUCTION;
    private static boolean debugLog;
    private static String appId;
    private static GGLoginSession pendingSession;

    public static void GGSetEnvironment(SDKConstants.GGEnvironment env) {
        environment = env;
    }

    public static void GGEnableDebugLog() {
        debugLog = true;
    }

    public static void initialize(Activity activity) {
        GGLoginSession.setContext(activity);
    }

    /**
     * The session that the next login opens.
     */
    public static void initialize(GGLoginSession session) {
        pendingSession = session;
    }

    public static void setAppId(String id) {
        appId = id;
    }

    public static boolean getLastLoginSession(Context context) {
        return GGLoginSession.restoreSession(context);
    }

    /**
     * Opens the session given to initialize, or else checks the current one again. A session that
     * gets a token becomes current; one that fails leaves no current session.
     */
    public static void login(Context context, GGLoginSession.SessionCallback callback) {
        GGLoginSession session = pendingSession != null ? pendingSession : GGLoginSession.getCurrentSession();
        pendingSession = null;
        session.setOpening();
        callback.onSessionProcessed(session, null);
        if (session.getTokenValue() != null) {
            GGLoginSession.TokenValue old = session.getTokenValue();
            if (old.getExpiryTimestamp() < System.currentTimeMillis()) {
                GGLoginSession.clearSession();
                session.setError(ERROR_TOKEN_EXPIRED);
            } else {
                session.setToken(new GGLoginSession.TokenValue(old.getAuthToken(), old.getOpenId(),
                        old.getExpiryTimestamp(), System.currentTimeMillis()), session.getSourceId());
                GGLoginSession.setCurrentSession(session);
            }
        } else if (signIn(session)) {
            GGLoginSession.setCurrentSession(session);
        }
        callback.onSessionProcessed(session, null);
    }

    /**
     * Gives the session a token, or an error when the app is not set or the provider refuses.
     */
    private static boolean signIn(GGLoginSession session) {
        if (TextUtils.isEmpty(session.getApplicationId()) || TextUtils.isEmpty(session.getApplicationKey())) {
            session.setError(ERROR_APP_NOT_SET);
            return false;
        }
        GGLoginSession.SessionProvider provider = session.getSessionProvider();
        if (provider == GGLoginSession.SessionProvider.FACEBOOK
                && !SDKConstants.getFacebookLoginPermissions().contains("public_profile")) {
            session.setError(ERROR_NO_PERMISSION);
            return false;
        }
        String account = provider.name();
        if (provider == GGLoginSession.SessionProvider.GUEST) {
            account = PersistentCache.getInstance().getGuestId();
            if (account == null) {
                account = UUID.randomUUID().toString();
                PersistentCache.getInstance().saveGuestId(account);
            }
        }
        String openId = Security.md5(environment + "#" + session.getApplicationId() + "#" + account);
        long now = System.currentTimeMillis();
        String token = Security.md5(openId + "#" + session.getApplicationKey() + "#" + now);
        session.setToken(new GGLoginSession.TokenValue(token, openId, now + TOKEN_LIFETIME_MILLIS, now), account);
        if (debugLog) {
            Log.d(TAG, "signed in " + provider + " as " + openId);
        }
        return true;
    }

    /**
     * Drops the stored guest account (and its session, when current) and returns its id.
     */
    public static String GGResetGuest(Context context) {
        String guestId = PersistentCache.getInstance().getGuestId();
        PersistentCache.getInstance().deleteGuestInfo();
        GGLoginSession current = GGLoginSession.getCurrentSession();
        if (current != null && current.getSessionProvider() == GGLoginSession.SessionProvider.GUEST) {
            GGLoginSession.clearSession();
        }
        return guestId;
    }

    public static void initializeForBind(GGLoginSession session) {
        GGLoginSession.setThirdPartySession(session);
    }

    /**
     * Signs the bind session in without making it current; with no bind session the callback gets
     * an empty session without a token.
     */
    public static void GGGetSessionForBind(Context context, GGLoginSession.SessionCallback callback) {
        GGLoginSession session = GGLoginSession.getThirdPartySession();
        if (session == null) {
            session = new GGLoginSession.Builder(context).build();
        } else {
            signIn(session);
        }
        callback.onSessionProcessed(session, null);
    }

    public static void GGShareToFacebook(Context context, FBPostItem item, GGPluginCallback<PluginResult> callback) {
        callback.onPluginResult(shareResult("facebook.share", item.data != null && item.data.length > 0,
                "no picture to post"));
    }

    /**
     * Posts only for this platform's app id (setAppId) and a picture file that exists.
     */
    public static void GGSendMediaToSession(Context context, GGPhotoShare share, GGPluginCallback<PluginResult> callback) {
        callback.onPluginResult(shareResult("session.share", String.valueOf(share.appId).equals(appId) && new File(share.picPath).isFile(),
                "picture " + share.picPath + " not found"));
    }

    private static PluginResult shareResult(String source, boolean posted, String error) {
        PluginResult result = new PluginResult();
        result.source = source;
        result.flag = posted ? 0 : GGErrorCode.ERROR.getCode();
        result.message = posted ? "posted" : error;
        result.status = posted ? 1 : 0;
        return result;
    }

    public static void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        GGPluginManager.getInstance().handleActivityResult(activity, requestCode, resultCode, data);
    }
}
