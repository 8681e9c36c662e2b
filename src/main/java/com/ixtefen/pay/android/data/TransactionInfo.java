package com.ixtefen.pay.android.data;

import com.zalsabex.sdk.networking.model.CommitResp;

/**
 * What the payment server credited for one purchase: no points and an empty transaction id when
 * there was no commit answer.
 */
public class TransactionInfo {
    private final String itemName;
    private final int appPoints;
    private final String transactionId;

    public TransactionInfo(String itemName, CommitResp resp) {
        this.itemName = itemName;
        appPoints = resp == null ? 0 : resp.getAppPoints();
        transactionId = resp == null ? "" : resp.getTransactionId();
    }

    public String getItemName() {
        return itemName;
    }

    public int getAppPoints() {
        return appPoints;
    }

    public String getTransactionId() {
        return transactionId;
    }
}
