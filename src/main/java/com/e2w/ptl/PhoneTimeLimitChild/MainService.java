package com.e2w.ptl.PhoneTimeLimitChild;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Watches the app in front and opens the block screens.
 */
public class MainService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
