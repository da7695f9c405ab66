/*
 * Parses date text strictly with a given pattern and works out whole years of age from a birthday
 * against the current time.
 */
package com.ixneren.reader.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date parsing and ages.
 */
public class DateUtil {

    public static Date parseDate(String text, String pattern) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        // Strict parsing makes an out-of-range field, such as month 13, throw ParseException
        // instead of rolling over into the next year.
        format.setLenient(false);
        return format.parse(text);
    }

    /** Whole years from birthday to today; 0 for a null or future date. */
    public static int getAge(Date birthday) {
        if (birthday == null) {
            return 0;
        }
        Calendar now = Calendar.getInstance();
        Calendar birth = Calendar.getInstance();
        birth.setTime(birthday);
        if (birth.after(now)) {
            return 0;
        }
        // Counts calendar years, then takes one off if this year's day of the birthday has not
        // come yet: year difference 30, birth day-of-year 200, today 150 gives 29.
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (now.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR)) {
            age--;
        }
        return Math.max(age, 0);
    }
}
