/*
 * Selects one of two render view kinds; no other value exists.
 */
package com.tencent.tcr.sdk.api;

/**
 * The kind of view a render view draws the video with.
 */
public enum TcrRenderViewType {
    SURFACE,
    TEXTURE
}
