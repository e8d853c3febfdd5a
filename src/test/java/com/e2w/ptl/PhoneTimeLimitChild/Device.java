/*
 * Static helpers that put the Robolectric application into the state a test needs before it
 * launches MainActivity, MainService or the rule helpers. The grants stack: ready calls
 * permissions, which calls admin, so a test chooses how much stays missing. Other helpers add
 * installed packages, foreground usage, carrier data and stored rules. The main looper runs only
 * when told, so tests call idle after each step and call await while network replies are pending.
 */
package com.e2w.ptl.PhoneTimeLimitChild;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager;

/** Test helper: sets up the Robolectric device the way each test needs it. */
final class Device {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void admin() {
        DevicePolicyManager dpm = (DevicePolicyManager) app().getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Registering DeviceAdmin as the active admin makes DevicePolicyManager report the app as
        // an enabled device administrator.
        shadowOf(dpm).setActiveAdmin(new ComponentName(app(), DeviceAdmin.class));
    }

    /** Device admin and READ_CONTACTS granted; the device has its ANDROID_ID. */
    static void permissions() {
        admin();
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        android.provider.Settings.Secure.putString(app().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "device-1");
    }

    /** Also usage access and overlays granted. */
    static void ready() {
        permissions();
        // Any usage record makes usage stats queries return data, and ReportsTest restores usage
        // access in the same way.
        foreground("com.example.other", System.currentTimeMillis() - 2000);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** An installed app with a label, and a launcher entry when asked. */
    static void install(String label, String pkg, boolean launcher) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // nonLocalizedLabel gives the package its display name without needing a string resource.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app().getPackageManager()).installPackage(info);
        if (launcher) {
            android.content.Intent main = new android.content.Intent(android.content.Intent.ACTION_MAIN).addCategory(android.content.Intent.CATEGORY_LAUNCHER);
            android.content.pm.ResolveInfo entry = new android.content.pm.ResolveInfo();
            entry.activityInfo = new android.content.pm.ActivityInfo();
            entry.activityInfo.packageName = pkg;
            entry.activityInfo.name = pkg + ".Main";
            entry.activityInfo.applicationInfo = info.applicationInfo;
            // The entry answers only the ACTION_MAIN plus CATEGORY_LAUNCHER intent, so only
            // launcher queries find the package.
            shadowOf(app().getPackageManager()).addResolveInfoForIntent(main, entry);
        }
    }

    /** Usage stats that put the package in front, last used at the given time. */
    static void foreground(String pkg, long lastUsed) {
        UsageStatsManager usm = (UsageStatsManager) app().getSystemService(Context.USAGE_STATS_SERVICE);
        // The record spans one second before lastUsed: for lastUsed = now - 2000 it runs from now
        // - 3000 to now - 2000, with the last use at its end.
        shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(pkg).setFirstTimeStamp(lastUsed - 1000).setLastTimeStamp(lastUsed).setLastTimeUsed(lastUsed).build());
    }

    static void carrier(String name, String iso) {
        TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkOperatorName(name);
        shadowOf(tm).setSimCountryIso(iso);
    }

    /** The sample rules' memberdetails, as the server sends them, with the given edits. */
    static String sampleRules(String... edits) throws java.io.IOException {
        // JsonElement.toString writes compact JSON with no spaces, so edit strings must be written
        // in that form, as in "appblockerstatus":"ON".
        String rules = com.google.gson.JsonParser.parseString(java.nio.file.Files.readString(java.nio.file.Path.of("stubs/api/rules.json")))
                .getAsJsonObject().get("memberdetails").toString();
        // Edits come in pairs of search and replacement, and String.replace changes every match.
        // With an odd count, the last search reads past the end of the array and throws.
        for (int i = 0; i < edits.length; i += 2) {
            rules = rules.replace(edits[i], edits[i + 1]);
        }
        return rules;
    }

    /** Rules stored as after a registration. */
    static void storeRules(String rules) {
        // commit writes synchronously, so the rules, the flag and the manager id are stored before
        // the activity or service reads them.
        app().getSharedPreferences("MY_APP_PREFERENCE", 0).edit().putString("APPS_TIME_RULES", rules)
                .putBoolean("IS_APPS_RULES_SET", true).putString("MANAGER_ID", "parent@example.com").commit();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets Volley replies arrive on the main looper until the condition holds, bounded in count. */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls up to 100 times at 50 ms, which is about five seconds, then returns without
        // failing. After a timeout, the caller's next assertion is what fails.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }
}
