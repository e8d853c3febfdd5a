/*
 * A bean for one stretch of use. clone gives a shallow copy, which copies everything because all
 * three fields are primitive longs.
 */
package com.e2w.ptl.PhoneTimeLimitChild.utils;

/**
 * One stretch of an app's time in front, in epoch milliseconds; an end of 0 is still open.
 */
public class ExcessTime implements Cloneable {
    private long start;
    private long end;
    private long duration;

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
