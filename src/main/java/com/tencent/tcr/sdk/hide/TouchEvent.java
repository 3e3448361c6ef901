/*
 * Mutable holder for one touch sample: an action code, a position, a movement pair and an event
 * time. The constructor sets every field through its setter, and toString reads them back through
 * the getters.
 */
package com.tencent.tcr.sdk.hide;

import androidx.annotation.NonNull;

public class TouchEvent {

    /**
     * A raw int; nothing here checks it against a fixed set of values.
     */
    private int action;
    private float touchX;
    private float touchY;
    private float movementX;
    private float movementY;
    private long eventTime;

    public TouchEvent(int action, float touchX, float touchY,
                       float movementX, float movementY, long eventTime) {
        setAction(action);
        setTouchX(touchX);
        setTouchY(touchY);
        setMovementX(movementX);
        setMovementY(movementY);
        setEventTime(eventTime);
    }

    @NonNull
    @Override
    public String toString() {
        // Prints touchX and touchY under the labels x and y.
        return "TouchEvent{" +
                "action=" + getAction() +
                ", x=" + getTouchX() +
                ", y=" + getTouchY() +
                ", movementX=" + getMovementX() +
                ", movementY=" + getMovementY() +
                ", eventTime=" + getEventTime() +
                '}';
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public float getTouchX() {
        return touchX;
    }

    /**
     * No range check is made; any float, NaN included, is stored as given.
     */
    public void setTouchX(float touchX) {
        this.touchX = touchX;
    }

    public float getTouchY() {
        return touchY;
    }

    public void setTouchY(float touchY) {
        this.touchY = touchY;
    }

    public float getMovementX() {
        return movementX;
    }

    public void setMovementX(float movementX) {
        this.movementX = movementX;
    }

    public float getMovementY() {
        return movementY;
    }

    public void setMovementY(float movementY) {
        this.movementY = movementY;
    }

    public long getEventTime() {
        return eventTime;
    }

    public void setEventTime(long eventTime) {
        this.eventTime = eventTime;
    }
}
