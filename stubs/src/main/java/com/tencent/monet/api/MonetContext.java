// Stand-in for the Monet super-resolution library (com.tencent.monet): a small Java replacement
// written for this project, no native code, no GL, no image work.
package com.tencent.monet.api;

/**
 * The context of one processor; streams and modules belong to the context they were made for.
 */
public class MonetContext {
    private final int id;
    private volatile boolean released;

    MonetContext(int id) {
        this.id = id;
    }

    boolean isReleased() {
        return released;
    }

    void release() {
        released = true;
    }

    @Override
    public String toString() {
        return "MonetContext{" + id + (released ? ", released" : "") + "}";
    }
}
