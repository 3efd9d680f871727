/*
 * Event object posted on EventBus: an integer code for subscribers to switch on, plus an optional
 * Bundle of extras.
 */
package com.dratavia.album.eventbus;

import android.os.Bundle;

/**
 * EventBus 事件: eventCode 区分事件, bundle 携带参数(可为 null).
 */
public class BasePostEvent {

    public int eventCode;
    public Bundle bundle;

    /**
     * Leaves bundle null, for events that carry no extras.
     */
    public BasePostEvent(int eventCode) {
        this.eventCode = eventCode;
    }

    public BasePostEvent(int eventCode, Bundle bundle) {
        this.eventCode = eventCode;
        this.bundle = bundle;
    }
}
