/*
 * Connects a host app that calls static methods with JSON strings to login, payment, sharing and
 * AppsFlyer event services, and sends most results back later through SDKListener.handleMessage as
 * a channel name plus a JSON string. setup must run first, because every call uses the stored
 * Activity and listener. init then chooses the environment and app key, and login, autoLogin or
 * startGuestBind open a session. charge, shareGame and getAccessToken read the current session. A
 * purchase runs as a chain: charge stores the item, server and role in static fields,
 * paymentResponseCallback picks the matching item and starts payment, and mPayResponseCallback
 * reports the outcome. The host must forward onActivityResult and onRequestPermissionsResult so
 * that the login, payment and permission flows can finish.
 */
package com.jaldavel.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.zalsabex.sdk.AuthMode;
import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.GGPhotoShare;
import com.zalsabex.sdk.GGPlatform;
import com.zalsabex.sdk.SDKConstants;
import com.zalsabex.sdk.SessionStatus;
import com.zalsabex.sdk.cache.PersistentCache;
import com.zalsabex.sdk.facebook.FBPostItem;
import com.zalsabex.sdk.helper.Helper;
import com.zalsabex.sdk.plugin.GGPluginCallback;
import com.zalsabex.sdk.plugin.PluginResult;
import com.ixtefen.pay.android.GGAndroidPaymentPlatform;
import com.ixtefen.pay.android.GGPayResponseCallback;
import com.ixtefen.pay.android.GoogleIapInventoryScanCallback;
import com.ixtefen.pay.android.data.GGPayment;
import com.ixtefen.pay.android.data.TransactionInfo;
import com.ixtefen.pay.android.data.TransactionStatus;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A static facade: the state lives in static fields, so every caller in the process shares one
 * Activity, one listener and one set of payment parameters.
 */
public class SDK {

    /**
     * Passed to AppsFlyerLib.init in init() before start() is called.
     */
    public static final String DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";

    public static final String PUSH_APP_KEY = "YOUR_PUSH_APP_KEY";
    public static final String PUSH_POST_KEY = "YOUR_PUSH_POST_KEY";

    /**
     * Holds the value "201069", which nothing in this class reads.
     */
    private static final String GOOGLE_PROVIDER_ID = "201069";

    private static SDK mSDK;
    /**
     * The Activity given to setup. Platform calls, toasts, permission checks and runOnUiThread all
     * use it, so calling anything before setup leaves this null.
     */
    private static Activity context;
    /**
     * Receives every asynchronous result. It is read inside callbacks without a null check, so
     * setup must have run before any login, charge or share call.
     */
    private static SDKListener mListener;
    private static String SDKTAG = "TKWSDK";

    /**
     * The key text "RetCode" is what the receiving side reads.
     */
    private static final String RETCODE_KEY = "RetCode";
    public static final int LOCAL_NOTIFICATION_ID = 11281;
    public static final int LOCAL_NOTIFICATION_ID_2 = 11282;

    /**
     * Sandbox APP_SDK_KEY
     */
    public static final String APP_SDK_KEY_SAND = "YOUR_SANDBOX_APP_SDK_KEY";
    /**
     * prod APP_SDK_KEY
     */
    public static final String APP_SDK_KEY_PROD = "YOUR_PRODUCTION_APP_SDK_KEY";
    /**
     * Null until init fills it from Helper.getIntegerAppId(context). The login builders, both
     * payment builders and the inventory scan pass it, and shareGameGarena parses it as an int.
     */
    public static String APP_SDK_ASSIGN_ID;

    /**
     * Empty until init copies either APP_SDK_KEY_SAND or APP_SDK_KEY_PROD into it; every
     * GGLoginSession builder here passes this value.
     */
    public static String APP_SDK_KEY = "";

    /**
     * Public and mutable; charge and the payment-channel callback set it on their builders only
     * when it is not null.
     */
    public static Locale GAME_LOCALE = new Locale("vi","VN");

    /**
     * Starts true, so messages logged before init (including init's own first line) follow the
     * debug branch of Log.
     */
    private static boolean IsDebug = true;
    /**
     * The item id, role and server of the purchase in progress. charge writes them and
     * paymentResponseCallback reads them later; "" and -1 mean nothing has been set.
     */
    private static String payItemId = "";
    private static int payRoleId = -1;
    private static int payServerId = -1;

    /**
     * Stores the Activity and listener that all later calls use; a second call replaces both for
     * every user of this class.
     */
    public static void setup(Activity activity, SDKListener listener) {
        context = activity;
        mListener = listener;
    }

