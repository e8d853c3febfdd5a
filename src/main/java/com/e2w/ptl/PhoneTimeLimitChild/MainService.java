/*
 * A sticky service that runs checkForegroundApp once a second on the main looper while the screen
 * is active, and starts MainActivity as a block screen when the rules call for one. Each check
 * rolls the day over, reloads the rules and lets a running parent lock take precedence over every
 * app rule. When the app in front changes, the leaving app's daily-limit stretch is closed and
 * saved and the new app's stretch is opened. blockShown keeps each visit to one block screen. The
 * screen receiver pauses the checks and closes the stretch when the screen goes off, so dark time
 * is not counted.
 */
package com.e2w.ptl.PhoneTimeLimitChild;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.e2w.ptl.PhoneTimeLimitChild.utils.Appdetails;
import com.e2w.ptl.PhoneTimeLimitChild.utils.DeviceLockAndLocationStatus;
import com.e2w.ptl.PhoneTimeLimitChild.utils.ExcessTime;
import com.e2w.ptl.PhoneTimeLimitChild.utils.Schedule;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

import app.response.handlers.RestrictionRules;
import app.timelimit.AppInstallReceiver;
import app.timelimit.ScreenStateReceiver;

/**
 * Watches the app in front about once a second while the screen is active, and opens the block
 * screen its rules call for: the device lock, an app blocked outright, an app inside one of its
 * time tables, or an app whose daily limit is used up.
 */
