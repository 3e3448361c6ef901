/*
 * Delivers an asynchronous outcome: either a result value, or an error code and message.
 */
package com.tencent.tcr.sdk.api;

public interface AsyncCallback<T> {
    void onSuccess(T result);

    void onFailure(int errCode, String errMsg);
}
