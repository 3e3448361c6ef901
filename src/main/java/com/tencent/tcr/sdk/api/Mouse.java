/*
 * Declares mouse input for a session: cursor style, a listener for mouse info, button press and
 * release, scroll direction, relative moves by delta and absolute moves.
 */
package com.tencent.tcr.sdk.api;

import androidx.annotation.NonNull;

import com.tencent.tcr.sdk.api.config.CursorStyle;
import com.tencent.tcr.sdk.api.config.MouseKey;

public interface Mouse {

    void setCursorStyle(@NonNull CursorStyle cursorStyle);

    void setMouseInfoListener(MouseInfoListener listener);

    void onKey(MouseKey key, boolean isDown);

    void onScroll(boolean isUp);

    void onDeltaMove(int deltaX, int deltaY);

    void onMoveTo(int x, int y);

}
