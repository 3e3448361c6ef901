/*
 * Generic envelope that pairs a sequence number with any payload; Gson writes it as JSON under the
 * keys "seq" and "data".
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Envelope of a message on the "ack" channel. The reply (AckResponse) echoes seq.
 */
public class AckRequest<T> {

    @SerializedName("seq")
    public long seq;

    @SerializedName("data")
    public T    data;

    public AckRequest(long seq, T data) {
        this.seq = seq;
        this.data = data;
    }
}
