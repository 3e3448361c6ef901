/*
 * TextView that gives every instance one fixed look: a translucent black background, light gray
 * text and a 10 dip text size.
 */
package com.tencent.tcr.sdk.plugin.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.annotation.Nullable;

public class TextLineView extends TextView {
    public TextLineView(Context context) {
        this(context, null);
    }

    public TextLineView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors delegate here, so the style is applied once whichever constructor
     * is used.
     */
    public TextLineView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        applyStyle();
    }

    private void applyStyle() {
        // ARGB: alpha 0x3f makes the black about 25% opaque.
        setBackgroundColor(Color.parseColor("#3f000000"));
        setTextColor(Color.parseColor("#f1f1f1"));
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
    }

}
