package com.ixtefen.pay.android;

import android.util.Pair;

import com.android.billingclient.api.Purchase;
import com.ixtefen.pay.android.data.GGPayment;
import com.ixtefen.pay.android.data.TransactionInfo;
import com.ixtefen.pay.android.data.TransactionStatus;
import com.zalsabex.sdk.networking.ResultCode;
import com.zalsabex.sdk.networking.model.CommitResp;

import java.util.List;

/**
 * Hears GGBillingDataSource on behalf of one Play purchase flow and tells its callback what
 * became of the flow's item.
 */
public class NewGoogleIabPayRequestHandler {
    private final GGPayment.Denomination item;
    private final GGPayResponseCallback callback;

    public NewGoogleIabPayRequestHandler(GGPayment.Denomination item,
                                         GGPayResponseCallback callback) {
        this.item = item;
        this.callback = callback;
    }

    /**
     * Every handler is given every processed purchase; only those of this handler's item are
     * reported. A commit that failed (null) or that the server refused is an error.
     */
    public void processPurchased(List<Pair<Purchase, CommitResp>> result) {
        for (Pair<Purchase, CommitResp> pair : result) {
            if (!pair.first.getSkus().contains(item.getItemId())) {
                continue;
            }
            CommitResp resp = pair.second;
            TransactionInfo info = new TransactionInfo(item.getItemId(), resp);
            if (resp != null && resp.getResultCode() == ResultCode.PENDING_TRANSACTION.getCode()) {
                callback.onPaymentProcessed(TransactionStatus.PENDING, null, info);
            } else if (resp == null || resp.isError()) {
                callback.onPaymentProcessed(TransactionStatus.CLOSED_WITH_ERROR, new Exception(
                        "Payment not credited: " + (resp == null ? "commit failed"
                                : "result code " + resp.getResultCode())), info);
            } else {
                callback.onPaymentProcessed(TransactionStatus.COMPLETED, null, info);
            }
        }
    }

    public void complain(String message, GGErrorCode errorCode) {
        callback.onPaymentProcessed(errorCode == GGErrorCode.PAYMENT_USER_CANCELLED
                        ? TransactionStatus.USER_CANCELLED : TransactionStatus.CLOSED_WITH_ERROR,
                new Exception(message), new TransactionInfo(item.getItemId(), null));
    }
}