    /**
     * In this class the first argument always carries a channel name ("login", "charge" or
     * "share"), despite its parameter name. The second argument is the JSON result for that
     * channel.
     */
    public interface SDKListener {
        void handleMessage(String errMessage, String retMessage);
    }

    /*
     * SDK app init param
     */
    public static String init(String msg) throws JSONException {
        Log("init:", null);
        // Both keys must be present: getString throws JSONException for a missing key, and it does
        // so before any environment is set.
        JSONObject param = new JSONObject(msg);
        String msdk_env = param.getString("msdk_env_sandbox");
        String msdk_debug = param.getString("msdk_debug");
        // Only the exact string "true" selects the sandbox. For example "True" or "1" falls to the
        // else branch, which sets the production environment and production key on both platforms.
        if (msdk_env.equals("true")) {
            GGPlatform.GGSetEnvironment(SDKConstants.GGEnvironment.TEST);
            GGAndroidPaymentPlatform.GGSetEnvironment(SDKConstants.GGEnvironment.TEST);
            Log("init: TEST env", null);
            APP_SDK_KEY = APP_SDK_KEY_SAND;
        } else {
            GGPlatform.GGSetEnvironment(SDKConstants.GGEnvironment.PRODUCTION);
            GGAndroidPaymentPlatform.GGSetEnvironment(SDKConstants.GGEnvironment.PRODUCTION);
            Log("init: PRODUCTION env", null);
            APP_SDK_KEY = APP_SDK_KEY_PROD;
        }
        // The debug branch turns on debug logging for both libraries; the else branch only clears
        // IsDebug and does not turn their logging off.
        if (msdk_debug.equals("true")) {
            GGPlatform.GGEnableDebugLog();
            AppsFlyerLib.getInstance().setDebugLog(true);
            IsDebug = true;
            Log("init: msdk_debug true", null);
        } else {
            IsDebug = false;
            Log("init: msdk_debug false", null);
        }
        // Derived before the setAppId call below, which reads it; any later login or payment
        // builder also depends on this assignment.
        APP_SDK_ASSIGN_ID = Helper.getIntegerAppId(context).toString();
        List<String> permissions = Arrays.asList("public_profile", "email");
        SDKConstants.setFacebookLoginPermissions(permissions);
        // initialize runs before setAppId, so the platform is set up with the context before it
        // receives the app id.
        GGPlatform.initialize(context);
        GGPlatform.setAppId(APP_SDK_ASSIGN_ID);

        // AppsFlyer has to be initialised with the key before start is called on the same
        // instance.
        AppsFlyerLib.getInstance().init(DEV_KEY, null, context);
        AppsFlyerLib.getInstance().start(context);
        return "";
    }

