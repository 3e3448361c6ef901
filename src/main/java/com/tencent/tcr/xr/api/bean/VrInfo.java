/*
 * Snapshot of the headset state handed from the app to the SDK: a pose, optional app data and the
 * ipd, set once and exposed only through getters.
 */
package com.tencent.tcr.xr.api.bean;

import com.tencent.tcr.xr.api.bean.math.Pose;

/**
 * 头戴当前状态，收到REQUEST_VR_INFO时由APP构造并通过TcrXrSdk#sendVrInfo发送
 */
public class VrInfo {

    /**
     * Only the reference is kept, so the Pose's arrays stay shared with the app.
     */
    private final Pose pose;
    private final Object associateData;
    private final float ipd;

    /**
     * @param pose          当前头部位姿
     * @param associateData APP自定义数据，随该位姿渲染出的帧一起在ON_FRAME中返回，可为null
     * @param ipd           当前瞳距，单位米
     */
    public VrInfo(Pose pose, Object associateData, float ipd) {
        this.pose = pose;
        this.associateData = associateData;
        this.ipd = ipd;
    }

    public Pose getPose() {
        return pose;
    }

    public Object getAssociateData() {
        return associateData;
    }

    public float getIpd() {
        return ipd;
    }
}
