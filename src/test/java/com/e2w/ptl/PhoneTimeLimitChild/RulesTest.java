/*
 * Robolectric tests of static RestrictionRules helpers: parsing 12-hour times into a Calendar for
 * today, and recording an app's excess-time stretches for the current day. The second test loads
 * the stored sample rules, finds Video by its package and drives start, end and save calls on the
 * live Appdetails record.
 */
package com.e2w.ptl.PhoneTimeLimitChild;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.response.handlers.RestrictionRules;

import com.e2w.ptl.PhoneTimeLimitChild.utils.Appdetails;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The RestrictionRules helpers the block screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void twelveOClockIsNoonOrMidnightOfTheSameDay() {
        Calendar today = Calendar.getInstance();
        // Twelve maps to hour 12 with PM and to hour 0 with AM, and neither moves the date.
        Calendar noon = RestrictionRules.parseTimeToCalendar("12:30:PM", false, false);
        assertEquals(12, noon.get(Calendar.HOUR_OF_DAY));
        assertEquals(today.get(Calendar.DATE), noon.get(Calendar.DATE));
        Calendar midnight = RestrictionRules.parseTimeToCalendar("12:15:AM", false, false);
        assertEquals(0, midnight.get(Calendar.HOUR_OF_DAY));
        assertEquals(today.get(Calendar.DATE), midnight.get(Calendar.DATE));
    }

    @Test
    public void countedTimeIsSavedForTheDayAndReadBackByName() throws Exception {
        Device.storeRules(Device.sampleRules());
        Device.install("Video", "com.example.video", false);
        // lastRulesState is static, so it is reset before loading to keep an earlier test's state
        // from affecting this load.
        RestrictionRules.lastRulesState = "";
        RestrictionRules.loadAllRules(Device.app());
        Appdetails video = RestrictionRules.findAppByPackage("com.example.video");
        // Nothing has been saved for today yet, so the lookup returns null.
        assertNull(RestrictionRules.getTodayExcessTimes(video, Device.app()));
        RestrictionRules.startExcessTime(video);
        RestrictionRules.endExcessTime(video);
        RestrictionRules.startExcessTime(video);
        // There are now two stretches: one closed and one still open.
        RestrictionRules.updateTodayUsage(video, Device.app());
        // The saved copy closes the open stretch; the live one stays open.
        assertEquals(2, RestrictionRules.getTodayExcessTimes(video, Device.app()).size());
        assertTrue(RestrictionRules.getTodayExcessTimes(video, Device.app()).get(1).getEnd() > 0);
        assertEquals(0, video.getExcessTimes().get(1).getEnd());

        RestrictionRules.onDayChanged();
        // A day change empties the live list.
        assertTrue(video.getExcessTimes().isEmpty());
    }
}
