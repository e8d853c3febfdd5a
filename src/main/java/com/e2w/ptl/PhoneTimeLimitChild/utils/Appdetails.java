/*
 * A plain bean for one app of the parent's rules, read by MainService and the list screens; only
 * name, packageName and excessTimes can be set after parsing.
 */
package com.e2w.ptl.PhoneTimeLimitChild.utils;

import java.util.ArrayList;

/**
 * One app of the member's rules, as the parent set it; packageName and excessTimes are filled on
 * the device.
 */
public class Appdetails {
    private String name;
    private String status;
    private String timelyrestricted;
    /**
     * Names of Schedule entries, which MainService matches by name.
     */
    private String[] schedulelist;
    /**
     * Daily limit in minutes; 0 or less means no daily limit.
     */
    private int timelimit;
    private String packageName;
    /**
     * Today's stretches in front, totalled against timelimit times 60000 ms.
     */
    private ArrayList<ExcessTime> excessTimes;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public String getTimelyrestricted() {
        return timelyrestricted;
    }

    public String[] getSchedulelist() {
        return schedulelist;
    }

    public int getTimelimit() {
        return timelimit;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public ArrayList<ExcessTime> getExcessTimes() {
        return excessTimes;
    }

    public void setExcessTimes(ArrayList<ExcessTime> excessTimes) {
        this.excessTimes = excessTimes;
    }
}
