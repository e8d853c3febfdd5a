package com.e2w.ptl.PhoneTimeLimitChild;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device-admin receiver; as an active admin the app cannot be uninstalled by the child.
 */
public class DeviceAdmin extends DeviceAdminReceiver {
}
