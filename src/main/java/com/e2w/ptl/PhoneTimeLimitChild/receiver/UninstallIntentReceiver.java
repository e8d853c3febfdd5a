/*
 * Starts MainActivity in a new task when a broadcast names this app, either in EXTRA_PACKAGES or
 * as the package of its data URI.
 */
package com.e2w.ptl.PhoneTimeLimitChild.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.e2w.ptl.PhoneTimeLimitChild.MainActivity;

import java.util.Arrays;

/**
 * Brings the app back in front when its own settings page is queried (QUERY_PACKAGE_RESTART), so
 * the child cannot stop or uninstall it from there.
 */
public class UninstallIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Either way of naming the app is enough; a broadcast with neither the extra nor data does
        // nothing.
        String[] packages = intent.getStringArrayExtra(Intent.EXTRA_PACKAGES);
        Uri data = intent.getData();
        String ownPackage = context.getPackageName();
        if ((packages != null && Arrays.asList(packages).contains(ownPackage))
                || (data != null && ownPackage.equals(data.getSchemeSpecificPart()))) {
            Intent main = new Intent(context, MainActivity.class);
            // A receiver's context has no task of its own, so NEW_TASK is required to start the
            // activity.
            main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(main);
        }
    }
}
