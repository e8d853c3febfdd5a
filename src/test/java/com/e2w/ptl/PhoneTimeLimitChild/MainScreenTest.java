/*
 * Robolectric tests of MainActivity's three tabbed pages, driven by rules stored in preferences
 * before launch. Each test prepares the device and the rules, launches through launch, and then
 * reads each page's contents from the RecyclerView next to that page's empty view. Every tab
 * selection and lifecycle change is followed by Device.idle, so the ViewPager and its adapters
 * settle before the assertions run.
 */
package com.e2w.ptl.PhoneTimeLimitChild;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.timelimit.UsableAppAdapter;

import com.e2w.ptl.PhoneTimeLimitChild.utils.Appdetails;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The main screen's tabs and pages, and the pages that the block screens open. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private void launch(Intent intent) {
        // setup drives the activity through create, start, resume and visible; idle then runs
        // whatever those callbacks posted.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        Device.idle();
    }

    private void selectTab(int index) {
        ((TabLayout) activity.findViewById(R.id.tablayout)).getTabAt(index).select();
        Device.idle();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** Names listed on the page whose empty view has the given id. */
    private List<String> listed(int emptyId) {
        // Every page has its own list with the id recycle_apps. The search therefore starts from
        // the empty view's parent, to pick that page's list rather than the first one in the
        // activity.
        RecyclerView list = ((View) activity.findViewById(emptyId).getParent()).findViewById(R.id.recycle_apps);
        List<String> names = new ArrayList<>();
        for (Appdetails app : ((UsableAppAdapter) list.getAdapter()).apps) {
            names.add(app.getName());
        }
        return names;
    }

    @Test
    public void threeTabsEachShowTheirPage() throws Exception {
        Device.ready();
        Device.storeRules(Device.sampleRules());
        launch(new Intent(Device.app(), MainActivity.class));
        assertEquals(View.VISIBLE, visibility(R.id.main_layout));
        assertEquals(3, ((TabLayout) activity.findViewById(R.id.tablayout)).getTabCount());
        // With the unedited sample rules, the first page lists only Video and hides its empty
        // view.
        assertEquals(List.of("Video"), listed(R.id.empty1));
        assertEquals(View.GONE, visibility(R.id.empty1));

        selectTab(1);
        // The second tab's timetable holds one entry from the sample rules.
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.recycle_timetable)).getAdapter().getItemCount());
        selectTab(2);
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals(List.of("Game"), listed(R.id.empty3));

        // Coming back to the app rebuilds the main screen on the page of the selected tab.
        controller.pause().stop().restart().start().resume();
        Device.idle();
        // After going through onRestart, onStart and onResume again, the screen must still show
        // page 2.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void pagesShowTheirEmptyViewWhenTheFeatureIsOff() throws Exception {
        Device.ready();
        // Each pair switches one feature's status from ON to OFF in the compact rules JSON.
        Device.storeRules(Device.sampleRules("\"appblockerstatus\":\"ON\"", "\"appblockerstatus\":\"OFF\"",
                "\"dailylimitstatus\":\"ON\"", "\"dailylimitstatus\":\"OFF\"", "\"schedulerstatus\":\"ON\"", "\"schedulerstatus\":\"OFF\""));
        launch(new Intent(Device.app(), MainActivity.class));
        assertEquals(View.VISIBLE, visibility(R.id.empty1));
        selectTab(2);
        assertEquals(View.VISIBLE, visibility(R.id.empty2));
        assertEquals(View.VISIBLE, visibility(R.id.empty3));
    }

    @Test
    public void showAllBlockedAppListOpensThePageOfBlockedApps() throws Exception {
        Device.ready();
        Device.storeRules(Device.sampleRules());
        // These extras make MainActivity open as the block screen for Game, whose name appears in
        // the block message.
        launch(new Intent(Device.app(), MainActivity.class).putExtra("IS_BLOCK_SCREEN", true)
                .putExtra("DEVICE_STATUS", "").putExtra("APP_PACKAGE_NAME", "Game"));
        assertEquals("Game is Blocked", ((TextView) activity.findViewById(R.id.block_msg)).getText().toString());
        TextView showAll = activity.findViewById(R.id.block_ok_btn);
        assertEquals("Show All Blocked App List", showAll.getText().toString());
        // The block screen's button switches to the third page, which lists the blocked apps.
        showAll.performClick();
        Device.idle();
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals(List.of("Game"), listed(R.id.empty3));
    }
}
