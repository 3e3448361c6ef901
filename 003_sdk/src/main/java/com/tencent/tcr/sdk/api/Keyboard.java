package com.tencent.tcr.sdk.api;

/**
 * Key input for the session; isUp tells a release from a press.
 */
public interface Keyboard {

    void onKey(int keyCode, boolean isUp);

    void onKey(int keyCode, boolean isUp, boolean isExtended);

    void checkCapsLock(AsyncCallback<String> completion);

    void resetCapsLock();

    void reset();

}
