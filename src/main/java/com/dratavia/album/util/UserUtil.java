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
        return read("KEY_UID");
    }

    public static String getUserToken() {
        return read("KEY_TOKEN");
    }

    public static String getUserMobile() {
        return read("KEY_MOBILE");
    }

    public static void setUserId(String uid) {
        save("KEY_UID", uid);
    }

    public static void setUserMobile(String mobile) {
        save("KEY_MOBILE", mobile);
    }

    public static void setUserNickName(String nickName) {
        save("KEY_NICKNAME", nickName);
    }

    public static void setUserToken(String token) {
        save("KEY_TOKEN", token);
    }

    public static void setUserPassword(String password) {
        save("KEY_PWD", password);
    }

    private static String read(String key) {
        return SharedPreferencesHelper.readStringValue(GlobalApplication.getInstance(), key, "");
    }

    private static void save(String key, String value) {
        SharedPreferencesHelper.saveStringValue(GlobalApplication.getInstance(), key, value);
    }
}
