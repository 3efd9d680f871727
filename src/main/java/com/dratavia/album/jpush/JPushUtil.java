/*
 * Configures how JPush renders incoming push notifications, through one static setup call that
 * takes a Context.
 */
package com.dratavia.album.jpush;

import android.content.Context;

import cn.jpush.android.api.CustomPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;

import com.dratavia.album.R;

public class JPushUtil {

    /**
     * 推送通知使用自定义布局 jpush_customer_notitfication_layout (图标 icon, 标题 title, 内容 text).
     */
    public static void setStyleCustom(Context context) {
        CustomPushNotificationBuilder builder = new CustomPushNotificationBuilder(context,
                R.layout.jpush_customer_notitfication_layout, R.id.icon, R.id.title, R.id.text);
        // Registered as the default builder, so it applies to notifications that do not name
        // another builder style.
        JPushInterface.setDefaultPushNotificationBuilder(builder);
    }
}
