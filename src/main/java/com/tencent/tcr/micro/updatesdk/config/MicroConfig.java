/*
 * One shared mutable map of string settings; readers fetch keys with get and apply their own
 * defaults, so a missing or misspelt key falls back without any error.
 */
package com.tencent.tcr.micro.updatesdk.config;

import java.util.HashMap;
import java.util.Map;

/**
 * The micro SDK's settings, as strings. The app puts them before MicroContext.initConfig, which
 * reads them; an absent key takes the default the reader gives.
 * <ul>
 * <li>game_id, patch_url, apk_url (no default), hot_update, support_display_cutouts (false)</li>
 * <li>port (6666), download_speed_low/middle/high (256/512/1024 KB/s)</li>
 * <li>bitrate_lower_limit (1000), bitrate_upper_limit_low/middle/high (2000/5000/8000), fps (60),
 * idle_threshold (60000 ms)</li>
 * <li>server_url: the business server, requests go to it followed by their cmd
 * (https://api.cloudgame.example/)</li>
 * <li>report_url: where report events are posted (none: they are only logged)</li>
 * </ul>
 */
public class MicroConfig {
    public static final Map<String, String> SETTINGS = new HashMap<>();
}
