/*
 * Stores one date's year, month and day and asks Festival for the text matching that month and
 * day.
 */
package com.dratavia.album.util;

import java.util.Calendar;

/**
 * 节日当天类
 */
public class SolarDay {


    private int year;
    private int month;
    private int day;

    public SolarDay(Calendar calendar) {
        if (calendar != null) {
            this.year = calendar.get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, so January becomes 1; a null calendar leaves all three
            // fields at 0.
            this.month = calendar.get(Calendar.MONTH) + 1;
            this.day = calendar.get(Calendar.DAY_OF_MONTH);
        }
    }

    /**
     * 当天的节日
     */
    public String solarFestival() {
        Festival ftv = new Festival();
        return ftv.showSFtv(this.month, this.day);
    }

}
