/*
 * Wraps controller inputs into the "ctrl" message; type is an instance field, final but not static
 * or transient, so Gson writes it.
 */
package com.tencent.tcr.xr.hide.bean;

import com.tencent.tcr.xr.api.bean.BaseInput;

import java.util.List;

/**
 * Controller inputs sent on the "xr" data channel:
 * {"type":"ctrl","inputs":[{"path":"/user/hand/right/input/trigger/value","value":1.0},..]}.
 */
public class CtrlEvent {

    public final String type = "ctrl";
    public final List<BaseInput> inputs;

    public CtrlEvent(List<BaseInput> inputs) {
        this.inputs = inputs;
    }
}
