/*
 * Holds the server-sent software decoding settings, nested under sdk_config in ServerSession.
 */
package com.tencent.tcr.sdk.plugin.bean;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

public class SdkConfig {

    @SerializedName("software_decoding")
    public SoftwareDecoding softwareDecoding;

    @NonNull
    @Override
    public String toString() {
        // The nested SoftwareDecoding prints through its own toString, and a null value prints as
        // null.
        return "SdkConfig{"
                + "+ softwareDecoding=" + softwareDecoding
                + '}';
    }
}
