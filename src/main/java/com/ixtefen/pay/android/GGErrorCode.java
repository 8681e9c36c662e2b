package com.ixtefen.pay.android;

/**
 * Error codes reported in results and flags. No code is 0, which callers use for success.
 */
public enum GGErrorCode {
    ERROR(1),
    NETWORK_EXCEPTION(2),
    PAYMENT_USER_CANCELLED(3);

    private final int code;

    GGErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
