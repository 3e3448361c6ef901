/*
 * Bundles a cursor bitmap with its hotspot x and y, each tagged for Gson with a JSON key equal to
 * its field name; the constructor only assigns the three values.
 */
package com.tencent.tcr.sdk.api.data;

import android.graphics.Bitmap;

import com.google.gson.annotations.SerializedName;

public class CursorImageInfo{
    @SerializedName("cursorBitmap")
    public Bitmap cursorBitmap;
    @SerializedName("hotSpotX")
    public int hotSpotX;
    @SerializedName("hotSpotY")
    public int hotSpotY;
    public CursorImageInfo(Bitmap bitmap, int hotSpotX, int hotSpotY) {
        this.cursorBitmap = bitmap;
        this.hotSpotX = hotSpotX;
        this.hotSpotY = hotSpotY;
    }
}
