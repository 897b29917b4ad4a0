/*
 * Checks DateUtils.daysBetween with each date read by its own pattern: whole days forward,
 * negative when reversed, a part day dropped.
 */
package com.veldavel.meritcabsdriver.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The payment-history month check rests on daysBetween: a from-month after the to-month is negative. */
public class DateUtilsTest {

    @Test
    public void daysBetweenCountsWholeDaysAndIsNegativeWhenReversed() {
        // 2024 is a leap year, so February 1 to March 1 is 29 days.
        assertEquals(29, DateUtils.daysBetween("2024-2-01", "yyyy-M-dd", "2024-3-01", "yyyy-M-dd"));
        assertEquals(-30, DateUtils.daysBetween("2024-3-01", "yyyy-M-dd", "2024-1-31", "yyyy-M-dd"));
        assertEquals(1, DateUtils.daysBetween("2024-01-01 00:00", "yyyy-MM-dd HH:mm", "2024-01-02 12:00", "yyyy-MM-dd HH:mm"));
    }
}
