// Stand-in for the Umeng push SDK: a pushed message.
package com.umeng.message.entity;

public class UMessage {

    public static final String DISPLAY_TYPE_CUSTOM = "custom";
    public static final String AFTER_OPEN_URL = "go_url";
    public static final String AFTER_OPEN_ACTIVITY = "go_activity";
    public static final String AFTER_OPEN_CUSTOM = "go_custom";

    /** "custom" for a custom message, anything else for a notification. */
    public String display_type;
    /** What a click on the notification does: go_url, go_activity, go_custom, otherwise the app is launched. */
    public String after_open;
    public int builder_id;
    public String title;
    public String text;
    public String custom;
    public String url;
    public String activity;
}
