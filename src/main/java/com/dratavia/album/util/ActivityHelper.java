/*
 * Static helpers that start activities from an Activity and hide the soft keyboard. An activity
 * can be started plainly, with extras, or as the SMS composer.
 */
package com.dratavia.album.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Activity 跳转等工具
 */
public class ActivityHelper {

    public static void startActivity(Activity activity, Class<?> cls) {
        // Delegates with null extras, so the intent carries nothing beyond the target class.
        startActivity(activity, cls, null);
    }

    /**
     * extras 为 null 时不带参数.
     */
    public static void startActivity(Activity activity, Class<?> cls, Bundle extras) {
        Intent intent = new Intent(activity, cls);
        if (extras != null) {
            intent.putExtras(extras);
        }
        activity.startActivity(intent);
    }

    /**
     * 打开短信编辑界面, 内容为 body, 收件人留空.
     */
    public static void startSMSActivity(Activity activity, String body) {
        // The "smsto:" URI with no number opens the composer without a recipient. The text travels
        // in the "sms_body" extra.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        intent.putExtra("sms_body", body);
        activity.startActivity(intent);
    }

    /**
     * 隐藏软键盘; view 为 null 时不做任何事.
     */
    public static void hideInputKeyboard(Context context, View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The window token of any view identifies its window. Flags 0 request no special hide
            // behaviour.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
