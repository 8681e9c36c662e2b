package com.zalsabex.sdk.networking.model;

import com.zalsabex.sdk.networking.ResultCode;

/**
 * The payment server's answer to a purchase commit: a ResultCode's code, and on success the
 * points credited and the transaction id ("" when none).
 */
public class CommitResp {
    private final int resultCode;
    private final int appPoints;
    private final String transactionId;

    public CommitResp(int resultCode, int appPoints, String transactionId) {
        this.resultCode = resultCode;
        this.appPoints = appPoints;
        this.transactionId = transactionId;
    }

    /**
     * True for every code but SUCCESS, PENDING_TRANSACTION included.
     */
    public boolean isError() {
        return resultCode != ResultCode.SUCCESS.getCode();
    }

    public int getResultCode() {
        return resultCode;
    }

    public int getAppPoints() {
        return appPoints;
    }

    public String getTransactionId() {
        return transactionId;
    }
}
