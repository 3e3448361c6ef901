/*
 * Holds the micro SDK settings as public static fields with no initial values of their own.
 * Strings start as null, numbers as 0 and booleans as false until initConfig assigns them. Because
 * any code may also write these fields, a value read after initConfig reflects the last
 * assignment.
 */
package com.tencent.tcr.micro.sdk.constant;

/**
 * Values MicroContext.initConfig reads from MicroConfig.SETTINGS (or their defaults when a key is
 * absent). They are plain mutable statics, so initConfig must run before anything reads them.
 */
public class MicroConstant {
    public static String GAME_ID;
    public static String APP_VERSION;
    public static String PATCH_URL;
    public static String APK_URL;
    // true: the update is a patch (hot update), false: a full apk
    public static boolean HOT_UPDATE;
    // Base64 game parameters sent with the start game request; null when the app gave none
    public static String GAME_PARAS;
    public static boolean SUPPORT_DISPLAY_CUTOUTS;
    // port of the custom data channel
    public static int PORT;
    // download speed limits in KB/s
    public static int DOWNLOAD_SPEED_LOW;
    public static int DOWNLOAD_SPEED_MIDDLE;
    public static int DOWNLOAD_SPEED_HIGH;
    // bitrate limits in kbps
    public static int BITRATE_LOWER_LIMIT;
    public static int BITRATE_UPPER_LIMIT_LOW;
    public static int BITRATE_UPPER_LIMIT_MIDDLE;
    public static int BITRATE_UPPER_LIMIT_HIGH;
    public static int FPS;
    // ms without input before the session reports the client idle
    public static long IDLE_THRESHOLD;
}
