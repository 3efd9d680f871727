/*
 * Static string checks and conversions with no shared state; each method stands alone, and the two
 * parse helpers catch any failure and return 0 instead of throwing.
 */
package com.dratavia.album.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

public class StringHelper {

    /** 大陆手机号: 1 开头的 11 位数字, 第二位 3-9 */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    /**
     * null 或 "" 为空
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * 32 位小写十六进制 MD5
     */
    public static String getMD5Str(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Hashes the UTF-8 bytes, so the same text gives the same digest whatever the
            // platform's default charset is; MD5 is an algorithm every JDK must provide, so the
            // catch is not expected to run.
            return toHex(md.digest(str.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xf removes the sign extension of negative bytes: byte 0xAB (-85) >> 4
            // is -6, and & 0xf turns that into 10, so the pair written is "ab"; forDigit gives
            // lowercase letters.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    public static boolean checkMobileFormat(String mobile) {
        return mobile != null && MOBILE.matcher(mobile).matches();
    }

    /**
     * 含有文字和数字以外的字符(如表情、符号、空格)即为非法输入.
     */
    public static boolean isInputIllegal(String str) {
        // Steps by code point rather than by char, so a surrogate pair such as an emoji is tested
        // as one character; str must not be null, and "" returns false.
        for (int i = 0; i < str.length(); ) {
            int cp = str.codePointAt(i);
            if (!Character.isLetterOrDigit(cp)) {
                return true;
            }
            i += Character.charCount(cp);
        }
        return false;
    }

    /**
     * 解析失败或为 null 时返回 0
     */
    public static int stringToInt(String str) {
        try {
            // Every failure lands in the catch, including null (trim throws) and text outside the
            // int range; " 12 " parses to 12 because of the trim.
            return Integer.parseInt(str.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 解析失败或为 null 时返回 0
     */
    public static long stringToLong(String str) {
        try {
            return Long.parseLong(str.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
