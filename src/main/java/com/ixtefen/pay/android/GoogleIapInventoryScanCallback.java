package com.ixtefen.pay.android;

import com.ixtefen.pay.android.data.TransactionInfo;

import java.util.List;

/**
 * Hears the purchases that an inventory scan found at Google Play, one Result a purchase.
 */
public interface GoogleIapInventoryScanCallback {
    void onResult(List<Result> results);

    /**
     * Whether the payment server credited the purchase, and what it credited.
     */
    class Result {
        public final boolean success;
        public final TransactionInfo item;

        public Result(boolean success, TransactionInfo item) {
            this.success = success;
            this.item = item;
        }
    }
}