    /**
     * Converts a session update into a "login" message. OPENING gives RetCode 1, TOKEN_AVAILABLE
     * gives 0 with token fields, and CLOSED or CLOSED_WITH_ERROR gives 2 with errorCode. Any other
     * status without an exception sends nothing. When an exception is set and the status is not
     * OPENING, only a toast is shown. Each message also carries the raw status under "ss".
     */
    private static void onSessionProcessed(GGLoginSession session, Exception exception) throws JSONException {
        Log("onSessionProcessed", null);
        JSONObject result = new JSONObject();
        result.put("ss", session.getSessionStatus());
        // OPENING is tested before the exception, so an opening session is reported as RetCode 1
        // even when an exception came with it.
        if (session.getSessionStatus() == SessionStatus.OPENING) {
            // game set view, like button show "Loading"
            Log("opening new session", null);
            result.put(RETCODE_KEY, 1);
            mListener.handleMessage("login", result.toString());
        } else if (exception == null) {
            if (session.getSessionStatus() == SessionStatus.TOKEN_AVAILABLE) {
                // show user info
                String token = session.getTokenValue().getAuthToken();
                result.put(RETCODE_KEY, 0);
                result.put("accessToken", token);
                result.put("openId", session.getOpenId());
                result.put("sourceId", session.getSourceId());
                result.put("expiryTimestamp", session.getTokenValue().getExpiryTimestamp());
                result.put("lastInspectTime", session.getTokenValue().getLastInspectTime());
                // Maps the session provider to a display name; a provider outside these four gives
                // an empty string.
                result.put("provider", (session.getSessionProvider() == GGLoginSession.SessionProvider.GARENA ? "Garena" :
                        session.getSessionProvider() == GGLoginSession.SessionProvider.FACEBOOK ? "Facebook" :
                                session.getSessionProvider() == GGLoginSession.SessionProvider.GUEST ? "Guest" :
                                        session.getSessionProvider() == GGLoginSession.SessionProvider.GOOGLE ? "Google" : ""));
                mListener.handleMessage("login", result.toString());
            } else if (session.getSessionStatus() == SessionStatus.CLOSED_WITH_ERROR
                    || session.getSessionStatus() == SessionStatus.CLOSED) {
                // fail to login, update view
                result.put(RETCODE_KEY, 2);
                result.put("errorCode", session.getErrorCode());
                mListener.handleMessage("login", result.toString());
            }
        } else {
            // show error message
            Toast.makeText(context, "Exception" + exception.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * msg is ignored. When getLastLoginSession finds a stored session, the result comes later
     * through the callback. Otherwise RetCode 999 is sent at once, which tells the host to show
     * its own login choices.
     */
    public static String autoLogin(String msg) throws JSONException {
        Log("autoLogin", null);
        if (GGPlatform.getLastLoginSession(context)) {
            Log("autoLogin verify existing token", null);
            GGPlatform.login(context, new GGLoginSession.SessionCallback() {
                @Override
                public void onSessionProcessed(GGLoginSession session, Exception e) {
                    try {
                        SDK.onSessionProcessed(session, e);
                    } catch (Exception ex) {
                        Log.e(SDKTAG, "autoLogin:" + ex.getMessage());
                    }
                }
            });
        } else {
            // Garena token is not verified yet. Show your own login button
            Log("autoLogin show your login page", null);
            JSONObject result = new JSONObject();
            result.put(RETCODE_KEY, 999);
            mListener.handleMessage("login", result.toString());
        }
        return "";
    }

    /**
     * "guest" and "facebook" select those providers, and any other string keeps the default GARENA
     * provider. For example, login("google") does not use Google; loginViaGoogle does.
     */
    public static String login(String provider) throws JSONException {
        Log("loginViaGarena", "loginViaGarena:" + provider);
        GGLoginSession.SessionProvider sdkProvider = GGLoginSession.SessionProvider.GARENA;
        if (provider.equals("guest")) {
            Log("loginViaGarena guest", null);
            sdkProvider = GGLoginSession.SessionProvider.GUEST;
            // The session is cleared before the permission check, so an earlier session is already
            // gone even when the 998 path below returns early.
            GGLoginSession.clearSession();
            // When a permission dialog is started, the host gets RetCode 998 and the login stops
            // here. onRequestPermissionsResult later calls login("guest") again.
            if (!requestExternalStoragePermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_GUEST_LOGIN)) {
                JSONObject result = new JSONObject();result.put(RETCODE_KEY, 998);
                mListener.handleMessage("login", result.toString());
                return "";
            }

        } else if (provider.equals("facebook")) {
            sdkProvider = GGLoginSession.SessionProvider.FACEBOOK;
        }

        GGLoginSession session = new GGLoginSession.Builder(context)
                .setApplicationId(APP_SDK_ASSIGN_ID)
                .setApplicationKey(APP_SDK_KEY)
                .setAuthMode(AuthMode.LEGACY_ENABLED)
                .setSessionProvider(sdkProvider)
                .build();
        // The session has to be installed with initialize before login, so that GGPlatform.login
        // runs with this builder's provider and keys.
        GGPlatform.initialize(session);
        GGPlatform.login(context, new GGLoginSession.SessionCallback() {
            @Override
            public void onSessionProcessed(GGLoginSession session, Exception e) {
                try {
                    SDK.onSessionProcessed(session, e);
                } catch (Exception ex) {
                    Log.e(SDKTAG, "loginViaGarena:" + ex.getMessage());
                }
            }
        });


        return "";
    }

    /**
     * msg is only logged. The request code set below comes back through onActivityResult; it
     * differs from PAYMENT_REQUEST_ID, so it is routed to GGPlatform.handleActivityResult.
     */
    public static String loginViaGoogle(String msg) throws JSONException {
        Log("loginViaGoogle", "loginViaGoogle:" + msg);
        GGLoginSession session = new GGLoginSession.Builder(context)
                .setApplicationId(APP_SDK_ASSIGN_ID)
                .setApplicationKey(APP_SDK_KEY)
                .setAuthMode(AuthMode.LEGACY_ENABLED)
                .setSessionProvider(GGLoginSession.SessionProvider.GOOGLE)
                .setRequestCode(56230)
                .build();
        GGPlatform.initialize(session);
        GGPlatform.login(context, new GGLoginSession.SessionCallback() {
            @Override
            public void onSessionProcessed(GGLoginSession session, Exception e) {
                try {
                    SDK.onSessionProcessed(session, e);
                } catch (Exception ex) {
                    Log.e(SDKTAG, "loginViaGoogle:" + ex.getMessage());
                }
            }
        });
        return "";
    }

    public static String deleteGuest() {
        // When a permission dialog is started this does nothing yet; onRequestPermissionsResult
        // calls deleteGuest again once the user answers.
        if (requestExternalStoragePermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_DELETE_GUEST)) {
            final String deletedGuestId = GGPlatform.GGResetGuest(context);

            // After the reset, the stored guest-login flag is cleared.
            SharedPreferenceUtil.setLoginAsGuest(context, false);
            Toast.makeText(context, "guest " + deletedGuestId + " has been deleted from client", Toast.LENGTH_SHORT).show();
        }
        return "";
    }

    /**
     * Clears the previous purchase, so that a charge whose message fails to parse cannot reuse the
     * old item, role or server.
     */
    private static void resetPayParams() {
        payItemId = "";
        payRoleId = -1;
        payServerId = -1;
    }

    /**
     * Needs a current session with a token, because the builder reads openId, token and platform
     * from it. For example, {"serverId":3,"roleId":7,"goodsID":"d100"} stores those three values
     * and asks for the channel list, and paymentResponseCallback receives the answer.
     */
    public static String charge(String msg) throws JSONException {
        resetPayParams();
        GGPayment.GGPaymentBuilder paymentBuilder = new GGPayment.GGPaymentBuilder();
        paymentBuilder.setAppId(APP_SDK_ASSIGN_ID)
                .setBuyerId(GGLoginSession.getCurrentSession().getTokenValue().getOpenId())
                .setToken(GGLoginSession.getCurrentSession().getTokenValue().getAuthToken())
                .setPlatform(GGLoginSession.getCurrentSession().getPlatform())
                .setVirtualCurrencyName("Diamond")
                .setConvertGooglePlayPrices(true);
        Locale locale = SDK.GAME_LOCALE;
        if (locale != null) {
            paymentBuilder.setLocale(locale);
        }
        // Parsing happens after the reset, so a bad or incomplete msg throws here with all pay
        // parameters cleared and no channel request made.
        JSONObject param = new JSONObject(msg);
        payServerId = param.getInt("serverId");
        payRoleId = param.getInt("roleId");
        payItemId = param.getString("goodsID");
        // This builder has no server or role. Those values reach the purchase through the static
        // fields that paymentResponseCallback reads.
        GGAndroidPaymentPlatform.getPaymentChannelList(context, paymentBuilder.build(), paymentResponseCallback);
        return "";
    }

    public static String logout(String msg) {
        // Returns the result of clearSession as text; msg is ignored.
        return String.valueOf(GGLoginSession.clearSession());
    }

    /**
     * Copies each key of "eventData" into a flat map, unchanged in type. For example,
     * {"eventName":"e","eventData":{"level":3,"info":{"a":1}}} sends level=3 and info as a
     * JSONObject. A missing key throws before anything is sent.
     */
    public static String trackCustomEvent(String msg) throws JSONException {
        JSONObject data_json = new JSONObject(msg);
        HashMap eventValues = new HashMap();
        //ex eventName = af_level_achieved
        String eventName = data_json.getString("eventName");
        JSONObject eventParams = data_json.getJSONObject("eventData");
        Iterator keyIterator = eventParams.keys();
        while(keyIterator.hasNext()) {
            String key = (String)keyIterator.next();
            Object value = eventParams.get(key);
            eventValues.put(key, value);
        }
        Log("trackCustomEvent", "trackCustomEvent："+eventName+"|"+eventValues.toString());
        // AppsFlyer reports the send result to mLogEventListener, which only logs it; the host
        // gets no message for events.
        AppsFlyerLib.getInstance().logEvent(context, eventName, eventValues, mLogEventListener);
        return "";
    }

    /**
     * "mediaTag" fills both title and content, and "messageExt" is passed as the app id. All six
     * keys must exist, or getString throws before anything is shared.
     */
    public static String shareGameFacebook(String msg) throws JSONException {
        JSONObject data_json = new JSONObject(msg);
        String sharePlat = data_json.getString("sharePlat");
        String picUrl = data_json.getString("picUrl");
        String title = data_json.getString("mediaTag");
        String contentText = data_json.getString("mediaTag");
        String appID = data_json.getString("messageExt");
        String shareUrl = data_json.getString("link");
        FBPostItem fbPostItem = new FBPostItem(title, contentText, appID, shareUrl);
        Bitmap bitmap = BitmapFactory.decodeFile(picUrl);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The picture is re-encoded as JPEG at quality 100 before posting, so the post carries
        // these bytes, not the original file. An unreadable picture leaves the item without data.
        if (bitmap != null) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            fbPostItem.data = stream.toByteArray();
        }
        // The callback always sends a "share" message. If a put fails, the stack trace is printed
        // and the fields added so far are still sent.
        GGPlatform.GGShareToFacebook(SDK.context, fbPostItem, new GGPluginCallback<PluginResult>() {
            @Override
            public void onPluginResult(PluginResult result) {
                JSONObject cbResult = new JSONObject();
                try {
                    cbResult.put("source", result.source);
                    cbResult.put("flag", result.flag);
                    cbResult.put("message", result.message);
                    cbResult.put("status", String.valueOf(result.status));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mListener.handleMessage("share", cbResult.toString());
            }
        });
        return "";
    }

    public static String shareGameGarena(String msg) throws JSONException {
        JSONObject data_json = new JSONObject(msg);
        String sharePlat = data_json.getString("sharePlat");
        String picUrl = data_json.getString("picUrl");
        String mediaTag = data_json.getString("mediaTag");
        String messageExt = data_json.getString("messageExt");
        Log("shareGameGarena luada："+data_json+"_"+sharePlat,"shareData");

        // Integer.parseInt throws NumberFormatException when APP_SDK_ASSIGN_ID is null or not
        // numeric, for example when init has not run.
        GGPhotoShare.Builder builder = new GGPhotoShare.Builder(0, picUrl, Integer.parseInt(APP_SDK_ASSIGN_ID));
        builder.setMediaTag(mediaTag);
        builder.setMessageAction("");
        builder.setMessageExt(messageExt);
        GGPlatform.GGSendMediaToSession(context, builder.build(), new GGPluginCallback<PluginResult>() {
            @Override
            public void onPluginResult(PluginResult result) {
                JSONObject cbResult = new JSONObject();
                try {
                    cbResult.put("source", result.source);
                    cbResult.put("flag", result.flag);
                    cbResult.put("message", result.message);
                    cbResult.put("status", String.valueOf(result.status));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mListener.handleMessage("share", cbResult.toString());
            }
        });

        return "";
    }

    /**
     * Picks the share path from the current session's provider. GUEST and GOOGLE sessions share
     * nothing and send no message, but "" is still returned.
     */
    public static String shareGame(String msg) throws JSONException {
        GGLoginSession currentSession = GGLoginSession.getCurrentSession();
        if(currentSession.getSessionProvider() == GGLoginSession.SessionProvider.FACEBOOK){
            shareGameFacebook(msg);
        }else if(currentSession.getSessionProvider() == GGLoginSession.SessionProvider.GARENA){
            shareGameGarena(msg);
        }
        return "";
    }

    public static String guestBindFailed(String msg) {
        // Drops the third-party session opened for binding; msg is ignored.
        GGLoginSession.clearThirdPartySession(null);
        return "";
    }

    public static String guestBindSuccess(String msg) {
        // Deletes the cached guest info before the guest is reset, so that neither store still
        // holds the bound guest.
        PersistentCache.getInstance().deleteGuestInfo();
        GGPlatform.GGResetGuest(context);
        return "";
    }

    /**
     * Opens a second session for "garena" or "facebook" through initializeForBind, without going
     * through login. Its callback sends on the "login" channel with RetCode 10000 and both tokens,
     * or 10002 when no token came back.
     */
    public static String startGuestBind(final String provider) throws JSONException {
        GGLoginSession session = null;
        if (provider.equals("garena")) {
            session = new GGLoginSession.Builder(context)
                    .setApplicationId(APP_SDK_ASSIGN_ID)
                    .setApplicationKey(APP_SDK_KEY)
                    .setAuthMode(AuthMode.LEGACY_ENABLED)
                    .setSessionProvider(GGLoginSession.SessionProvider.GARENA)
                    .setRequestCode(56300)
                    .build();
        } else if (provider.equals("facebook")) {
            session = new GGLoginSession.Builder(context)
                    .setApplicationId(APP_SDK_ASSIGN_ID)
                    .setApplicationKey(APP_SDK_KEY)
                    .setAuthMode(AuthMode.LEGACY_ENABLED)
                    .setSessionProvider(GGLoginSession.SessionProvider.FACEBOOK)
                    .setRequestCode(56300)
                    .build();
        }

        GGPlatform.initializeForBind(session);
        GGPlatform.GGGetSessionForBind(context, new GGLoginSession.SessionCallback() {
            @Override
            public void onSessionProcessed(GGLoginSession session, Exception e) {
                JSONObject result = new JSONObject();
                try {
                    if (session.getTokenValue() == null) {
                        result.put(RETCODE_KEY, 10002);
                    } else {
                        result.put(RETCODE_KEY, 10000);
                        result.put("loginToken", session.getTokenValue().getAuthToken());
                        result.put("loginOpenId", session.getOpenId());

                        // The guest token comes from the current session and not from the bind
                        // session, so the host receives both tokens in one message. An exception
                        // here is printed, and the message goes out without the fields that were
                        // not yet added.
                        result.put("guestToken", GGLoginSession.getCurrentSession().getTokenValue().getAuthToken());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                Log("startGuestBind onSessionProcessed", "startGuestBind onSessionProcessed:" + result.toString());
                mListener.handleMessage("login", result.toString());
            }
        });
        return "";
    }

    public static String getOpenId(String msg) {
        // Returns "" when no session exists, so the host cannot tell "no session" apart from an
        // empty open id.
        GGLoginSession currentSession = GGLoginSession.getCurrentSession();
        if(currentSession!=null){
            return currentSession.getOpenId();
        }
        return "";
    }

    public static String getAccessToken(String msg) {
        GGLoginSession currentSession = GGLoginSession.getCurrentSession();
        if(currentSession!=null){
            return currentSession.getTokenValue().getAuthToken();
        }
        return "";
    }

    /**
     * Returns "" at once, and the scan runs later on the UI thread. If the JSON lacks a key, the
     * stack trace is printed and the scan is skipped. Results are only logged and never sent to
     * the listener.
     */
    public static String scanGoogleInAppPurchaseInventory(final String msg) throws JSONException{
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String token ="";
                int serverId = -1;
                int roleId = -1;
                try {
                    JSONObject data_json = new JSONObject(msg);
                     token = data_json.getString("token");
                     serverId = data_json.getInt("serverId");
                     roleId = data_json.getInt("roleId");
                }catch (JSONException e){
                    e.printStackTrace();
                    return;
                }
                Log("scanGoogleInAppPurchaseInventory", "scanGoogleInAppPurchaseInventory:\t" + token + "\t" + serverId);
                GGAndroidPaymentPlatform.scanGoogleInAppPurchaseInventory(SDK.context, APP_SDK_ASSIGN_ID, token, serverId, roleId, new GoogleIapInventoryScanCallback() {
                    @Override
                    public void onResult(List<Result> results) {
                        if (results.isEmpty()) {
                            Log("scanGoogleInAppPurchaseInventory no item found", null);
                        } else {
                            for (Result result : results) {
                                if (result.success) {
                                    Log("scanGoogleInAppPurchaseInventory processedItemResults success:" + result.item.getItemName(), null);
                                } else {
                                    Log("scanGoogleInAppPurchaseInventory processedItemResults failure:" + result.item.getItemName(), null);
                                }
                            }
                        }
                    }

                });
            }
        });
        return "";
    }

    /**
     * Sends the final purchase result on "charge" with the numeric status, the app points and the
     * transaction id. Statuses whose value is at or above CLOSED_WITH_ERROR are also logged as
     * errors.
     */
    private static GGPayResponseCallback mPayResponseCallback = new GGPayResponseCallback() {
        @Override
        public void onPaymentProcessed(TransactionStatus resultCode, Exception error,
                                       TransactionInfo transactionInfo) {
            // The comparison uses the numeric values, so every status ordered at or past
            // CLOSED_WITH_ERROR counts as an error, not just that one.
            if (resultCode.getValue() >= TransactionStatus.CLOSED_WITH_ERROR.getValue()) {
                Log.e(SDKTAG, "mPayResponseCallback Error: " + error.getMessage());
            }
            JSONObject retJson = new JSONObject();
            try {
                retJson.put("status", resultCode.getValue());
                retJson.put("points", transactionInfo.getAppPoints());
                retJson.put("txn_id", transactionInfo.getTransactionId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log("payCallBack do start", "payCallBack do start" + retJson.toString());
            mListener.handleMessage("charge",retJson.toString());
        }
    };

    /**
     * Handles the channel list requested by charge. -10001 means no channels, -10003 means an
     * exception, and -10002 means goodsID was not found in the first channel. Otherwise it starts
     * the purchase with the matching item.
     */
    private static GGAndroidPaymentPlatform.GGPaymentOptionsCallback paymentResponseCallback =
            new GGAndroidPaymentPlatform.GGPaymentOptionsCallback() {
                @Override
                public void onResultObtained(final List<GGPayment.PaymentChannel> channelList, Exception exception) {
                    // The three checks are separate ifs, so an empty list together with an
                    // exception sends both -10001 and -10003.
                    if (channelList == null || channelList.size() == 0) {
                        JSONObject retJson = new JSONObject();
                        try {
                            retJson.put("status", -10001);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Log("paymentResponseCallback channelList is null","");
                        mListener.handleMessage("charge",retJson.toString());
                    }
                    if (exception != null) {
                        JSONObject retJson = new JSONObject();
                        try {
                            retJson.put("status", -10003);
                            retJson.put("exception", exception.getMessage());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Log("paymentResponseCallback exception","paymentResponseCallback exception" + exception.getMessage());
                        mListener.handleMessage("charge",retJson.toString());
                    }
                    // The purchase goes ahead only when no exception was set and at least one
                    // channel exists.
                    if (exception == null && channelList != null && channelList.size() > 0) {
                        Log("get channels Fetched channels Success !", null);
                        for (GGPayment.PaymentChannel channel : channelList) {
                            Log("Channel info details:", "Channel info details:"+String.format("Id: %s, Desc: %s, No of items: %s",
                                    channel.getChannelId(), channel.getDescription(), channel.getItems().size()));
                        }
                        // Only the first channel is searched; an item that is offered only by a
                        // later channel ends in -10002.
                        GGPayment.PaymentChannel firstChannel = channelList.get(0);
                        Log("get denominationsFetched denominations of first channel!", null);
                        GGPayment.Denomination selectedDenom = null;
                        for (GGPayment.Denomination den : firstChannel.getItems()) {
                            Log("denominations info", "denominations info:\t"+String.format(
                                    "Id: %s, Name: %s, Price: %s, Value: %d, PriceCode = %s",
                                    den.getItemId(), den.getName(), den.getPrice(),
                                    den.getAppPoints(), den.priceCode));
                            // The loop has no break, so the last match wins. For example, if
                            // payItemId is "d100" and the items are "d50" and "d100", the "d100"
                            // item is selected.
                            if(den.getItemId().equals(payItemId)){
                                selectedDenom = den;
                            }
                        }
                        if(selectedDenom==null){
                            JSONObject retJson = new JSONObject();
                            try {
                                retJson.put("status", -10002);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Log("paymentResponseCallback selectedDenom is null","");
                            mListener.handleMessage("charge",retJson.toString());
                            return;
                        }

                        // A new builder is needed because this purchase also has to carry the
                        // server and role that charge stored.
                        GGPayment.GGPaymentBuilder paymentBuilder = new GGPayment.GGPaymentBuilder();
                        paymentBuilder.setAppId(APP_SDK_ASSIGN_ID)
                                .setBuyerId(GGLoginSession.getCurrentSession().getTokenValue().getOpenId())
                                .setToken(GGLoginSession.getCurrentSession().getTokenValue().getAuthToken())
                                .setServerId(payServerId).setRoleId(payRoleId)
                                .setIsOfferPersonalized(false)
                                .setPlatform(GGLoginSession.getCurrentSession().getPlatform())
                                .setVirtualCurrencyName("Diamond");

                        if (SDK.GAME_LOCALE != null) {
                            paymentBuilder.setLocale(SDK.GAME_LOCALE);
                        }
                        Log("GGPayment builder build end", null);

                        Log("first channel base info", "first channel base info"+String.format("Buying item %s of channel %s", selectedDenom.getName(), firstChannel.getName()));
                        // The purchase's activity result returns with PAYMENT_REQUEST_ID, which
                        // onActivityResult hands to GGAndroidPaymentPlatform, and the outcome then
                        // reaches mPayResponseCallback.
                        GGAndroidPaymentPlatform.processPaymentWithChannelItem (SDK.context,
                                paymentBuilder.build(),mPayResponseCallback,selectedDenom ,firstChannel.getChannelId(), SDK.PAYMENT_REQUEST_ID);
                    }
                }
            };

    /**
     * In debug mode, a non-empty debug text is logged at debug level; otherwise msg is logged at
     * info level. Outside debug mode only a non-empty msg is logged. For example, Log("a", "b")
     * logs "b" in debug mode and "a" otherwise, and Log("", "b") logs nothing outside debug mode.
     */
    public static void Log(String msg,String debug){
        if(IsDebug){
            if(debug!=null&&!debug.isEmpty()){
                Log.d(SDKTAG, debug);
            }else {
                Log.i(SDKTAG, msg);
            }
        }else{
            if(msg!=null&&!msg.isEmpty()){
                Log.i(SDKTAG, msg);
            }
        }
    }

    /**
     * These lifecycle hooks are empty; of the forwarding methods, only onActivityResult and
     * onRequestPermissionsResult do any work here.
     */
    public static void onStart() {
    }

    public static void onResume() {
    }

    public static void onRestart() {
    }

    public static void onCreate() {
    }

    public static void onStop() {
    }

    public static void onDestroy() {
    }

    public static void onWindowFocusChanged(boolean hasFocus) {
    }

    /**
     * Routes by request code: PAYMENT_REQUEST_ID goes to the payment platform, and every other
     * code, including the login request codes, goes to GGPlatform.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == PAYMENT_REQUEST_ID) {
            GGAndroidPaymentPlatform.onActivityResult(data);
        } else {
            GGPlatform.handleActivityResult(
                    activity,
                    requestCode, resultCode, data);
        }
    }

    public static void onNewIntent(Intent intent) {
    }

    public static void onPause() {
    }

    /**
     * Mark: Permission
     */

    public static final int PAYMENT_REQUEST_ID = 4658; // Request code for handling of GooglePlay activity response

    /**
     * Each request code ties a permission result to the action that asked for it, and it also
     * selects the toast text.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_GUEST_LOGIN = 90;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_DELETE_GUEST = 91;
    /**
     * Set after the first denial and never cleared in this class. From then on,
     * requestExternalStoragePermission shows the toast and returns true rather than asking again.
     */
    private static boolean externalStorageDenied = false;

    /**
     * Returns false only when a system permission dialog was started; the caller must then stop
     * and wait for onRequestPermissionsResult. From API 30 on, or when already granted, it returns
     * true. When a rationale is due, or the permission was denied before, it shows the toast and
     * also returns true, so the caller goes on without the permission.
     */
    private static boolean requestExternalStoragePermission(int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return true;
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (externalStorageDenied || ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Manually handled by showExternalStorageUnavailToast
                showExternalStorageUnavailToast(requestCode);
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                return false;
            }
        }
        return true;
    }

    /**
     * A request code outside the two cases leaves reasoning at its initial value and still shows a
     * toast.
     */
    private static void showExternalStorageUnavailToast(int requestCode) {
        String reasoning = "";
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_GUEST_LOGIN:
                reasoning = "External storage not accessible, guest info will be lost during clean reinstall";
                break;
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_DELETE_GUEST:
                reasoning = "External storage not accessible, manual steps might be required to remove files on sdcard";
                break;
        }

        Toast.makeText(context, reasoning, Toast.LENGTH_LONG).show();
    }

    /**
     * Guest login is retried whether the permission was granted or not; a denial only adds the
     * toast first. Delete guest re-enters deleteGuest, which checks the permission again. A denial
     * is remembered, so neither asks again and both go on without the permission.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // A request code other than these two is ignored.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_GUEST_LOGIN: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    externalStorageDenied = true;
                    showExternalStorageUnavailToast(requestCode);
                }
                // Re-enters login, whose permission check now returns true, because the permission
                // is either granted or the denial flag is set. The guest login therefore continues
                // instead of asking again.
                login("guest");
                break;
            }

            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_DELETE_GUEST: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    externalStorageDenied = true;
                }
                // Re-enters deleteGuest, whose permission check now returns true for the same
                // reason, so the reset runs.
                deleteGuest();
                break;
            }
        }
    }

    /**
     * Only logs. Log with an empty debug text logs the success line at info level in both modes,
     * and onError always logs the code and description at error level.
     */
    private static AppsFlyerRequestListener  mLogEventListener = new AppsFlyerRequestListener() {
        @Override
        public void onSuccess() {
            Log("trackCustomEventcb success", "");
        }

        @Override
        public void onError(int i, String s) {
            Log.e(SDKTAG, "trackCustomEventcb:Event failed to be sent:\n" +
                    "Error code: " + i + "\n"
                    + "Error description: " + s);
        }
    };
}
