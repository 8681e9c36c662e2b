/*
 * Stand-in for the payment server (its client com.zalsabex.sdk.networking.service.BillingService):
 * lists one Google Play channel selling the items of items.json beside this file, and credits
 * Google Play purchases of those items.
 */
package com.zalsabex.sdk.networking.service;

import android.content.Context;
import android.text.TextUtils;

import bolts.Task;

import com.android.billingclient.api.Purchase;
import com.ixtefen.pay.android.data.GGPayment;
import com.zalsabex.sdk.networking.ResultCode;
import com.zalsabex.sdk.networking.model.CommitResp;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingService {

    private static JSONArray items() throws Exception {
        try (InputStream in = BillingService.class.getResourceAsStream("items.json")) {
            return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Fails when the app id or the buyer's token is empty.
     */
    public static Task<List<GGPayment.PaymentChannel>> getPaymentChannels(final String appId,
                                                                          final String token) {
        return Task.call(() -> {
            if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(token)) {
                throw new IllegalArgumentException("payment refused: empty app id or buyer token");
            }
            List<GGPayment.Denomination> list = new ArrayList<>();
            JSONArray items = items();
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                list.add(new GGPayment.Denomination(o.getString("id"), o.getString("name"),
                        o.getString("price"), o.getString("priceCode"), o.getInt("appPoints")));
            }
            return Collections.singletonList(new GGPayment.PaymentChannel("google_play",
                    "Google Play", "Google Play in-app billing", list));
        });
    }

    /**
     * Credits a purchased (not pending) purchase of a known item with the item's points times the quantity,
     * under the purchase's order id; a pending one is answered PENDING_TRANSACTION.
     */
    public static Task<CommitResp> commitGooglePayment(Context context, final Purchase purchase,
                                                       int zoneId, int pfId) {
        return Task.call(() -> {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                return new CommitResp(ResultCode.PENDING_TRANSACTION.getCode(), 0, "");
            }
            JSONArray items = items();
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                if (o.getString("id").equals(purchase.getSkus().get(0))) {
                    return new CommitResp(ResultCode.SUCCESS.getCode(),
                            o.getInt("appPoints") * purchase.getQuantity(), purchase.getOrderId());
                }
            }
            return new CommitResp(ResultCode.ITEM_NOT_FOUND.getCode(), 0, "");
        });
    }
}
