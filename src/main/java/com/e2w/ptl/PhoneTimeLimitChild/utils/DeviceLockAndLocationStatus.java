/*
 * A bean holding the stored device status, which MainService loads on every check to decide
 * whether a lock is running.
 */
package com.e2w.ptl.PhoneTimeLimitChild.utils;

/**
 * The device status a push from the parent stores under "device_status": "LOCKED" or
 * "UNLOCKED", and when a lock ends (epoch milliseconds).
 */
public class DeviceLockAndLocationStatus {
    private String status;
    private long lockendtime;

    public String getStatus() {
        return status;
    }

    public long getLockendtime() {
        return lockendtime;
    }
}
