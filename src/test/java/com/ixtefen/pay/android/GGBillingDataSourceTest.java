/*
 * Tests GGBillingDataSource under Robolectric by calling its Play callbacks directly after a
 * signed-in charge: a bought purchase is committed and reported, a pending one is committed again
 * only after its interval, errors reach every registered handler, purchases for another buyer are
 * ignored, and failed setup retries with a growing delay. Each test resets the singleton and
 * counts log lines under the source's tag.
 */
package com.ixtefen.pay.android;

import android.os.Looper;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.ixtefen.pay.android.data.TransactionStatus;
import com.jaldavel.sdk.SDK;
import com.jaldavel.sdk.SdkTestBase;
import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.cache.PayCachePreference;
import com.zalsabex.sdk.helper.Security;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Drives GGBillingDataSource as Play would, through the handlers that SDK.charge registers. */
public class GGBillingDataSourceTest extends SdkTestBase {
    /**
     * Read by reflection so that the log filter follows the source's own tag.
     */
    private static final String TAG = ReflectionHelpers.getStaticField(GGBillingDataSource.class, "TAG");
    private GGBillingDataSource source;

    @Before
    public void signIn() throws Exception {
        // Clearing the singleton makes each test start with a fresh source and fresh setup state.
        ReflectionHelpers.setStaticField(GGBillingDataSource.class, "sInstance", null);
        init();
        SDK.login("facebook");
    }

    /** Charges at this server, then Play's setup answers OK. */
    private void charge(int serverId) throws Exception {
        SDK.charge("{\"serverId\":" + serverId + ",\"roleId\":2,\"goodsID\":\"diamond_60\"}");
        idle();
        source = GGBillingDataSource.getInstance(null);
        // Answering setup as OK lets the charge proceed without a store; messages and logs are
        // then cleared so that counts start at zero.
        source.onBillingSetupFinished(result(BillingResponseCode.OK));
        idle();
        messages.clear();
        ShadowLog.clear();
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage("test").build();
    }

    private Purchase purchase(String token, int state, String account, String profile) throws Exception {
        JSONObject json = new JSONObject().put("orderId", "GPA." + token).put("productId", "diamond_60")
                .put("purchaseState", state).put("purchaseToken", token);
        if (account != null) {
            json.put("obfuscatedAccountId", account).put("obfuscatedProfileId", profile);
        }
        return new Purchase(json.toString(), "signature");
    }

    /**
     * Ties the purchase to the signed-in session: the account id is the MD5 of the open id
     * followed by the package name, and the profile is "1#" plus the platform number.
     */
    private Purchase buyers(String token, int state) throws Exception {
        GGLoginSession session = GGLoginSession.getCurrentSession();
        return purchase(token, state, Security.md5(session.getOpenId() + activity.getPackageName()),
                "1#" + session.getPlatform());
    }

    /** Play reports the purchase; returns the number of "charge" messages it led to. */
    private int feed(Purchase purchase) {
        messages.clear();
        source.onPurchasesUpdated(result(BillingResponseCode.OK), Arrays.asList(purchase));
        idle();
        return messages.size();
    }

    @Test
    public void purchaseIsCommittedConsumedAndReported() throws Exception {
        charge(1);
        Purchase purchase = buyers("t1", 1);
        assertEquals(1, feed(purchase));
        // Purchase state 1 is a completed purchase; its 60 points and order id reach the handler.
        assertEquals(TransactionStatus.COMPLETED.getValue(), last().getInt("status"));
        assertEquals(60, last().getInt("points"));
        assertEquals("GPA.t1", last().getString("txn_id"));
        // Play was asked to consume and, not connected, said no: the purchase stays uncached.
        assertEquals(1, count("Consume response is: "));
        // Still uncached, the same purchase is committed and reported again; once cached it is
        // skipped.
        assertEquals(1, feed(purchase));
        PayCachePreference.cache(activity, purchase);
        assertEquals(0, feed(purchase));
    }

    @Test
    @Config(instrumentedPackages = "com.zalsabex.sdk.cache") // its clock then follows the looper's
    public void pendingPurchaseIsCommittedAgainOnlyAfterInterval() throws Exception {
        charge(1);
        // State 4 makes the purchase pending, which is committed once and then held back.
        Purchase purchase = buyers("t2", 4);
        assertEquals(1, feed(purchase));
        assertEquals(TransactionStatus.PENDING.getValue(), last().getInt("status"));
        assertEquals(0, feed(purchase));
        // Nine minutes is inside the ten-minute interval, so nothing is sent; two more make
        // eleven, past it, so one commit follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
        assertEquals(0, feed(purchase));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(1, feed(purchase));
    }

    @Test
    public void errorsReachEveryHandler() throws Exception {
        charge(1);
        charge(2);
        // Two charges registered two handlers, so each of the two errors yields two messages, in
        // order: two cancels, then two errors.
        source.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        source.onPurchasesUpdated(result(BillingResponseCode.ERROR), null);
        int[] statuses = {TransactionStatus.USER_CANCELLED.getValue(), TransactionStatus.USER_CANCELLED.getValue(),
                TransactionStatus.CLOSED_WITH_ERROR.getValue(), TransactionStatus.CLOSED_WITH_ERROR.getValue()};
        assertEquals(4, messages.size());
        for (int i = 0; i < 4; i++) {
            assertEquals(statuses[i], messages.get(i).getInt("status"));
        }
    }

    @Test
    public void purchaseIsTiedToBuyerOrLastRegisteredUser() throws Exception {
        charge(1);
        String otherBuyer = Security.md5("other" + activity.getPackageName());
        // An account id for another buyer yields no message; a purchase with no ids goes to the
        // user that last charged.
        assertEquals(0, feed(purchase("t3", 1, otherBuyer, "1#1")));
        assertEquals(1, feed(purchase("t4", 1, null, null)));
        assertEquals(60, last().getInt("points"));
        // After signing in again with "default", a purchase with no ids is no longer reported.
        SDK.login("default");
        assertEquals(0, feed(purchase("t5", 1, null, null)));
    }

    @Test
    public void failedSetupRetriesWithDoublingDelayCappedAt15Minutes() {
        // Without a connected store each setup attempt logs code 3 and schedules the next one.
        GGBillingDataSource.getInstance(activity.getApplication());
        idle();
        for (int i = 0; i < 12; i++) {
            // Delays double from one second, 1, 2, 4 up to 512 seconds, then 1024 seconds is
            // capped to 900 for the last two rounds.
            long delay = Math.min(1000L << i, 15 * 60 * 1000L);
            long before = count("onBillingSetupFinished: 3");
            // One millisecond short of the delay there is no new attempt; at the delay exactly one
            // follows.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay - 1));
            assertEquals(before, count("onBillingSetupFinished: 3"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            assertEquals(before + 1, count("onBillingSetupFinished: 3"));
        }
    }

    private static long count(String start) {
        // Counts log lines under the source's tag that start with the given text.
        return ShadowLog.getLogsForTag(TAG).stream().filter(l -> l.msg.startsWith(start)).count();
    }
}
