/*
 * formatTime turns a date into yyyy-MM-dd HH:mm:ss text. The operation methods shift a date by
 * days, hours, minutes or months, each by passing its Calendar field to add.
 */
package com.crm.rely.backend.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date formatting and arithmetic in the JVM's time zone.
 */
public final class DateUtil {
    private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private DateUtil() {
    }

    public static String formatTime() {
        return formatTime(new Date());
    }

    /**
     * Formats as yyyy-MM-dd HH:mm:ss; null gives an empty string.
     */
    public static String formatTime(Date date) {
        if (date == null) {
            return "";
        }
        // A new SimpleDateFormat is made on each call because the class is not thread-safe, and
        // one shared instance would mix up output across threads.
        return new SimpleDateFormat(TIME_PATTERN).format(date);
    }

    public static Date operationDay(int num) {
        return operationDay(new Date(), num);
    }

    public static Date operationDay(Date date, int num) {
        return add(date, Calendar.DAY_OF_MONTH, num);
    }

    public static Date operationHour(Date date, int num) {
        return add(date, Calendar.HOUR_OF_DAY, num);
    }

    public static Date operationMinute(Date date, int num) {
        return add(date, Calendar.MINUTE, num);
    }

    /**
     * Month shifts clamp the day, so 31 January plus 1 gives the last day of February.
     */
    public static Date operationMoth(int num) {
        return add(new Date(), Calendar.MONTH, num);
    }

    /**
     * A null date returns null instead of throwing; a negative num moves backwards, so
     * operationDay(-1) gives the same time yesterday.
     */
    private static Date add(Date date, int field, int num) {
        if (date == null) {
            return null;
        }
        // Calendar.getInstance uses the default locale's calendar, and the field arithmetic
        // follows daylight-saving changes in that zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, num);
        return calendar.getTime();
    }
}
