package com.ixtefen.pay.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.Pair;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.ixtefen.pay.android.data.GGPayment;
import com.ixtefen.pay.android.data.TransactionInfo;
import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.SDKConstants;
import com.zalsabex.sdk.helper.Security;
import com.zalsabex.sdk.networking.model.CommitResp;
import com.zalsabex.sdk.networking.service.BillingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The game's way to pay through Google Play: the channel list from the payment server, the Play
 * purchase flow and the inventory scan, all through GGBillingDataSource.
 */
public class GGAndroidPaymentPlatform {
    private static final String TAG = "GGAndroidPaymentPlatform";

    private static SDKConstants.GGEnvironment environment = SDKConstants.GGEnvironment.PRODUCTION;

    /**
     * The handler of the last Play flow launched, until the game is back from it.
     */
    private static NewGoogleIabPayRequestHandler pendingHandler;

    public interface GGPaymentOptionsCallback {
        void onResultObtained(List<GGPayment.PaymentChannel> channelList, Exception exception);
    }

    public static void GGSetEnvironment(SDKConstants.GGEnvironment env) {
        environment = env;
    }

    private static GGBillingDataSource dataSource(Context context) {
        return GGBillingDataSource.getInstance((Application) context.getApplicationContext());
    }

    /**
     * Answers on the main thread with the server's channels, or with null and the server's
     * exception.
     */
    public static void getPaymentChannelList(final Context context, final GGPayment payment,
                                             final GGPaymentOptionsCallback callback) {
        Log.i(TAG, "getPaymentChannelList, " + environment);
        BillingService.getPaymentChannels(payment.getAppId(), payment.getToken())
                .continueWithTask(task -> task.isFaulted() || !payment.isConvertGooglePlayPrices()
                        ? task : convertGooglePlayPrices(context, task.getResult()),
                        Task.UI_THREAD_EXECUTOR)
                .continueWith(task -> {
                    callback.onResultObtained(task.getResult(), task.getError());
                    return null;
                }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Puts Play's price and currency on each item Play knows; when Play does not answer, the
     * list's prices stay.
     */
    private static Task<List<GGPayment.PaymentChannel>> convertGooglePlayPrices(
            Context context, final List<GGPayment.PaymentChannel> channels) {
        final TaskCompletionSource<List<GGPayment.PaymentChannel>> tcs = new TaskCompletionSource<>();
        final Map<String, GGPayment.Denomination> items = new HashMap<>();
        for (GGPayment.PaymentChannel channel : channels) {
            for (GGPayment.Denomination item : channel.getItems()) {
                items.put(item.getItemId(), item);
            }
        }
        boolean querying = dataSource(context).querySkuDetailsAsync(SkuDetailsParams.newBuilder()
                        .setSkusList(new ArrayList<>(items.keySet()))
                        .setType(BillingClient.SkuType.INAPP).build(),
                (billingResult, details) -> {
                    if (details != null) {
                        for (SkuDetails sd : details) {
                            GGPayment.Denomination item = items.get(sd.getSku());
                            if (item != null) {
                                item.setPrice(sd.getPrice());
                                item.priceCode = sd.getPriceCurrencyCode();
                            }
                        }
                    }
                    tcs.setResult(channels);
                });
        if (!querying) {
            tcs.setResult(channels);
        }
        return tcs.getTask();
    }

    /**
     * Registers a handler for the buyer at this server with GGBillingDataSource, then launches
     * the Play flow for the item, marked with md5(openId + packageName) and "zone#pf" so that
     * GGBillingDataSource can tie the purchase to the buyer. A refusal before Play is reached is
     * told to the handler; Play reports its own failures through onPurchasesUpdated.
     */
    public static void processPaymentWithChannelItem(final Activity activity, GGPayment payment,
                                                     GGPayResponseCallback callback,
                                                     GGPayment.Denomination item,
                                                     String channelId, int requestCode) {
        final GGBillingDataSource source = dataSource(activity);
        final NewGoogleIabPayRequestHandler handler =
                new NewGoogleIabPayRequestHandler(item, callback);
        String packageName = activity.getPackageName();
        source.registerOnPurchaseUpdatedListener(payment.getBuyerId(), packageName,
                payment.getServerId(), payment.getPlatform(), handler);
        pendingHandler = handler;
        final BillingFlowParams.Builder params = BillingFlowParams.newBuilder()
                .setObfuscatedAccountId(Security.md5(payment.getBuyerId() + packageName))
                .setObfuscatedProfileId(payment.getServerId() + GGBillingDataSource.DELIMITER
                        + payment.getPlatform());
        boolean querying = source.querySkuDetailsAsync(SkuDetailsParams.newBuilder()
                        .setSkusList(Collections.singletonList(item.getItemId()))
                        .setType(BillingClient.SkuType.INAPP).build(),
                (billingResult, details) -> {
                    if (details == null || details.isEmpty()) {
                        handler.complain("Item not found at Google Play: "
                                + billingResult.getDebugMessage(), GGErrorCode.ERROR);
                    } else if (source.launchBillingFlow(activity,
                            params.setSkuDetails(details.get(0)).build()) == null) {
                        handler.complain("Google Play billing not ready", GGErrorCode.ERROR);
                    }
                });
        if (!querying) {
            handler.complain("Google Play billing not ready", GGErrorCode.ERROR);
        }
    }

    /**
     * Registers the signed-in buyer at this server (with no handler), so that purchases made
     * without obfuscated ids fall back to it, then commits what Play still holds and reports a
     * Result for each purchase processed. Without a session nothing can be tied to a buyer, so
     * the scan then finds nothing.
     */
    public static void scanGoogleInAppPurchaseInventory(Context context, String appId,
                                                        String token, int serverId, int roleId,
                                                        final GoogleIapInventoryScanCallback callback) {
        GGBillingDataSource source = dataSource(context);
        GGLoginSession session = GGLoginSession.getCurrentSession();
        if (session != null) {
            source.registerOnPurchaseUpdatedListener(session.getOpenId(),
                    context.getPackageName(), serverId, session.getPlatform(), null);
        }
        source.queryPurchasesAsync().onSuccess(task -> {
            List<GoogleIapInventoryScanCallback.Result> results = new ArrayList<>();
            for (Pair<Purchase, CommitResp> pair : task.getResult()) {
                results.add(new GoogleIapInventoryScanCallback.Result(
                        pair.second != null && !pair.second.isError(),
                        new TransactionInfo(pair.first.getSkus().get(0), pair.second)));
            }
            callback.onResult(results);
            return null;
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * The game is back from the Play activity: Play's purchases are processed again and handed
     * to the handler of the flow launched, so one that onPurchasesUpdated did not report still
     * arrives. Nothing happens when no flow is pending.
     */
    public static void onActivityResult(Intent data) {
        final NewGoogleIabPayRequestHandler handler = pendingHandler;
        if (handler == null) {
            return;
        }
        pendingHandler = null;
        GGBillingDataSource.getInstance(null).queryPurchasesAsync().onSuccess(task -> {
            handler.processPurchased(task.getResult());
            return null;
        }, Task.UI_THREAD_EXECUTOR);
    }
}
