package com.zalsabex.sdk;

/**
 * A session starts as CREATED, is OPENING while it signs in, then has a token or is closed.
 */
public enum SessionStatus {
    CREATED,
    OPENING,
    TOKEN_AVAILABLE,
    CLOSED,
    CLOSED_WITH_ERROR
}
