/*
 * Exposes one UTF-8 Charset, looked up once when the class loads.
 */
package com.tencent.tcr.xr.hide.utils;

import java.nio.charset.Charset;

public final class Utf8Charset {
    public static final Charset utf8 = Charset.forName("UTF-8");
}
