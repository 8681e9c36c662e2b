package com.zalsabex.sdk.networking;

/**
 * The payment server's answer codes to a commit.
 */
public enum ResultCode {
    SUCCESS(0),
    PENDING_TRANSACTION(1),
    ITEM_NOT_FOUND(2);

    private final int code;

    ResultCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
