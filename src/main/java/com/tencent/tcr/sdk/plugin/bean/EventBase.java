/*
 * Base of the Gson input events: each subclass constructor sets the single "type" field through
 * super.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * A message that carries only its type; the input events extend it with their own fields.
 */
public class EventBase {

    @SerializedName("type")
    public String type;

    public EventBase(String type) {
        this.type = type;
    }
}
