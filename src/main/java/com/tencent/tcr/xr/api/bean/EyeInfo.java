/*
 * Bundles both eyes' field of view and the interpupillary distance into one value that can't
 * change after construction.
 */
package com.tencent.tcr.xr.api.bean;

import com.tencent.tcr.xr.api.bean.math.Fov;

/**
 * 头显双眼信息（左右眼fov、ipd）
 */
public class EyeInfo {

    /**
     * 左眼fov，单位弧度
     */
    public final Fov leftFov;

    /**
     * 右眼fov，单位弧度
     */
    public final Fov rightFov;

    /**
     * 瞳距（interpupillary distance），单位米
     */
    public final float ipd;

    public EyeInfo(Fov leftFov, Fov rightFov, float ipd) {
        this.leftFov = leftFov;
        this.rightFov = rightFov;
        this.ipd = ipd;
    }

    @Override
    public String toString() {
        return "EyeInfo{" +
                "leftFov=" + leftFov +
                ", rightFov=" + rightFov +
                ", ipd=" + ipd +
                '}';
    }
}
