/*
 * Hands out unique, increasing ids across threads from one atomic counter; the first id is 10001.
 */
package com.tencent.tcr.sdk.plugin.utils;

import java.util.concurrent.atomic.AtomicLong;

public class IdGenerator {

    private static final AtomicLong counter = new AtomicLong(10000L);

    public static long nextId() {
        return counter.incrementAndGet();
    }
}
