/*
 * Reply to enqueue; data holds the queue position while code is 10200.
 */
package com.tencent.tcr.micro.sdk.data;

/**
 * code 10200: still queued at data.index; 10203: queueing done.
 */
public class EnqueueResponse extends Response {
    public Data data;

    public static class Data {
        public int index;
    }
}
