// Stand-in for the JPush SDK's custom notification builder: keeps the layout and view ids it is given.
package cn.jpush.android.api;

import android.content.Context;

public class CustomPushNotificationBuilder {

    public final int layoutId;
    public final int iconViewId;
    public final int titleViewId;
    public final int textViewId;

    public CustomPushNotificationBuilder(Context context, int layoutId, int iconViewId, int titleViewId,
            int textViewId) {
        this.layoutId = layoutId;
        this.iconViewId = iconViewId;
        this.titleViewId = titleViewId;
        this.textViewId = textViewId;
    }
}
