package com.tencent.tcr.sdk.api;

/**
 * Key input for the session; isDown tells a press (true) from a release (false).
 */
public interface Keyboard {

    void onKey(int keyCode, boolean isDown);

    void onKey(int keyCode, boolean isDown, boolean caps);

    void checkCapsLock(AsyncCallback<String> completion);

    void resetCapsLock();

    void reset();

}
