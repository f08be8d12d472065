/*
 * Checks Scanner.run() on Robolectric's application Context, with shell lines run through
 * HeadUnit.sh. Each test first shapes the unit: it installs packages through the shadow
 * PackageManager, writes Settings.Global values, or changes props and files with shell lines. It
 * then runs a fresh Scanner and asserts on finding titles or on sections of the report JSON.
 * Changes made inside a test carry over to its later scans, so several tests flip one input
 * between two scans.
 */
package com.daltefen.radiocheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.PowerManager;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** The scan's jobs, through Scanner.run() on the app's Context with the stand-in unit's shell. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test so props, settings and files changed by one test cannot leak into the
     * next.
     */
    @Before
    public void freshUnit() throws Exception { HeadUnit.sh("rm -rf \"$DEVICE_DIR\""); }

    /**
     * A new Scanner per call keeps each scan's findings and report apart; unlike
     * MainActivity.scan(), an exception from run() fails the test.
     */
    private Scanner scan() throws Exception {
        Scanner s = new Scanner(app);
        s.run();
        return s;
    }

    private static String titles(Scanner s) {
        StringBuilder b = new StringBuilder();
        for (String[] f : s.findings) b.append(f[1]).append('\n');
        return b.toString();
    }

    /**
     * The system flag lets a test create either a FLAG_SYSTEM app or an ordinary user app (flags
     * 0), which the scan sorts differently.
     */
    private void install(String pkg, boolean system) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = pkg;
        p.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(app.getPackageManager()).installPackage(p);
    }

    /**
     * The same animation value goes to every key in Fixer.ANIM, so one argument sets all the
     * scales the scan reads.
     */
    private void settings(String anim, String autoTime) {
        for (String k : Fixer.ANIM) Settings.Global.putString(app.getContentResolver(), k, anim);
        Settings.Global.putString(app.getContentResolver(), "auto_time", autoTime);
    }

    /**
     * Part one requires the three factory-setting titles back to back, with the time zone coming
     * from the unit's own prop; part two overwrites all three inputs and requires that none of
     * those titles appear.
     */
    @Test
    public void unitCheckFlagsFactorySettingsAndNamesChipAndFamily() throws Exception {
        settings("1.0", "0");
        install("com.microntek.canbus", true);
        install("com.syu.ms", true);
        HeadUnit.sh("setprop ro.board.platform ums512");
        Scanner s = scan();
        assertTrue(titles(s).contains("Animations at 1.0x\nAutomatic time is OFF\nTime zone is Asia/Shanghai (factory default)\n"));
        JSONObject platform = s.report.getJSONObject("platform");
        assertEquals("UNISOC UIS7862 / ums512 (8-core)", platform.getString("chip"));
        assertEquals("FYT (com.syu apps)", platform.getString("software_family"));

        settings("0.5", "1");
        HeadUnit.sh("setprop persist.sys.timezone America/New_York");
        String t = titles(scan());
        assertFalse(t, t.contains("Animations at") || t.contains("Automatic time") || t.contains("Time zone is"));
    }

    /**
     * One scan per state: no mirroring app, then a user-installed one under battery optimisation,
     * then the same one marked as ignoring optimisation, which swaps the title.
     */
    @Test
    public void mirroringAppUnderBatteryOptimisationCanBeKilled() throws Exception {
        assertTrue(titles(scan()).contains("No CarPlay / Android Auto app found"));
        install("com.zjinnova.zlink", false);
        assertTrue(titles(scan()).contains("CarPlay app can be killed: com.zjinnova.zlink"));
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations("com.zjinnova.zlink", true);
        String t = titles(scan());
        assertTrue(t, t.contains("Phone mirroring app: com.zjinnova.zlink") && !t.contains("can be killed"));
    }

    /**
     * The unit starts with an adb TCP port that the scan reads as wireless debugging; setting the
     * port to -1 drops it to standard access.
     */
    @Test
    public void accessFollowsTheAdbPort() throws Exception {
        assertEquals("wireless debugging is on (laptop mode possible)",
                scan().report.getJSONObject("access").getString("optimizer_access"));
        HeadUnit.sh("setprop service.adb.tcp.port -1");
        assertEquals("standard app access only", scan().report.getJSONObject("access").getString("optimizer_access"));
    }

    /**
     * Deleting the system setting leaves guess as an empty string rather than removing the key,
     * and the finding changes wording.
     */
    @Test
    public void cameraGuessComesFromTheUnitsSettings() throws Exception {
        Scanner s = scan();
        assertEquals("backcar_format=cvbs", s.report.getJSONObject("camera").getString("guess"));
        assertTrue(titles(s).contains("Backup camera setting found: backcar_format=cvbs"));
        HeadUnit.sh("settings delete system backcar_format");
        s = scan();
        assertEquals("", s.report.getJSONObject("camera").getString("guess"));
        assertTrue(titles(s).contains("Backup camera format: not stored where we can read it"));
    }

    /**
     * The props, system settings and input routes come from the unit; settings must equal exactly
     * one "namespace: key=value" entry.
     */
    @Test
    public void micSectionHoldsTheUnitsWiring() throws Exception {
        Scanner s = scan();
        JSONObject mic = s.report.getJSONObject("mic");
        assertTrue(mic.getJSONArray("props").toString().contains("[persist.vendor.audio.dual_mic_support]: [1]"));
        assertEquals("[\"system: mic_select=internal\"]", mic.getJSONArray("settings").toString());
        assertTrue(mic.getJSONArray("input_routes").toString().contains("AUDIO_DEVICE_IN_BUILTIN_MIC (Built-In Mic)"));
        assertTrue(titles(s).contains("Mic wiring captured"));
    }

    /**
     * The calendar provider is a system app but shows in neither list, because both lists are
     * asserted to hold exactly one entry. The system logger goes to safe_to_turn_off and the user
     * app goes to ask_forge. Removing the meminfo file afterwards yields the unreadable-memory
     * title.
     */
    @Test
    public void slimDownSortsAppsByCatalogKeepListAndMemory() throws Exception {
        install("com.mediatek.mtklogger", true);
        install("com.android.providers.calendar", true);
        install("com.example.nagware", false);
        Scanner s = scan();
        JSONObject slim = s.report.getJSONObject("slim_down");
        JSONArray safe = slim.getJSONArray("safe_to_turn_off");
        assertEquals(1, safe.length());
        assertEquals("com.mediatek.mtklogger", safe.getJSONObject(0).getString("package"));
        // 45,312K for the app and 1,200K for its :remote process
        assertEquals(45, safe.getJSONObject(0).getLong("ram_mb"));
        JSONArray ask = slim.getJSONArray("ask_forge");
        assertEquals(1, ask.length());
        assertEquals("com.example.nagware", ask.getJSONObject(0).getString("package"));
        assertTrue(titles(s).contains("1 apps can be turned off (using 45 MB now)"));

        HeadUnit.sh("rm \"$DEVICE_DIR/meminfo\"");
        assertTrue(titles(scan()).contains("App memory use not readable"));
    }

    /**
     * The model is set with angle brackets to prove html() escapes unit strings. The time-zone
     * finding also shows that a finding's level picks both its CSS class and its upper-case
     * prefix.
     */
    @Test
    public void reportPageShowsLevelledFindingsAndEscapesTheUnitsStrings() throws Exception {
        ShadowBuild.setModel("T3 <Pro>");
        String page = scan().html();
        assertTrue(page.contains("<div class='f fix'><b>FIX: Time zone is Asia/Shanghai (factory default)</b>"));
        assertTrue(page.contains("T3 &lt;Pro&gt;"));
        assertFalse(page.contains("<Pro>"));
    }
}
