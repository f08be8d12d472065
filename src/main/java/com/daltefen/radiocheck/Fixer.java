/*
 * Runs root shell commands and uses them to apply a fixed set of system tweaks and to reverse
 * them. su feeds commands to one su process and returns output only on a zero exit; hasRoot, get
 * and mirrorApps build on it. apply records the time zone, auto-time, animation scales and idle
 * whitelist, changes them, records them again and returns before and after values. undo restores
 * from that report's before section, so the report must be kept for undo to work.
 */
package com.daltefen.radiocheck;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class Fixer {
    /** Run shell via su. Returns stdout, or null on failure or a non-zero exit. */
    public static String su(String... cmds) {
        Process p = null;
        try {
            p = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(p.getOutputStream());
            // All commands run in one su shell, so a cd or variable set by one affects the next.
            // The trailing exit ends the shell, which lets readLine reach end of stream.
            for (String c : cmds) os.writeBytes(c + "\n");
            os.writeBytes("exit\n");
            os.flush();
            StringBuilder sb = new StringBuilder();
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String l; while ((l = r.readLine()) != null) sb.append(l).append('\n');
            int code = p.waitFor();
            // The exit code is the shell's, which is that of the last command before exit, so an
            // earlier failing command can still return output.
            return code == 0 ? sb.toString().trim() : null;
        } catch (Exception e) { return null; }
        finally { if (p != null) p.destroy(); }
    }

    public static boolean hasRoot() {
        String r = su("id");
        // Root counts only when id prints uid=0; a refused or failed su gives null and therefore
        // false.
        return r != null && r.contains("uid=0");
    }

    static String get(String ns, String key) {
        String r = su("settings get " + ns + " " + key);
        // A failed su becomes an empty string, which undo treats as no saved value.
        return r == null ? "" : r.trim();
    }

    /** Installed screen-mirroring apps, matched by package prefix. */
    static java.util.List<String> mirrorApps() {
        java.util.List<String> out = new java.util.ArrayList<>();
        String list = su("pm list packages") ;
        if (list == null) return out;
        for (String line : list.split("\\n")) {
            // pm prints each package as "package:name"; the loop stops at the first matching
            // prefix, so each package is added at most once.
            String pkg = line.replace("package:", "").trim();
            for (String p : MIRROR_PREFIX) if (pkg.startsWith(p)) { out.add(pkg); break; }
        }
        return out;
    }

    static final String[] MIRROR_PREFIX = {
        "com.zjinnova.zlink", "com.xy.zlink", "com.zlink", "net.easyconn",
        "com.carlinkit", "com.autokit", "com.suding.", "com.ex.carplay",
        "com.syu.carplay", "com.android.carplay", "com.carplay"
    };
    static final String[] ANIM = {"animator_duration_scale", "transition_animation_scale", "window_animation_scale"};
    public static final String TZ = "America/New_York";

    /** Apply the fixes. Returns the report (values before and after, mirror apps and a log). */
    public static JSONObject apply() throws Exception {
        JSONObject before = new JSONObject();
        JSONObject after = new JSONObject();
        java.util.List<String> log = new java.util.ArrayList<>();

        before.put("timezone", su("getprop persist.sys.timezone").trim());
        before.put("auto_time", get("global", "auto_time"));
        for (String s : ANIM) before.put(s, get("global", s));
        java.util.List<String> mirror = mirrorApps();
        // The whole whitelist dump is saved as text; undo later searches it for each mirror
        // package.
        before.put("battery_whitelist", su("dumpsys deviceidle whitelist"));

        // 1. Time zone: Eastern
        su("setprop persist.sys.timezone " + TZ,
           "service call alarm 3 s16 " + TZ);
        log.add("Time zone set to Eastern (New York)");

        // 2. Auto time on
        su("settings put global auto_time 1");
        log.add("Automatic time turned ON");

        // 3. Animations to 0.5
        for (String an : ANIM) su("settings put global " + an + " 0.5");
        log.add("Animations set to 0.5x");

        // 4. Battery unrestricted for the mirror apps (idle whitelist + background op)
        for (String pkg : mirror) {
            // Both commands for a package run in one su session.
            su("dumpsys deviceidle whitelist +" + pkg,
               "cmd appops set " + pkg + " RUN_IN_BACKGROUND allow");
            log.add("Battery: " + pkg + " set to unrestricted");
        }

        after.put("timezone", java.util.Objects.toString(su("getprop persist.sys.timezone"), ""));
        after.put("auto_time", get("global", "auto_time"));
        for (String s : ANIM) after.put(s, get("global", s));
        after.put("battery_whitelist", su("dumpsys deviceidle whitelist"));

        JSONObject report = new JSONObject();
        report.put("before", before).put("after", after)
              .put("mirror_apps", new org.json.JSONArray(mirror))
              .put("log", new org.json.JSONArray(log));
        return report;
    }

    /** Undo the changes from a saved report. */
    public static java.util.List<String> undo(JSONObject report) throws Exception {
        java.util.List<String> log = new java.util.ArrayList<>();
        JSONObject before = report.getJSONObject("before");
        String tz = before.optString("timezone");
        // An empty saved time zone skips the restore entirely.
        if (!tz.isEmpty()) {
            su("setprop persist.sys.timezone " + tz, "service call alarm 3 s16 " + tz);
            log.add("Time zone back to " + tz);
        }
        String at = before.optString("auto_time");
        // settings get prints "null" for an unset key, so that value also means there is nothing
        // to restore.
        if (!at.isEmpty() && !at.equals("null")) { su("settings put global auto_time " + at);
            log.add("Automatic time back to " + at); }
        for (String an : ANIM) {
            String v = before.optString(an);
            // Without a usable earlier value, the key is deleted rather than left at the 0.5 set
            // by apply.
            if (!v.isEmpty() && !v.equals("null")) su("settings put global " + an + " " + v);
            else su("settings delete global " + an);
        }
        log.add("Animations back to before");
        java.util.List<String> oldwl = java.util.Arrays.asList(before.optString("battery_whitelist").split("[,\\s]+"));
        org.json.JSONArray mirror = report.optJSONArray("mirror_apps");
        if (mirror != null) for (int i = 0; i < mirror.length(); i++) {
            String pkg = mirror.getString(i);
            // Only packages not found in the saved whitelist are removed, so apps whitelisted
            // before apply keep their entry. Its text is split at commas and spaces above, so only
            // a whole package name matches.
            if (!oldwl.contains(pkg)) { su("dumpsys deviceidle whitelist -" + pkg);
                log.add("Battery: " + pkg + " back to normal"); }
        }
        return log;
    }
}
