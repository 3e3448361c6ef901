/*
 * Keys and defaults for software decoding settings: an enable flag that is off by default and a
 * thread count defaulting to 5.
 */
package com.tencent.tcr.sdk.plugin.utils;

public class SoftDecodingConfig {
    public static final String SOFT_DECODING_ENABLED = "soft_decoding_enabled";
    public static final String SOFT_DECODING_THREADS_NUM = "soft_decoding_threads_num";
    public static final boolean SOFT_DECODING_DEFAULT = false;
    public static final int DEFAULT_THREADS_NUM = 5;
}
