/*
 * Date helpers built around "yyyy-MM-dd" strings: today, parsing, weekday name and signed day
 * differences. Three more helpers turn epoch millis into a year, a day of year or a formatted
 * string. Each call makes its own SimpleDateFormat or Calendar, because SimpleDateFormat is not
 * thread-safe. Both use the default time zone.
 */
package com.dratavia.album.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    private static final String SHORT_FORMAT = "yyyy-MM-dd";

    private static final String[] WEEKS = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

    /**
     * 今天, 格式 yyyy-MM-dd
     */
    public static String getStringDateShort() {
        return new SimpleDateFormat(SHORT_FORMAT, Locale.CHINA).format(new Date());
    }

    /**
     * 解析 yyyy-MM-dd 格式的日期, 失败时返回 null.
     */
    public static Date getDate(String date) {
        try {
            // Lenient by default, so out-of-range fields roll over. Trailing text after the date
            // is ignored.
            return new SimpleDateFormat(SHORT_FORMAT, Locale.CHINA).parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 星期几, 如 "星期一"; date 为 null 时返回 "".
     */
    public static String getWeekSting(Date date) {
        if (date == null) {
            return "";
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 indexes WEEKS.
        return WEEKS[c.get(Calendar.DAY_OF_WEEK) - 1];
    }

    /**
     * date1 减 date2 的天数(yyyy-MM-dd), 可为负; includeEnd 为 true 时再加 1 天.
     * 任一日期无法解析时返回 0.
     */
    public static int getDaysUnAbs(String date1, String date2, boolean includeEnd) {
        Date d1 = date1 == null ? null : getDate(date1);
        Date d2 = date2 == null ? null : getDate(date2);
        if (d1 == null || d2 == null) {
            return 0;
        }
        // 按日历日相减, 避开夏令时造成的不足 24 小时
        long days = Math.round((d1.getTime() - d2.getTime()) / (24d * 60 * 60 * 1000));
        // One calendar day apart gives 1, or 2 with includeEnd. A 23-hour span is 0.958 days,
        // which rounds to 1.
        return (int) days + (includeEnd ? 1 : 0);
    }

    public static int getYear(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c.get(Calendar.YEAR);
    }

    /**
     * 一年中的第几天
     */
    public static int getDay(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        // Counted from 1 for the first day of the year.
        return c.get(Calendar.DAY_OF_YEAR);
    }

    public static String getDate(long millis, String pattern) {
        // An invalid pattern makes the constructor throw IllegalArgumentException.
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
    }
}
