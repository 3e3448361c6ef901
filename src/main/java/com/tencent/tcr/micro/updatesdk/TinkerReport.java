/*
 * Integer stage codes and the reporter interface TinkerManager calls; a successful run reports 0,
 * 1, 2 in order, a failed one reports -1 and then its message.
 */
package com.tencent.tcr.micro.updatesdk;

/**
 * Stages TinkerManager reports while it applies a patch.
 */
public class TinkerReport {
    public static final int STAGE_FAILED = -1;
    // applyPatch began
    public static final int STAGE_START = 0;
    // the patch file is a readable zip and its version is known
    public static final int STAGE_CHECKED = 1;
    // the patch is stored where the next start loads it
    public static final int STAGE_INSTALLED = 2;

    public interface Reporter {
        void onReport(int currentStage);

        void onReport(String msg);
    }
}
