/*
 * Holds a shared UTF-8 Charset; the private constructor prevents instances.
 */
package com.tencent.tcr.utils;

import java.nio.charset.Charset;

/**
 * Charsets every platform has.
 */
public final class StandardCharsets {

    public static final Charset UTF_8 = Charset.forName("UTF-8");

    private StandardCharsets() {
    }
}
