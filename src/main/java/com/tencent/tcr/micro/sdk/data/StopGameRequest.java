/*
 * Body of the "stopGame" request, naming only the user.
 */
package com.tencent.tcr.micro.sdk.data;

public class StopGameRequest extends Request {
    public final String userId;

    public StopGameRequest(String userId) {
        super("stopGame");
        this.userId = userId;
    }
}
