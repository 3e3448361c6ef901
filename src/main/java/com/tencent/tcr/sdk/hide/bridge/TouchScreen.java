package com.tencent.tcr.sdk.hide.bridge;

import java.nio.ByteBuffer;

/**@brief 触摸屏幕*/
public interface TouchScreen {
    //----------------------------------------------------------------------------------------------
    // 接口类
    //----------------------------------------------------------------------------------------------

    /**
     * One pointer: eventCode 0 down, 1 move, 2 up; px, py in a width x height space.
     */
    void injectTouch(float px, float py, int eventCode, int pointerId, int width, int height, long time);

    /**
     * Passes a caller-filled buffer as input, unlike injectTouch, which takes separate touch
     * fields.
     */
    void sendInput(final ByteBuffer buffer);
}
