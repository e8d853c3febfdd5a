/*
 * Robolectric tests of what the app reports to the Api server: newly installed and removed
 * launcher apps, missing settings, and its reaction when the settings page asks to restart a
 * package. Each test starts the server, stores the sample rules and grants as much as it needs. It
 * then triggers MainService, MainActivity or a broadcast, and polls the server's received map by
 * endpoint through received. Broadcasts are sent through the application and delivered by
 * Device.idle.
 */
package com.e2w.ptl.PhoneTimeLimitChild;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import app.response.handlers.RestrictionRules;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

/** Reports of missing settings and of installed or removed apps, and the uninstall guard. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    private static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    private Api api;

    @Before
    public void setUp() throws Exception {
        api = new Api();
        Device.storeRules(Device.sampleRules());
    }

    @After
    public void tearDown() {
        api.stop();
    }

    private List<Map<String, Object>> received(String endpoint, int count) throws InterruptedException {
        // Waits until the endpoint has at least count requests, then returns all of them. After a
        // timeout the list is shorter, and the caller's assertions fail.
        Device.await(() -> api.server.received.getOrDefault(endpoint, List.of()).size() >= count);
        return api.server.received.getOrDefault(endpoint, List.of());
    }

    private void packageBroadcast(String action, String pkg, int uid) {
        // The package travels in the data URI as package:<name> and its uid travels in EXTRA_UID,
        // as in the platform's package broadcasts.
        Device.app().sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)).putExtra(Intent.EXTRA_UID, uid));
        Device.idle();
    }

    @Test
    public void newAndRemovedLauncherAppsAreReportedOnce() throws Exception {
        Device.ready();
        Device.install("Game", "com.example.game", true);
        // The stored list of known apps starts with Game, so only Chess counts as new.
        RestrictionRules.saveRule("INSTALLED_APP", Device.app(), "[\"Game\"]");
        Robolectric.buildService(MainService.class).create().startCommand(0, 1);

        Device.install("Chess", "com.example.chess", true);
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.chess", 10051);
        Map<String, Object> added = received("newappsinstalled", 1).get(0);
        assertEquals(List.of("Chess"), added.get("apps"));
        assertEquals(List.of("com.example.chess"), added.get("packageNames"));
        String icon = (String) ((List<?>) added.get("appIcons")).get(0);
        // The icon travels as Base64 text and must decode to at least one byte.
        assertTrue(Base64.decode(icon, 0).length > 0);

        // While an update replaces Game its uid stays owned: that is no removal.
        shadowOf(Device.app().getPackageManager()).removeResolveInfosForIntent(LAUNCHER, "com.example.game");
        shadowOf(Device.app().getPackageManager()).setNameForUid(10050, "com.example.game");
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.game", 10050);
        // Uid 10052 has no package name, so this broadcast is the real removal of Game.
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.game", 10052);
        List<Map<String, Object>> removed = received("appsuninstalled", 1);
        // There is exactly one report, so the broadcast with uid 10050 was ignored.
        assertEquals(1, removed.size());
        assertEquals(List.of("Game"), removed.get(0).get("apps"));
        // The known-apps list is rewritten, with Chess added and Game dropped.
        assertEquals("[\"Chess\"]", RestrictionRules.getPreference("INSTALLED_APP", Device.app()));
    }

    @Test
    public void missingSettingsAreReportedOnceUntilRestored() throws Exception {
        // Only admin and contacts are granted, so usage access and overlays are both missing for
        // the first two launches.
        Device.permissions();
        Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.buildActivity(MainActivity.class).setup();
        Device.foreground("com.example.other", System.currentTimeMillis() - 2000);
        ShadowSettings.setCanDrawOverlays(true);
        // With both settings restored, this third launch adds no report.
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowSettings.setCanDrawOverlays(false);
        // Losing overlays again after the restore must produce a new report.
        Robolectric.buildActivity(MainActivity.class).setup();
        List<String> settings = new ArrayList<>();
        for (Map<String, Object> report : received("hamperedsetting", 2)) {
            settings.add((String) report.get("settingName"));
        }
        // The two launches with both settings missing sent only one report between them, and it
        // names usage access.
        assertEquals(List.of("app usage access", "display over app"), settings);
    }

    /** The intent in the form the platform's settings page sends it. */
    private void queryPackageRestart(String pkg) {
        Device.app().sendBroadcast(new Intent("android.intent.action.QUERY_PACKAGE_RESTART", Uri.parse("package:" + pkg))
                .putExtra(Intent.EXTRA_PACKAGES, new String[]{pkg}).putExtra(Intent.EXTRA_UID, 10050));
        Device.idle();
    }

    @Test
    public void uninstallGuardBringsTheAppBackOnlyForItsOwnPackage() {
        Device.ready();
        Robolectric.buildActivity(MainActivity.class).setup();
        queryPackageRestart("com.example.game");
        // A restart query for another package starts nothing.
        assertNull(shadowOf(Device.app()).getNextStartedActivity());
        queryPackageRestart(Device.app().getPackageName());
        Intent main = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context that is not an
        // activity, such as a receiver.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, main.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
