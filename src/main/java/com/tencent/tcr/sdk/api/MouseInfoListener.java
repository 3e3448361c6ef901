/*
 * Single-method callback; the hot spot marks the pixel of the bitmap that sits at the pointer
 * position.
 */
package com.tencent.tcr.sdk.api;

import android.graphics.Bitmap;

/**
 * Receives the remote cursor image: the bitmap and the hot spot inside it, in bitmap pixels.
 */
public interface MouseInfoListener {

    void onCursorBitmap(Bitmap bitmap, int hotSpotX, int hotSpotY);

}
