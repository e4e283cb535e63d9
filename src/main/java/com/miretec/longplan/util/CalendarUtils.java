/*
 * Static helpers giving a weekday name from a zero-based index and the number of days in a month.
 */
package com.miretec.longplan.util;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class CalendarUtils {
    // Index 0 is Sunday, as Calendar.DAY_OF_WEEK - 1 gives it.
    private static final String[] WEEKDAY_NAMES = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

    public static String getWeekdayName(int index) {
        // index must be 0 to 6, or the array access throws.
        return WEEKDAY_NAMES[index];
    }

    /**
     * @param month 1 to 12
     */
    public static int getDaysInMonth(int year, int month) {
        // Calendar months count from 0, hence month - 1; month 2 of a leap year gives 29.
        return new GregorianCalendar(year, month - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
    }
}
