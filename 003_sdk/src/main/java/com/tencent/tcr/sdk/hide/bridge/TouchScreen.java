package com.tencent.tcr.sdk.hide.bridge;

import java.nio.ByteBuffer;

/**@brief 触摸屏幕*/
public interface TouchScreen {
    //----------------------------------------------------------------------------------------------
    // 接口类
    //----------------------------------------------------------------------------------------------

    void injectTouch(float px, float py, int force, int pressType, int width, int height, long time);

    /**
     * Passes a caller-filled buffer as input, unlike injectTouch, which takes separate touch
     * fields.
     */
    void sendInput(final ByteBuffer buffer);
}
