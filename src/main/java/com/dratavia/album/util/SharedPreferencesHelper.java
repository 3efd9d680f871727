/*
 * Reads and writes string and boolean values in one private preferences file; every call reopens
 * that file by name through getPreferences, so callers pass only a Context and a key.
 */
package com.dratavia.album.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用的 SharedPreferences 读写, 全部存在同一个文件中.
 */
public class SharedPreferencesHelper {

    private static final String PREFERENCES_NAME = "dratavia_album";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void saveStringValue(Context context, String key, String value) {
        // commit() writes to disk before it returns, so a read made right after a save sees the
        // new value; its boolean success result is not checked.
        getPreferences(context).edit().putString(key, value).commit();
    }

    public static String readStringValue(Context context, String key, String defValue) {
        return getPreferences(context).getString(key, defValue);
    }

    public static void saveBooleanValue(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).commit();
    }

    public static boolean readBooleanValue(Context context, String key, boolean defValue) {
        return getPreferences(context).getBoolean(key, defValue);
    }
}
