/*
 * Reply to startGame; Gson leaves sessionDescribe null when the reply has no such object.
 */
package com.tencent.tcr.micro.sdk.data;

/**
 * code 10303: no game ready yet, ask again. A reply with sessionDescribe carries the server
 * session to start the core session with.
 */
public class StartGameResponse extends Response {
    public SessionDescribe sessionDescribe;

    public static class SessionDescribe {
        public String serverSession;
    }
}
