package com.obnomex.util.dateorder;

/**
 * One month of one year; month 0 is January.
 */
public class MonthYear {
    public final int month;
    public final int year;

    public MonthYear(int month, int year) {
        this.month = month;
        this.year = year;
    }
}
