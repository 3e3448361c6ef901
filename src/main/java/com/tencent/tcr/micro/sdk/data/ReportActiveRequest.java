/*
 * Body of the "reportActive" request, which sends the user, the game and the package name as JSON
 * fields under its cmd.
 */
package com.tencent.tcr.micro.sdk.data;

public class ReportActiveRequest extends Request {
    public final String userId;
    public final String gameId;
    public final String packageName;

    public ReportActiveRequest(String userId, String gameId, String packageName) {
        super("reportActive");
        this.userId = userId;
        this.gameId = gameId;
        this.packageName = packageName;
    }
}
