/*
 * Turns Base64 text into a decoded Android Bitmap, giving null instead of throwing whenever the
 * text or the image data can't be used.
 */
package com.tencent.tcr.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

public class BitmapUtil {

    /**
     * Decodes a Base64-encoded image (PNG, JPEG, ...). Returns null when the text is empty, not
     * Base64, or not an image.
     */
    public static Bitmap string2bitmap(String base64) {
        if (TextUtils.isEmpty(base64)) {
            return null;
        }
        try {
            // Base64.decode throws IllegalArgumentException on bad characters or padding; the
            // catch below turns that into null.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            if (bytes == null || bytes.length == 0) {
                return null;
            }
            // decodeByteArray itself returns null when the bytes are not an image format it can
            // read.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
