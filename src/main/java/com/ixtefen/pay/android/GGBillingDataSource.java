/*
 * Wraps the Play Billing client as a process-wide singleton that keeps one connection alive, gates
 * every billing call on a successful setup, and turns purchase updates into server commits. Each
 * purchase passes through processPurchases → processPurchase, which works out the zone and
 * platform ids, commits the purchase to the server, and then consumes or acknowledges it.
 * Successful purchases are cached so later passes skip them. The resulting list goes to every
 * registered per-user handler on the UI thread. Handlers must be registered first, because the
 * last registration also serves as a fallback source of ids.
 */
package com.ixtefen.pay.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.cache.PayCachePreference;
import com.zalsabex.sdk.cache.PendingPayCachePreference;
import com.zalsabex.sdk.helper.Security;
import com.zalsabex.sdk.networking.ResultCode;
import com.zalsabex.sdk.networking.model.CommitResp;
import com.zalsabex.sdk.networking.service.BillingService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides access to Google Billing and SkuDetails Data Source.
 */
public class GGBillingDataSource implements LifecycleObserver, PurchasesUpdatedListener,
        BillingClientStateListener, Serializable {
    private static final String TAG = "Garena MSDK:" + GGBillingDataSource.class.getSimpleName();
    public static final String DELIMITER = "#";

    //Max reconnection time, 15 minutes
    private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 15L * 60L * 1000L;
    //Start reconnect time, 1 second
    private static final long RECONNECT_TIMER_START_MILLISECONDS = 1L * 1000L;

    /**
     * Created once in the constructor with this object as the purchases listener; pending
     * purchases are enabled, so PENDING states reach processPurchases.
     */
    private final BillingClient billingClient;
    private final Application app;
    /**
     * Latest setup outcome: null until the first callback posts a result, then OK, an error, or
     * SERVICE_DISCONNECTED. Every public billing wrapper below reads it as its gate.
     */
    private final MutableLiveData<BillingResult> billingSetupComplete = new MutableLiveData<>();
    private final MutableLiveData<String> lastUser = new MutableLiveData<>();

    /**
     * Bound to the main looper, so reconnect attempts always run on the main thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Delay for the next reconnect attempt. It doubles after each scheduled retry and returns to 1
     * s after a successful setup.
     */
    private long reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;

    //The key is user string "openid#packagename#zoneId#pfId"
    Map<String, NewGoogleIabPayRequestHandler> userToHandlerMap = new HashMap<>();

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private volatile static GGBillingDataSource sInstance;


    /**
     * Builds the client and starts connecting immediately; the setup result arrives later in
     * onBillingSetupFinished.
     */
    private GGBillingDataSource(Application app) {
        this.app = app;
        billingClient = BillingClient.newBuilder(app).setListener(this)
                .enablePendingPurchases().build();
        // LiveData.setValue must run on the main thread, so the first getInstance call has to come
        // from there.
        billingSetupComplete.setValue(null);
        // Passes this object as the state listener, so onBillingSetupFinished and
        // onBillingServiceDisconnected drive every reconnect.
        billingClient.startConnection(this);
        lastUser.setValue(null);
    }

    /**
     * Only the first call's Application is used; later calls return the same instance whatever
     * argument they pass.
     */
    public static GGBillingDataSource getInstance(Application app) {
        if (sInstance == null) {
            synchronized (GGBillingDataSource.class) {
                if (sInstance == null) {
                    sInstance = new GGBillingDataSource(app);
                }
            }
        }
        return sInstance;
    }

    /**
     * Exposes setup state so callers can observe when billing becomes usable before they start a
     * purchase.
     */
    public LiveData<BillingResult> getBillingSetupComplete() {
        return billingSetupComplete;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int rstCode = billingResult.getResponseCode();
        String debug = billingResult.getDebugMessage();
        Log.d(TAG, "onBillingSetupFinished: " + rstCode + " " + debug);
        // postValue is asynchronous, so the gate checks in the wrappers see the new result only
        // after the main thread handles the post.
        billingSetupComplete.postValue(billingResult);
        // Any non-OK setup result schedules another attempt; OK resets the backoff so a later
        // disconnect starts again at 1 s.
        if (rstCode == BillingClient.BillingResponseCode.OK) {
            reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
        } else {
            retryBillingServiceConnectionWithExponentialBackoff();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected, retrying");
        // Marks setup as not OK right away, so every wrapper refuses calls until a reconnect
        // succeeds.
        billingSetupComplete.postValue(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
                        .build());
        retryBillingServiceConnectionWithExponentialBackoff();
    }

    /**
     * The posted delay is the value before doubling. Successive delays are 1 s, 2 s, 4 s and so on
     * up to 512 s, after which 1024 s is capped to 900 s (15 minutes).
     */
    private void retryBillingServiceConnectionWithExponentialBackoff() {
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        billingClient.startConnection(GGBillingDataSource.this);
                    }
                },
                reconnectMilliseconds);
        // Example: after the tenth retry the value is 512000 ms, and the next doubling gives
        // 1024000, which min() lowers to 900000.
        reconnectMilliseconds = Math.min(reconnectMilliseconds * 2,
                RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
    }

    /**
     * Returns false, and never calls the listener, when setup has not completed with OK; the Task
     * helpers below rely on that to finish their tasks themselves.
     */
    public boolean querySkuDetailsAsync(SkuDetailsParams skuDetailsParams, SkuDetailsResponseListener skuDetailsResponseListener) {
        BillingResult bs = billingSetupComplete.getValue();
        if (bs != null && bs.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            billingClient.querySkuDetailsAsync(skuDetailsParams,
                    skuDetailsResponseListener);
            return true;
        } else {
            Log.e(TAG, "querySkuDetailsAsync: billingSetupIncomplete");
            return false;
        }
    }

    /**
     * Returns null rather than a BillingResult when setup is not OK; isSubscriptionSupported
     * treats that as unsupported.
     */
    public BillingResult isFeatureSupported(String featureType) {
        BillingResult bs = billingSetupComplete.getValue();
        if (bs != null && bs.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            return billingClient.isFeatureSupported(featureType);
        } else {
            Log.e(TAG, "isFeatureSupported: billingSetupIncomplete");
            return null;
        }
    }

    public boolean queryPurchasesAsync(@BillingClient.SkuType String type, PurchasesResponseListener listener) {
        BillingResult bs = billingSetupComplete.getValue();
        if (bs != null && bs.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            billingClient.queryPurchasesAsync(type, listener);
            return true;
        } else {
            Log.e(TAG, "queryPurchasesAsync: billingSetupIncomplete");
            return false;
        }
    }

    /**
     * Like the other wrappers, a false return means the listener will never fire.
     */
    public boolean consumeAsync(ConsumeParams consumeParams, ConsumeResponseListener listener) {
        BillingResult bs = billingSetupComplete.getValue();
        if (bs != null && bs.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            billingClient.consumeAsync(consumeParams, listener);
            return true;
        } else {
            Log.e(TAG, "consumeAsync: billingSetupIncomplete");
            return false;
        }
    }

    public boolean acknowledgePurchase(AcknowledgePurchaseParams acknowledgePurchaseParams, AcknowledgePurchaseResponseListener listener) {
        BillingResult bs = billingSetupComplete.getValue();
        if (bs != null && bs.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
            return true;
        } else {
            Log.e(TAG, "acknowledgePurchase: billingSetupIncomplete");
            return false;
        }
    }

    /**
     * A null return means the flow was never launched because billing is not connected.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult bs = billingSetupComplete.getValue();
        if (bs != null && bs.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            return billingClient.launchBillingFlow(activity, params);
        } else {
            Log.e(TAG, "launchBillingFlow: billingSetupIncomplete");
            return null;
        }
    }

    /**
     * Turns a failed or cancelled commit into a null result instead of a faulted task, so later
     * continuations always run and must check for null.
     */
    private Task<CommitResp> doCommit(Purchase purchase, int zoneId, int pfId) {
        return BillingService
                .commitGooglePayment(app.getApplicationContext(), purchase, zoneId, pfId)
                .continueWith(new Continuation<CommitResp, CommitResp>() {
                    @Override
                    public CommitResp then(Task<CommitResp> task) {
                        // A null CommitResp later makes isNormal and isPending false, so the
                        // purchase is neither consumed nor acknowledged nor cached.
                        if (task.isFaulted() || task.isCancelled()) {
                            return null;
                        }
                        return task.getResult();
                    }
                });
    }

    /**
     * Adapts the callback-style consume into a Task<Boolean>: true only for an OK response, false
     * for any other code.
     */
    private Task<Boolean> doConsume(final Purchase purchase) {
        final TaskCompletionSource<Boolean> tcs = new TaskCompletionSource<>();
        boolean querying = consumeAsync(
                ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            tcs.setResult(true);
                        } else {
                            Log.w(TAG, "Consume response is: " + billingResult.getDebugMessage());
                            tcs.setResult(false);
                        }
                    }
                });
        // When the gate refused the call the listener never runs, so the task is completed here
        // with false; otherwise it would never finish and would stall whenAll in processPurchases.
        if (!querying && !tcs.getTask().isCompleted()) {
            tcs.setResult(false);
        }
        return tcs.getTask();
    }

    /**
     * Acknowledges a purchase in Task form. An already acknowledged purchase resolves to true at
     * once, without a billing call.
     */
    private Task<Boolean> doAcknowledge(final Purchase purchase) {
        final TaskCompletionSource<Boolean> tcs = new TaskCompletionSource<>();
        if (purchase.isAcknowledged()) {
            tcs.setResult(true);
            return tcs.getTask();
        }
        boolean querying = acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(
                                purchase.getPurchaseToken()).build(),
                new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(
                            BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            tcs.setResult(true);
                        } else {
                            Log.w(TAG, "Acknowledge response is: " + billingResult.getDebugMessage());
                            tcs.setResult(false);
                        }
                    }
                });
        if (!querying && !tcs.getTask().isCompleted()) {
            tcs.setResult(false);
        }
        return tcs.getTask();
    }

    /**
     * Returns null when the purchase can't be tied to the current session; processPurchases then
     * leaves it out. Otherwise returns a task that resolves to (purchase, commit response), the
     * response null if the commit failed.
     */
    private Task<Pair<Purchase, CommitResp>> processPurchase(final Purchase purchase) {
        final GGLoginSession loginSession = GGLoginSession.getCurrentSession();
        if (loginSession == null || TextUtils.isEmpty(loginSession.getOpenId())) {
            // Not logged in yet, so don't deliver or acknowledge
            return null;
        }

        //Get gameServerId and platformId from obfuscatedProfileId and AccountId,
        //falling back to the last registered user when they are empty.
        String obfuscatedProfileId;
        // The two ids default to 0. They stay 0 for the two fixed test SKUs and when the profile
        // id has no delimiter.
        int gamezoneId = 0;
        int pfId = 0;
        final Context context = app.getApplicationContext();
        ArrayList<String> skus = purchase.getSkus();
        // Only the first SKU decides the test-SKU check and the subscription lookup; multi-SKU
        // purchases are handled by that SKU alone.
        String sku = skus.get(0);
        //Note google tests are treated specially
        if (!"android.test.purchased".equals(sku) && !"9999".equals(sku)) {
            String GOOGLE_PAY_USER_SALT = loginSession.getOpenId() + context.getPackageName();
            String hash = Security.md5(GOOGLE_PAY_USER_SALT);

            AccountIdentifiers aids = purchase.getAccountIdentifiers();
            // Null ids reject the purchase outright, while empty strings fall through to the
            // lastUser fallback below.
            if (hash == null || aids == null) {
                return null;
            }
            String obfuscatedAccountId = aids.getObfuscatedAccountId();
            obfuscatedProfileId = aids.getObfuscatedProfileId();
            if (obfuscatedAccountId == null || obfuscatedProfileId == null) {
                return null;
            }
            Log.i(TAG, obfuscatedAccountId + " " + obfuscatedProfileId);
            if (TextUtils.isEmpty(obfuscatedAccountId)
                    || TextUtils.isEmpty(obfuscatedProfileId)) {
                //Try to get from lastUser instead.
                String lu = lastUser.getValue();
                if (lu == null) {
                    return null;
                }
                // A limit of 4 keeps any further '#' inside pfId. Example: "u1#com.app#12#3" gives
                // zone 12 and pf 3 once openId and package match the session.
                String[] pams = lu.split(DELIMITER, 4);
                if (pams.length != 4) {
                    return null;
                } else {
                    //Check if lastUser's 0 and 1 are consistent with currentSession and packageName
                    if (loginSession.getOpenId().equals(pams[0])
                            && context.getPackageName().equals(pams[1])) {
                        // parseInt throws on a non-numeric part. These values come from the
                        // Integers joined in registerOnPurchaseUpdatedListener.
                        gamezoneId = Integer.parseInt(pams[2]);
                        pfId = Integer.parseInt(pams[3]);
                    } else {
                        return null;
                    }
                }
            } else {
                // A non-empty account id that differs from the computed hash drops the purchase
                // before any commit.
                if (!hash.equals(obfuscatedAccountId)) {
                    return null;
                }
                // Example: a profile id of "12#3" gives gamezoneId 12 and pfId 3, while "12" alone
                // leaves both at 0.
                String[] pams = obfuscatedProfileId.split(DELIMITER, 2);
                if (pams.length == 2) {
                    gamezoneId = Integer.parseInt(pams[0]);
                    pfId = Integer.parseInt(pams[1]);
                }
            }
        }
        // The commit always happens before consume or acknowledge, so the server sees the purchase
        // before it is finished on the billing side.
        return doCommit(purchase, gamezoneId, pfId).continueWithTask(
                new Continuation<CommitResp, Task<Pair<Purchase, CommitResp>>>() {
                    @Override
                    public Task<Pair<Purchase, CommitResp>> then(Task<CommitResp> task)
                            throws Exception {
                        // Never faults, because doCommit maps failures to a null result.
                        final CommitResp commitResp = task.getResult();
                        Task<Pair<Purchase, CommitResp>> toSend = Task.forResult(
                                new Pair<>(purchase, commitResp));

                        // Consume or acknowledge happens only for a PURCHASED state and a
                        // non-error server response. Any other combination leaves the purchase
                        // unconsumed and unacknowledged.
                        boolean isPurchased = (purchase.getPurchaseState() == Purchase
                                .PurchaseState.PURCHASED);
                        boolean isNormal = (commitResp != null && !commitResp.isError());
                        boolean isPending = (commitResp != null &&
                                ResultCode.PENDING_TRANSACTION.getCode() ==
                                        commitResp.getResultCode());

                        Log.d(TAG, "after doCommit, isPurchased = " + isPurchased + ", isNormal = "
                                + isNormal + ", isPending = " + isPending + ", rstCode = " +
                                (commitResp == null ? "null" : commitResp.getResultCode()));
                        // A subscription is acknowledged; anything else, including a failed
                        // subscription lookup, is consumed.
                        if (isPurchased && isNormal) {
                            toSend = isSubscription(purchase)
                                    .continueWithTask(new Continuation<Boolean, Task<Boolean>>() {
                                        @Override
                                        public Task<Boolean> then(Task<Boolean> task)
                                                throws Exception {
                                            // Treating a lookup failure as "not a subscription"
                                            // means an unknown SKU is consumed rather than
                                            // acknowledged.
                                            if (task.isFaulted() || task.isCancelled()
                                                    || !task.getResult()) {
                                                return doConsume(purchase);
                                            }
                                            return doAcknowledge(purchase);
                                        }
                                    }).continueWithTask(
                                            new Continuation<Boolean, Task<Pair<Purchase,
                                                    CommitResp>>>
                                                    () {
                                                @Override
                                                public Task<Pair<Purchase, CommitResp>>
                                                then(Task<Boolean> task) throws Exception {
                                                    // The purchase is cached only when consume or
                                                    // acknowledge returned true. A failed finish leaves
                                                    // it uncached, so a later query commits it again.
                                                    if (!task.isFaulted()
                                                            && !task.isCancelled()
                                                            && task.isCompleted() &&
                                                            task.getResult() &&
                                                            !commitResp.isError()) {
                                                        Log.d(TAG, "no commitResp.isError(), " +
                                                                "before cache, result code = "
                                                                + commitResp.getResultCode());
                                                        // Once cached, PayCachePreference.hit in
                                                        // processPurchases skips this purchase on every
                                                        // later pass.
                                                        PayCachePreference.cache(context,
                                                                purchase);
                                                    }
                                                    return Task.forResult(
                                                            new Pair<>(purchase,
                                                                    commitResp));
                                                }
                                            });
                        } else if (isPending) {
                            // Record when the pending transaction was last committed
                            PendingPayCachePreference ppcp = PendingPayCachePreference
                                    .getInstance(context);
                            // The store updated here is the one processPurchases queries through
                            // needCommitPending before committing a pending purchase again.
                            ppcp.updatePendingCommitTime(context, purchase.getPurchaseToken());
                        }
                        // In the pending and failure branches the pair is returned unchanged, with
                        // no billing-side action.
                        return toSend;
                    }
                });
    }

    /**
     * Null resolves to false, and callers then take the consume path.
     */
    private Task<Boolean> isSubscription(Purchase purchase) {
        if (purchase == null) {
            return Task.forResult(false);
        }
        return isSubscription(purchase.getSkus().get(0));
    }

    /**
     * Decides by asking for SUBS details of the single SKU and checking whether it comes back. Any
     * error, null list or missing match gives false.
     */
    private Task<Boolean> isSubscription(final String sku) {
        //Note google tests are treated specially
        if ("9999".equals(sku) || "android.test.purchased".equals(sku)) {
            // The two fixed test SKUs are never looked up and count as non-subscriptions.
            return Task.forResult(false);
        }
        return querySkuDetails(BillingClient.SkuType.SUBS, Collections.singletonList(sku))
                .continueWith(new Continuation<List<SkuDetails>, Boolean>() {
                    @Override
                    public Boolean then(Task<List<SkuDetails>> task) throws Exception {
                        if (task.isFaulted() || task.isCancelled() || task
                                .getResult() == null) {
                            return false;
                        }
                        List<SkuDetails> subsList = task.getResult();
                        for (SkuDetails skuDetails : subsList) {
                            if (sku.equals(skuDetails.getSku())) {
                                return true;
                            }
                        }
                        return false;
                    }
                });
    }

    /**
     * Resolves to null both for a non-OK response and when the gate refused the call, so callers
     * check only for null.
     */
    private Task<List<SkuDetails>> querySkuDetails(@BillingClient.SkuType final String skuType, final List<String> skusList) {
        final TaskCompletionSource<List<SkuDetails>> tcs = new TaskCompletionSource<>();
        boolean querying = querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(skusList)
                        .setType(skuType).build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skdList) {
                        if (billingResult.getResponseCode() ==
                                BillingClient.BillingResponseCode.OK) {
                            tcs.setResult(skdList);
                        } else {
                            Log.e(TAG, billingResult.getDebugMessage());
                            tcs.setResult(null);
                        }
                    }
                });
        // Completes the task when the listener was never registered, so isSubscription does not
        // wait forever.
        if (!querying && !tcs.getTask().isCompleted()) {
            tcs.setResult(null);
        }
        return tcs.getTask();
    }

    /**
     * Runs processPurchase for every purchase not filtered out, in parallel, and waits for all of
     * them. The result holds one pair per started task, in iteration order.
     */
    private Task<List<Pair<Purchase, CommitResp>>> processPurchases(
            Collection<Purchase> purchases) {
        ArrayList<Task<Pair<Purchase, CommitResp>>> tasks = new ArrayList<>();
        Context ctx = app.getApplicationContext();
        for (final Purchase purchase : purchases) {
            // && binds tighter than ||, so the skip applies to cached purchases, or to PENDING
            // purchases whose pending store says no commit is due yet.
            if (PayCachePreference.hit(ctx, purchase) ||
                    (purchase.getPurchaseState() ==
                            Purchase.PurchaseState.PENDING) &&
                            !PendingPayCachePreference.getInstance(ctx)
                                    .needCommitPending(ctx, purchase.getPurchaseToken())) {
                //Skip cached purchases and pending purchases that need no commit yet.
                continue;
            }
            // A null task, meaning an unverified user or a missing id, is dropped and produces no
            // entry in the result.
            Task<Pair<Purchase, CommitResp>> task = processPurchase(purchase);
            if (task != null) {
                tasks.add(task);
            }
        }
        // continueWith runs even if one task faulted. The list is built from each task's
        // getResult, so an entry can be null.
        return Task.whenAll(tasks)
                .continueWith(new Continuation<Void, List<Pair<Purchase, CommitResp>>>() {

                    @Override
                    public List<Pair<Purchase, CommitResp>> then(Task<Void> task)
                            throws Exception {

                        List<Pair<Purchase, CommitResp>> list = new ArrayList<>();
                        // Reads from the same list that whenAll waited on, so every task here has
                        // already finished.
                        for (Task<Pair<Purchase, CommitResp>> result : tasks) {
                            list.add(result.getResult());
                        }
                        return list;
                    }
                });
    }

    /**
     * Builds the final step shared by both purchase-update paths. It hands the same result list to
     * every registered handler and yields null.
     */
    private Continuation<List<Pair<Purchase, CommitResp>>,
            List<Pair<Purchase, CommitResp>>> processPurchased() {
        return new Continuation<List<Pair<Purchase, CommitResp>>,
                List<Pair<Purchase, CommitResp>>>() {
            @Override
            public List<Pair<Purchase, CommitResp>> then(Task<List<Pair<Purchase,
                    CommitResp>>> task) throws Exception {
                // A failed or null batch notifies no handler.
                if (task.isFaulted() || task.isCancelled() || task.getResult() == null) {
                    return null;
                }
                List<Pair<Purchase, CommitResp>> result = task.getResult();
                // Iterates the live map. The callers run this on the UI thread, so registration
                // changes made on that thread cannot interleave with the loop.
                for (Map.Entry<String, NewGoogleIabPayRequestHandler> entry
                        : userToHandlerMap.entrySet()) {
                    if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                        continue;
                    }
                    entry.getValue().processPurchased(result);
                }
                return null;
            }
        };
    }

    /**
     * Passes through whatever list the client returns and ignores the response code. A refused
     * call resolves to null, which queryPurchasesAsync skips.
     */
    private Task<List<Purchase>> googleQueryPurchases(@BillingClient.SkuType final String type) {
        final TaskCompletionSource<List<Purchase>> tcs = new TaskCompletionSource<>();
        boolean querying = queryPurchasesAsync(type, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult br, List<Purchase> purchases) {
                tcs.setResult(purchases);
            }
        });
        if (!querying && !tcs.getTask().isCompleted()) {
            tcs.setResult(null);
        }
        return tcs.getTask();
    }

    /**
     * True only when the feature query returns OK. Null (not connected) and error codes both count
     * as unsupported.
     */
    private boolean isSubscriptionSupported() {
        BillingResult br = isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (br != null) {
            if (br.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                return true;
            }
            Log.w(TAG, "isSubscriptionSupported() error: " + br
                    .getDebugMessage());
        }
        return false;
    }

    /**
     * Re-reads owned purchases: in-app always, subscriptions only when supported. It merges them
     * and runs them through processPurchases.
     */
    public Task<List<Pair<Purchase, CommitResp>>> queryPurchasesAsync() {
        Log.d(TAG, "queryPurchasesAsync called");
        final ArrayList<Task<List<Purchase>>> tasks = new ArrayList<>();
        tasks.add(googleQueryPurchases(BillingClient.SkuType.INAPP));
        if (isSubscriptionSupported()) {
            tasks.add(googleQueryPurchases(BillingClient.SkuType.SUBS));
        }
        // A HashSet merges the lists so a purchase in both results, by Purchase.equals, is
        // processed once.
        return Task.whenAll(tasks).continueWith(new Continuation<Void, Set<Purchase>>() {
            @Override
            public Set<Purchase> then(Task<Void> task) throws Exception {
                Set<Purchase> set = new HashSet<>();
                for (Task<List<Purchase>> resultTask : tasks) {
                    List<Purchase> list = resultTask.getResult();
                    if (list != null) {
                        set.addAll(list);
                    }
                }
                return set;
            }
        }).onSuccessTask(new Continuation<Set<Purchase>, Task<List<Pair<Purchase, CommitResp>>>>
                () {
            @Override
            public Task<List<Pair<Purchase, CommitResp>>> then(Task<Set<Purchase>> task) throws
                    Exception {
                // Reached only if the merge step succeeded. The googleQueryPurchases tasks never
                // fault, so an empty set still leads to processPurchases with nothing to do.
                Set<Purchase> purchases = task.getResult();
                return processPurchases(purchases);
            }
        });
    }

    /**
     * Called by the billing client after a purchase flow and for purchases made outside the app.
     * The response code picks one of four paths.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int rstCode = billingResult.getResponseCode();
        Log.i(TAG, "Billing Result: " + rstCode);
        // An OK result with a null list has nothing to process and notifies no handler.
        if (rstCode == BillingClient.BillingResponseCode.OK) {
            if (purchases == null) {
                return;
            }
            Set<Purchase> temSet = new HashSet<>(purchases);
            processPurchases(temSet).continueWith(processPurchased(),
                    Task.UI_THREAD_EXECUTOR);
        } else if (rstCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // The item is already owned, likely left unconsumed by an earlier pass, so all owned
            // purchases are re-queried and processed to finish it.
            Log.d(TAG, billingResult.getDebugMessage());
            queryPurchasesAsync().continueWith(processPurchased(),
                    Task.UI_THREAD_EXECUTOR);
        } else if (rstCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Cancellation and every other error reach handlers only through complain; nothing is
            // committed or cached.
            Log.i(TAG, billingResult.getDebugMessage());
            complain("User cancelled payment", GGErrorCode.PAYMENT_USER_CANCELLED);
        } else {
            Log.i(TAG, billingResult.getDebugMessage());
            complain("Error Recd.", GGErrorCode.ERROR);
        }
    }

    /**
     * Sends the same message and error code to every registered handler, skipping null entries.
     */
    private void complain(String mess, GGErrorCode err) {
        for (Map.Entry<String, NewGoogleIabPayRequestHandler> entry
                : userToHandlerMap.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            entry.getValue().complain(mess, err);
        }
    }

    /**
     * Register the callback handler for a specific user
     */
    public void registerOnPurchaseUpdatedListener(String openId,
                                                  String packageName,
                                                  Integer zoneId,
                                                  Integer pfId,
                                                  NewGoogleIabPayRequestHandler handler) {
        // A null zoneId or pfId becomes the text "null" in the key. If this user is later used as
        // the lastUser fallback, parseInt rejects it.
        String user = openId + DELIMITER + packageName + DELIMITER + zoneId + DELIMITER + pfId;
        // The remove before put keeps exactly one handler per key. Re-registering the same user
        // replaces the old handler.
        userToHandlerMap.remove(user);
        userToHandlerMap.put(user, handler);
        Log.i(TAG, "Google" + " Handler added: " + user);
        lastUser.postValue(user);
    }

    /**
     * Remove the callback handler for a specific user
     */
    public void unregisterOnPurchaseUpdatedListener(String openId,
                                                    String packageName,
                                                    Integer zoneId,
                                                    Integer pfId) {
        // Must be given the same four values used at registration, because the key is rebuilt the
        // same way to find the entry.
        String user = openId + DELIMITER + packageName + DELIMITER + zoneId + DELIMITER + pfId;
        userToHandlerMap.remove(user);
        Log.i(TAG, "Google" + " Handler removed: " + user);
    }

}
