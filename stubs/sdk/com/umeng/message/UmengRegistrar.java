// Stand-in for the Umeng push SDK: the device token, made on the first registration of the process.
package com.umeng.message;

import android.content.Context;

import java.util.Random;

public class UmengRegistrar {

    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static String token = "";

    /** The 44-character token, or "" before the agent was enabled. */
    public static String getRegistrationId(Context context) {
        return token;
    }

    static synchronized String register() {
        if (token.length() == 0) {
            Random random = new Random();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 44; i++) {
                sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
            }
            token = sb.toString();
        }
        return token;
    }
}
