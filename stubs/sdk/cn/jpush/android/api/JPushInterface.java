// Stand-in for the JPush SDK: keeps the init state and the alias in memory, no network.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

    public static boolean initialized;
    public static String alias;
    public static CustomPushNotificationBuilder notificationBuilder;

    public static void setDebugMode(boolean debug) {
    }

    public static void init(Context context) {
        initialized = true;
    }

    /** Stores the alias and reports success (code 0) to the callback, if any. */
    public static void setAlias(Context context, String alias, TagAliasCallback callback) {
        JPushInterface.alias = alias;
        if (callback != null) {
            callback.gotResult(0, alias, null);
        }
    }

    public static void setDefaultPushNotificationBuilder(CustomPushNotificationBuilder builder) {
        notificationBuilder = builder;
    }
}