public class MainService extends Service {
    /**
     * Delay between checks, so a used-up limit or a new front app is noticed up to about a second
     * late.
     */
    public static final long CHECK_INTERVAL_MS = 1000;
    /**
     * Null until the first onStartCommand; later start commands see it set and register no second
     * pair of receivers or chain of checks.
     */
    public Handler handler;
    public ScreenStateReceiver screenStateReceiver;
    public AppInstallReceiver appInstallReceiver;
    /** The package that was in front at the last check; null after the screen goes off or a lock begins. */
    public String frontPackage;
    /** Whether a block screen was already started for the app in front. */
    public boolean blockShown = false;
    /**
     * True from the start of a lock screen until the check that opens the UNLOCKED screen.
     */
    public boolean deviceLockShown = false;
    /** The package that was in front at the last check during a device lock. */
    public String lockFrontPackage;
    /**
     * Each run posts itself again, so a single post starts an endless chain that only
     * removeCallbacks stops.
     */
    public final Runnable check = new Runnable() {
        @Override
        public void run() {
            checkForegroundApp();
            handler.postDelayed(this, CHECK_INTERVAL_MS);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // From API 26 a started service must go to the foreground with a notification on a
        // channel; creating an existing channel again is allowed, so repeated start commands do no
        // harm.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel("watch", getString(R.string.app_brand_name), NotificationManager.IMPORTANCE_LOW));
            startForeground(1, new Notification.Builder(this, "watch").setSmallIcon(R.drawable.ab)
                    .setContentTitle(getString(R.string.app_brand_name)).build());
        }
        // Loading the rules before the first check is queued means the first check already has
        // them.
        RestrictionRules.loadAllRules(this);
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
            screenStateReceiver = new ScreenStateReceiver() {
                @Override
                public void onScreenStateChanged(boolean screenActive) {
                    // Removing before posting keeps a USER_PRESENT that arrives while checks are
                    // running from starting a second chain.
                    handler.removeCallbacks(check);
                    if (screenActive) {
                        handler.post(check);
                    } else {
                        // With the screen off, the stretch of the app in front closes, so dark
                        // time never counts toward its limit.
                        endFrontStretch();
                    }
                }
            };
            // USER_PRESENT, not SCREEN_ON, resumes the checks, so they restart only once the
            // keyguard is passed.
            IntentFilter screenFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
            screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
            registerReceiver(screenStateReceiver, screenFilter);
            appInstallReceiver = new AppInstallReceiver();
            IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            // Package broadcasts carry package: URIs; without this scheme the filter matches none
            // of them.
            packageFilter.addDataScheme("package");
            registerReceiver(appInstallReceiver, packageFilter);
            handler.post(check);
        }
        // START_STICKY has the system recreate the service after it is killed, which runs
        // onStartCommand again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers exist only when handler was set, so the guard keeps unregisterReceiver from
        // running on ones never registered.
        if (handler != null) {
            handler.removeCallbacks(check);
            unregisterReceiver(screenStateReceiver);
            unregisterReceiver(appInstallReceiver);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void checkForegroundApp() {
        // Calendar numbers days 1 for Sunday up to 7 for Saturday, the same numbers used to index
        // dayNames.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Only the weekday is compared, so onDayChanged runs once at the first check of each new
        // day, and saving the day keeps it from running again.
        if (RestrictionRules.getCurrentDay(this) != today) {
            RestrictionRules.onDayChanged();
            RestrictionRules.saveCurrentDay(today, this);
        }
        // Reloading on every check lets stored rule changes take effect within a second.
        RestrictionRules.loadAllRules(this);

        DeviceLockAndLocationStatus deviceStatus = RestrictionRules.loadDeviceStatus(this);
        // The lock time left is 0 when no status is stored, the status is not "LOCKED" or the end
        // has passed; for example, an end 119900 ms ahead gives 119900.
        long lockLeftMs = deviceStatus != null && "LOCKED".equals(deviceStatus.getStatus())
                ? deviceStatus.getLockendtime() - System.currentTimeMillis() : 0;
        if (lockLeftMs > 0) {
            // Closing the stretch here keeps locked time out of usage, and clearing frontPackage
            // makes the app in front count as new once the lock ends.
            endFrontStretch();
            // While the lock lasts, the lock screen opens again whenever another app comes in front.
            String lockedFront = RestrictionRules.getForegroundPackage(this);
            // A null package and this app's own lock screen never count as another app coming in
            // front, so the lock screen does not reopen over itself.
            boolean otherAppCame = lockedFront != null && !lockedFront.equals(lockFrontPackage) && !lockedFront.equals(getPackageName());
            lockFrontPackage = lockedFront;
            if (!deviceLockShown || otherAppCame) {
                deviceLockShown = true;
                // Seconds are truncated: 119900 ms becomes 119 seconds.
                startBlockScreen(new Intent().putExtra("DEVICE_STATUS", "LOCKED").putExtra("DEVICE_LOCKED_DURATION", (int) (lockLeftMs / 1000)));
            }
            return;
        }
        // The first check after the lock ends opens the UNLOCKED screen exactly once.
        if (deviceLockShown) {
            deviceLockShown = false;
            startBlockScreen(new Intent().putExtra("DEVICE_STATUS", "UNLOCKED"));
        }

        String packageName = RestrictionRules.getForegroundPackage(this);
        // app is null for a package that the rules do not list.
        Appdetails app = packageName == null ? null : RestrictionRules.findAppByPackage(packageName);
        // A new package in front resets the per-visit state; a null package leaves everything as
        // it was.
        if (packageName != null && !packageName.equals(frontPackage)) {
            endFrontStretch();
            frontPackage = packageName;
            blockShown = false;
            if (app != null && hasDailyLimit(app)) {
                RestrictionRules.startExcessTime(app);
            }
        }
        // blockShown stops the same block screen from reopening every second during one visit; it
        // clears only when another app comes in front.
        if (app == null || blockShown) {
            return;
        }
        Intent block = blockScreenFor(app, today);
        if (block != null) {
            blockShown = true;
            startBlockScreen(block);
        }
    }

    /** Closes the daily-limit stretch of the app in front and forgets that app. */
    public void endFrontStretch() {
        Appdetails leaving = frontPackage == null ? null : RestrictionRules.findAppByPackage(frontPackage);
        if (leaving != null && hasDailyLimit(leaving)) {
            RestrictionRules.endExcessTime(leaving);
            RestrictionRules.updateTodayUsage(leaving, this);
        }
        frontPackage = null;
    }

    public static boolean hasDailyLimit(Appdetails app) {
        // Both a positive limit and the global switch are needed, so with the switch off no
        // stretch is opened or saved.
        return app.getTimelimit() > 0 && "ON".equals(RestrictionRules.getDailyLimitStatus());
    }

    /**
     * The block screen the rules call for now, or null when the app may be used.
     */
    public Intent blockScreenFor(Appdetails app, int today) {
        String packageName = app.getPackageName();
        // The checks run in a fixed order, outright block, then time table, then daily limit, and
        // the first match decides the screen.
        if (RestrictionRules.untimedBlockedPackages.contains(packageName) && "ON".equals(RestrictionRules.getAppBlockerStatus())) {
            return new Intent().putExtra("APP_PACKAGE_NAME", app.getName()).putExtra("DEVICE_STATUS", "")
                    .putExtra("IS_BLOCK_WITH_TIME", false);
        }
        // The app's schedule names are matched against every schedule by name, and the first one
        // running now wins; its extra packs "name/start to end/schedule", e.g. "Video/08:00:AM to
        // 02:00:PM/School".
        if (RestrictionRules.getScheduledPackages().contains(packageName)) {
            for (String scheduleName : app.getSchedulelist()) {
                for (Schedule schedule : RestrictionRules.schedules) {
                    if (schedule.getName().equals(scheduleName) && isActiveNow(schedule, today)) {
                        return new Intent().putExtra("IS_BLOCK_WITH_TIME_TABLE", true).putExtra("DEVICE_STATUS", "")
                                .putExtra("APP_PACKAGE_NAME", app.getName() + "/" + schedule.getStarttime() + " to "
                                        + schedule.getEndtime() + "/" + schedule.getName());
                    }
                }
            }
        }
        // Minutes become milliseconds as a long: a 30-minute limit gives 1,800,000 ms.
        long limitMs = app.getTimelimit() * 60000L;
        // Reaching the limit exactly already blocks.
        if (hasDailyLimit(app) && RestrictionRules.getTotalExcessTime(app) >= limitMs) {
            JSONArray times = new JSONArray();
            try {
                for (ExcessTime time : app.getExcessTimes()) {
                    times.put(new JSONObject().put("start", time.getStart())
                            .put("end", time.getEnd() == 0 ? System.currentTimeMillis() : time.getEnd()));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return new Intent().putExtra("IS_BLOCK_WITH_TIME", true).putExtra("DEVICE_STATUS", "")
                    .putExtra("APP_PACKAGE_NAME", app.getName() + "/" + app.getTimelimit() + "/0/" + times + "/" + app.getTimelimit());
        }
        return null;
    }

    /**
     * Today is one of the schedule's days and now lies in its range; a range that crosses midnight
     * is also tried from yesterday, when yesterday is one of its days.
     */
    public static boolean isActiveNow(Schedule schedule, int today) {
        boolean isToday = false;
        boolean isYesterday = false;
        for (String day : schedule.getDaysofweek()) {
            // For Sunday (1) yesterday wraps to Saturday (7).
            isToday |= day.equals(RestrictionRules.dayNames[today]);
            isYesterday |= day.equals(RestrictionRules.dayNames[today == 1 ? 7 : today - 1]);
        }
        try {
            // The call with true is the yesterday reading described above; a start or end time
            // that fails to parse counts as not running.
            return isToday && RestrictionRules.isWithinTimeRange(schedule.getStarttime(), schedule.getEndtime(), false)
                    || isYesterday && RestrictionRules.isWithinTimeRange(schedule.getStarttime(), schedule.getEndtime(), true);
        } catch (Exception e) {
            return false;
        }
    }

    public void startBlockScreen(Intent extras) {
        // All the given extras are copied and IS_BLOCK_SCREEN is added. NEW_TASK is needed to
        // start an activity from a service, and CLEAR_TASK replaces whatever the task held with
        // this screen.
        Intent intent = new Intent(this, MainActivity.class).putExtras(extras).putExtra("IS_BLOCK_SCREEN", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
