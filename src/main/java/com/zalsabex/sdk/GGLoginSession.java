/*
 * Holds one provider sign-in as a session with a status, an optional token and an error code, and
 * keeps two static slots: the current session, which setCurrentSession also writes to a private
 * preferences file, and a separate slot for binding. Status moves from CREATED through setOpening
 * to TOKEN_AVAILABLE via setToken or to CLOSED_WITH_ERROR via setError. restoreSession rebuilds
 * the current session from the stored keys, and clearSession empties both the slot and the file.
 * The static context must be set, through setContext or a Builder, before any call that touches
 * the preferences.
 */
package com.zalsabex.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One sign-in with a provider. The account service opens it and hands it a token; the session that
 * holds a token is the current one and is stored, so that a later start can restore it. A second
 * session, for binding a guest to a provider, is kept apart from the current one.
 */
public class GGLoginSession {

    private static final String PREFS = "gg_login_session";

    /**
     * Each provider carries a fixed number that getPlatform returns, e.g. GOOGLE gives 8.
     */
    public enum SessionProvider {
        GARENA(1),
        FACEBOOK(3),
        GUEST(4),
        GOOGLE(8);

        private final int value;

        SessionProvider(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public interface SessionCallback {
        void onSessionProcessed(GGLoginSession session, Exception exception);
    }

    /**
     * Immutable token data; both times are stored and restored unchanged as longs.
     */
    public static class TokenValue {
        private final String authToken;
        private final String openId;
        private final long expiryTimestamp;
        private final long lastInspectTime;

        public TokenValue(String authToken, String openId, long expiryTimestamp, long lastInspectTime) {
            this.authToken = authToken;
            this.openId = openId;
            this.expiryTimestamp = expiryTimestamp;
            this.lastInspectTime = lastInspectTime;
        }

        public String getAuthToken() {
            return authToken;
        }

        public String getOpenId() {
            return openId;
        }

        public long getExpiryTimestamp() {
            return expiryTimestamp;
        }

        public long getLastInspectTime() {
            return lastInspectTime;
        }
    }

    /**
     * Application context shared by all sessions; prefs() reads it, so it must be set before any
     * stored read or write.
     */
    private static Context appContext;
    /**
     * Only setCurrentSession, restoreSession and clearSession change this slot.
     */
    private static GGLoginSession currentSession;
    /**
     * Kept apart so that opening a binding session leaves the current one, and its stored copy,
     * untouched.
     */
    private static GGLoginSession thirdPartySession;

    private final String applicationId;
    private final String applicationKey;
    private final AuthMode authMode;
    private final SessionProvider provider;
    private final int requestCode;
    /**
     * Each new session starts as CREATED; only the package-private setters below change it.
     */
    private SessionStatus status = SessionStatus.CREATED;
    private TokenValue tokenValue;
    private String sourceId;
    private int errorCode;

    /**
     * Takes the builder's values as they are; none is checked, so provider may be null.
     */
    private GGLoginSession(Builder builder) {
        applicationId = builder.applicationId;
        applicationKey = builder.applicationKey;
        authMode = builder.authMode;
        provider = builder.provider;
        requestCode = builder.requestCode;
    }

    public static class Builder {
        private String applicationId;
        private String applicationKey;
        private AuthMode authMode;
        private SessionProvider provider;
        private int requestCode;

        /**
         * Setting the context here means a built session can be stored without a separate
         * setContext call.
         */
        public Builder(Context context) {
            setContext(context);
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setApplicationKey(String applicationKey) {
            this.applicationKey = applicationKey;
            return this;
        }

        public Builder setAuthMode(AuthMode authMode) {
            this.authMode = authMode;
            return this;
        }

        public Builder setSessionProvider(SessionProvider provider) {
            this.provider = provider;
            return this;
        }

        public Builder setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public GGLoginSession build() {
            return new GGLoginSession(this);
        }
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getApplicationKey() {
        return applicationKey;
    }

    public SessionStatus getSessionStatus() {
        return status;
    }

    /**
     * Null until the session holds a token.
     */
    public TokenValue getTokenValue() {
        return tokenValue;
    }

    public String getOpenId() {
        return tokenValue == null ? null : tokenValue.getOpenId();
    }

    /**
     * The account's id at the provider; for a guest, the guest id.
     */
    public String getSourceId() {
        return sourceId;
    }

    public SessionProvider getSessionProvider() {
        return provider;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * The provider's number, which the payment server takes as the buyer's platform.
     */
    public int getPlatform() {
        // Returns 0 when no provider is set, otherwise its number, e.g. FACEBOOK gives 3.
        return provider == null ? 0 : provider.getValue();
    }

    void setOpening() {
        status = SessionStatus.OPENING;
    }

    /**
     * Clearing errorCode means a session that failed before and then signs in reports 0, not the
     * old code.
     */
    void setToken(TokenValue tokenValue, String sourceId) {
        this.tokenValue = tokenValue;
        this.sourceId = sourceId;
        errorCode = 0;
        status = SessionStatus.TOKEN_AVAILABLE;
    }

    /**
     * Leaves any token in place; only the status and the code change.
     */
    void setError(int errorCode) {
        this.errorCode = errorCode;
        status = SessionStatus.CLOSED_WITH_ERROR;
    }

    public static GGLoginSession getCurrentSession() {
        return currentSession;
    }

    /**
     * Makes a signed-in session current and stores it for the next start.
     */
    static void setCurrentSession(GGLoginSession session) {
        // The session must already hold a token, since its fields are read below. commit writes
        // synchronously, so the stored copy exists once this returns.
        currentSession = session;
        prefs().edit()
                .putString("provider", session.provider.name())
                .putString("appId", session.applicationId)
                .putString("appKey", session.applicationKey)
                .putString("token", session.tokenValue.getAuthToken())
                .putString("openId", session.tokenValue.getOpenId())
                .putLong("expiry", session.tokenValue.getExpiryTimestamp())
                .putLong("inspected", session.tokenValue.getLastInspectTime())
                .putString("sourceId", session.sourceId)
                .commit();
    }

    /**
     * Makes the stored session current again; false when none is stored.
     */
    static boolean restoreSession(Context context) {
        setContext(context);
        SharedPreferences sp = prefs();
        // The token key alone decides whether a session is stored; the other keys are read with
        // defaults of null or 0.
        if (!sp.contains("token")) {
            return false;
        }
        // The auth mode is not stored, so a restored session always gets LEGACY_ENABLED. The
        // stored provider name must match a SessionProvider constant for valueOf.
        GGLoginSession session = new Builder(context)
                .setApplicationId(sp.getString("appId", null))
                .setApplicationKey(sp.getString("appKey", null))
                .setAuthMode(AuthMode.LEGACY_ENABLED)
                .setSessionProvider(SessionProvider.valueOf(sp.getString("provider", null)))
                .build();
        session.setToken(new TokenValue(sp.getString("token", null), sp.getString("openId", null),
                sp.getLong("expiry", 0), sp.getLong("inspected", 0)), sp.getString("sourceId", null));
        // Assigned directly rather than through setCurrentSession, so nothing is written back to
        // the file.
        currentSession = session;
        return true;
    }

    /**
     * Drops the current and the stored session; true when there was one.
     */
    public static boolean clearSession() {
        // Computed before clearing, so it reports what was there; without a context only the
        // in-memory slot counts.
        boolean had = currentSession != null || (appContext != null && prefs().contains("token"));
        currentSession = null;
        if (appContext != null) {
            // clear() removes every key in this file, not only the token.
            prefs().edit().clear().commit();
        }
        return had;
    }

    static GGLoginSession getThirdPartySession() {
        return thirdPartySession;
    }

    static void setThirdPartySession(GGLoginSession session) {
        thirdPartySession = session;
    }

    /**
     * Drops only the session opened for binding; the current session stays.
     */
    public static void clearThirdPartySession(Context context) {
        thirdPartySession = null;
    }

    /**
     * The application whose preferences hold the stored session.
     */
    static void setContext(Context context) {
        // Keeps the application context rather than the given one, so the static reference is not
        // tied to one activity.
        appContext = context.getApplicationContext();
    }

    private static SharedPreferences prefs() {
        // MODE_PRIVATE keeps the file to this app.
        return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
