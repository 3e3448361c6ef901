/*
 * Base of every business request: subclasses pass their cmd to the constructor and add public
 * final fields, which Gson writes into the JSON next to cmd and requestId, so each object carries
 * its own random id.
 */
package com.tencent.tcr.micro.sdk.data;

import com.tencent.tcr.micro.sdk.utils.GsonUtils;

import java.util.UUID;

/**
 * A business server request. It is posted as its Gson JSON to the server address followed by cmd,
 * and requestId, made here, tells one request from another.
 */
public class Request {
    public final String cmd;
    public final String requestId;

    protected Request(String cmd) {
        this.cmd = cmd;
        this.requestId = UUID.randomUUID().toString();
    }

    @Override
    public String toString() {
        return GsonUtils.getGson().toJson(this);
    }
}
