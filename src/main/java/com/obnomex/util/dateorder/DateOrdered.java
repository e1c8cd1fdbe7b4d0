package com.obnomex.util.dateorder;

/**
 * An item with a date that DateOrderTree sorts into years and months.
 */
public interface DateOrdered {
    int getYear();

    /** 0 for January, as Calendar.MONTH */
    int getMonth();

    long getTime();

    /** Orders items of the same time. */
    int getOrderIdx();
}
