/*
 * A bean for one time table, which MainService matches to apps by name and checks against the day
 * and clock on each check.
 */
package com.e2w.ptl.PhoneTimeLimitChild.utils;

/**
 * A time table set by the parent: its name, "hh:mm:a" start and end, and day codes SUN to SAT.
 */
public class Schedule {
    private String name;
    private String starttime;
    private String endtime;
    /**
     * Each code is compared with the entries of RestrictionRules.dayNames.
     */
    private String[] daysofweek;

    public String getName() {
        return name;
    }

    public String getStarttime() {
        return starttime;
    }

    public String getEndtime() {
        return endtime;
    }

    public String[] getDaysofweek() {
        return daysofweek;
    }
}
