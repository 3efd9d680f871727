package com.dratavia.album.util;

import android.util.Log;

/**
 * @Description 记录日志的工具类
 */
public class Loger {
    /**
     * Every line is logged under this single tag.
     */
    private static String TAG = "dratavia";

    /**
     * 开发者模式:如果为 true，提供对内部 debug log 日志的输出支持
     */
    public static boolean DEVELOPER_MODE = true;

    /**
     * Send a verbose message
     */
    public static void v(String msg) {
        if (DEVELOPER_MODE) Log.v(TAG, buildMessage(msg));
    }

    /**
     * Send a verbose exception
     */
    public static void v(String msg, Throwable thr) {
        if (DEVELOPER_MODE) Log.v(TAG, buildMessage(msg), thr);
    }

    /**
     * Send a debug message
     */
    public static void d(String msg) {
        if (DEVELOPER_MODE) Log.d(TAG, buildMessage(msg));
    }

    public static void d(String filterTag, String msg) {
        // filterTag is put in front of the message text; it is not used as the log tag.
        if (DEVELOPER_MODE) {
            Log.d(TAG, buildMessage(filterTag + msg));
        }
    }

    /**
     * Send a debug exception
     */
    public static void d(String msg, Throwable thr) {
        if (DEVELOPER_MODE) Log.d(TAG, buildMessage(msg), thr);
    }

    /**
     * Send an info message
     */
    public static void i(String msg) {
        if (DEVELOPER_MODE) Log.i(TAG, buildMessage(msg));
    }

    /**
     * Send an info exception
     */
    public static void i(String msg, Throwable thr) {
        if (DEVELOPER_MODE) Log.i(TAG, buildMessage(msg), thr);
    }

    /**
     * Send a error message
     */
    public static void e(String msg) {
        if (DEVELOPER_MODE) Log.e(TAG, buildMessage(msg));
    }

    /**
     * Send a warning message
     */
    public static void w(String msg) {
        if (DEVELOPER_MODE) Log.w(TAG, buildMessage(msg));
    }

    /**
     * Send a warning exception
     */
    public static void w(String msg, Throwable thr) {
        if (DEVELOPER_MODE) Log.w(TAG, buildMessage(msg), thr);
    }

    public static void w(Throwable thr) {
        if (DEVELOPER_MODE) Log.w(TAG, buildMessage(""), thr);
    }

    /**
     * Send a error exception
     */
    public static void e(String msg, Throwable thr) {
        if (DEVELOPER_MODE) Log.e(TAG, buildMessage(msg), thr);
    }

    protected static String buildMessage(String msg) {
        // Index 2 skips buildMessage and the Loger method that called it, so it names the real
        // caller. Calling buildMessage from any other stack depth reports the wrong method.
        StackTraceElement caller = new Throwable().fillInStackTrace().getStackTrace()[2];

        return caller.getClassName() + "." + caller.getMethodName() + "(): \r\n" + msg;
    }

}
