package com.ixtefen.pay.android.data;

/**
 * The outcome of a payment. Every error status has a value at or above CLOSED_WITH_ERROR's, every
 * other one below it.
 */
public enum TransactionStatus {
    COMPLETED(0),
    PENDING(1),
    CLOSED_WITH_ERROR(2),
    USER_CANCELLED(3);

    private final int value;

    TransactionStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
