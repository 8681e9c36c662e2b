package com.ixtefen.pay.android;

import com.ixtefen.pay.android.data.TransactionInfo;
import com.ixtefen.pay.android.data.TransactionStatus;

/**
 * Hears the outcome of one payment. errorMsg is set for every status at or above
 * CLOSED_WITH_ERROR; transactionInfo is never null.
 */
public interface GGPayResponseCallback {
    void onPaymentProcessed(TransactionStatus resultCode, Exception errorMsg,
                            TransactionInfo transactionInfo);
}
