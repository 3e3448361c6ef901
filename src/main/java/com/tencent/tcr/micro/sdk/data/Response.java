/*
 * Base of every business reply: Gson fills code and requestId, and subclasses add the payload
 * fields.
 */
package com.tencent.tcr.micro.sdk.data;

import com.tencent.tcr.micro.sdk.utils.GsonUtils;

/**
 * A business server reply, read by Gson.
 */
public class Response {
    public int code;
    public String requestId;

    @Override
    public String toString() {
        return GsonUtils.getGson().toJson(this);
    }
}
