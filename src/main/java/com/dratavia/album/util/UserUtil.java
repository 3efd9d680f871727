/*
 * Keeps the signed-in user's fields as strings in the shared preferences file through
 * SharedPreferencesHelper, using the application object as the Context so callers need none; each
 * getter and setter maps to one DrataViaConstants key.
 */
package com.dratavia.album.util;

import com.dratavia.album.application.GlobalApplication;

/**
 * 当前登录用户的信息, 存在 SharedPreferences 中(退出登录时由 AppHelper 清空).
 */
public class UserUtil {

    /**
     * 未登录时返回 "".
     */
    public static String getUserId() {
        return read(DrataViaConstants.PREFERENCE_KEY_UID);
    }

    public static String getUserToken() {
        return read(DrataViaConstants.PREFERENCE_KEY_TOKEN);
    }

    public static String getUserMobile() {
        return read(DrataViaConstants.PREFERENCE_KEY_MOBILE);
    }

    public static void setUserId(String uid) {
        save(DrataViaConstants.PREFERENCE_KEY_UID, uid);
    }

    public static void setUserMobile(String mobile) {
        save(DrataViaConstants.PREFERENCE_KEY_MOBILE, mobile);
    }

    public static void setUserNickName(String nickName) {
        save(DrataViaConstants.PREFERENCE_KEY_NICKNAME, nickName);
    }

    public static void setUserToken(String token) {
        save(DrataViaConstants.PREFERENCE_KEY_TOKEN, token);
    }

    public static void setUserPassword(String password) {
        save(DrataViaConstants.PREFERENCE_KEY_PASSWORD, password);
    }

    private static String read(String key) {
        // The "" default makes a key that was never saved read as empty, so callers can test it
        // with StringHelper.isEmpty and need no null check.
        return SharedPreferencesHelper.readStringValue(GlobalApplication.getInstance(), key, "");
    }

    private static void save(String key, String value) {
        // Passing null to putString removes the key from SharedPreferences, so the value then
        // reads back as "".
        SharedPreferencesHelper.saveStringValue(GlobalApplication.getInstance(), key, value);
    }
}
