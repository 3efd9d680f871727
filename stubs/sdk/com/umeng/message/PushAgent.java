// Stand-in for the Umeng push SDK: keeps the app's handlers; deliver/click hand a message to them.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public class PushAgent {

    private static PushAgent instance;

    private final Context context;
    private UmengMessageHandler messageHandler = new UmengMessageHandler();
    private UmengNotificationClickHandler clickHandler = new UmengNotificationClickHandler();
    private boolean enabled;

    private PushAgent(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent(context);
        }
        return instance;
    }

    public void setDebugMode(boolean debug) {
    }

    /**
     * Ignored here; the Umeng SDK keeps notifications silent between the given times.
     */
    public void setNoDisturbMode(int startHour, int startMinute, int endHour, int endMinute) {
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        messageHandler = handler;
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        clickHandler = handler;
    }

    public void onAppStart() {
    }

    /**
     * Calls back at once on the calling thread with a locally made token; the Umeng SDK registers
     * with its servers and calls back later.
     */
    public void enable(IUmengRegisterCallback callback) {
        enabled = true;
        String token = UmengRegistrar.register();
        if (callback != null) {
            callback.onRegistered(token);
        }
    }

    public void disable(IUmengUnregisterCallback callback) {
        enabled = false;
        if (callback != null) {
            callback.onUnregistered(UmengRegistrar.getRegistrationId(context));
        }
    }

    /** Hands a pushed message to the message handler on the calling thread; ignored while disabled. */
    public void deliver(UMessage msg) {
        if (!enabled) {
            return;
        }
        if (UMessage.DISPLAY_TYPE_CUSTOM.equals(msg.display_type)) {
            messageHandler.dealWithCustomMessage(context, msg);
        } else {
            messageHandler.dealWithNotificationMessage(context, msg);
        }
    }

    /** The user taps the notification of msg. */
    public void click(UMessage msg) {
        clickHandler.handleMessage(context, msg);
    }
}
