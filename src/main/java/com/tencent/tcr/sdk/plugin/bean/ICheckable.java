/*
 * Single-method contract for checking a message after Gson has parsed it.
 */
package com.tencent.tcr.sdk.plugin.bean;

/**
 * A parsed message that can tell whether it holds the fields its handler needs.
 */
public interface ICheckable {
    boolean isValid();
}
