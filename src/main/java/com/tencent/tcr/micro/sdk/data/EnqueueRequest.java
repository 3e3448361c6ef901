/*
 * Body of the "enqueue" business request, naming the user and the game to queue for.
 */
package com.tencent.tcr.micro.sdk.data;

public class EnqueueRequest extends Request {
    public final String userId;
    public final String gameId;

    public EnqueueRequest(String userId, String gameId) {
        super("enqueue");
        this.userId = userId;
        this.gameId = gameId;
    }
}
