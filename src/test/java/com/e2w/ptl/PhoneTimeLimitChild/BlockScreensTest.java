/*
 * Robolectric tests that drive MainService end to end. Each test stores rules, puts a package in
 * front, starts the service, opens the block screen it launched as MainActivity, and then checks
 * the screen's messages and the requests that reach the stub server. setUp starts a fresh stub,
 * readies the device, installs three launcher apps and clears RestrictionRules.lastRulesState, and
 * tearDown stops the stub. Time tables are built around the real clock, and later steps advance
 * the main looper by a second so the service's next check runs.
 */
package com.e2w.ptl.PhoneTimeLimitChild;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.response.handlers.RestrictionRules;
import app.timelimit.UsableAppAdapter;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** MainService opens the block screens, also across screen off and on; requests reach the parent. */
@RunWith(RobolectricTestRunner.class)
public class BlockScreensTest {
    /**
     * JSON day list for the schedule that should not matter in a given test.
     */
    private static final String WEEKDAYS = "[\"MON\",\"TUE\",\"WED\",\"THU\",\"FRI\"]";
    private Api api;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        api = new Api();
        Device.ready();
        Device.install("Game", "com.example.game", true);
        Device.install("Video", "com.example.video", true);
        Device.install("Calculator", "com.example.calculator", true);
        // Cleared so each test starts with no remembered rules state.
        RestrictionRules.lastRulesState = "";
    }

    @After
    public void tearDown() {
        api.stop();
    }

    /** Puts the package in front, starts MainService and returns the block screen it opened. */
    private Intent serviceOpensBlockScreen(String pkg) {
        Device.foreground(pkg, System.currentTimeMillis());
        // The start command posts the first check, and idling the looper runs it.
        Robolectric.buildService(MainService.class, new Intent("ptl.PhoneTimeLimitChild.service")).create().startCommand(0, 1);
        Device.idle();
        // Null when the check started nothing.
        return shadowOf(Device.app()).getNextStartedActivity();
    }

    private void open(Intent blockScreen) {
        // Checks that the service set NEW_TASK and CLEAR_TASK before the screen is built from the
        // intent.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, blockScreen.getFlags());
        activity = Robolectric.buildActivity(MainActivity.class, blockScreen).setup().get();
        Device.idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Opens the request form, sends it, and waits until the progress bar is gone, which happens
     * once the reply or the error has been handled.
     */
    private void request() throws InterruptedException {
        activity.findViewById(R.id.block_show_btn).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mngr_req).getVisibility());
        activity.startRequesting(null);
        Device.await(() -> activity.findViewById(R.id.progressbar).getVisibility() == View.GONE);
    }

    @Test
    public void appBlockScreenSendsAnUnblockRequest() throws Exception {
        Device.storeRules(Device.sampleRules());
        // The asserted message shows that the sample rules block Game outright.
        open(serviceOpensBlockScreen("com.example.game"));
        assertEquals("Game is Blocked", text(R.id.block_msg));
        assertEquals("Unblock Game", text(R.id.block_show_btn));
        activity.findViewById(R.id.block_show_btn).performClick();
        // Cancelling hides the form, and the activity is then sent to the back before the real
        // request.
        activity.cancelRequest(null);
        assertEquals(View.GONE, activity.findViewById(R.id.mngr_req).getVisibility());
        activity.moveToBackground(null);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        request();
        assertEquals("\"Your request has reached your parent\"", text(R.id.msg_body));
        // The reply text must use the success colour.
        assertEquals(0xFF3CB371, ((TextView) activity.findViewById(R.id.msg_body)).getCurrentTextColor());
        // The stub records each received body per endpoint; this is the first unblockapp body.
        Map<String, Object> sent = api.server.received.get("unblockapp").get(0);
        assertEquals("Game", sent.get("appName"));
        assertEquals("Please unblock this app", sent.get("requestMessage"));
    }

    @Test
    public void timetableScreenListsUsableAppsAndShowsAFailedRequest() throws Exception {
        // The same "hh:mm:a" format as Schedule; a window from an hour ago to an hour ahead is
        // running now.
        SimpleDateFormat format = new SimpleDateFormat("hh:mm:a");
        long now = System.currentTimeMillis();
        String start = format.format(now - 3600000), end = format.format(now + 3600000);
        Device.storeRules(Device.sampleRules("08:00:AM", start, "02:00:PM", end, WEEKDAYS, "[\"SUN\",\"MON\",\"TUE\",\"WED\",\"THU\",\"FRI\",\"SAT\"]"));
        open(serviceOpensBlockScreen("com.example.video"));
        assertEquals("Video is blocked for School from " + start + " to " + end, text(R.id.block_msg));
        assertEquals("Please allow Video", text(R.id.block_show_btn));
        // The stub does not know this manager, so the request fails with E404.
        RestrictionRules.savePreference("MANAGER_ID", activity, "someone@example.com");
        request();
        assertEquals("\"E404\" \"unknown manager\"", text(R.id.msg_body));

        // Of the three installed apps only Calculator is usable during the table, so it is the
        // single entry.
        activity.findViewById(R.id.block_ok_btn).performClick();
        RecyclerView usable = activity.findViewById(R.id.recycleListViewUsableApps);
        assertEquals("Calculator", ((UsableAppAdapter) usable.getAdapter()).apps.get(0).getName());
        assertEquals(1, usable.getAdapter().getItemCount());
        assertEquals("While School from " + start + " to " + end + " you can use", text(R.id.block_msg));

        // The parent has since removed every app, so no rules parse: the list is empty.
        Device.storeRules("{\"apps\":[]}");
        // Pressing again rebuilds the list from the new rules.
        activity.findViewById(R.id.block_ok_btn).performClick();
        assertEquals(0, usable.getAdapter().getItemCount());
    }

    @Test
    public void timeTableAcrossMidnightCountsFromTheDayItBegan() throws Exception {
        // A table from 11:59 PM to 11:58 PM the next day is running at any time but near midnight:
        // wait those minutes out.
        while (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == 23 && Calendar.getInstance().get(Calendar.MINUTE) >= 57) {
            Thread.sleep(1000);
        }
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Sunday (1) wraps back to Saturday (7) for yesterday.
        String today = RestrictionRules.dayNames[day], yesterday = RestrictionRules.dayNames[day == 1 ? 7 : day - 1];
        Device.storeRules(Device.sampleRules("08:00:AM", "11:59:PM", "02:00:PM", "11:58:PM", WEEKDAYS, "[\"" + today + "\"]"));
        // Set on today, the table starts tonight at 11:59 PM, so it is not running and no screen
        // opens.
        assertNull(serviceOpensBlockScreen("com.example.video"));
        Device.storeRules(Device.sampleRules("08:00:AM", "11:59:PM", "02:00:PM", "11:58:PM", WEEKDAYS, "[\"" + yesterday + "\"]"));
        // Set on yesterday, the table began last night at 11:59 PM and runs until 11:58 PM today,
        // so it is running now.
        assertTrue(serviceOpensBlockScreen("com.example.video").getBooleanExtra("IS_BLOCK_WITH_TIME_TABLE", false));
    }

    @Test
    public void timeLimitScreenShowsUsageAndANetworkError() throws Exception {
        Device.storeRules(Device.sampleRules(WEEKDAYS, "[]"));
        long now = System.currentTimeMillis();
        // The stored stretch ran from 40 minutes ago to 5 minutes ago, which is 2,100,000 ms and
        // past the 30-minute limit of 1,800,000 ms, so the first check blocks Video.
        RestrictionRules.saveRule("TODAY_APPS_USAGE_ACCESS", Device.app(),
                "[{\"name\":\"Video\",\"excessTimes\":[{\"start\":" + (now - 2400000) + ",\"end\":" + (now - 300000) + "}]}]");
        open(serviceOpensBlockScreen("com.example.video"));
        assertEquals("Time limit of Video has Finished", text(R.id.block_msg));
        activity.findViewById(R.id.show_app_usages).performClick();
        assertTrue(text(R.id.usage_title).contains("30mins"));
        assertEquals(3, text(R.id.usage_body).split("\n").length);

        assertEquals("Increase Time Limit for Video", text(R.id.block_show_btn));
        // With the stub stopped, the request fails with a network error instead of a reply.
        api.server.stop();
        request();
        TextView error = activity.findViewById(R.id.block_layout).findViewById(R.id.error_msg);
        assertTrue(error.getText().toString().startsWith("Server Error"));
    }

    /** Delivers a push as the host does: builds the app's MESSAGING_EVENT service and hands it the message. */
    private void push(String... data) throws Exception {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(Device.app().getPackageName());
        String service = Device.app().getPackageManager().resolveService(event, 0).serviceInfo.name;
        Map<String, String> message = new HashMap<>();
        for (int i = 0; i < data.length; i += 2) {
            message.put(data[i], data[i + 1]);
        }
        Robolectric.buildService(Class.forName(service).asSubclass(FirebaseMessagingService.class)).create().get()
                .onMessageReceived(new RemoteMessage(message));
    }

    private Intent nextCheckOpens() {
        // One second of looper time runs exactly one more check.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return shadowOf(Device.app()).getNextStartedActivity();
    }

    @Test
    public void pushedDeviceLockComesBackUntilUnlocked() throws Exception {
        Device.storeRules(Device.sampleRules());
        assertNull(serviceOpensBlockScreen("com.example.calculator"));
        // 119900 ms truncates to 119 seconds, shown as 1 Minute and 59 Second.
        push("status", "LOCKED", "lockendtime", String.valueOf(System.currentTimeMillis() + 119900));
        open(nextCheckOpens());
        assertEquals("Device is Locked by your parent for 1 Minute and 59 Second", text(R.id.block_msg));

        activity.moveToBackground(null);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        // Another app in front during the lock makes the next check reopen the lock screen.
        Device.foreground("com.example.game", System.currentTimeMillis() + 10);
        assertEquals("LOCKED", nextCheckOpens().getStringExtra("DEVICE_STATUS"));

        // The unlock closes the lock screen, then the blocked app in front gets its block screen.
        push("status", "UNLOCKED");
        // Both screens come from the same check: Game's block screen is taken first, then the
        // UNLOCKED one.
        assertEquals("Game", nextCheckOpens().getStringExtra("APP_PACKAGE_NAME"));
        Intent unlock = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals("UNLOCKED", unlock.getStringExtra("DEVICE_STATUS"));
        // A MainActivity given UNLOCKED finishes as soon as it is set up.
        assertTrue(Robolectric.buildActivity(MainActivity.class, unlock).setup().get().isFinishing());
    }

    @Test
    public void screenOffStopsTheChecksAndUnlockingResumesThem() throws Exception {
        Device.storeRules(Device.sampleRules());
        assertNull(serviceOpensBlockScreen("com.example.calculator"));
        // Screen off removes the chain of checks, so three seconds with Game in front open
        // nothing.
        Device.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Device.idle();
        Device.foreground("com.example.game", System.currentTimeMillis() + 10);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(shadowOf(Device.app()).getNextStartedActivity());
        // USER_PRESENT posts a check at once, which blocks Game.
        Device.app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        Device.idle();
        assertEquals("Game", shadowOf(Device.app()).getNextStartedActivity().getStringExtra("APP_PACKAGE_NAME"));
    }

    @Test
    public void darkAndLockedTimeIsNotUseOfTheAppInFront() throws Exception {
        Device.storeRules(Device.sampleRules(WEEKDAYS, "[]"));
        long now = System.currentTimeMillis();
        // A stretch of 1,799,000 ms against the 1,800,000 ms limit leaves one second.
        RestrictionRules.saveRule("TODAY_APPS_USAGE_ACCESS", Device.app(),
                "[{\"name\":\"Video\",\"excessTimes\":[{\"start\":" + (now - 1799000) + ",\"end\":" + now + "}]}]");
        assertNull(serviceOpensBlockScreen("com.example.video"));

        // A second of the limit is left; the screen stays off for longer than that.
        Device.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Device.idle();
        // The stretch closed at screen off, so these 1.1 seconds are not counted and Video stays
        // usable afterwards.
        Thread.sleep(1100);
        Device.app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        Device.idle();
        assertNull(shadowOf(Device.app()).getNextStartedActivity());

        // The same under the parent's lock: only the lock and unlock screens open.
        push("status", "LOCKED", "lockendtime", String.valueOf(System.currentTimeMillis() + 60000));
        // The lock closes Video's stretch, so the locked time is not counted either.
        assertEquals("LOCKED", nextCheckOpens().getStringExtra("DEVICE_STATUS"));
        Thread.sleep(1100);
        push("status", "UNLOCKED");
        assertEquals("UNLOCKED", nextCheckOpens().getStringExtra("DEVICE_STATUS"));
        // After the UNLOCKED screen nothing else opens, so Video still has its last second.
        assertNull(shadowOf(Device.app()).getNextStartedActivity());
    }
}
