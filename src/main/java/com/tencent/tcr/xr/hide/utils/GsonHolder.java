/*
 * Shares one Gson instance, built once at class initialization, for JSON conversion.
 */
package com.tencent.tcr.xr.hide.utils;

import com.google.gson.Gson;

public class GsonHolder {
    public static final Gson gson;

    static {
        gson = new Gson();
    }
}
