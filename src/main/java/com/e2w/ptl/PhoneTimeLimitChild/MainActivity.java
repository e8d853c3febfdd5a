/*
 * Runs the child device's screens in one activity: the setup and device-admin pages, the
 * permission, usage-access and overlay prompts, phone and OTP registration, the tabbed main
 * screen, and the block screens shown when an app or the device is restricted. onCreate either
 * shows a setup page or, once device admin is active, calls startMainApp. That method checks
 * permissions, usage access and overlay permission before handleIntent picks a screen from the
 * launching intent's extras. Fields such as isBlockScreen, selectedAppDetails, currentSchedule,
 * isTimeBlocked and isRequesting are shared by these methods, the listeners and startRequesting,
 * which sends the manager request that matches the current block. Screens are switched by toggling
 * the visibility of views in activity_main, where 0 is View.VISIBLE and 8 is View.GONE.
 */
package com.e2w.ptl.PhoneTimeLimitChild;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.StrictMode;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDex;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.JsonObjectRequest;
import app.timelimit.SubscribeListener;
import app.timelimit.BehaviorPagerAdapter;
import app.timelimit.NetworkUtils;
import app.timelimit.UsableAppAdapter;
import app.response.handlers.TeamMemberApi;
import app.response.handlers.RestrictionRules;
import app.response.handlers.VerifyResponseListener;
import app.response.handlers.ErrorLogHandler;
import app.response.handlers.ErrorViewHandler;
import app.response.handlers.RequestStatusHandler;
import com.google.android.gms.tasks.OnSuccessListener;

