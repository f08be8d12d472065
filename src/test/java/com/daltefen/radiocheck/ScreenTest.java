/*
 * Drives MainActivity under Robolectric: each test resets the unit, opens the activity, and waits
 * through RunApp.await for the opening scan's status. It then presses buttons via RunApp.press and
 * reads the unit's settings back with one shell line, to compare before and after.
 */
package com.daltefen.radiocheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start, report files, Fix and Undo, through MainActivity on the stand-in unit. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Prints the time zone, auto_time, the three animation scales and the deviceidle whitelist, so
     * one string equality covers every setting these tests check.
     */
    private static final String STATE = "getprop persist.sys.timezone; for k in auto_time animator_duration_scale "
            + "transition_animation_scale window_animation_scale; do settings get global $k; done; "
            + "dumpsys deviceidle whitelist";

    private MainActivity app;
    /**
     * Holds the status line left by the opening scan.
     */
    private String status;

    @Before
    public void open() throws Exception {
        HeadUnit.sh("rm -rf \"$DEVICE_DIR\"");
        app = Robolectric.setupActivity(MainActivity.class);
        status = RunApp.await(app);
    }

    /**
     * Sorting puts the .html name before the .json one, so names[0] gives the shared base name and
     * names[1] must be its .json twin.
     */
    @Test
    public void openingShowsThePageAndSavesMatchingFiles() throws Exception {
        assertTrue(RunApp.page(app).contains("What we found"));
        String[] names = app.getExternalFilesDir(null).list();
        Arrays.sort(names);
        assertEquals(2, names.length);
        String base = names[0].replace(".html", "");
        assertEquals(base + ".json", names[1]);
        assertTrue(status, status.contains(base + ".json"));
        JSONObject report = new JSONObject(Files.readString(new File(app.getExternalFilesDir(null), names[1]).toPath()));
        assertEquals("2.2", report.getString("tool_version"));
        assertTrue(report.getJSONArray("findings").length() > 0);
    }

    /**
     * The expected state shows Fix setting the time zone, turning automatic time on, setting all
     * three scales to 0.5 and adding the mirroring app as a user whitelist entry.
     */
    @Test
    public void fixSetsTheUnitAndShowsItsLog() throws Exception {
        String log = RunApp.press(app, "Fix");
        assertTrue(log, log.contains("Battery: com.zjinnova.zlink set to unrestricted"));
        assertEquals("America/New_York\n1\n0.5\n0.5\n0.5\nsystem-excidle,com.android.shell\n"
                + "system,com.android.providers.downloads\nuser,com.zjinnova.zlink", HeadUnit.sh(STATE));
    }

    @Test
    public void undoAfterFixPutsEachSettingBack() throws Exception {
        String before = HeadUnit.sh(STATE);
        RunApp.press(app, "Fix");
        String log = RunApp.press(app, "Undo");
        assertTrue(log, log.contains("Time zone back to Asia/Shanghai"));
        assertEquals(before, HeadUnit.sh(STATE));
    }

    /**
     * The app is whitelisted before Fix, so Undo must not remove it.
     */
    @Test
    public void undoKeepsAMirroringAppWhitelistedBeforeFix() throws Exception {
        HeadUnit.sh("dumpsys deviceidle whitelist +com.zjinnova.zlink");
        RunApp.press(app, "Fix");
        RunApp.press(app, "Undo");
        assertTrue(HeadUnit.sh("dumpsys deviceidle whitelist").contains("com.zjinnova.zlink"));
    }

    /**
     * Undo before any Fix has no kept report to read, and Fix with the unit's rooted file removed
     * fails too. Both show "Error" and leave STATE unchanged.
     */
    @Test
    public void undoWithNothingKeptAndFixWithoutRootChangeNothing() throws Exception {
        String before = HeadUnit.sh(STATE);
        assertTrue(RunApp.press(app, "Undo").startsWith("Error"));
        HeadUnit.sh("rm \"$DEVICE_DIR/rooted\"");
        assertTrue(RunApp.press(app, "Fix").startsWith("Error"));
        assertEquals(before, HeadUnit.sh(STATE));
    }
}
