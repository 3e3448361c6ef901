/*
 * Declares the SDK's integer error-code constants, including a base value for multi-user errors.
 */
package com.tencent.tcr.sdk.api;

public interface TcrErrorCode {
    int ERR_TIMEOUT = 100010;
    int ERR_INVALID_PARAMS = 100011;
    int ERR_UNKNOWN = 100012;
    int ERR_INTERNAL_ERROR = 100013;
    int ERR_STATE_ILLEGAL = 100014;
    int ERR_MULTIUSER_BASE_CODE = 101000;
}
