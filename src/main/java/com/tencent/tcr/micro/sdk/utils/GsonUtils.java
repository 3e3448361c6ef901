/*
 * Hands each thread its own lazily created Gson, reused on later calls from that thread, so no
 * instance is shared between threads.
 */
package com.tencent.tcr.micro.sdk.utils;

import com.google.gson.Gson;

public class GsonUtils {

    private static final ThreadLocal<Gson> GSON_THREAD_LOCAL = new ThreadLocal<>();

    public static Gson getGson() {
        if (GSON_THREAD_LOCAL.get() == null) {
            Gson gson = new Gson();
            GSON_THREAD_LOCAL.set(gson);
            return gson;
        }
        return GSON_THREAD_LOCAL.get();
    }
}
