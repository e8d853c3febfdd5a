package com.e2w.ptl.PhoneTimeLimitChild.utils;

/**
 * The device status a push from the parent stores under "device_status".
 */
public class DeviceLockAndLocationStatus {
}
