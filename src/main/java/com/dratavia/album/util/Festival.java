/*
 * Finds a fixed-date festival name by matching a "MMdd" key against the start of each entry.
 */
package com.dratavia.album.util;

/**
 * 公历节日
 */
public class Festival {

    /** MMdd 和节日名 */
    private static final String[] SOLAR_FESTIVALS = {
            "0101元旦", "0214情人节", "0308妇女节", "0312植树节", "0401愚人节",
            "0501劳动节", "0504青年节", "0601儿童节", "0701建党节", "0801建军节",
            "0910教师节", "1001国庆节", "1225圣诞节"};

    /**
     * month 从 1 开始; 当天不是节日时返回 "".
     */
    public String showSFtv(int month, int day) {
        // Month 2, day 14 gives "0214". substring(4) then returns the name after the four digits.
        String key = String.format("%02d%02d", month, day);
        for (String festival : SOLAR_FESTIVALS) {
            if (festival.startsWith(key)) {
                return festival.substring(4);
            }
        }
        return "";
    }
}
