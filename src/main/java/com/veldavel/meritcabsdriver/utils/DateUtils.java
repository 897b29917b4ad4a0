/*
 * Parses date strings with caller-given SimpleDateFormat patterns and counts the whole days
 * between two of them.
 */
package com.veldavel.meritcabsdriver.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    public static int daysBetween(String s1,String pattern1,String s2,String pattern2){
        Calendar day1 = Calendar.getInstance();
        Calendar day2 = Calendar.getInstance();
        day1.setTime(parseDate(s1,pattern1));
        day2.setTime(parseDate(s2,pattern2));
        long milliseconds1 = day1.getTimeInMillis();
        long milliseconds2 = day2.getTimeInMillis();
        // The difference is negative when the second date is earlier. Integer division truncates
        // toward zero, so 36 hours gives 1 and minus 36 hours gives -1.
        long diff = milliseconds2 - milliseconds1;
        return	(int)(diff / (24 * 60 * 60 * 1000));
    }

    public static Date parseDate(String dateString,String pattern) {
        // If parsing fails, the current time is returned, so an unparsable string counts as "now"
        // in daysBetween.
        Date d = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        try {
            d=sdf.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return d;
    }
}
