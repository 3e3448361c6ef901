/*
 * Remote platform; UNKNOWN covers the time before the session reports it.
 */
package com.tencent.tcr.sdk.api.constants;

/**
 * Platform of the remote instance, known once the session has started.
 */
public enum DeviceMode {
    UNKNOWN,
    PC,
    ANDROID
}
