package com.zalsabex.sdk.cache;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps, by purchase token, when a pending purchase was last committed, so that it is committed
 * again at most once an interval. Holds no state of its own: each call reads the given context's
 * preferences.
 */
public class PendingPayCachePreference {
    private static final String PREFS_NAME = "gg_pending_pay_cache";
    //A pending purchase is committed again after 10 minutes
    private static final long PENDING_COMMIT_INTERVAL_MILLISECONDS = 10L * 60L * 1000L;

    private static final PendingPayCachePreference sInstance = new PendingPayCachePreference();

    public static PendingPayCachePreference getInstance(Context context) {
        return sInstance;
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void updatePendingCommitTime(Context context, String purchaseToken) {
        prefs(context).edit().putLong(purchaseToken, System.currentTimeMillis()).apply();
    }

    /**
     * True when no commit time is kept for the token or the kept one is older than the interval.
     */
    public boolean needCommitPending(Context context, String purchaseToken) {
        long last = prefs(context).getLong(purchaseToken, -1L);
        return last < 0 || System.currentTimeMillis() - last > PENDING_COMMIT_INTERVAL_MILLISECONDS;
    }
}
