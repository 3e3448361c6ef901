package com.tencent.tcr.sdk.hide.bridge;

import android.view.MotionEvent;

import com.tencent.tcr.sdk.api.Mouse;

/**
 * Touch事件监听器
 */
public interface MouseTouchListener extends Mouse
{
    //----------------------------------------------------------------------------------------------
    // 监听器
    //----------------------------------------------------------------------------------------------

    /**
     * 响应触屏事件
     * @param event Touch事件
     */
    void onTouchEvent( MotionEvent event );
}
