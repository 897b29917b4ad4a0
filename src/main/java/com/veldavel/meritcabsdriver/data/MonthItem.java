/*
 * Plain mutable holder of one month's label, its date range and a selection flag, with public
 * fields that its users set and read directly.
 */
package com.veldavel.meritcabsdriver.data;

/**
 * One month of the payment history pickers. startDate and endDate are "yyyy-M-d" text, e.g.
 * "2024-2-01" and "2024-2-29"; label is e.g. "Feb 2024".
 */
public class MonthItem implements Cloneable {
    public String label;
    public String startDate;
    public String endDate;
    /**
     * Marks the month as chosen in its own list only; it is not part of the date range.
     */
    public boolean selected;

    /**
     * A shallow copy, so the from and to lists can mark their own selection.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
