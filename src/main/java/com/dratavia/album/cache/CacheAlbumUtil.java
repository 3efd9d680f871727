/*
 * Maps photo metadata to small album records and display labels. A photo's take time is reduced to
 * a day string, which with uploader and baby id forms the key used to find an existing album or
 * fill a new TinyAlbumItem. getAlbumName turns the gap between an album day and the current baby's
 * birthday into a Chinese age label, and getAlbumTime gives a short date label relative to today.
 * The two shared formats are read from string resources when the class loads.
 */
package com.dratavia.album.cache;

import com.dratavia.album.R;
import com.dratavia.album.application.GlobalApplication;
import com.dratavia.album.db.TinyAlbumHelper;
import com.dratavia.album.db.tables.FileInfo;
import com.dratavia.album.db.tables.TinyAlbumItem;
import com.dratavia.album.util.BabyInfoUtil;
import com.dratavia.album.util.DateUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CacheAlbumUtil {

    private static SimpleDateFormat dateFormat = getDateFormat(GlobalApplication.getInstance()
        .getString(R.string.time_format_ymd_hms));
    private static SimpleDateFormat ymdFormat = getDateFormat(GlobalApplication.getInstance()
        .getString(R.string.time_format_year_month_day_2));



    /**
     * 检查时间，上传者，宝贝ID是否存在
     * 
     * @param item
     * @return
     */
    public static TinyAlbumItem checkAlbumExist(FileInfo item) {
        // The take time is cut to its day, so all photos from one uploader and baby on the same
        // day share one key.
        Map<String, String> map =
            getCheckAlbumExistMap(getAlbumTaketime(item.getTakeTime()), item.getUpload_uid(), item.getBabyId());
        return checkAlbumExist(map);
    }

    public static TinyAlbumItem checkAlbumExist(Map<String, String> map) {
        List<TinyAlbumItem> albumList =
            TinyAlbumHelper.getInstance().getTinyAlbumItemByWhere(map);
        // Only the first match is used; a null or empty result means no album exists yet.
        return albumList != null && albumList.size() > 0 ? albumList.get(0) : null;
    }

    /**
     * 获取检查时间，上传者，宝贝ID的MAP
     * 
     * @param time
     * @param create_uid
     * @param baby_id
     * @return
     */
    public static Map<String, String> getCheckAlbumExistMap(String time, String create_uid, String baby_id) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("time", time);
        map.put("create_uid", create_uid);
        map.put("baby_id", baby_id);
        return map;
    }

    /**
     * 将拍摄时间转换为年月日格式
     * 
     * @param takeTimeStr
     */
    private static String getAlbumTaketime(String takeTimeStr) {
        Date date;
        // Stays empty if parsing fails, so callers then search for, or create, an album with an
        // empty time.
        String timeNew = "";
        try {
            date = dateFormat.parse(takeTimeStr);
            timeNew = ymdFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return timeNew;
    }



    public static TinyAlbumItem getNewAlbumItem(FileInfo fileInfo) {
        TinyAlbumItem albumItem = new TinyAlbumItem();
        albumItem.setBaby_id(fileInfo.getBabyId());
        albumItem.setTime(getAlbumTaketime(fileInfo.getTakeTime()));
        albumItem.setCreate_uid(fileInfo.getUpload_uid());
        albumItem.setCreate_uname(fileInfo.getUpload_uname());
        return albumItem;
    }


    /**
     * 根据相册时间和宝贝生日计算相册名称
     * 
     * @param albumTime
     * @return
     */
    public static String getAlbumName(String albumTime) {

        String baby_birthday = BabyInfoUtil.getCurBabyBirthday();
        // Returned unchanged when either date fails to parse.
        String result = "生日:" + baby_birthday;

        Calendar albumCalendar = new GregorianCalendar();
        Calendar birthdayCalendar = new GregorianCalendar();
        int days = DateUtil.getDaysUnAbs(albumTime, baby_birthday, false);
        try {
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            albumCalendar.setTime(dateFormat.parse(albumTime));
            birthdayCalendar.setTime(dateFormat.parse(baby_birthday));

            int albumYear = albumCalendar.get(Calendar.YEAR);
            int albumMonth = albumCalendar.get(Calendar.MONTH);
            int albumDay = albumCalendar.get(Calendar.DAY_OF_MONTH);

            int birYear = birthdayCalendar.get(Calendar.YEAR);
            int birMonth = birthdayCalendar.get(Calendar.MONTH);
            int birDay = birthdayCalendar.get(Calendar.DAY_OF_MONTH);

            // The branches treat days >= 0 as the album being on or after the birthday. An exact
            // calendar anniversary wins first: the same year gives 出生, and three years later gives
            // 3周岁.
            if (days >= 0 && albumMonth == birMonth && albumDay == birDay) {
                if (birYear == albumYear) {
                    result = "出生";
                } else {
                    result = (albumYear - birYear) + "周岁";
                }
            } else if (days >= 365) {

                // Whole years come from a flat 365-day year. Example: if days is 436, this gives
                // 1岁.
                result = days / 365 + "岁";

                // Moving the birthday to the year before the album makes the gap cover the last
                // birthday plus the remainder. With days 436 and a birthday in an earlier month,
                // the gap is 436 days, 436 % 365 = 71 and 71 / 30 = 2, giving 1岁2个月.
                birthdayCalendar.set(Calendar.YEAR, (albumYear - 1));
                long full = albumCalendar.getTime().getTime() - birthdayCalendar.getTime().getTime();
                int daysFull = (int) (full / (1000 * 60 * 60 * 24)) % 365;
                int monthFull = daysFull / 30;
                if (monthFull > 0)
                    result += monthFull + "个月";

            } else {
                // Less than a year, or before the birthday, is described in months and days by
                // CalcBabyAge.
                result = CalcBabyAge(days);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Gives 今天 for today's date, month.day for another day this year, year.month.day otherwise,
     * and an empty string when the input is not yyyy-MM-dd.
     */
    public static String getAlbumTime(String albumTime) {
        String result;
        try {
            Calendar albumCalendar = new GregorianCalendar();
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            albumCalendar.setTime(dateFormat.parse(albumTime));

            int albumYear = albumCalendar.get(Calendar.YEAR);
            int albumMonth = albumCalendar.get(Calendar.MONTH);
            int albumDay = albumCalendar.get(Calendar.DAY_OF_MONTH);

            if (albumYear == Calendar.getInstance().get(Calendar.YEAR) && albumMonth == Calendar.getInstance().get(Calendar.MONTH)
                && albumDay == Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) {
                result = "今天";
            } else if (albumYear == Calendar.getInstance().get(Calendar.YEAR)) {
                // The time comes from the parser's own calendar, which still holds the value just
                // parsed.
                result = CacheAlbumUtil.getDateFormat("MM.dd").format(new Date(dateFormat.getCalendar().getTimeInMillis()));
            } else {
                result = CacheAlbumUtil.getDateFormat("yyyy.MM.dd").format(new Date(dateFormat.getCalendar().getTimeInMillis()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }


    static SimpleDateFormat getDateFormat(String format) {
        // A fresh instance for each call, so the pattern-specific formats here share no state.
        return new SimpleDateFormat(format, Locale.CHINA);
    }

    /**
     * Builds a label from a signed day count using 365-day years and 30-day months. Examples: -10
     * gives 距预产期10天, 20 gives 出生20天, 30 gives 满月, 45 gives 1个月15天.
     */
    private static String CalcBabyAge(int days) {

        boolean beborn;

        // Zero counts as not yet born, so it yields 距预产期0天.
        if (days > 0) {
            beborn = true;
        } else {
            beborn = false;
        }
        int absDays = Math.abs(days);

        // Years are not shown; only the remainder within the year becomes months and days.
        int year = absDays / 365;
        int daysInYear = absDays % 365;
        int month = daysInYear / 30;
        int day = daysInYear % 365 % 30;

        StringBuilder sb = new StringBuilder();
        if (!beborn) {
            sb.append("距预产期" + absDays + "天");
        } else {
            if (absDays == 30) {
                sb.append("满月");
            } else {
                if (absDays < 30) {
                    sb.append("出生");
                }
                if (month > 0) {
                    sb.append(month + "个月");
                }
                // day is never negative, so a day count is always appended: 60 gives 2个月0天.
                if (day >= 0) {
                    sb.append(day + "天");
                }
            }
        }
        return sb.toString();
    }
}
