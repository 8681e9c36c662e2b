/*
 * Marks purchases as handled by storing true under their purchase token in a private preferences
 * file; hit reads that mark back.
 */
package com.zalsabex.sdk.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.Purchase;

/**
 * Remembers, by purchase token, the purchases that were committed and finished with Play.
 */
public class PayCachePreference {
    private static final String PREFS_NAME = "gg_pay_cache";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void cache(Context context, Purchase purchase) {
        // apply writes in the background, so hit sees the mark at once but the disk may lag.
        prefs(context).edit().putBoolean(purchase.getPurchaseToken(), true).apply();
    }

    public static boolean hit(Context context, Purchase purchase) {
        // A token never cached reads as false.
        return prefs(context).getBoolean(purchase.getPurchaseToken(), false);
    }
}
