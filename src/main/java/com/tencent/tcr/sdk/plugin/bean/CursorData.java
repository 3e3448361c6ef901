/*
 * Gson target for a cursor image message: an image key and encoded image data, its size and
 * hotspot, a second size and hotspot under the _v2 keys, and a data type.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

public class CursorData {

    /**
     * Uses the same JSON key, data_key, that CursorAck sends back as its key.
     */
    @SerializedName("data_key")
    public String imgKey;

    @SerializedName("data")
    public String imgData;

    @SerializedName("width")
    public int    width;

    @SerializedName("height")
    public int    height;

    @SerializedName("hotspotx")
    public int    hotSpotX;

    @SerializedName("hotspoty")
    public int    hotSpotY;

    @SerializedName("hotspotx_v2")
    public int    hotSpotXV2;

    @SerializedName("hotspoty_v2")
    public int    hotSpotYV2;

    @SerializedName("width_v2")
    public int    widthV2;

    @SerializedName("height_v2")
    public int    heightV2;

    @SerializedName("data_type")
    public String dataType;
}
