/*
 * Gson-mapped reply to a host mic change: the result code, the mic status and the affected user.
 */
package com.tencent.tcr.sdk.plugin.bean;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * host mic status
 */
public class MicStatusResp {

    /**
     * wrong operation, should not open/close mic
     */
    public static final int STATUS_NO_AUTHORIZED = 1002;

    /**
     * no such user
     */
    public static final int STATUS_NO_SUCH_USER = 1004;

    /**
     * succeed
     */
    public static final int STATUS_SUCCESS = 0;

    @SerializedName(value = "type")
    public String type;
    /**
     * Result code, meant to be compared with the STATUS_ constants above.
     */
    @SerializedName(value = "code")
    public int code;
    /**
     * The JSON key status maps to micStatus, separately from the result in code.
     */
    @SerializedName(value = "status")
    public int micStatus;
    @SerializedName(value = "user_id")
    public String userId;

    @NonNull
    @Override
    public String toString() {
        return "MicStatusResp{" +
                "type='" + type + '\'' +
                ", code=" + code +
                ", micStatus=" + micStatus +
                ", userId='" + userId + '\'' +
                '}';
    }
}
