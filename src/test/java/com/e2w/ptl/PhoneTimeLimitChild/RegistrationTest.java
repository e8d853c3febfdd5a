/*
 * Robolectric tests of MainActivity's registration flow, run against the Api server that is
 * started before each test and stopped after it. A test fills in the phone or OTP fields and
 * clicks. It then waits with Device.await for the server reply to change which layout is visible.
 * Finally it reads what the server received and what the app stored in preferences. LegacyToast is
 * installed so that toasts shown during the flow carry a view.
 */
package com.e2w.ptl.PhoneTimeLimitChild;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.response.handlers.RestrictionRules;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Registration, the OTP, Refresh and the battery-optimisation prompt, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LegacyToast.class)
public class RegistrationTest {
    private Api api;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The server starts before Device.ready and before the launch, so the app's first requests
        // reach it.
        api = new Api();
        Device.ready();
    }

    @After
    public void tearDown() {
        api.stop();
    }

    private void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.idle();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Puts one character in each of the eight OTP boxes and leaves the rest empty: "1234" fills
     * otp1 to otp4 and clears otp5 to otp8.
     */
    private void typeOtp(String otp) {
        int[] boxes = {R.id.otp1, R.id.otp2, R.id.otp3, R.id.otp4, R.id.otp5, R.id.otp6, R.id.otp7, R.id.otp8};
        for (int i = 0; i < boxes.length; i++) {
            ((EditText) activity.findViewById(boxes[i])).setText(i < otp.length() ? otp.substring(i, i + 1) : "");
        }
        activity.findViewById(R.id.verify).performClick();
    }

    @Test
    public void phoneRegistrationOtpAndRulesOpenTheMainScreen() throws Exception {
        // With a SIM country set, the app shows the phone-number form. The test without a carrier
        // shows that the app registers at once otherwise.
        Device.carrier("Carrier", "in");
        launch();
        ((EditText) activity.findViewById(R.id.phone_number)).setText("9876543210");
        activity.findViewById(R.id.ok).performClick();
        Device.await(() -> visible(R.id.otpview_layout));
        assertFalse(visible(R.id.registration_layout));
        // The right OTP at the first try, with no push token stored yet.
        typeOtp(api.server.otps.get("919876543210"));
        Device.await(() -> visible(R.id.main_layout));
        assertTrue(visible(R.id.main_layout));
        assertEquals("parent@example.com", RestrictionRules.getStoredString("MANAGER_ID", activity));
        assertTrue(RestrictionRules.getRulesPreference("APPS_TIME_RULES", activity).contains("\"name\":\"Video\""));
        Map<String, Object> sent = api.server.received.get("registerteammemberdevice").get(0);
        // The push token sent at registration must be the one the app kept under MYTOKEN.
        assertEquals(RestrictionRules.getPreference("MYTOKEN", activity), sent.get("token"));

        // The rules bring the battery-optimisation prompt, whose button asks to ignore optimisations.
        assertTrue(visible(R.id.battery_optimisation_turnOff_message_app));
        activity.findViewById(R.id.show_battery_optimisation_button).performClick();
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void withoutCarrierRegistersAtOnceAndRefreshRebuildsWithChangedRules() throws Exception {
        launch();
        Device.await(() -> visible(R.id.main_layout));
        Map<String, Object> sent = api.server.received.get("registerteammemberdevice").get(0);
        // Without a carrier there is no phone number or OTP, so the request carries the fixed
        // values NA and nullValue.
        assertEquals("NA", sent.get("teammemberPhoneno"));
        assertEquals("nullValue", sent.get("otp"));
        assertFalse(RestrictionRules.getPreference("MYTOKEN", activity).isEmpty());

        assertEquals(View.GONE, activity.findViewById(R.id.empty1).getVisibility());
        // The server's rules now give Video a daily limit of zero. The app only sees this after
        // the Refresh menu action below.
        api.editRules("\"timelimit\": 30", "\"timelimit\": 0");
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.extended_req, 0);
        // Waits until the refreshed rules, with Video's limit now 0, have replaced the stored
        // copy.
        Device.await(() -> RestrictionRules.getRulesPreference("APPS_TIME_RULES", activity).contains("\"name\":\"Video\",\"status\":\"blocked\",\"timelyrestricted\":\"yes\",\"schedulelist\":[\"School\"],\"timelimit\":0"));
        // One more idle runs the rebuild that was posted after the rules were stored.
        Device.idle();
        // The refresh rebuilds the main screen: the daily-limit page has no app left.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty1).getVisibility());
    }

    @Test
    public void numberNetworkAndOtpChecks() throws Exception {
        Device.carrier("Carrier", "in");
        launch();
        ((EditText) activity.findViewById(R.id.phone_number)).setText("123");
        activity.findViewById(R.id.ok).performClick();
        assertEquals("Please enter Phone number !", text(R.id.error_msg));

        ((EditText) activity.findViewById(R.id.phone_number)).setText("9876543210");
        // A null active network is how the shadow models being offline.
        shadowOf((ConnectivityManager) activity.getSystemService("connectivity")).setActiveNetworkInfo(null);
        activity.findViewById(R.id.ok).performClick();
        assertEquals("No Internet Connection !", text(R.id.error_msg));
        // The offline check runs before any request, so no OTP was issued.
        assertTrue(api.server.otps.isEmpty());

        // The OTP layout is shown by hand, so its input rules can be checked without a server
        // round trip.
        activity.findViewById(R.id.otpview_layout).setVisibility(View.VISIBLE);
        typeOtp("1234");
        assertEquals("Please enter 8 digit OTP !", text(R.id.otp_error_msg));
        // A wrong OTP, with the push token of an earlier try stored, shows the OTP screen's error.
        RestrictionRules.saveRule("MYTOKEN", activity, "token-of-an-earlier-try");
        typeOtp("00000000");
        Device.await(() -> visible(R.id.otp_error_msg));
        assertEquals("OTP verification failed, Enter correct OTP", text(R.id.otp_error_msg));
        activity.findViewById(R.id.cancel).performClick();
        // Cancel on the OTP screen finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
