/*
 * Body of the "startGame" request: the user, game, package, client session, screen resolution and
 * optional game parameters, all sent as JSON fields.
 */
package com.tencent.tcr.micro.sdk.data;

public class StartGameRequest extends Request {
    public final String userId;
    public final String gameId;
    public final String packageName;
    public final String clientSession;
    // "widthxheight", for example "1920x1080"
    public final String resolution;
    // Base64 game parameters; null ones are left out of the JSON
    public final String paras;

    public StartGameRequest(String userId, String gameId, String packageName, String clientSession,
            String resolution, String paras) {
        // Fields are stored as given; nothing here checks the resolution format or the Base64 of
        // paras.
        super("startGame");
        this.userId = userId;
        this.gameId = gameId;
        this.packageName = packageName;
        this.clientSession = clientSession;
        this.resolution = resolution;
        this.paras = paras;
    }
}
