/*
 * Holds the child device's restriction state in static fields, plus the helpers that fill and
 * query that state. loadAllRules reads the rules JSON stored under APPS_TIME_RULES and takes the
 * feature status strings and schedules from the first apps entry. It then resolves each app's
 * package by matching its label against installed apps and sorts the apps into timed-blocked,
 * untimed-blocked and scheduled lists. Each app's excess-time intervals are opened by
 * startExcessTime, closed by endExcessTime and summed by getTotalExcessTime. updateTodayUsage
 * saves them as JSON under TODAY_APPS_USAGE_ACCESS, and loadAllRules restores them through
 * getTodayExcessTimes. Other helpers report lock state, the foreground app, launcher labels and
 * icons and time-range checks, and share one Volley request queue.
 */
package app.response.handlers;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.KeyguardManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Base64;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.internal.bind.JsonTreeReader;
import com.google.gson.reflect.TypeToken;

import com.e2w.ptl.PhoneTimeLimitChild.utils.Appdetails;
import com.e2w.ptl.PhoneTimeLimitChild.utils.DeviceLockAndLocationStatus;
import com.e2w.ptl.PhoneTimeLimitChild.utils.ExcessTime;
import com.e2w.ptl.PhoneTimeLimitChild.utils.MemberDetails;
import com.e2w.ptl.PhoneTimeLimitChild.utils.Schedule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class RestrictionRules {

    public static final String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.READ_CONTACTS,
    };

    /**
     * Set only by loadAllRules from the first apps entry; parseMemberDetails leaves it untouched.
     * Volatile, so a thread reading it sees the latest assignment.
     */
    public static volatile String subscriptionStatus = "";
    /**
     * Indexed directly by Calendar.DAY_OF_WEEK, which runs from 1 (Sunday) to 7 (Saturday), so
     * slot 0 is only a filler. Example: Calendar.TUESDAY is 3, and dayNames[3] is "TUE".
     */
    public static final String[] dayNames = {"DEFAULT", "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"};

    /**
     * These defaults hold until loadAllRules or parseMemberDetails copies the server values in.
     * Callers compare them by string, for example schedulerStatus.equals("ON").
     */
    public static volatile String dailyLimitStatus = "ON";
    public static volatile String appBlockerStatus = "ON";
    public static volatile String schedulerStatus = "ON";
    public static volatile String autoRestrictNewApp = "OFF";
    /**
     * Holds the last rules JSON that loadAllRules parsed; an identical stored string is not parsed
     * again. onDayChanged sets it to "dayHasChanged" so that the next load runs even when the JSON
     * has not changed.
     */
    public static String lastRulesState = "";

    /**
     * Null before the first load, and briefly null at the start of each reload, so every reader
     * checks for null first.
     */
    public static ArrayList<Appdetails> apps;

    /**
     * Apps whose status is "blocked" and whose timelyrestricted is "yes". Their package names go
     * into timelyBlockedPackages in the same order.
     */
    public static List<Appdetails> timelyBlockedApps = new ArrayList<>();
    public static List<String> timelyBlockedPackages = new ArrayList<>();

    /**
     * Apps whose status is "blocked" and whose timelyrestricted is "no", with their package names
     * kept in the same order in the matching list.
     */
    public static List<Appdetails> untimedBlockedApps = new ArrayList<>();
    public static List<String> untimedBlockedPackages = new ArrayList<>();

    /**
     * Packages of apps outside the untimed-blocked group that have their own schedule list, filled
     * only while the scheduler is "ON" and global schedules exist.
     */
    public static List<String> scheduledPackages = new ArrayList<>();

    public static volatile Schedule[] schedules = null;

    /**
     * Each call builds and starts a new queue. The network layer rewrites request URLs, and the
     * disk cache lives in the "volley" folder under the cache directory. The queue held in
     * requestQueue is left as it is.
     */
    public static RequestQueue restartWorkers(Context ctx) {
        // The api.url setting points the code's API host at another server, such as the stand-in.
        final String apiUrl = System.getProperty("api.url");
        // apiUrl is captured once here, so changing the system property later does not affect a
        // queue that has already been built.
        BasicNetwork network = new BasicNetwork(new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String url) {
                // Replaces every occurrence of the base host. Example: with api.url set to X,
                // ".../rules" on the default host becomes "X/rules". With no property set, URLs
                // pass through unchanged.
                return apiUrl == null ? url : url.replace("https://api.screenhours.example", apiUrl);
            }
        }));
        // Uses the application context so the lazily called cache supplier does not hold on to a
        // shorter-lived context.
        Context currentContext = ctx.getApplicationContext();
        DiskBasedCache.FileSupplier cacheDirSupplier = new DiskBasedCache.FileSupplier() {
            @Override
            public File get() {
                return new File(currentContext.getCacheDir(), "volley");
            }
        };
        RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDirSupplier), network);
        // Stop any running dispatchers before starting fresh ones
        queue.start();
        return queue;
    }

    public static RequestQueue requestQueue;

    /**
     * Lazy single instance. synchronized keeps two threads from both building a queue, and only
     * the first caller's context is ever used.
     */
    public static synchronized RequestQueue getRequestQueue(Context ctx) {
        if (requestQueue == null) {
            requestQueue = restartWorkers(ctx);
        }
        return requestQueue;
    }

    public static boolean isAppRulesSet(final Context ctx) {
        // Returns false when the flag was never stored.
        SharedPreferences preferences = ctx.getSharedPreferences("MY_APP_PREFERENCE", Context.MODE_MULTI_PROCESS);
        boolean isAppRulesSet = preferences.getBoolean("IS_APPS_RULES_SET", false);
        return isAppRulesSet;
    }

    public static ArrayList<Appdetails> parseAppDetails(String memberAppDetailsJson) {
        ArrayList<Appdetails> appdetailsMap = new ArrayList<Appdetails>();
        // A null argument throws NullPointerException here, before the try. An empty string skips
        // parsing and returns the empty list.
        if (!memberAppDetailsJson.equals("")) {
            try {
                JsonParser jsonParser = new JsonParser();
                JsonElement jsonElement = jsonParser.parse(memberAppDetailsJson);
                Type listType = new TypeToken<List<Appdetails>>() {
                }.getType();
                appdetailsMap = new Gson().fromJson(new JsonTreeReader(jsonElement), listType);
            } catch (Exception e) {
                // A parse failure is swallowed, and the method returns the empty list created
                // above.
                e.getMessage();
            }
        }
        return appdetailsMap;
    }

    public static String getCurrentDate() {
        // Day of month without padding, the month's short name in the default locale, and a
        // four-digit year.
        SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy");
        Calendar cal = Calendar.getInstance();
        return sdf.format(cal.getTime());
    }

    public static int getShutdownDay(Context ctx) {
        SharedPreferences preferences = ctx.getSharedPreferences("MY_APP_PREFERENCE", Context.MODE_MULTI_PROCESS);
        // Falls back to today's DAY_OF_WEEK (1 to 7) when no day was stored.
        return preferences.getInt("Shutdown_Day", Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
    }

    public static void saveShutdownDay(int day, Context ctx) {
        SharedPreferences preferences = ctx.getSharedPreferences("MY_APP_PREFERENCE", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("Shutdown_Day", day);
        editor.apply();
        // apply() queues the write; commit() then writes the same changes on the calling thread,
        // so the method returns only after the disk write. The commit result is ignored.
        editor.commit();
    }

    public static void loadAllRules(Context ctx) {
        if (ctx != null) {
            String rulesList = getRulesPreference("APPS_TIME_RULES", ctx);
            // "{}" is the default that getRulesPreference returns when no rules are stored, so a
            // missing key leaves all state as it was.
            if (!rulesList.equals("{}") && !rulesList.equals(lastRulesState)) {
                // The state is recorded before parsing. If this JSON fails to parse, it is not
                // retried until the stored string changes or onDayChanged resets this field.
                lastRulesState = rulesList;
                // Clearing happens before parsing, so if parsing fails the lists may stay empty or
                // only partly filled.
                apps = null;
                if (timelyBlockedApps != null) {
                    timelyBlockedApps.clear();
                }
                if (untimedBlockedApps != null) {
                    untimedBlockedApps.clear();
                }
                if (timelyBlockedPackages != null) {
                    timelyBlockedPackages.clear();
                }
                if (untimedBlockedPackages != null) {
                    untimedBlockedPackages.clear();
                }

                if (scheduledPackages != null) {
                    scheduledPackages.clear();
                }
                MemberDetails memberDetails;
                try {
                    JsonParser jsonParser = new JsonParser();
                    Gson gson = new Gson();
                    JsonObject jsonObject = (JsonObject) jsonParser.parse(rulesList);
                    memberDetails = gson.fromJson(jsonObject, MemberDetails.class);
                    // Only the first element of getApps() is read. An empty array throws, and the
                    // broad catch below absorbs the error.
                    apps = new ArrayList<>(Arrays.asList(memberDetails.getApps()[0].getAppdetails()));
                    subscriptionStatus = memberDetails.getApps()[0].getManager_subscription_status();
                    appBlockerStatus = memberDetails.getApps()[0].getAppblockerstatus();
                    dailyLimitStatus = memberDetails.getApps()[0].getDailylimitstatus();
                    schedulerStatus = memberDetails.getApps()[0].getSchedulerstatus();
                    autoRestrictNewApp = memberDetails.getApps()[0].getAutorestrictnewapp();
                    schedules = memberDetails.getApps()[0].getSchedule();

                    if (apps != null) {
                        Iterator<Appdetails> itr = apps.iterator();
                        // Sets packageName on the same objects the iterator walks, so names are
                        // ready when the loop reads them. The list's structure is unchanged, so
                        // the open iterator stays valid.
                        assignPackageNames(ctx.getPackageManager(), apps);
                        while (itr.hasNext()) {
                            Appdetails app = itr.next();
                            // Blocked with "yes" goes to the timed group, and blocked with "no" to
                            // the untimed group. Every other app, including a blocked app with any
                            // other timelyrestricted value, goes to the last branch.
                            // Untimed-blocked apps get neither restored excess times nor
                            // scheduling.
                            if ((app.getStatus()).equals("blocked") &&
                                    app.getTimelyrestricted().equals("yes")) {
                                timelyBlockedApps.add(app);
                                timelyBlockedPackages.add(app.getPackageName());
                                // Restores today's saved intervals by app name, so time already
                                // used survives a rules reload. An empty or missing entry leaves
                                // the app's current list in place.
                                ArrayList<ExcessTime> excessTimes = getTodayExcessTimes(app, ctx);
                                if (excessTimes != null && !excessTimes.isEmpty()) {
                                    app.setExcessTimes(excessTimes);
                                }

                                // A package is scheduled only when all three conditions hold: the
                                // scheduler is "ON", global schedules exist, and the app's own
                                // schedule list is non-empty.
                                if (schedulerStatus.equals("ON") && schedules != null && schedules.length > 0) {
                                    if (app.getSchedulelist().length > 0) {
                                        scheduledPackages.add(app.getPackageName());
                                    }
                                }

                            } else if ((app.getStatus()).equals("blocked") &&
                                    app.getTimelyrestricted().equals("no")) {
                                untimedBlockedApps.add(app);
                                untimedBlockedPackages.add(app.getPackageName());
                            } else {
                                ArrayList<ExcessTime> excessTimes = getTodayExcessTimes(app, ctx);
                                if (excessTimes != null && !excessTimes.isEmpty()) {
                                    app.setExcessTimes(excessTimes);
                                }

                                if (schedulerStatus.equals("ON") && schedules != null && schedules.length > 0) {
                                    if (app.getSchedulelist().length > 0) {
                                        scheduledPackages.add(app.getPackageName());
                                    }
                                }
                            }
                        }
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static boolean isDeviceLocked(final Context ctx) {

        boolean isLocked = false;

        // First we check the locked state
        KeyguardManager keyguardManager = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
        // A showing keyguard counts as locked, whatever the screen state.
        boolean inKeyguardRestrictedInputMode = keyguardManager.inKeyguardRestrictedInputMode();

        if (inKeyguardRestrictedInputMode) {
            isLocked = true;
        } else {
            // Otherwise treat a non-interactive screen as locked
            PowerManager powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            // Example: a screen that is on with no keyguard gives false, and a screen that is off
            // gives true.
            isLocked = !powerManager.isInteractive();
        }

        return isLocked;
    }

    public static DeviceLockAndLocationStatus loadDeviceStatus(Context ctx) {
        SharedPreferences preferences = ctx.getSharedPreferences("MY_APP_DEVICE_STATUS_PREFERENCE", Context.MODE_MULTI_PROCESS);
        String deviceStatus = preferences.getString("device_status", "");
        DeviceLockAndLocationStatus memberDetails = null;
        // Returns null when nothing is stored. Malformed JSON is not caught here, so Gson's
        // exception reaches the caller.
        if (!deviceStatus.equals("")) {
            Type type = new TypeToken<DeviceLockAndLocationStatus>() {
            }.getType();
            memberDetails = new Gson().fromJson(deviceStatus, type);
        }
        return memberDetails;
    }

    public static void onDayChanged() {

        // Forces the next loadAllRules call to parse again, even if the stored rules JSON is
        // unchanged.
        lastRulesState = "dayHasChanged";

        if (apps != null) {
            Iterator<Appdetails> itr = apps.iterator();
            // Every app gets the same empty list instance. startExcessTime replaces an empty list
            // with a fresh one before adding, so a new interval for one app does not appear in the
            // others.
            ArrayList<ExcessTime> excessTimes = new ArrayList<>();
            while (itr.hasNext()) {
                Appdetails app = itr.next();
                app.setExcessTimes(excessTimes);
            }
        }
    }

    /**
     * savePreference, saveRule and storePreference all write a string to MY_APP_PREFERENCE in
     * exactly the same way; they differ only in name.
     */
    public static void savePreference(String key, Context ctx, String token) {
        SharedPreferences preferences = ctx.getSharedPreferences(
                "MY_APP_PREFERENCE", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, token);
        editor.apply();
        editor.commit();
    }

    public static void saveRule(String key, Context ctx, String token) {
        SharedPreferences preferences = ctx.getSharedPreferences(
                "MY_APP_PREFERENCE", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, token);
        editor.apply();
        editor.commit();
    }

    /**
     * Stored under "Current_Day", which getCurrentDay reads back.
     */
    public static void saveCurrentDay(int day, Context contex) {
        SharedPreferences preferences = contex.getSharedPreferences(
                "MY_APP_PREFERENCE", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("Current_Day", day);
        editor.apply();
        editor.commit();
    }

    /**
     * Writes to MY_APP_DEVICE_STATUS_PREFERENCE, a different file. loadDeviceStatus reads the
     * "device_status" key from it.
     */
    public static void saveDeviceStatus(String key, Context ctx, String token) {
        SharedPreferences preferences = ctx.getSharedPreferences(
                "MY_APP_DEVICE_STATUS_PREFERENCE", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, token);
        editor.apply();
        editor.commit();
    }

    /**
     * Closes only the first open interval (end == 0) and records duration = end - start. Example:
     * start 1000 and now 4000 give end 4000 and duration 3000 ms. Without an open interval,
     * nothing changes.
     */
    public static void endExcessTime(Appdetails app) {
        ArrayList<ExcessTime> excessTimes = app.getExcessTimes();
        long current = System.currentTimeMillis();
        if (excessTimes != null && !excessTimes.isEmpty()) {
            for (ExcessTime excessTime : excessTimes) {
                if (excessTime.getEnd() == 0) {
                    long end = System.currentTimeMillis();
                    excessTime.setEnd(end);
                    long duration = excessTime.getEnd() - excessTime.getStart();
                    excessTime.setDuration(duration);
                    app.setExcessTimes(excessTimes);
                    break;
                }
            }
        }
    }

    /**
     * Always appends a new open interval (end 0) without checking for one already open. Calling it
     * twice leaves two open intervals, and endExcessTime closes the earlier one first.
     */
    public static void startExcessTime(Appdetails app) {
        ArrayList<ExcessTime> excessTimes = app.getExcessTimes();
        long start = System.currentTimeMillis();
        if (excessTimes == null || excessTimes.isEmpty()) {
            excessTimes = new ArrayList<>();
        }
        ExcessTime excessTime = new ExcessTime();
        excessTime.setStart(start);
        excessTime.setEnd(0);
        excessTimes.add(excessTime);
        app.setExcessTimes(excessTimes);
    }

    /**
     * Saves a snapshot of today's intervals for every loaded app, with this app's last interval
     * closed at the current time. Nothing is saved when this app has no intervals or when apps is
     * null.
     */
    public static void updateTodayUsage(Appdetails appdetails, Context ctx) {
        ArrayList<ExcessTime> excessTimes =
                appdetails.getExcessTimes();
        if (excessTimes != null && !excessTimes.isEmpty()) {
            ArrayList<ExcessTime> temp = new ArrayList<>();
            ExcessTime excessTime1;
            try {
                for (ExcessTime excessTime : excessTimes) {
                    // Clones each interval so that closing the last one below affects only the
                    // snapshot; the live interval stays open. If cloning throws partway, temp
                    // keeps only the intervals cloned so far.
                    excessTime1 = (ExcessTime) excessTime.clone();
                    temp.add(excessTime1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!temp.isEmpty()) {
                excessTime1 = temp.get(temp.size() - 1);
                if (excessTime1.getEnd() == 0) {
                    long end = System.currentTimeMillis();
                    excessTime1.setEnd(end);
                }
                if (apps != null) {
                    Iterator<Appdetails> itr = apps.iterator();
                    ArrayList<Appdetails> updateApps = new ArrayList<>();
                    while (itr.hasNext()) {
                        Appdetails app = itr.next();
                        Appdetails updateApp = new Appdetails();
                        updateApp.setName(app.getName());
                        // Apps are matched by name, not by package. Other apps keep their own
                        // lists as they are, so their open intervals are saved with end 0.
                        if ((appdetails.getName()).equals(app.getName())) {
                            updateApp.setExcessTimes(temp);
                        } else {
                            updateApp.setExcessTimes(app.getExcessTimes());
                        }
                        updateApps.add(updateApp);
                    }
                    if (!updateApps.isEmpty()) {
                        String todayUsage = new Gson().toJson(updateApps);
                        // This JSON is what getTodayExcessTimes later searches by name.
                        saveRule(
                                "TODAY_APPS_USAGE_ACCESS"
                                , ctx,
                                todayUsage);
                    }
                }
            }
        }
    }

    public static String getGoogleAccountName(Context context) {
        // Returned when the device has no Google account; otherwise the first account's name is
        // used.
        String email = "length is zero";

        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        if (accounts.length > 0) {
            email = accounts[0].name;
        }


        return email;
    }

    public static int getCurrentDay(Context ctx) {
        SharedPreferences preferences = ctx.getSharedPreferences("MY_APP_PREFERENCE", Context.MODE_MULTI_PROCESS);
        // Falls back to today's DAY_OF_WEEK when no day has been stored.
        return preferences.getInt("Current_Day", Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
    }

    /**
     * Checks start < now < end, with both ends exclusive. Example: from "09:00:PM" to "07:00:AM"
     * at 23:30 puts start at 21:00 today and end at 07:00 tomorrow, so the result is true. At
     * 02:00, dayChange=true moves start to 21:00 yesterday, and end nets to 07:00 today, so the
     * result is true. Input in another format throws ParseException.
     */
    public static boolean isWithinTimeRange(String fromTime, String toTime, boolean dayChange) throws ParseException {

        SimpleDateFormat df = new SimpleDateFormat("hh:mm:a");

        // The parsed Dates are used only to compare the start and end times of day. Equal times
        // also count as crossing midnight.
        Date startDate = df.parse(fromTime);

        Date endDate = df.parse(toTime);

        // The range ends on the next day unless the start lies before the end
        boolean changeDay = !startDate.before(endDate);

        Calendar now = Calendar.getInstance();
        Calendar start = parseTimeToCalendar(fromTime, false, dayChange);
        Calendar end = parseTimeToCalendar(toTime, changeDay, dayChange);

        return start.before(now) && now.before(end);
    }

    public static String getCurrentTime() {
        // Uses a space and seconds ("hh:mm:ss a"), so its output is not in the "hh:mm:a" form that
        // isWithinTimeRange parses.
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss a");
        Calendar cal = Calendar.getInstance();
        return sdf.format(cal.getTime());
    }

    // Parses a "hh:mm:AM" time into today's calendar, optionally shifted one day back or forward
    public static Calendar parseTimeToCalendar(String fromTime, boolean nextDay, boolean previousDay) {
        // Expects three colon-separated parts. Fewer parts throw ArrayIndexOutOfBoundsException,
        // and a non-numeric hour or minute throws NumberFormatException.
        String[] time = fromTime.split(":");
        Calendar cal = Calendar.getInstance();
        if (previousDay) {
            // The previous-day shift is applied first and the next-day shift after it, so passing
            // both flags lands on today.
            cal.set(Calendar.DATE, cal.get(Calendar.DATE) - 1);
        }

        // Resets the clock to midnight. MILLISECOND is not cleared and keeps the current value.
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);


        if (nextDay) {
            cal.set(Calendar.DATE, cal.get(Calendar.DATE) + 1);
        }

        // The hour goes into the 12-hour Calendar.HOUR field (12 is its hour 0), and AM_PM is set
        // afterwards.
        cal.set(Calendar.HOUR, Integer.parseInt(time[0]) % 12);
        // Example: "12:30:PM" sets HOUR to 0 and PM, giving 12:30. "12:15:AM" gives 00:15.
        cal.set(Calendar.MINUTE, Integer.parseInt(time[1]));
        cal.set(Calendar.SECOND, 0);

        // Any marker other than exactly "AM", including lowercase "am", is treated as PM.
        if (time[2].equals("AM")) {
            cal.set(Calendar.AM_PM, cal.AM);
        } else {
            cal.set(Calendar.AM_PM, cal.PM);
        }

        return cal;
    }

    public static String getSubscriptionStatus() {
        return subscriptionStatus;
    }

    public static String getPreference(String key, Context context) {
        return context.getSharedPreferences(
                "MY_APP_PREFERENCE", Context.MODE_MULTI_PROCESS)
                .getString(key, "");
    }

    public static String getDailyLimitStatus() {
        return dailyLimitStatus;
    }

    public static String getAppBlockerStatus() {
        return appBlockerStatus;
    }

    /**
     * The "{}" default is what loadAllRules reads as "no rules stored".
     */
    public static String getRulesPreference(String key, Context context) {
        return context.getSharedPreferences(
                "MY_APP_PREFERENCE", Context.MODE_MULTI_PROCESS)
                .getString(key, "{}");
    }

    public static void storePreference(String key, Context ctx, String token) {
        SharedPreferences preferences = ctx.getSharedPreferences("MY_APP_PREFERENCE", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, token);
        editor.apply();
        editor.commit();
    }

    /**
     * Parses the same structure as loadAllRules but only returns the app list. It leaves
     * subscriptionStatus, lastRulesState and the blocked and scheduled lists unchanged. On failure
     * it returns null, but any status fields already assigned before the error stay changed.
     */
    public static ArrayList<Appdetails> parseMemberDetails(String jsonString) {
        ArrayList<Appdetails> appList = null;
        try {
            JsonParser jsonParser = new JsonParser();
            Gson gson = new Gson();
            JsonObject jsonObject = (JsonObject) jsonParser.parse(jsonString);
            MemberDetails memberDetails = gson.fromJson(jsonObject, MemberDetails.class);
            appList = new ArrayList<>(Arrays.asList(memberDetails.getApps()[0].getAppdetails()));
            appBlockerStatus = memberDetails.getApps()[0].getAppblockerstatus();
            dailyLimitStatus = memberDetails.getApps()[0].getDailylimitstatus();
            schedulerStatus = memberDetails.getApps()[0].getSchedulerstatus();
            autoRestrictNewApp = memberDetails.getApps()[0].getAutorestrictnewapp();
            schedules = memberDetails.getApps()[0].getSchedule();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appList;
    }

    public static String getIconBase64(Drawable drawable, String label, Context context) {

        // Draw the icon into a 50x50 bitmap
        Bitmap b = null;
        // A null drawable returns this empty string.
        String encodedImage = new String();
        if (drawable != null) {
            b = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(b);
            drawable.setBounds(0, 0, 50, 50);
            drawable.draw(canvas);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 0 has no effect.
            b.compress(Bitmap.CompressFormat.PNG, 0, stream);
            byte[] byteArray = stream.toByteArray();
            try {
                // Also writes the icon as "<label>.png" to the app's private files, replacing any
                // earlier file. A failed write is ignored and the Base64 text is still returned.
                FileOutputStream fos = context.openFileOutput(label + ".png", context.MODE_PRIVATE);
                b.compress(Bitmap.CompressFormat.PNG, 0, fos);
                fos.flush();
                fos.close();
            } catch (FileNotFoundException e) {
                String message = "Exception file not found for icon store" + e;
            } catch (Exception e) {
                String message = "Exception file not found for icon storage" + e;
            }

            // Encode it to base64
            encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);
        }

        return encodedImage;
    }

    public static List<String> getLauncherAppLabels(PackageManager pm) {
        // The set collapses apps with the same label into one entry.
        Set<String> labels = new HashSet<String>();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> infoList = pm.queryIntentActivities(mainIntent, PackageManager.MATCH_ALL);
        for (ResolveInfo info : infoList) {

            labels.add(info.activityInfo.applicationInfo.loadLabel(pm).toString());
        }

        List<String> lables = new ArrayList<>(labels);

        if (lables.contains("PhoneTimeLimit")) {
            lables.remove("PhoneTimeLimit");
        }
        lables.remove("PhoneTimeLimit-Child");
        // Removing a label that is not present changes nothing. The result is sorted
        // alphabetically.
        Collections.sort(lables);
        return lables;
    }

    public static Map<String, String> getLauncherAppIcons(PackageManager pm, Context context) {
        // TreeMap keeps entries sorted by label. When two launcher entries share a label, the
        // later one overwrites the earlier.
        Map<String, String> appIcons = new TreeMap<String, String>();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);


        List<ResolveInfo> infoList = pm.queryIntentActivities(mainIntent, PackageManager.MATCH_ALL);
        for (ResolveInfo info : infoList) {

            String label = info.activityInfo.applicationInfo.loadLabel(pm).toString();
            // The icon is encoded and written to a file before the label check, so the skipped
            // labels still produce files.
            String base64EncodedIcon = getIconBase64(info.activityInfo.applicationInfo.loadIcon(pm), label, context);
            // Skip this app's own child and parent launchers
            if (!label.equals("PhoneTimeLimit-Child") && !label.equals("PhoneTimeLimit-Parent")) {
                appIcons.put(label, base64EncodedIcon);
            }
        }

        return appIcons;
    }

    public static ArrayList<ExcessTime> getTodayExcessTimes(Appdetails app, Context ctx) {
        // Parses the stored JSON on every call, so loadAllRules parses it once per app it
        // restores.
        String todayApps = getPreference("TODAY_APPS_USAGE_ACCESS", ctx);
        if (!todayApps.isEmpty()) {
            List<Appdetails> todayAppsList = parseAppDetails(todayApps);
            if (!todayAppsList.isEmpty()) {
                for (Appdetails todayApp : todayAppsList) {
                    if (todayApp.getName().equals(app.getName())) {
                        // Returns the first saved entry with the same name. It returns null when
                        // nothing is stored or no entry matches.
                        return todayApp.getExcessTimes();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Sums the intervals in milliseconds and ignores the stored duration field. Example: a closed
     * interval [1000, 4000] plus an open interval starting at 10000, with now at 12000, gives 3000
     * + 2000 = 5000.
     */
    public static long getTotalExcessTime(Appdetails appdetails) {
        ArrayList<ExcessTime> excessTimes =
                appdetails.getExcessTimes();
        long totalExcessTime = 0;
        if (excessTimes != null && !excessTimes.isEmpty()) {
            for (ExcessTime excessTime : excessTimes) {
                // An open interval counts up to now
                long end = excessTime.getEnd() == 0 ? System.currentTimeMillis() : excessTime.getEnd();
                long duration = (end - excessTime.getStart());
                totalExcessTime += duration;
            }
        }
        return totalExcessTime;
    }

    // Returns the package of the most recently used app
    public static String getForegroundPackage(Context ctx) {
        UsageStatsManager usageStatsManager = (UsageStatsManager) ctx.getSystemService(Context.USAGE_STATS_SERVICE);
        long currentTime = System.currentTimeMillis();
        // Reads daily buckets that overlap the last 1,000,000 ms (about 16.7 minutes).
        List<UsageStats> statsList = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
                currentTime - 1000000L, currentTime);
        String foregroundPakName = null;
        if (statsList != null) {
            TreeMap<Long, UsageStats> sortedStats = new TreeMap<>();
            for (UsageStats usageStats : statsList) {
                // Keyed by last-used time; when two packages share a timestamp, the later one in
                // the list replaces the earlier.
                sortedStats.put(usageStats.getLastTimeUsed(), usageStats);
            }
            // No usage entries in the window gives null.
            if (sortedStats.isEmpty()) {
                return null;
            }
            foregroundPakName = sortedStats.get(sortedStats.lastKey()).getPackageName();
        }
        return foregroundPakName;
    }

    /**
     * Matches saved apps to installed apps by exact label. The first saved app with that label
     * gets the package, and a later installed app with the same label overwrites it. Saved apps
     * with no matching label keep whatever packageName they had. Returns the same list it was
     * given.
     */
    public static List<Appdetails> assignPackageNames(PackageManager packM, List<Appdetails> apps) {
        List<ApplicationInfo> packages = packM.
                getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            for (Appdetails savedApp : apps) {
                if (savedApp.getName().equals(packM.getApplicationLabel(packageInfo).toString())) {
                    String appPackageName = packageInfo.packageName;
                    appPackageName = appPackageName == null ? "not found" : appPackageName;
                    savedApp.setPackageName(appPackageName);
                    break;
                }
            }
        }
        return apps;
    }

    /**
     * Linear scan returning the first app whose package matches. It returns null when apps is not
     * loaded or nothing matches, and it skips apps without a package.
     */
    public static Appdetails findAppByPackage(String packageName) {
        Appdetails app = null;
        if (apps != null) {
            Iterator<Appdetails> itr = apps.iterator();
            while (itr.hasNext()) {
                Appdetails currentApp = itr.next();
                String currentAppPackage = currentApp.getPackageName();
                if (currentAppPackage != null && currentAppPackage.equals(packageName)) {
                    app = currentApp;
                    break;
                }
            }
        }
        return app;
    }

    public static List<String> getScheduledPackages() {
        // Returns the live list, not a copy; loadAllRules clears it and refills it.
        return scheduledPackages;
    }

    public static String getStoredString(String key, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                "MY_APP_PREFERENCE", Context.MODE_MULTI_PROCESS);
        // Does the same as getPreference: both read MY_APP_PREFERENCE and return "" for a missing
        // key.
        String appData = preferences.getString(key, "");
        return appData;
    }

    public static String getAndroidId(Context context) {
        // Reads ANDROID_ID from the secure settings through the application context's content
        // resolver.
        String id = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        return id;
    }

}
