package com.tencent.tcr.sdk;

public final class BuildConfig {
    public static final String BUILD_TIME = "20230314_2225";
    /**
     * Is Debug. true:debug false:release
     */
    public static final boolean DEBUG = false;
    /**
     * Lib package name
     */
    public static final String LIBRARY_PACKAGE_NAME = "com.tencent.tcr.sdk";
    /**
     * Build Type Enum.
     */
    public static final String BUILD_TYPE = "release";
    public static final String DEX_HASH = "";
    public static final String PLUGIN_HASH = "";
    public static final String PLUGIN_NAME = "";

    public static final String GIT_COMMIT = "5c8d1dad";
    public static final String BUILD_NUM = "439";
    public static final int DEBUG_LEVEL = 4;
    public static final String VERSION = "2.5.3";

    public static final String WEBRTC_SO_ARM64_HASH = "";
    public static final String WEBRTC_SO_ARMEABI_HASH = "";
    public static final String WEBRTC_SO_ARMEABI_V7A_HASH = "";

}
