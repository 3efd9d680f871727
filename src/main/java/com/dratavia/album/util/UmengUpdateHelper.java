/*
 * Process-wide singleton that passes update checks to the Umeng update SDK; getInstance is
 * synchronized, so concurrent first calls still create only one instance.
 */
package com.dratavia.album.util;

import android.content.Context;

import com.umeng.update.UmengUpdateAgent;

/**
 * 版本更新检查
 */
public class UmengUpdateHelper {

    private static UmengUpdateHelper sInstance;

    public static synchronized UmengUpdateHelper getInstance() {
        if (sInstance == null) {
            sInstance = new UmengUpdateHelper();
        }
        return sInstance;
    }

    /**
     * 检查新版本, 有新版本时由更新 SDK 弹出更新对话框.
     */
    public void autoUpdate(Context context) {
        UmengUpdateAgent.update(context);
    }
}
