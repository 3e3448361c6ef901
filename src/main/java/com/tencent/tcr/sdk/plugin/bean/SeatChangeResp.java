/*
 * Gson-mapped reply to a host moving users between room and seats; only the type and a result code
 * are read.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * host switch users between room and seats
 */
public class SeatChangeResp {
    @SerializedName(value = "type")
    public String type;
    /**
     * Result code; 0 is success and 1001 to 1007 match the STATUS_ constants below.
     */
    @SerializedName(value = "code")
    public int code;

    /**
     * succeed
     */
    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_INVALID_SEAT_INDEX = 1001;
    public static final int STATUS_NO_AUTHORIZED = 1002;
    public static final int STATUS_NO_SUCH_ROLE = 1003;
    public static final int STATUS_NO_SUCH_USER = 1004;
    public static final int STATUS_ASSIGN_SEAT_FAILED = 1005;
    public static final int STATUS_SERVER_JSON_PARSE_FAILED = 1006;
    public static final int STATUS_HOST_IGNORE_SUBMIT = 1007;
}
