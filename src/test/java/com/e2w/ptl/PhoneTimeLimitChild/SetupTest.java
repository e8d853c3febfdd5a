/*
 * Robolectric tests that drive MainActivity through its first-run setup and check which screen,
 * request, toast or intent each starting state leads to. Each test builds a fresh activity, so
 * anything set before launch, whether stored preferences or calls on the Device helper, is already
 * in place when onCreate runs. The tests then act as the user would, by clicking views or by
 * calling onRequestPermissionsResult directly. They read the outcome from Robolectric shadows of
 * the activity, the application, the toasts and the dialogs.
 */
package com.e2w.ptl.PhoneTimeLimitChild;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.response.handlers.RestrictionRules;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

/** Setup without device admin, the contacts prompt, the phone form, the key dialog and the font-scale cap. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    /**
     * setup() runs the activity through create, start and resume, so by the time this returns the
     * activity has already chosen its first screen.
     */
    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void setupWithoutAdminAsksForDeviceAdminAndRestartsWhenGranted() {
        MainActivity activity = launch();
        View suggestion = activity.findViewById(R.id.firstSuggestion_setupScreen);
        assertEquals(View.VISIBLE, suggestion.getVisibility());
        activity.findViewById(R.id.firstSuggestionNextButton).performClick();
        activity.findViewById(R.id.welcomeNextButton).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // Clicking through the welcome page has to start the device-admin request for a result,
        // and the request code 47 is what the result must come back with.
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals("android.app.action.ADD_DEVICE_ADMIN", request.intent.getAction());
        assertEquals(47, request.requestCode);
        // -1 is Activity.RESULT_OK; once admin is granted, the activity is expected to start
        // itself again.
        shadow.receiveResult(request.intent, -1, null);
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storedRulesWithoutAdminShowTheWelcomePageFirst() {
        // Rules and a manager id are stored before launch, but device admin is still missing, so
        // the admin request must still come first.
        Device.app().getSharedPreferences("MY_APP_PREFERENCE", 0).edit().putBoolean("IS_APPS_RULES_SET", true)
                .putString("MANAGER_ID", "parent@example.com").commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.welcomeNextButton).performClick();
        // Back from the admin prompt without granting it: the welcome page stays.
        controller.pause().stop().restart().start().resume();
        // Finding the button after resume shows that the welcome layout is still the content view.
        assertNotNull(controller.get().findViewById(R.id.welcomeNextButton));
    }

    @Test
    public void deniedContactsPermissionClosesGrantedShowsUsageAccessPrompt() {
        Device.admin();
        MainActivity activity = launch();
        // The contacts permission is asked for with request code 1, which is the code that both
        // results below reply to.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        // -1 is PERMISSION_DENIED; the activity shows a toast and finishes.
        activity.onRequestPermissionsResult(1, RestrictionRules.REQUIRED_PERMISSIONS, new int[]{-1});
        assertEquals("Permission Denied.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // A new activity is needed because the first one is finishing; the result 0
        // (PERMISSION_GRANTED) stores the account name under TEAM_ID.
        activity = launch();
        activity.onRequestPermissionsResult(1, RestrictionRules.REQUIRED_PERMISSIONS, new int[]{0});
        assertEquals(RestrictionRules.getGoogleAccountName(activity), RestrictionRules.getStoredString("TEAM_ID", activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.usage_access_status_app).getVisibility());
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.show_usage_access_button).performClick();
        assertEquals(MainService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        // The settings intent is found on the application's shadow rather than the activity's, so
        // it is started through the application context.
        assertEquals("android.settings.USAGE_ACCESS_SETTINGS", shadowOf(Device.app()).getNextStartedActivity().getAction());
    }

    @Test
    public void phoneRegistrationFormPreselectsTheSimCountry() {
        Device.ready();
        // The SIM country is given in lower case ("in"), yet the spinner entry starting "IN," is
        // chosen and the dialing code is kept as "91", without a plus.
        Device.carrier("Carrier", "in");
        MainActivity activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.registration_layout).getVisibility());
        Spinner spinner = activity.findViewById(R.id.CountryCode);
        assertTrue(spinner.getSelectedItem().toString().startsWith("IN,"));
        assertEquals("91", activity.countryCode);
    }

    @Test
    public void keyDialogChecksLengthEmptinessAndNetwork() {
        MainActivity activity = launch();
        // hostActivity must be set before startTheAuthentication, which here receives null.
        activity.hostActivity = activity;
        activity.startTheAuthentication(null);
        Device.idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        Button ok = dialog.findViewById(R.id.ok);
        EditText key = dialog.findViewById(R.id.key);
        // Five characters leave OK disabled, and twenty-four enable it.
        key.setText("short");
        assertFalse(ok.isEnabled());
        key.setText("abcdefghijklmnopqrstuvwx");
        assertTrue(ok.isEnabled());
        key.setText("");
        // performClick calls the listener even when the button is disabled, so the empty-field
        // check is reached and its message appears inside the dialog rather than as a toast.
        ok.performClick();
        assertEquals("Fields can't be empty", ((TextView) dialog.findViewById(R.id.msg)).getText().toString());
        ShadowConnectivityManager cm = shadowOf((android.net.ConnectivityManager) activity.getSystemService("connectivity"));
        // With no active network, the same empty field now gives the network toast, so the network
        // check runs before the empty-field check.
        cm.setActiveNetworkInfo(null);
        ok.performClick();
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
        // Cancelling the dialog finishes the whole activity, not just the dialog.
        dialog.findViewById(R.id.cancel).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fontScaleIsCappedAt1Point3() {
        // The font scale has to be set before launch so that the activity starts with it.
        RuntimeEnvironment.setFontScale(1.5f);
        MainActivity activity = launch();
        Resources res = activity.getResources();
        // A requested scale of 1.5 must come out as 1.3, so with a density of 2.0 the
        // scaledDensity is 2.6 rather than 3.0.
        assertEquals(1.3f * res.getDisplayMetrics().density, res.getDisplayMetrics().scaledDensity, 0.001f);
    }
}