import com.e2w.ptl.PhoneTimeLimitChild.receiver.UninstallIntentReceiver;
import com.e2w.ptl.PhoneTimeLimitChild.utils.Appdetails;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    public static final int noFlags = 0;
    /**
     * Page selector read by showMainScreen: 0 keeps the tab that is already selected, and any
     * other value n opens page n − 1. startMainApp sets it to 0, a time-limit block sets 0, an app
     * block sets 3, and the timetable block and the usable-apps view set 2.
     */
    public int currentTabIndex = 0;
    public ComponentName adminComponent;
    /**
     * Opens the system page that asks the user to activate adminComponent as device administrator.
     * Request code 47 is matched in onActivityResult, which restarts this activity in a fresh task
     * when the user accepts.
     */
    public View.OnClickListener addAdminClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent("android.app.action.ADD_DEVICE_ADMIN");
            intent.putExtra("android.app.extra.DEVICE_ADMIN", MainActivity.this.adminComponent);
            intent.putExtra("android.app.extra.ADD_EXPLANATION", "Activate ScreenHours Child app as device administrator to prevent child from uninstalling this app.");
            MainActivity.this.startActivityForResult(intent, 47);
        }
    };
    public UsableAppAdapter appListAdapter;
    public RecyclerView appsRecyclerView;
    public MenuItem refreshMenuItem;
    public DevicePolicyManager devicePolicyManager;
    /**
     * Created and registered in startMainApp; onDestroy unregisters it only when it is non-null,
     * because the setup paths in onCreate never create it.
     */
    public UninstallIntentReceiver uninstallReceiver;
    /**
     * Set to this in startMainApp and null before that; the network checks, preferences and Volley
     * requests use it as their context.
     */
    public Activity hostActivity;
    public Intent launchIntent;
    /**
     * Set in onCreate and cleared at the end of the first onStart, so the onStart that directly
     * follows onCreate does not rebuild the main screen.
     */
    public boolean skipRefreshOnStart = false;
    /**
     * Filled from the Google account name in handleIntent and after permissions are granted, and
     * saved as TEAM_ID; startRequesting reloads it from storage when it is still empty.
     */
    public String teamId = "";
    /**
     * Read from the launch intent's IS_BLOCK_SCREEN extra in startMainApp. It selects the block
     * flow over the main screen in handleIntent, and the message field over the key field in the
     * authentication dialog.
     */
    public boolean isBlockScreen = false;
    /**
     * Comes from the APP_PACKAGE_NAME extra, and its form depends on the block kind. For an app
     * block it is used whole as the app name. For a timetable block it is split on "/" into name,
     * from-value and schedule. For a time-limit block, "/" fields 0 to 4 are read by index: 1 and
     * 2 are sent as total and remaining time, 3 is a JSON array of intervals, and 4 is shown as
     * total minutes.
     */
    public String selectedAppDetails = "";
    /**
     * Mirrors showBlockScreen's isBlock argument; handleIntent and showMainScreen reset it. It
     * selects the increase-limit request in startRequesting and the prefilled text in
     * showManagerRequest.
     */
    public boolean isTimeBlocked = false;
    /**
     * Set true by handleIntent when the SIM reports no carrier name. startRegistration then skips
     * the phone-number check and registers with "NA" as the number. With a carrier name it stays
     * false and the manual phone entry is used.
     */
    public boolean isRegistering = false;


    /**
     * Dialing code taken from field 2 of the selected DialingCountryCode entry; the manual path of
     * startRegistration puts it before the typed number.
     */
    public String countryCode = "";
    public Spinner countrySpinner;
    public String phoneNumber = "";
    /**
     * Registered in the manual path of startRegistration for "verifyDeviceResponseReceived". Every
     * message hides the registration layout, and only "successfullyVerified" goes on to the OTP
     * screen.
     */
    public BroadcastReceiver verifyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MainActivity.this.findViewById(R.id.registration_layout).setVisibility(8);
            if (intent.getStringExtra("message").equals("successfullyVerified")) {
                MainActivity.showOtpScreen(MainActivity.this, "");
            }
        }
    };
    /**
     * Registered by verifyUserEnteredOTPValue for "wrongOTPEnteredByUser"; a "wrong OTP" message
     * brings the OTP entry rows back with an error text.
     */
    public BroadcastReceiver wrongOtpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra("message").equals("wrong OTP")) {
                MainActivity.showOtpScreen(MainActivity.this, "wrongOTP");
            }
        }
    };


    /**
     * Hides the usage-access prompt and starts MainService with haltTheUser true. It then probes
     * usage stats and opens the usage-access settings only when the probe comes back empty.
     */
    public View.OnClickListener usageAccessClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MainActivity.this.findViewById(R.id.usage_access_status_app).setVisibility(8);
            Intent usageServiceIntent = new Intent(MainActivity.this, MainService.class);
            usageServiceIntent.setAction("ptl.PhoneTimeLimitChild.service");
            usageServiceIntent.putExtra("haltTheUser", true);
            // From API 26 a service started from here has to be started as a foreground service.
            if (Build.VERSION.SDK_INT >= 26) {
                MainActivity.this.startForegroundService(usageServiceIntent);
            } else {
                MainActivity.this.startService(usageServiceIntent);
            }
            Activity activity = MainActivity.this;
            UsageStatsManager mUsageStatsManager = (UsageStatsManager) activity.getApplicationContext().getSystemService("usagestats");
            long currentTime = System.currentTimeMillis();
            // An empty or null result for the last 10 000 ms is taken to mean usage access has not
            // been granted; startMainApp uses the same probe.
            List<UsageStats> stats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, currentTime - 10000, currentTime);
            if (stats == null || stats.isEmpty()) {
                Toast.makeText(activity, "Please provide the Usages Access for ScreenHours-Child", Toast.LENGTH_LONG).show();
                try {
                    Intent usageAccessSettingsIntent = new Intent("android.settings.USAGE_ACCESS_SETTINGS", Uri.parse("package:" + activity.getPackageName()));
                    // The activity is started from the application context, which requires
                    // FLAG_ACTIVITY_NEW_TASK; CLEAR_TASK also clears any existing task for it.
                    usageAccessSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.getApplicationContext().startActivity(usageAccessSettingsIntent);
                } catch (ActivityNotFoundException e) {
                    // If no activity accepts the package URI, the same settings action is sent
                    // again without the URI.
                    Intent usageAccessSettingsIntent2 = new Intent();
                    usageAccessSettingsIntent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    usageAccessSettingsIntent2.setAction("android.settings.USAGE_ACCESS_SETTINGS");
                    activity.getApplicationContext().startActivity(usageAccessSettingsIntent2);
                }
            }
        }
    };
    public Toolbar toolbar;
    public ViewPager viewPager;
    public ProgressBar progressBar;

    /**
     * Shows a toast that fills the width, with offsets of 100 px, and a background tinted with the
     * platform's light red.
     */
    public void showColoredToast(Context context, String msg, int length) {
        Toast toast = Toast.makeText(context, msg, length);
        toast.setGravity(Gravity.FILL_HORIZONTAL, 100, 100);
        toast.getView().getBackground().setTintList(ContextCompat.getColorStateList(context, android.R.color.holo_red_light));
        toast.show();
    }

    /**
     * Builds the list of apps the child may use during the current schedule and shows it on the
     * block layout in appsRecyclerView, in place of the block buttons.
     */
    public View.OnClickListener showUsableAppsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            List<Appdetails> qualifyingAppDetailsList = new ArrayList<>();
            List<Appdetails> mUsableAppDetailsList = new ArrayList<>();
            // An app qualifies if it is not blocked, or if it is blocked only by time rules
            // ("timelyrestricted" is "yes").
            // Rules that don't parse leave the list empty.
            List<Appdetails> allAppDetailsList = RestrictionRules.parseMemberDetails(RestrictionRules.getRulesPreference("APPS_TIME_RULES", MainActivity.this.getBaseContext()));
            if (allAppDetailsList != null) {
                for (Appdetails appDetail : allAppDetailsList) {
                    // The two tests can't both be true for one entry, so each app is added at most
                    // once.
                    if (appDetail.getStatus().equals("blocked") && appDetail.getTimelyrestricted().equals("yes")) {
                        qualifyingAppDetailsList.add(appDetail);
                    }
                    if (!appDetail.getStatus().equals("blocked")) {
                        qualifyingAppDetailsList.add(appDetail);
                    }
                }
            }
            // Apps with no schedules are usable. Apps that have schedules are usable only when
            // none of them equals currentSchedule. Example: with currentSchedule "S1", an app
            // scheduled for ["S1","S2"] is left out and one scheduled for ["S2"] is kept.
            for (Appdetails appdetail1 : qualifyingAppDetailsList) {
                if (appdetail1.getSchedulelist().length <= 0) {
                    mUsableAppDetailsList.add(appdetail1);
                } else {
                    String[] allSchedule = appdetail1.getSchedulelist();
                    int length = allSchedule.length;
                    boolean isScheduleMatch = false;
                    int i = 0;
                    // Linear search that stops at the first schedule equal to currentSchedule.
                    while (true) {
                        if (i >= length) {
                            break;
                        } else if (allSchedule[i].equals(MainActivity.this.currentSchedule)) {
                            isScheduleMatch = true;
                            break;
                        } else {
                            i++;
                        }
                    }
                    if (!isScheduleMatch) {
                        mUsableAppDetailsList.add(appdetail1);
                    }
                }
            }

            MainActivity mainActivity = MainActivity.this;
            mainActivity.toolbar = (Toolbar) mainActivity.findViewById(R.id.toolbar);
            mainActivity.toolbar.setTitle(mainActivity.getResources().getString(R.string.app_brand_name));
            mainActivity.findViewById(R.id.block_layout).setVisibility(0);
            mainActivity.findViewById(R.id.main_layout).setVisibility(8);
            mainActivity.findViewById(R.id.viewPager).setVisibility(0);
            mainActivity.findViewById(R.id.empty_layout).setVisibility(8);
            mainActivity.findViewById(R.id.mngr_req).setVisibility(8);
            mainActivity.findViewById(R.id.usage_details).setVisibility(8);
            mainActivity.findViewById(R.id.btn_layout_usages).setVisibility(8);
            Button button1 = (Button) mainActivity.findViewById(R.id.block_ok_btn);
            Button button2 = (Button) mainActivity.findViewById(R.id.block_show_btn);
            Button timetableBtn = (Button) mainActivity.findViewById(R.id.show_app_usages);
            ((ImageView) mainActivity.findViewById(R.id.block_icon)).setImageDrawable(mainActivity.getResources().getDrawable(R.drawable.ab, mainActivity.getApplicationContext().getTheme()));
            // With index 2, a later return to the main screen opens page 1.
            mainActivity.currentTabIndex = 2;
            mainActivity.findViewById(R.id.show_app_usages).setVisibility(8);
            // Example: selectedAppDetails "A/B/C" sets currentSchedule to "C" and shows "While C
            // from B you can use".
            String[] temp = mainActivity.selectedAppDetails.split("\\/");
            mainActivity.currentSchedule = temp[2];
            ((TextView) mainActivity.findViewById(R.id.block_msg)).setText("While " + mainActivity.currentSchedule + " from " + temp[1] + " you can use");
            button1.setVisibility(8);
            button2.setVisibility(8);
            timetableBtn.setVisibility(8);
            // A new adapter is built on every press, so the list reflects the rules stored at that
            // moment.
            mainActivity.appListAdapter = new UsableAppAdapter(MainActivity.this, mUsableAppDetailsList);
            mainActivity.appsRecyclerView.setAdapter(mainActivity.appListAdapter);
            mainActivity.appsRecyclerView.setVisibility(View.VISIBLE);
        }
    };
    /**
     * Non-null only for a timetable block: handleIntent clears it and then sets it from the app
     * details. startRequesting checks it before isTimeBlocked, so any non-null value sends the
     * schedule-removal request.
     */
    public String currentSchedule = null;
    /**
     * Guard against repeated submissions: set true when a request starts and false on some
     * validation failures. While it is true, startRequesting and the dialog's submit handler do
     * nothing, and startRegistration returns unless isRegistering is set.
     */
    public boolean isRequesting = false;
    /**
     * Registered in onCreate only once device admin is active. On API 23 and above it shows the
     * battery prompt when the app is not exempt from battery optimisation, and a null PowerManager
     * skips the check.
     */
    public BroadcastReceiver batteryOptimisationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Build.VERSION.SDK_INT >= 23) {
                PowerManager pm = (PowerManager) MainActivity.this.getSystemService("power");
                if (pm != null && !pm.isIgnoringBatteryOptimizations(MainActivity.this.getPackageName())) {
                    MainActivity.this.showBatteryOptimizationMessageScreen(null);
                }
            }
        }
    };
    /**
     * Goes back to the tab screen. The page it opens comes from currentTabIndex, as set by the
     * block screen that was showing.
     */
    public View.OnClickListener showAllTablesListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MainActivity.this.showMainScreen();
        }
    };
    /**
     * Keeps the ViewPager in step with the tabs. The refresh item's title is reset only once
     * onCreateOptionsMenu has created it.
     */
    public TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            int tabIndex = tab.getPosition();
            MainActivity.this.viewPager.setCurrentItem(tabIndex, true);
            if (MainActivity.this.refreshMenuItem == null) {
                return;
            }
            MainActivity.this.refreshMenuItem.setTitle("Refresh");
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };
    /**
     * Replaces the whole content view with welcome_page, so the activity_main views are gone
     * afterwards; onStart's main_layout null check depends on that.
     */
    public View.OnClickListener firstSuggestionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MainActivity.this.findViewById(R.id.firstSuggestion_setupScreen).setVisibility(8);
            MainActivity.this.setContentView(R.layout.welcome_page);
            Button button = (Button) MainActivity.this.findViewById(R.id.welcomeNextButton);
            if (button != null) {
                button.setOnClickListener(MainActivity.this.addAdminClickListener);
            }
        }
    };
    /**
     * Hides the battery prompt and opens the system request to exempt this package from battery
     * optimisation, under request code 1002.
     */
    public View.OnClickListener batteryOptimisationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MainActivity.this.findViewById(R.id.battery_optimisation_turnOff_message_app).setVisibility(8);
            Intent intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
            intent.setData(Uri.parse("package:" + MainActivity.this.getPackageName()));
            MainActivity.this.startActivityForResult(intent, 1002);
        }
    };
    /**
     * Hides the overlay prompt, starts MainService with haltTheUser true and opens the
     * overlay-permission settings for this package.
     */
    public View.OnClickListener displayOverClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MainActivity.this.findViewById(R.id.display_over_status_app).setVisibility(8);
            Toast.makeText(MainActivity.this.getApplicationContext(), "Please provide Access for ScreenHours-Child ", Toast.LENGTH_LONG).show();
            Intent displayOverServiceIntent = new Intent(MainActivity.this, MainService.class);
            displayOverServiceIntent.setAction("ptl.PhoneTimeLimitChild.service");
            displayOverServiceIntent.putExtra("haltTheUser", true);
            // From API 26 the service has to be started as a foreground service.
            if (Build.VERSION.SDK_INT >= 26) {
                MainActivity.this.startForegroundService(displayOverServiceIntent);
            } else {
                MainActivity.this.startService(displayOverServiceIntent);
            }
            try {
                Intent intent2 = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + MainActivity.this.getPackageName()));
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                MainActivity.this.getApplicationContext().startActivity(intent2);
            } catch (ActivityNotFoundException e) {
                Intent i2 = new Intent();
                i2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i2.setAction("android.settings.USAGE_ACCESS_SETTINGS");
                MainActivity.this.getApplicationContext().startActivity(i2);
            }
        }
    };

    /**
     * Each DialingCountryCode entry is a comma-separated record whose field 0 is matched against
     * the SIM country ISO and whose field 2 is the dialing code. Selecting an entry stores field 2
     * in countryCode.
     */
    public class CountrySelectedListener implements AdapterView.OnItemSelectedListener {
        CountrySelectedListener() {
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String[] strArray = MainActivity.this.countrySpinner.getSelectedItem().toString().split(",");
            MainActivity.this.countryCode = strArray[2];
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Shows the OTP layout and hides its progress bar. calledBy "wrongOTP" also brings back the
     * entry rows and the verify button that verifyUserEnteredOTPValue hid, and sets the error
     * text; any other value, such as "", only clears the message.
     */
    public static void showOtpScreen(MainActivity activity, String calledBy) {
        TextView otp_msg = (TextView) activity.findViewById(R.id.otp_req_msg);
        TextView otp_error_msg = (TextView) activity.findViewById(R.id.otp_error_msg);
        if (calledBy.equals("wrongOTP")) {
            otp_error_msg.setText("OTP verification failed, Enter correct OTP");
            activity.findViewById(R.id.LinearLayout1).setVisibility(0);
            activity.findViewById(R.id.LinearLayout2).setVisibility(0);
            activity.findViewById(R.id.otp_error_msg).setVisibility(0);
            activity.findViewById(R.id.verify).setVisibility(0);
        }
        activity.findViewById(R.id.progressbar_otp).setVisibility(8);
        otp_msg.setText("");
        otp_msg.setVisibility(0);
        activity.findViewById(R.id.otpview_layout).setVisibility(0);
    }

    /**
     * Picks the screen for the launching intent. Once rules are stored, a block intent shows the
     * timetable, app or device-lock block, or finishes on "UNLOCKED", and a normal launch shows
     * the tabs. Without rules it starts registration, manual or automatic depending on whether the
     * SIM reports a carrier name.
     */
    public void handleIntent(Intent realIntent) {
        this.teamId = RestrictionRules.getGoogleAccountName(this);
        RestrictionRules.savePreference("TEAM_ID", this.hostActivity, this.teamId);
        if (RestrictionRules.isAppRulesSet(this)) {
            if (this.isBlockScreen) {
                // A timetable block takes priority over DEVICE_STATUS; its details are split as
                // name/from-value/schedule, and the Show-apps button lists what is usable now.
                if (realIntent.getBooleanExtra("IS_BLOCK_WITH_TIME_TABLE", false)) {
                    this.selectedAppDetails = realIntent.getStringExtra("APP_PACKAGE_NAME");
                    this.currentSchedule = null;
                    this.toolbar = (Toolbar) findViewById(R.id.toolbar);
                    this.toolbar.setTitle(getResources().getString(R.string.app_brand_name));
                    findViewById(R.id.block_layout).setVisibility(0);
                    findViewById(R.id.main_layout).setVisibility(8);
                    findViewById(R.id.viewPager).setVisibility(0);
                    findViewById(R.id.empty_layout).setVisibility(8);
                    findViewById(R.id.mngr_req).setVisibility(8);
                    findViewById(R.id.usage_details).setVisibility(8);
                    findViewById(R.id.btn_layout_usages).setVisibility(8);
                    this.isTimeBlocked = false;
                    Button button1 = (Button) findViewById(R.id.block_ok_btn);
                    Button button2 = (Button) findViewById(R.id.block_show_btn);
                    Button button3 = (Button) findViewById(R.id.show_app_usages);
                    ((ImageView) findViewById(R.id.block_icon)).setImageDrawable(getResources().getDrawable(R.drawable.timetable, getApplicationContext().getTheme()));
                    this.currentTabIndex = 2;
                    findViewById(R.id.show_app_usages).setVisibility(8);
                    String[] temp = this.selectedAppDetails.split("\\/");
                    this.currentSchedule = temp[2];
                    ((TextView) findViewById(R.id.block_msg)).setText(temp[0] + " is blocked for " + this.currentSchedule + " from " + temp[1]);
                    button1.setText("Show apps i can use now");
                    button2.setText("Please allow " + temp[0]);
                    button3.setText("Show all Time Tables");
                    button3.setVisibility(0);
                    button3.setOnClickListener(this.showAllTablesListener);
                    button1.setOnClickListener(this.showUsableAppsListener);
                } else if (realIntent.getStringExtra("DEVICE_STATUS").equals("")) {
                    this.selectedAppDetails = realIntent.getStringExtra("APP_PACKAGE_NAME");
                    // Both a missing extra and the literal text "null" leave the current screen
                    // unchanged.
                    if (this.selectedAppDetails != null && !this.selectedAppDetails.equals("null")) {
                        // BLOCK_TIME defaults to 0, which selects the app-block layout when the
                        // block is not time based.
                        showBlockScreen(realIntent.getBooleanExtra("IS_BLOCK_WITH_TIME", false), realIntent.getIntExtra("BLOCK_TIME", 0), 0);
                    }
                } else if (realIntent.getStringExtra("DEVICE_STATUS").equals("LOCKED")) {
                    // blockType 1 with isBlock false selects the device-lock layout, and the extra
                    // gives its duration in seconds.
                    showBlockScreen(false, 1, realIntent.getIntExtra("DEVICE_LOCKED_DURATION", 0));
                } else if (realIntent.getStringExtra("DEVICE_STATUS").equals("UNLOCKED")) {
                    finish();
                }
            } else {
                // Rules exist and this is not a block launch, so the tabs are shown and
                // MainService is started with haltTheUser false.
                showMainScreen();
                Intent serviceIntent = new Intent(this, MainService.class);
                serviceIntent.setAction("ptl.PhoneTimeLimitChild.service");
                serviceIntent.putExtra("haltTheUser", false);
                if (Build.VERSION.SDK_INT >= 26) {
                    startForegroundService(serviceIntent);
                } else {
                    startService(serviceIntent);
                }
            }
        } else {
            // No rules are stored yet, so the device has not been registered; the service is
            // started first and then the registration UI.
            Intent serviceIntentNew = new Intent(this, MainService.class);
            serviceIntentNew.setAction("ptl.PhoneTimeLimitChild.service");
            serviceIntentNew.putExtra("haltTheUser", false);
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(serviceIntentNew);
            } else {
                startService(serviceIntentNew);
            }
            // Carrier name and upper-cased SIM country ISO are put into a JSON object and read
            // back. A put or get failure is only printed and leaves the strings empty.
            JSONObject carrierInfo = new JSONObject();
            TelephonyManager tManager = (TelephonyManager) getSystemService("phone");
            String countryISO = tManager.getSimCountryIso();
            String carrier_name = tManager.getNetworkOperatorName();
            try {
                carrierInfo.put("carrierName", carrier_name);
                carrierInfo.put("CountryISO", tManager.getSimCountryIso().toUpperCase());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String countryISOString = "";
            String carrierNameString = "";
            try {
                carrierNameString = carrierInfo.getString("carrierName");
                if (!carrierNameString.isEmpty()) {
                    // The country ISO is read only when a carrier name exists, so without one both
                    // strings stay "".
                    countryISOString = carrierInfo.getString("CountryISO");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A carrier name means a SIM is present: the phone-number form is shown with the
            // country spinner preset to the SIM's country, and the method returns to wait for the
            // user.
            if (!carrierNameString.isEmpty()) {
                this.isRegistering = false;
                findViewById(R.id.registration_layout).setVisibility(0);
                ((LinearLayout) findViewById(R.id.main_layout)).setVisibility(8);
                ((LinearLayout) findViewById(R.id.empty_layout)).setVisibility(8);
                ((ViewPager) findViewById(R.id.viewPager)).setVisibility(8);
                ((LinearLayout) findViewById(R.id.block_layout)).setVisibility(8);
                String[] countryFullDetails = getResources().getStringArray(R.array.DialingCountryCode);
                this.countrySpinner = (Spinner) findViewById(R.id.CountryCode);
                ArrayAdapter<String> spinner_adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, countryFullDetails);
                spinner_adapter.setDropDownViewResource(R.layout.spinner_font);
                this.countrySpinner.setOnItemSelectedListener(new CountrySelectedListener());
                this.countrySpinner.setAdapter(spinner_adapter);
                int j = 0;
                // Setting j to the array length ends the loop at the first match. Example: if
                // entry 5 matches, j becomes length, then length + 1, and the loop stops with
                // spinner position 5.
                while (j < countryFullDetails.length) {
                    String[] countryDetails = countryFullDetails[j].split(",");
                    if (countryDetails[0].trim().equals(countryISOString.trim())) {
                        this.countryCode = countryDetails[2];
                        this.countrySpinner.setSelection(j);
                        j = countryFullDetails.length;
                    }
                    j++;
                }
                ((EditText) findViewById(R.id.phone_number)).requestFocus();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                return;
            }
            // No carrier name: the number and form controls are hidden and startRegistration runs
            // at once with isRegistering true, so no phone number is needed.
            findViewById(R.id.registration_layout).setVisibility(0);
            ((EditText) findViewById(R.id.phone_number)).setVisibility(8);
            findViewById(R.id.progressbar_reg).setVisibility(8);
            findViewById(R.id.progressbar_otp).setVisibility(8);
            findViewById(R.id.btn_layout_reg).setVisibility(8);
            ((TextView) findViewById(R.id.msg)).setText("Registering with the screenhours.example ");
            this.isRegistering = true;
            ((LinearLayout) findViewById(R.id.main_layout)).setVisibility(8);
            ((LinearLayout) findViewById(R.id.empty_layout)).setVisibility(8);
            ((ViewPager) findViewById(R.id.viewPager)).setVisibility(8);
            ((LinearLayout) findViewById(R.id.block_layout)).setVisibility(8);
            startRegistration(null);
        }
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Install secondary dex files when multidex is not yet installed
        MultiDex.install(this);
    }

    /**
     * skipRefreshOnStart is set before super.onCreate so the onStart that follows doesn't rebuild
     * the main screen. A font scale above 1.3 is capped: 1.5 becomes 1.3, and scaledDensity
     * becomes 1.3 × density.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.skipRefreshOnStart = true;
        super.onCreate(savedInstanceState);
        FirebaseAnalytics.getInstance(this);
        Configuration configuration = getResources().getConfiguration();
        if (configuration.fontScale > 1.3) {
            configuration.fontScale = 1.3f;
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            ((WindowManager) getSystemService("window")).getDefaultDisplay().getMetrics(metrics);
            metrics.scaledDensity = configuration.fontScale * metrics.density;
            getBaseContext().getResources().updateConfiguration(configuration, metrics);
        }
        setContentView(R.layout.activity_main);
        this.devicePolicyManager = (DevicePolicyManager) getSystemService("device_policy");
        this.adminComponent = new ComponentName(this, DeviceAdmin.class);
        // Until device admin is active the main app is not started: with no rules the
        // first-suggestion page appears, otherwise the welcome page asks for admin rights.
        if (!this.devicePolicyManager.isAdminActive(this.adminComponent)) {
            if (!RestrictionRules.isAppRulesSet(this)) {
                showFirstSuggestionScreen(null);
            } else {
                setContentView(R.layout.welcome_page);
                Button nextButton = (Button) findViewById(R.id.welcomeNextButton);
                if (nextButton != null) {
                    nextButton.setOnClickListener(this.addAdminClickListener);
                }
            }
        } else {
            // The battery receiver and startMainApp run only after device admin has been granted.
            LocalBroadcastManager.getInstance(this).registerReceiver(this.batteryOptimisationReceiver, new IntentFilter("checkIsBatteryOptimizationRequired"));
            startMainApp(null);
        }
    }

    /**
     * Shows the overlay prompt, starts MainService with haltTheUser true and, once rules exist,
     * reports the missing setting to the server. The ARE_HAMPERED flag becomes "true" after a
     * report, so later calls don't report again until startMainApp finds the settings restored and
     * sets it back to "false".
     */
    public void showAppDisplayOverSetting(View v) {
        findViewById(R.id.display_over_status_app).setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.show_display_over_button)).setOnClickListener(this.displayOverClickListener);
        Intent displayOverServiceIntent = new Intent(this, MainService.class);
        displayOverServiceIntent.setAction("ptl.PhoneTimeLimitChild.service");
        displayOverServiceIntent.putExtra("haltTheUser", true);
        if (Build.VERSION.SDK_INT >= 26) {
            startForegroundService(displayOverServiceIntent);
        } else {
            startService(displayOverServiceIntent);
        }
        if (RestrictionRules.isAppRulesSet(this)) {
            String isHampered = RestrictionRules.getPreference("ARE_HAMPERED_SETTINGS_STATE_SYNC_TO_SERVER", getApplicationContext());
            // An empty value or "false" means the loss of this setting has not been reported yet.
            if (isHampered.isEmpty() || isHampered.equals("false")) {
                TeamMemberApi.reportAppSetting(RestrictionRules.getStoredString("MANAGER_ID", getApplicationContext()), getApplicationContext(), "display over app");
                RestrictionRules.saveRule("ARE_HAMPERED_SETTINGS_STATE_SYNC_TO_SERVER", getApplicationContext(), "true");
            }
        }
    }

    /**
     * Same flow as showAppDisplayOverSetting, but for the usage-access prompt; the report names
     * "app usage access", and the same ARE_HAMPERED flag limits repeat reports.
     */
    public void showAppUsageAccessSetting(View v) {
        findViewById(R.id.usage_access_status_app).setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.show_usage_access_button)).setOnClickListener(this.usageAccessClickListener);
        Intent displayOverServiceIntent = new Intent(this, MainService.class);
        displayOverServiceIntent.setAction("ptl.PhoneTimeLimitChild.service");
        displayOverServiceIntent.putExtra("haltTheUser", true);
        if (Build.VERSION.SDK_INT >= 26) {
            startForegroundService(displayOverServiceIntent);
        } else {
            startService(displayOverServiceIntent);
        }
        if (RestrictionRules.isAppRulesSet(this)) {
            String isHampered = RestrictionRules.getPreference("ARE_HAMPERED_SETTINGS_STATE_SYNC_TO_SERVER", getApplicationContext());
            if (isHampered.isEmpty() || isHampered.equals("false")) {
                TeamMemberApi.reportAppSetting(RestrictionRules.getStoredString("MANAGER_ID", getApplicationContext()), getApplicationContext(), "app usage access");
                RestrictionRules.saveRule("ARE_HAMPERED_SETTINGS_STATE_SYNC_TO_SERVER", getApplicationContext(), "true");
            }
        }
    }

    /**
     * Main start-up path once device admin is active. It requests missing permissions, or checks
     * usage access and then overlay permission, and calls handleIntent only when all of them are
     * in place. It then registers the package receiver, subscribes to messaging and prepares the
     * usable-apps list.
     */
    public void startMainApp(View v) {
        this.hostActivity = this;
        // Permits every operation on the main thread under this thread's StrictMode policy.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        this.currentTabIndex = 0;
        this.launchIntent = getIntent();
        this.isBlockScreen = this.launchIntent.getBooleanExtra("IS_BLOCK_SCREEN", false);
        boolean checkPermissions = true;
        String[] strArr = RestrictionRules.REQUIRED_PERMISSIONS;
        int length = strArr.length;
        int i = 0;
        // Stops at the first permission that is not granted; with an empty array checkPermissions
        // stays true.
        while (true) {
            if (i >= length) {
                break;
            } else if (ContextCompat.checkSelfPermission(this, strArr[i]) != PackageManager.PERMISSION_GRANTED) {
                checkPermissions = false;
                break;
            } else {
                i++;
            }
        }
        if (!checkPermissions) {
            // Request code 1 is handled in onRequestPermissionsResult, which continues with the
            // usage-access prompt when the first permission is granted.
            ActivityCompat.requestPermissions(this, RestrictionRules.REQUIRED_PERMISSIONS, 1);
        } else {
            int currentApiVersion = Build.VERSION.SDK_INT;
            boolean isUsageAccessEnabled = false;
            UsageStatsManager mUsageStatsManager = (UsageStatsManager) getSystemService("usagestats");
            long currentTime = System.currentTimeMillis();
            List<UsageStats> stats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, currentTime - 10000, currentTime);
            if (stats != null && stats.size() > 0) {
                isUsageAccessEnabled = true;
            }
            if (!isUsageAccessEnabled) {
                showAppUsageAccessSetting(null);
            } else {
                isUsageAccessEnabled = true;
            }
            // Overlay permission is checked only when usage access is on, so one prompt shows at a
            // time; showing it clears the flag so handleIntent is skipped.
            if (currentApiVersion >= 23 && !Settings.canDrawOverlays(this) && isUsageAccessEnabled) {
                showAppDisplayOverSetting(null);
                isUsageAccessEnabled = false;
            }
            // Both settings are in place, so a stored "true" is set back to "false" and a later
            // loss gets reported again.
            if (isUsageAccessEnabled) {
                String isHampered = RestrictionRules.getPreference("ARE_HAMPERED_SETTINGS_STATE_SYNC_TO_SERVER", getApplicationContext());
                if (isHampered.equals("true")) {
                    RestrictionRules.saveRule("ARE_HAMPERED_SETTINGS_STATE_SYNC_TO_SERVER", getApplicationContext(), "false");
                }
                handleIntent(this.launchIntent);
            }
        }
        // The receiver is registered on every startMainApp call, whichever branch ran above.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.QUERY_PACKAGE_RESTART");
        filter.addDataScheme("package");
        this.uninstallReceiver = new UninstallIntentReceiver();
        registerReceiver(this.uninstallReceiver, filter);
        // Subscribe to the "myappsec" messaging topic
        FirebaseMessaging.getInstance().subscribeToTopic("myappsec").addOnCompleteListener(new SubscribeListener(this));
        this.appsRecyclerView = (RecyclerView) findViewById(R.id.recycleListViewUsableApps);
        LinearLayoutManager layoutManager;
        // Portrait gets a vertical list and landscape a two-column grid; any other orientation
        // leaves no layout manager set.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            this.appsRecyclerView.setLayoutManager(layoutManager);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutManager = new GridLayoutManager(this, 2);
            this.appsRecyclerView.setLayoutManager(layoutManager);
        }
        this.appsRecyclerView.setVisibility(8);
    }



    /**
     * Starts registration in one of two modes. With isRegistering set it registers with "NA" as
     * the number, fetching a push token first if none is stored. Otherwise it posts the country
     * code and typed number for device verification and waits for verifyReceiver.
     */
    public void startRegistration(View view) {
        TextView msg_body = (TextView) findViewById(R.id.msg);
        Spinner countrySpinner1 = (Spinner) findViewById(R.id.CountryCode);
        EditText phone_number = (EditText) findViewById(R.id.phone_number);
        Button cancel = (Button) findViewById(R.id.cancel);
        TextView error_msg = (TextView) findViewById(R.id.error_msg);
        RelativeLayout btn_layout = (RelativeLayout) findViewById(R.id.btn_layout_reg);
        LinearLayout registration_layout = (LinearLayout) findViewById(R.id.activity_layout);
        ProgressBar registration_progressbar = (ProgressBar) findViewById(R.id.progressbar_reg);
        NetworkUtils.getNetworkType(this.hostActivity);
        NetworkUtils.getNetworkType(this.hostActivity);
        // Three characters or fewer are rejected in manual mode: "123" shows the error and "1234"
        // goes on; automatic registration skips this check.
        if (phone_number.getText().length() <= 3 && !this.isRegistering) {
            error_msg.setText("Please enter Phone number !");
            error_msg.setVisibility(View.VISIBLE);
            this.isRequesting = false;
        } else {
            error_msg.setVisibility(8);
            if (NetworkUtils.getNetworkType(this.hostActivity) != 1 && NetworkUtils.getNetworkType(this.hostActivity) != 2) {
                showColoredToast(getApplicationContext(), "No Internet Connection ", Toast.LENGTH_LONG);
                showColoredToast(getApplicationContext(), "No Internet Connection ", Toast.LENGTH_LONG);
                error_msg.setText("No Internet Connection !");
                return;
            }
            // In manual mode a request already in flight blocks another; automatic registration
            // runs anyway.
            if (this.isRequesting && !this.isRegistering) {
                return;
            }
            this.isRequesting = true;
            this.phoneNumber = phone_number.getText().toString();
            if (this.isRegistering) {
                msg_body.setText("Registering with screenhours.example");
                this.phoneNumber = "NA";
                // An empty MYTOKEN means no push token has been saved yet, so fetchTokenAndVerify
                // gets one before registering.
                if (RestrictionRules.getPreference("MYTOKEN", getApplicationContext()).equals("")) {
                    fetchTokenAndVerify("nullValue", registration_progressbar, msg_body, registration_layout);
                } else {
                    TeamMemberApi.registerTeamMember(this.phoneNumber, "nullValue", "", msg_body, registration_layout, registration_progressbar, this.hostActivity, this.teamId);
                }
            } else {
                LocalBroadcastManager.getInstance(this).registerReceiver(this.verifyReceiver, new IntentFilter("verifyDeviceResponseReceived"));
                msg_body.setText("Requesting ....");
                // Example: countryCode " 12" is trimmed to "12", and with "3456" typed the number
                // sent is "123456".
                this.phoneNumber = this.countryCode.trim() + this.phoneNumber;
                String fullPhoneNumber = this.phoneNumber;
                Activity activity = this.hostActivity;
                RequestQueue requestQueue = RestrictionRules.getRequestQueue(activity);
                ((DiskBasedCache) requestQueue.getCache()).initialize();
                JSONObject requestBody = new JSONObject();
                try {
                    requestBody.put("teammemberPhoneno", fullPhoneNumber);
                } catch (Exception e) {
                    e.getMessage();
                }
                Request request = new JsonObjectRequest(Request.Method.POST, "https://api.screenhours.example/prod/verifyteammemberdevice", requestBody,
                        new VerifyResponseListener(activity, registration_progressbar, msg_body), new ErrorLogHandler(activity));
                request.setRetryPolicy(TeamMemberApi.RETRY_POLICY);
                // Caching is off, so each verification goes to the server.
                request.setShouldCache(false);
                requestQueue.add(request);
                ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(phone_number.getWindowToken(), 0);
            }
            // Both modes end by showing the progress bar and hiding the inputs and buttons.
            registration_progressbar.setVisibility(0);
            btn_layout.setVisibility(View.GONE);
            phone_number.setVisibility(View.GONE);
            countrySpinner1.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the child's request to the manager from a block screen. The endpoint is chosen from
     * the current block: a non-null currentSchedule asks to remove the app from that schedule,
     * isTimeBlocked asks for a higher daily limit, and otherwise it asks to unblock the app.
     * RequestStatusHandler or ErrorViewHandler then update the block layout and progress bar.
     */
    public void startRequesting(View view) {
        LinearLayout btn_layout = (LinearLayout) findViewById(R.id.btn_layout);
        EditText msg_request = (EditText) findViewById(R.id.msg_request);
        Button ok = (Button) findViewById(R.id.ok);
        Button cancel = (Button) findViewById(R.id.cancel);
        TextView msg = (TextView) findViewById(R.id.msg);
        TextView msg_body = (TextView) findViewById(R.id.msg_body);
        LinearLayout ll = (LinearLayout) findViewById(R.id.block_layout);
        this.progressBar = (ProgressBar) findViewById(R.id.progressbar);
        NetworkUtils.getNetworkType(this.hostActivity);
        NetworkUtils.getNetworkType(this.hostActivity);
        msg_body.setVisibility(8);
        if (this.hostActivity != null) {
            if (!(NetworkUtils.getNetworkType(this.hostActivity) == 1 || NetworkUtils.getNetworkType(this.hostActivity) == 2)) {
                Toast.makeText(this.hostActivity, "No Internet Connection", Toast.LENGTH_LONG).show();
                return;
            }
        }
        // Does nothing while a request is in flight or when the activity was not opened as a block
        // screen.
        if (!this.isRequesting) {
            msg.setText("Requesting ....");
            if (this.isBlockScreen) {
                ok.setEnabled(false);
                this.isRequesting = true;
                this.progressBar.setVisibility(0);
                btn_layout.setVisibility(8);
                msg_request.setVisibility(8);
                if (this.teamId.equals("")) {
                    this.teamId = RestrictionRules.getStoredString("TEAM_ID", this.hostActivity);
                }
                // Timetable block: field 0 of the app details is the app name and currentSchedule
                // is the schedule.
                if (this.currentSchedule != null) {
                    String requestMessage = msg_request.getText().toString();
                    String appDetails = this.selectedAppDetails;
                    String managerId = RestrictionRules.getStoredString("MANAGER_ID", this.hostActivity);
                    ProgressBar requestProgressBar = this.progressBar;
                    Activity activity = this.hostActivity;
                    String scheduleName = this.currentSchedule;
                    RequestQueue requestQueue = RestrictionRules.getRequestQueue(activity);
                    ((DiskBasedCache) requestQueue.getCache()).initialize();
                    JSONObject requestBody = new JSONObject();
                    try {
                        requestBody.put("manageremailId", managerId);
                        requestBody.put("deviceId", RestrictionRules.getAndroidId(activity));
                        requestBody.put("appName", appDetails.split("\\/")[0]);
                        requestBody.put("timeTableName", scheduleName);
                        requestBody.put("requestDate", RestrictionRules.getCurrentDate());
                        requestBody.put("requestTime", RestrictionRules.getCurrentTime());
                        requestBody.put("requestMessage", requestMessage);
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    Request request = new JsonObjectRequest(Request.Method.POST, "https://api.screenhours.example/prod/removeappfromspecificschedule", requestBody,
                            new RequestStatusHandler(ll, activity, requestProgressBar),
                            new ErrorViewHandler(activity, ll, requestProgressBar));
                    request.setRetryPolicy(TeamMemberApi.RETRY_POLICY);
                    requestQueue.add(request);
                } else if (this.isTimeBlocked) {
                    String requestMessage = msg_request.getText().toString();
                    String appDetails = this.selectedAppDetails;
                    String managerId = RestrictionRules.getStoredString("MANAGER_ID", this.hostActivity);
                    ProgressBar requestProgressBar = this.progressBar;
                    Activity activity = this.hostActivity;
                    RequestQueue requestQueue = RestrictionRules.getRequestQueue(activity);
                    ((DiskBasedCache) requestQueue.getCache()).initialize();
                    JSONObject requestBody = new JSONObject();
                    try {
                        requestBody.put("manageremailId", managerId);
                        requestBody.put("deviceId", RestrictionRules.getAndroidId(activity));
                        requestBody.put("appName", appDetails.split("\\/")[0]);
                        requestBody.put("totalTime", appDetails.split("\\/")[1]);
                        requestBody.put("remainingTime", appDetails.split("\\/")[2]);
                        requestBody.put("requestDate", RestrictionRules.getCurrentDate());
                        requestBody.put("requestTime", RestrictionRules.getCurrentTime());
                        requestBody.put("requestMessage", requestMessage);
                        requestBody.put("excessTime", new JSONArray(appDetails.split("\\/")[3]));
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    Request request = new JsonObjectRequest(Request.Method.POST, "https://api.screenhours.example/prod/increasedailylimit", requestBody,
                            new RequestStatusHandler(ll, activity, requestProgressBar),
                            new ErrorViewHandler(activity, ll, requestProgressBar));
                    request.setRetryPolicy(TeamMemberApi.RETRY_POLICY);
                    requestQueue.add(request);
                } else {
                    String requestMessage = msg_request.getText().toString();
                    String appDetails = this.selectedAppDetails;
                    String managerId = RestrictionRules.getStoredString("MANAGER_ID", this.hostActivity);
                    ProgressBar requestProgressBar = this.progressBar;
                    Activity activity = this.hostActivity;
                    RequestQueue requestQueue = RestrictionRules.getRequestQueue(activity);
                    ((DiskBasedCache) requestQueue.getCache()).initialize();
                    JSONObject requestBody = new JSONObject();
                    try {
                        requestBody.put("manageremailId", managerId);
                        requestBody.put("deviceId", RestrictionRules.getAndroidId(activity));
                        requestBody.put("appName", appDetails);
                        requestBody.put("status", "blocked");
                        requestBody.put("requestDate", RestrictionRules.getCurrentDate());
                        requestBody.put("requestTime", RestrictionRules.getCurrentTime());
                        requestBody.put("requestMessage", requestMessage);
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    Request request = new JsonObjectRequest(Request.Method.POST, "https://api.screenhours.example/prod/unblockapp", requestBody,
                            new RequestStatusHandler(ll, activity, requestProgressBar),
                            new ErrorViewHandler(activity, ll, requestProgressBar));
                    request.setRetryPolicy(TeamMemberApi.RETRY_POLICY);
                    requestQueue.add(request);
                }
            }
        }
    }

    /**
     * Shows a non-cancelable dialog. On a block screen it asks for a request message, otherwise
     * for a key of at least 24 characters. AuthDialogShowListener wires the submit button when the
     * dialog appears.
     */
    public void startTheAuthentication(View v) {
        View dialogView = getLayoutInflater().inflate(R.layout.authenticate_dialog, null);
        final AlertDialog auth_dialog = new AlertDialog.Builder(this).create();
        EditText msg_request = (EditText) dialogView.findViewById(R.id.msg_request);
        final EditText key = (EditText) dialogView.findViewById(R.id.key);
        final Button ok = (Button) dialogView.findViewById(R.id.ok);
        Button cancel = (Button) dialogView.findViewById(R.id.cancel);
        final TextView msg_body = (TextView) dialogView.findViewById(R.id.msg);
        final LinearLayout btn_layout = (LinearLayout) dialogView.findViewById(R.id.btn_layout);
        msg_body.setText("Please fill the details");
        if (this.isBlockScreen) {
            msg_request.setVisibility(0);
            key.setVisibility(8);
            msg_body.setText("Request Message");
        } else {
            msg_request.setVisibility(8);
            key.setVisibility(0);
        }
        key.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example: with 23 characters the button is disabled and at 24 it is enabled; on a
                // block screen every change enables it.
                if (s.length() < 24 && !MainActivity.this.isBlockScreen) {
                    ok.setEnabled(false);
                } else {
                    ok.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // progressBar now points at the dialog's bar, which AuthSubmitClickListener shows.
        this.progressBar = (ProgressBar) dialogView.findViewById(R.id.progressbar);
        auth_dialog.setOnShowListener(new AuthDialogShowListener(this, ok, key, btn_layout, msg_body));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the whole activity.
                MainActivity.this.finish();
            }
        });
        // The custom view is set on the dialog with setView before show() so the layout is used
        // as the dialog body.
        auth_dialog.setView(dialogView);
        auth_dialog.setCancelable(false);
        auth_dialog.show();
    }



    /**
     * Fetches the push token, stores it as MYTOKEN so later calls skip the fetch, then registers
     * with it and the caller's OTP and progress bar.
     */
    public void fetchTokenAndVerify(final String otp, final ProgressBar progress, final TextView msg_body, final View registration_layout) {
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult result) {
                String token = result.getToken();
                RestrictionRules.saveRule("MYTOKEN", MainActivity.this.getApplicationContext(), token);
                MainActivity mainActivity = MainActivity.this;
                TeamMemberApi.registerTeamMember(mainActivity.phoneNumber, otp, token, msg_body, registration_layout, progress, mainActivity.hostActivity, mainActivity.teamId);
            }
        });
    }

    /**
     * Rebuilds the tab screen and opens page currentTabIndex − 1. For example, 3 opens page 2, and
     * 0 opens the page of the tab that is selected.
     */
    public void showMainScreen() {
        this.isTimeBlocked = false;
        ((LinearLayout) findViewById(R.id.main_layout)).setVisibility(0);
        ((ViewPager) findViewById(R.id.viewPager)).setVisibility(0);
        findViewById(R.id.registration_layout).setVisibility(8);
        findViewById(R.id.otpview_layout).setVisibility(8);
        ((LinearLayout) findViewById(R.id.block_layout)).setVisibility(8);
        ((LinearLayout) findViewById(R.id.empty_layout)).setVisibility(8);
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.toolbar.setTitle(getResources().getString(R.string.app_brand_name));
        getDelegate().setSupportActionBar(this.toolbar);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tablayout);
        this.viewPager = (ViewPager) findViewById(R.id.viewPager);
        this.viewPager.setAdapter(new BehaviorPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount()));
        TabLayout.TabLayoutOnPageChangeListener pageChangeListener = new TabLayout.TabLayoutOnPageChangeListener(tabLayout);
        // Page listeners are cleared first so that repeated calls keep a single
        // TabLayoutOnPageChangeListener.
        this.viewPager.clearOnPageChangeListeners();
        this.viewPager.addOnPageChangeListener(pageChangeListener);
        tabLayout.addOnTabSelectedListener(this.tabSelectedListener);
        if (this.currentTabIndex != 0) {
            this.viewPager.setCurrentItem(this.currentTabIndex - 1);
        } else {
            this.viewPager.setCurrentItem(tabLayout.getSelectedTabPosition());
        }
    }

    /**
     * Undoes showAppUsagedetails: the details panel closes and the two block buttons come back.
     */
    public void HideUsagedetails(View view) {
        findViewById(R.id.usage_details).setVisibility(8);
        findViewById(R.id.btn_layout_usages).setVisibility(8);
        findViewById(R.id.block_ok_btn).setVisibility(0);
        findViewById(R.id.block_show_btn).setVisibility(0);
    }

    public void cancelRequest(View view) {
        ((LinearLayout) findViewById(R.id.mngr_req)).setVisibility(8);
    }

    public void cancelRequestForRegistration(View view) {
        finish();
    }

    public void moveToBackground(View v) {
        moveTaskToBack(true);
    }

    /**
     * Only code 47 with RESULT_OK, which means device admin was granted, is acted on: the activity
     * restarts in a cleared task, and onCreate then takes the admin-active path.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent it) {
        super.onActivityResult(requestCode, resultCode, it);
        if (requestCode == 47 && resultCode == RESULT_OK) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    /**
     * The refresh item fetches the team member details for the stored manager id. It does so only
     * while its title equals the action_refresh string, and the code here and the tab listener set
     * that title to "Refresh".
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_file, menu);
        this.refreshMenuItem = menu.findItem(R.id.extended_req);
        this.refreshMenuItem.setTitle("Refresh");
        this.refreshMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getTitle().equals(MainActivity.this.getResources().getString(R.string.action_refresh))) {
                    String managerId = RestrictionRules.getStoredString("MANAGER_ID", MainActivity.this.getApplicationContext());
                    TeamMemberApi.fetchTeamMemberDetail(managerId, null, null, null, MainActivity.this);
                }
                // Returning false leaves the click unconsumed, so default menu handling still
                // runs.
                return false;
            }
        });
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.uninstallReceiver != null) {
            unregisterReceiver(this.uninstallReceiver);
        }
    }

    /**
     * Only the first grant result is checked: a denial, or an empty result, finishes the activity,
     * and a grant stores the team id and shows the usage-access prompt.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Permission Denied.", Toast.LENGTH_LONG).show();
                finish();
            } else {
                this.teamId = RestrictionRules.getGoogleAccountName(this);
                RestrictionRules.savePreference("TEAM_ID", this.hostActivity, this.teamId);
                showAppUsageAccessSetting(null);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Any exception thrown while restoring state is ignored, and the activity goes on with the
        // views it created.
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch (Exception e) {
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Later onStarts rebuild the main screen once a manager id is stored, unless a setup page
        // has replaced activity_main. The flag is cleared after the check so only the first one is
        // skipped.
        if (!RestrictionRules.getStoredString("MANAGER_ID", this).equals("") && !this.skipRefreshOnStart && findViewById(R.id.main_layout) != null) {
            showMainScreen();
        }
        this.skipRefreshOnStart = false;
    }

    /**
     * Shows total minutes from field 4 of the app details and a table of intervals from field 3.
     * That field is a JSON array of objects whose "start" and "end" are epoch milliseconds,
     * formatted as "hh:mm a". A parse error stops the table at the rows built so far.
     */
    public void showAppUsagedetails(View v) {
        findViewById(R.id.usage_details).setVisibility(0);
        findViewById(R.id.btn_layout_usages).setVisibility(0);
        findViewById(R.id.block_ok_btn).setVisibility(8);
        findViewById(R.id.block_show_btn).setVisibility(8);
        ((TextView) findViewById(R.id.usage_title)).setText("Total Time         :  " + this.selectedAppDetails.split("\\/")[4] + "mins \n Available Time :  0 mins ");
        String data = "Start             End    \n";
        try {
            JSONArray timeArray = new JSONArray(this.selectedAppDetails.split("\\/")[3]);
            for (int i = 0; i < timeArray.length(); i++) {
                String starttime = DateFormat.format("hh:mm a", Long.parseLong(((JSONObject) timeArray.get(i)).get("start").toString())).toString();
                String endtime = DateFormat.format("hh:mm a", Long.parseLong(((JSONObject) timeArray.get(i)).get("end").toString())).toString();
                data = (data + "    " + starttime) + "        " + endtime + "\n";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.usage_body)).setText(data);
    }

    /**
     * Shows the battery prompt and binds its button to the exemption request.
     */
    public void showBatteryOptimizationMessageScreen(View v) {
        findViewById(R.id.battery_optimisation_turnOff_message_app).setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.show_battery_optimisation_button)).setOnClickListener(this.batteryOptimisationClickListener);
    }

    /**
     * Shows the first setup prompt; its button moves on to the welcome page.
     */
    public void showFirstSuggestionScreen(View v) {
        findViewById(R.id.firstSuggestion_setupScreen).setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.firstSuggestionNextButton)).setOnClickListener(this.firstSuggestionClickListener);
    }

    /**
     * Opens the request panel and prefills the message with an increase-limit or an unblock
     * request, according to isTimeBlocked.
     */
    public void showManagerRequest(View v) {
        ((LinearLayout) findViewById(R.id.mngr_req)).setVisibility(0);
        EditText msg_request = (EditText) findViewById(R.id.msg_request);
        if (this.isTimeBlocked) {
            ((EditText) findViewById(R.id.msg_request)).setText("Please Increase Time Limit");
        } else {
            ((EditText) findViewById(R.id.msg_request)).setText("Please unblock this app");
        }
    }

    public void showMore(View v) {
        showMainScreen();
    }

    /**
     * Joins the eight OTP boxes and proceeds only when the result has at least 8 characters; with
     * 7 the "8 digit" error shows. Verification hides the entry rows and registers
     * wrongOtpReceiver, so showOtpScreen can bring them back if the server rejects the code.
     */
    public void verifyUserEnteredOTPValue(View v) {
        TextView error_component = (TextView) findViewById(R.id.otp_error_msg);
        error_component.setText(" ");
        error_component.setVisibility(8);
        AppCompatEditText otp1 = (OTPEditText) findViewById(R.id.otp1);
        AppCompatEditText otp2 = (OTPEditText) findViewById(R.id.otp2);
        AppCompatEditText otp3 = (OTPEditText) findViewById(R.id.otp3);
        AppCompatEditText otp4 = (OTPEditText) findViewById(R.id.otp4);
        AppCompatEditText otp5 = (OTPEditText) findViewById(R.id.otp5);
        AppCompatEditText otp6 = (OTPEditText) findViewById(R.id.otp6);
        AppCompatEditText otp7 = (OTPEditText) findViewById(R.id.otp7);
        AppCompatEditText otp8 = (OTPEditText) findViewById(R.id.otp8);
        String uotp = otp1.getText().toString() + otp2.getText().toString() + otp3.getText().toString() + otp4.getText().toString() + otp5.getText().toString() + otp6.getText().toString() + otp7.getText().toString() + otp8.getText().toString();
        if (uotp == null || uotp.length() >= 8) {
            if (uotp != null) {
                final ProgressBar otpVerification_progressbar = (ProgressBar) findViewById(R.id.progressbar_otp);
                otpVerification_progressbar.setVisibility(View.VISIBLE);
                final LinearLayout registration_layout = (LinearLayout) findViewById(R.id.activity_layout);
                final TextView msg_body = (TextView) findViewById(R.id.otp_req_msg);
                msg_body.setText("Verifying with screenhours.example");
                msg_body.setVisibility(View.VISIBLE);
                findViewById(R.id.LinearLayout1).setVisibility(8);
                findViewById(R.id.LinearLayout2).setVisibility(8);
                findViewById(R.id.otp_error_msg).setVisibility(8);
                findViewById(R.id.verify).setVisibility(8);
                ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(((LinearLayout) findViewById(R.id.LinearLayout2)).getWindowToken(), 0);
                LocalBroadcastManager.getInstance(this).registerReceiver(this.wrongOtpReceiver, new IntentFilter("wrongOTPEnteredByUser"));
                // Without a stored push token, one is fetched and saved before registering with
                // the OTP.
                if (RestrictionRules.getPreference("MYTOKEN", getApplicationContext()).equals("")) {
                    fetchTokenAndVerify(uotp, otpVerification_progressbar, msg_body, registration_layout);
                } else {
                    TeamMemberApi.registerTeamMember(this.phoneNumber, uotp, "", msg_body, registration_layout, otpVerification_progressbar, this.hostActivity, this.teamId);
                }
            }
        } else {
            error_component.setText("Please enter 8 digit OTP !");
            error_component.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the block layout in one of three forms. isBlock true gives the time-limit form with a
     * usage button. Otherwise blockType 0 gives the app-block form, and any other value gives the
     * device-lock form, where lockedduration is in seconds and the OK and request buttons are
     * hidden.
     */
    public void showBlockScreen(boolean isBlock, int blockType, int lockedduration) {
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.toolbar.setTitle(getResources().getString(R.string.app_brand_name));
        findViewById(R.id.block_layout).setVisibility(0);
        findViewById(R.id.main_layout).setVisibility(8);
        findViewById(R.id.viewPager).setVisibility(0);
        findViewById(R.id.empty_layout).setVisibility(8);
        findViewById(R.id.mngr_req).setVisibility(8);
        findViewById(R.id.usage_details).setVisibility(8);
        findViewById(R.id.btn_layout_usages).setVisibility(8);
        this.isTimeBlocked = isBlock;
        Button okBtn = (Button) findViewById(R.id.block_ok_btn);
        Button requestManagerBtn = (Button) findViewById(R.id.block_show_btn);
        Button timetableBtn = (Button) findViewById(R.id.show_app_usages);
        ImageView block_icon = (ImageView) findViewById(R.id.block_icon);
        if (isBlock) {
            block_icon.setImageDrawable(getResources().getDrawable(R.drawable.dl, getApplicationContext().getTheme()));
            ((TextView) findViewById(R.id.block_msg)).setText("Time limit of " + this.selectedAppDetails.split("\\/")[0] + " has Finished");
            this.currentTabIndex = 0;
            requestManagerBtn.setText("Increase Time Limit for " + this.selectedAppDetails.split("\\/")[0]);
            timetableBtn.setText("Show Usage of " + this.selectedAppDetails.split("\\/")[0]);
            findViewById(R.id.show_app_usages).setVisibility(0);
        } else {
            Resources resources = getResources();
            if (blockType == 0) {
                block_icon.setImageDrawable(resources.getDrawable(R.drawable.ab, getApplicationContext().getTheme()));
                this.currentTabIndex = 3;
                findViewById(R.id.show_app_usages).setVisibility(8);
                ((TextView) findViewById(R.id.block_msg)).setText(this.selectedAppDetails + " is Blocked");
                okBtn.setText("Show All Blocked App List");
                requestManagerBtn.setText("Unblock " + this.selectedAppDetails);
            } else {
                block_icon.setImageDrawable(resources.getDrawable(R.drawable.new_devicelock, getApplicationContext().getTheme()));
                findViewById(R.id.show_app_usages).setVisibility(8);
                // Example: 125 seconds reads "2 Minute and 05 Second", 45 reads "45 Seconds" and 7
                // reads "07 Seconds".
                int seconds = lockedduration % 60;
                String secondsTime = String.valueOf(seconds);
                if (seconds < 10) {
                    secondsTime = "0" + String.valueOf(seconds);
                }
                int mnt = lockedduration / 60;
                String mntTime = String.valueOf(mnt);
                if (mnt > 0) {
                    ((TextView) findViewById(R.id.block_msg)).setText("Device is Locked by your parent for " + mntTime + " Minute and " + secondsTime + " Second");
                } else {
                    ((TextView) findViewById(R.id.block_msg)).setText("Device is Locked by your parent for " + secondsTime + " Seconds");
                }
                okBtn.setVisibility(8);
                requestManagerBtn.setVisibility(8);
            }
        }
    }
}
