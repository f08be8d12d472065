/*
 * Gathers read-only diagnostics about a head unit's backup camera input, microphone wiring and
 * installed apps, and returns each area as a JSONObject. Every probe goes through run, which uses
 * Fixer.su when the constructor detected root and a plain sh process otherwise. The root-only file
 * scans check the root field themselves. Shell output is trimmed and capped into JSON arrays by
 * lines. Each report method also appends a level, title and detail triple to the findings list
 * passed in by the caller, so that list grows with every call.
 */
package com.daltefen.radiocheck;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reports: camera, mic, slim-down. Collects only; changes nothing. */
public class Deep {
    // Packages (exact, or prefixes ending in '.') that must keep running
    static final String[] KEEP = {"android", "com.android.systemui", "com.android.settings", "com.android.phone",
            "com.android.bluetooth", "com.android.providers.", "com.android.inputmethod", "com.android.webview",
            "com.google.android.webview", "com.android.server.", "com.android.packageinstaller",
            "com.android.permissioncontroller", "com.android.shell", "com.android.externalstorage",
            "com.android.location", "com.android.keychain", "com.android.defcontainer", "com.android.mtp",
            "com.android.nfc", "com.android.se", "com.android.vpndialogs", "com.android.wallpaperbackup",
            "com.android.backupconfirm", "com.android.sharedstoragebackup", "com.android.proxyhandler",
            "com.android.statementservice", "com.android.carrierconfig", "com.android.launcher",
            "com.android.documentsui", "com.android.certinstaller", "com.android.htmlviewer",
            "com.android.storagemanager", "com.android.cts", "com.android.timezone", "com.android.emergency",
            "com.android.companiondevicemanager", "com.android.managedprovisioning", "com.android.wallpapercropper",
            "com.android.settings.intelligence", "com.google.android.gms", "com.google.android.gsf",
            "com.android.vending", "com.google.android.ext", "com.mediatek.location", "com.mediatek.ims",
            "com.mediatek.op", "com.mediatek.nlpservice", "com.xyauto.", "com.xy.", "com.zjinnova.", "com.acloud.",
            "com.daltefen.", "com.syu.", "com.microntek.", "com.fyt.", "com.atc.", "com.autochips.", "com.zlink",
            "net.easyconn", "com.carlinkit", "com.autokit", "com.svox.pico", "com.google.android.tts",
            "com.android.musicfx", "com.android.camera", "com.mediatek.camera"};

    final Context ctx;
    /**
     * Decided once in the constructor; it selects how run executes commands and whether the
     * root-only shared-preference scans happen at all.
     */
    final boolean root;
    /**
     * Owned by the caller; add appends each finding as a three-element array of level, title and
     * detail, in the order the report methods are called.
     */
    final List<String[]> findings;

    /**
     * Root detection starts an su process here, so constructing a Deep can block until that probe
     * finishes.
     */
    Deep(Context c, List<String[]> f) { ctx = c; findings = f; root = Fixer.hasRoot(); }

    /**
     * Returns the command's output, with an empty string for any failure. With root, a null from
     * Fixer.su becomes empty; without root, any exception becomes empty. The non-root path reads
     * stdout only and does not look at the exit code.
     */
    private String run(String cmd) {
        if (root) { String s = Fixer.su(cmd); return s == null ? "" : s; }
        Process p = null;
        try {
            p = Runtime.getRuntime().exec(new String[]{"sh", "-c", cmd});
            java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream()));
            StringBuilder sb = new StringBuilder(); String l;
            while ((l = r.readLine()) != null) sb.append(l).append('\n');
            // Output is trimmed only as a whole, so inner blank lines remain until lines drops
            // them.
            p.waitFor(); return sb.toString().trim();
        } catch (Exception e) { return ""; }
        finally { if (p != null) p.destroy(); }
    }

    /**
     * Splits text into trimmed, non-empty lines and keeps at most max of them; null gives an empty
     * array. Example: "a\n\n b \nc" with max 2 gives ["a","b"], because the loop stops when it
     * reaches "c".
     */
    private static JSONArray lines(String s, int max) {
        JSONArray a = new JSONArray();
        if (s == null) return a;
        for (String l : s.split("\\n")) {
            if (l.trim().isEmpty()) continue;
            // The cap is checked after blank lines are skipped, so blanks never count toward max.
            if (a.length() >= max) break;
            a.put(l.trim());
        }
        return a;
    }

    private void add(String level, String title, String detail) { findings.add(new String[]{level, title, detail}); }

    // ---------------- CAMERA (backup camera format) ----------------
    JSONObject camera() throws Exception {
        JSONObject out = new JSONObject();
        // The alternation is used by grep -E on the device and is placed inside single quotes in
        // the shell strings, so it must not contain a single quote.
        String kws = "cvbs|ahd|backcar|back_car|reverse|rearview|rear_cam|camera_type|cameratype|"
                + "cam_type|camtype|videoformat|video_format|tvd";
        // getprop prints lines such as "[name]: [value]"; only lines that match a keyword,
        // ignoring case, are kept, up to 60.
        out.put("props", lines(run("getprop | grep -iE '" + kws + "'"), 60));
        // Loops over the three settings namespaces and prefixes each matching line with its
        // namespace, for example "system: key=value", so entries from different tables stay
        // distinguishable.
        out.put("settings", lines(run(
                "for n in system global secure; do settings list $n | grep -iE '" + kws + "' | sed \"s/^/$n: /\"; done"), 60));
        // Matching lines from app settings files (root only)
        JSONArray files = new JSONArray();
        if (root) {
            // Lists at most 15 shared-preference XML files under app data directories that mention
            // a keyword; reading other apps' data directories needs root, hence the guard.
            String names = run("grep -ilE '" + kws + "' /data/data/*/shared_prefs/*.xml 2>/dev/null | head -15");
            for (String f : names.split("\\n")) {
                if (f.trim().isEmpty()) continue;
                // The path is wrapped in single quotes, and any quote inside it becomes '\'' so
                // that grep receives the file name as one argument.
                files.put(new JSONObject().put("file", f.trim())
                        .put("lines", lines(run("grep -iE '" + kws + "' '" + f.trim().replace("'", "'\\''")
                                + "' | head -12"), 12)));
            }
        }
        out.put("app_settings", files);
        // Searches only three levels of the platform device and device-tree directories for nodes
        // named like camera-input drivers; errors are discarded and at most 20 paths are kept.
        out.put("kernel", lines(run(
                "find /sys/devices/platform /proc/device-tree -maxdepth 3 \\( -iname '*cvbs*' -o -iname '*ahd*' "
                + "-o -iname '*tvd*' -o -iname '*backcar*' \\) 2>/dev/null | head -20"), 20));
        out.put("root_used", root);
        // Prints the first 80 bytes of every regular file in two driver sysfs directories as "path
        // = value"; a missing directory simply produces no lines.
        out.put("cvbs_driver", lines(run(
                "for f in /sys/devices/platform/cvbs/* /sys/devices/platform/backcar-dev/*; "
                + "do [ -f \"$f\" ] && echo \"$f = $(head -c 80 \"$f\" 2>/dev/null)\"; done"), 40));
        // Heuristic guess: a camera keyword followed closely by a format name
        String dump = out.toString().toLowerCase(Locale.US);
        String guess = "";
        // Scans the lowercased JSON of everything collected so far for a camera-style key
        // followed, within 40 characters and without crossing a comma or closing bracket, by a
        // format word. The lazy gap picks the nearest format word. Example: "system:
        // backcar_format=cvbs" yields the guess "backcar_format=cvbs".
        Matcher m = Pattern.compile("(cam[a-z_]*|backcar[a-z_]*|video[_]?format|cvbs|ahd)[^,\\]]{0,40}?"
                + "(cvbs|ahd ?1080|ahd ?720|ahd|pal|ntsc|auto)").matcher(dump);
        // Only the first match is kept; with no match the guess stays empty, and that selects the
        // second finding below.
        if (m.find()) guess = m.group(0);
        out.put("guess", guess);
        if (!guess.isEmpty()) {
            add("info", "Backup camera setting found: " + guess,
                    "This is how the firmware has the camera input set. AHD-only builds may still show a CVBS camera; "
                    + "if not, use the factory menu or a CVBS-to-AHD converter.");
        } else {
            add("info", "Backup camera format: not stored where we can read it",
                    "The full list of camera-related values is in the report (Camera section). "
                    + "Send it to Ridgeway; we'll map this firmware.");
        }
        return out;
    }

    // ---------------- MICROPHONE ----------------
    JSONObject mic() throws Exception {
        JSONObject out = new JSONObject();
        // Matches microphone, echo-cancel and input-related property names, ignoring case; at most
        // 60 lines are kept.
        out.put("props", lines(run("getprop | grep -iE 'mic|apm|aec|dual_mic|audio.*in'"), 60));
        out.put("settings", lines(run(
                "for n in system global secure; do settings list $n | grep -iE 'mic' | sed \"s/^/$n: /\"; done"), 30));
        // Route definition (which device, which mic, which mixer stream)
        out.put("audio_policy", lines(run(
                "cat /vendor/etc/audio_policy_configuration.xml /system/etc/audio_policy_configuration.xml "
                + "/vendor/etc/audio_policy.conf /system/etc/audio_policy.conf 2>/dev/null "
                + "| grep -iE 'MIC|AUDIO_DEVICE_IN|devicePort.*source|<mixPort.*input'"), 60));
        // Mixer controls straight from hardware, when tinymix exists
        String tmBin = run("command -v tinymix || ls /system/bin/tinymix /vendor/bin/tinymix 2>/dev/null");
        // command -v prints the path when tinymix is on the PATH; otherwise ls tries two fixed
        // locations. Any output at all counts as present.
        out.put("tinymix_present", !tmBin.isEmpty());
        if (!tmBin.isEmpty()) {
            // The mixer listing is collected only when the binary was found, so mixer_controls is
            // absent from the object otherwise.
            out.put("mixer_controls", lines(run("tinymix 2>/dev/null | grep -iE 'mic|adc|pga|amic|dmic|input|capture|mux'"), 80));
        }
        // Live routing snapshot
        out.put("input_routes", lines(run(
                "dumpsys media.audio_policy 2>/dev/null | grep -iE 'mic|AUDIO_DEVICE_IN' | sort -u | head -40"), 40));
        JSONArray files = new JSONArray();
        if (root) {
            // The root-only scan is limited to shared preferences of packages starting with
            // com.xy, com.zjinnova or com.atc, at most 10 files. Each file contributes up to 10
            // matching lines, quoted the same way as in camera.
            String names = run("grep -ilE 'mic' /data/data/com.xy*/shared_prefs/*.xml /data/data/com.zjinnova*/shared_prefs/*.xml "
                    + "/data/data/com.atc*/shared_prefs/*.xml 2>/dev/null | head -10");
            for (String f : names.split("\\n")) {
                if (f.trim().isEmpty()) continue;
                files.put(new JSONObject().put("file", f.trim())
                        .put("lines", lines(run("grep -iE 'mic' '" + f.trim().replace("'", "'\\''")
                                + "' | head -10"), 10)));
            }
        }
        out.put("app_settings", files);
        // Dual-mic flag check
        boolean dual = out.optJSONArray("props").toString().contains("dual_mic_support]: [1")
                || out.optJSONArray("props").toString().contains("dual_mic_support = 1");
        // This finding is added on every call; only its title changes, noting readable mixer
        // controls when tinymix was found.
        add("info", "Mic wiring captured" + (out.optBoolean("tinymix_present") ? " (mixer controls readable)" : ""),
                "Send this report to Ridgeway. If the internal and external mics are separate inputs here, the next version "
                + "can switch the internal one off in software (no cutting).");
        return out;
    }

    // ---------------- PERFORMANCE ----------------
    JSONObject slim() throws Exception {
        JSONObject out = new JSONObject();
        PackageManager pm = ctx.getPackageManager();
        // Memory per package from meminfo (Total PSS by process section)
        Map<String, Long> mem = new HashMap<>();
        // Keeps only the meminfo section between the per-process PSS header and the OOM-adjustment
        // header, so each process line is read once rather than again from the OOM grouping.
        String mi = run("dumpsys meminfo 2>/dev/null | sed -n '/Total PSS by process/,/Total PSS by OOM/p'");
        for (String l : mi.split("\\n")) {
            // Parses lines such as "  45,312K: pkg.name:remote (pid 1234)"; commas are stripped,
            // so the size becomes 45312 KB.
            Matcher mm = Pattern.compile("([0-9,]+)K: ([^ ]+) \\(pid").matcher(l);
            if (mm.find()) {
                // Text after a colon names a subprocess, so it is cut and its memory is added to
                // the package. Example: 45312K for pkg.name and 1200K for pkg.name:remote sum to
                // 46512 for pkg.name.
                String p = mm.group(2); int c = p.indexOf(':'); if (c > 0) p = p.substring(0, c);
                long kb = Long.parseLong(mm.group(1).replace(",", ""));
                mem.put(p, (mem.containsKey(p) ? mem.get(p) : 0L) + kb);
            }
        }
        // What starts itself at boot
        Set<String> boot = new HashSet<>();
        // Every package with a receiver for the boot-completed broadcast is recorded, and is later
        // marked starts_at_boot.
        for (android.content.pm.ResolveInfo ri : pm.queryBroadcastReceivers(
                new Intent(Intent.ACTION_BOOT_COMPLETED), 0)) {
            if (ri.activityInfo != null) boot.add(ri.activityInfo.packageName);
        }
        JSONArray safe = new JSONArray(), askForge = new JSONArray(), keep = new JSONArray();
        int saveable = 0; long saveableKb = 0;
        for (ApplicationInfo ai : pm.getInstalledApplications(PackageManager.GET_DISABLED_COMPONENTS)) {
            String pkg = ai.packageName;
            boolean keepThis = false;
            for (String k : KEEP) {
                // A package is kept if it equals an entry, starts with an entry ending in a dot,
                // or equals that entry without its dot. For example, "com.syu." keeps
                // com.syu.radio and com.syu itself, while "com.zlink" keeps only com.zlink
                // exactly.
                if (pkg.equals(k) || (k.endsWith(".") && pkg.startsWith(k)) || pkg.equals(k.replaceAll("\\.$", ""))) {
                    keepThis = true; break; }
            }
            // Packages absent from meminfo, whether not running or because meminfo was unreadable,
            // get 0 KB.
            long kb = mem.containsKey(pkg) ? mem.get(pkg) : 0;
            // ram_mb uses integer division, so anything under 1024 KB shows as 0 MB.
            JSONObject o = new JSONObject()
                    .put("package", pkg).put("name", String.valueOf(pm.getApplicationLabel(ai)))
                    .put("system", (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                    .put("enabled", ai.enabled).put("ram_mb", kb / 1024)
                    .put("starts_at_boot", boot.contains(pkg));
            // A catalog entry never overrides the keep list. Disabled catalog apps are still
            // listed, but they do not count toward the saveable totals.
            if (Deep.SAFE.containsKey(pkg) && !keepThis) {
                o.put("why", Deep.SAFE.get(pkg)); safe.put(o);
                if (ai.enabled) { saveable++; saveableKb += kb; }
            } else if (keepThis) {
                // Kept packages appear in the report only when meminfo shows them using memory.
                if (kb > 0) keep.put(o);
            } else if (kb > 0 || boot.contains(pkg)) {
                // running or starts at boot and not on our safe list -> worth a look
                askForge.put(o);
            }
        }
        out.put("safe_to_turn_off", safe).put("ask_forge", askForge).put("keep_running", keep);
        // ram_measured is false when no meminfo line parsed, which tells a reader that every
        // ram_mb of 0 means unknown.
        out.put("ram_measured", !mem.isEmpty()).put("root_used", root);
        // Factory/engineer services that are running
        String svc = run("getprop | grep -E 'init.svc.(mobile_log_d|aee_aed|aee_aedv|emsvr_user|netdiag|einfo)\\]: \\[running'");
        // getprop lines look like "[init.svc.name]: [running]"; the grep keeps only the listed
        // services that are in the running state.
        out.put("factory_services_running", lines(svc, 10));
        // Example: three enabled catalog apps using 30720 KB produce the title "3 apps can be
        // turned off (using 30 MB now)"; with no measured memory, the MB part is omitted.
        if (saveable > 0) add("check", saveable + " apps can be turned off" +
                (saveableKb > 0 ? " (using " + (saveableKb / 1024) + " MB now)" : ""),
                "Phone-only and factory apps a car radio doesn't need. List is in the report (Slim down). A later version "
                + "can turn them off with one tap and undo.");
        // Tested against the raw grep output, so it fires whenever that logger service was
        // reported running.
        if (svc.contains("mobile_log_d")) add("fix", "Factory debug logging is running",
                "MediaTek's logger writes to the flash constantly: slower unit and wears the storage. "
                + "Safe to stop (next version can do it with undo).");
        // The detail text depends on root, because without root the meminfo dump may not be
        // readable at all.
        if (mem.isEmpty()) add("info", "App memory use not readable",
                root ? "dumpsys refused; send the report to Ridgeway." : "Needs root to measure; the list still shows what can go.");
        return out;
    }

    // ---------------- catalog ----------------
    static final Map<String, String> SAFE = new HashMap<>();
    static {
        // MediaTek debug/engineering loggers
        SAFE.put("com.mediatek.mtklogger", "MediaTek debug logger: writes logs to the flash all the time");
        // Keys are exact package names looked up with containsKey in slim, and each value becomes
        // the report's why text.
        SAFE.put("com.debug.loggerui", "MediaTek debug logger UI");
        SAFE.put("com.mediatek.mdmlsample", "MediaTek modem log sample");
        // Phone / PC apps
        SAFE.put("com.android.email", "Email app");
        SAFE.put("com.android.exchange", "Exchange email sync");
        SAFE.put("com.android.calendar", "Calendar");
        // This entry and the partner bookmarks entry also fall under the com.android.providers.
        // keep prefix, and the keep list wins, so slim never reports them as safe.
        SAFE.put("com.android.providers.calendar", "Calendar storage (only if Calendar is off)");
        SAFE.put("com.android.deskclock", "Alarm clock");
        SAFE.put("com.android.calculator2", "Calculator");
        SAFE.put("com.android.soundrecorder", "Sound recorder");
        SAFE.put("com.android.printspooler", "Printing");
        SAFE.put("com.android.bips", "Printing (built-in print service)");
        SAFE.put("com.android.bookmarkprovider", "Browser bookmarks");
        SAFE.put("com.android.providers.partnerbookmarks", "Partner bookmarks");
        SAFE.put("com.android.wallpaper.livepicker", "Live wallpaper picker");
        SAFE.put("com.android.dreams.basic", "Screen saver");
        SAFE.put("com.android.dreams.phototable", "Screen saver (photos)");
        SAFE.put("com.android.egg", "Android easter egg");
        SAFE.put("com.android.cellbroadcastreceiver", "Emergency SIM alerts (no SIM in a radio)");
        SAFE.put("com.android.stk", "SIM toolkit (no SIM)");
        SAFE.put("com.android.quicksearchbox", "Search box");
        SAFE.put("com.android.retaildemo", "Store demo mode");
        SAFE.put("com.android.gallery3d", "Gallery (only if the customer doesn't view photos)");
        SAFE.put("com.android.browser", "Old web browser");
        SAFE.put("com.android.contacts", "Contacts app (BT phone contacts use the radio's own phone app)");
        SAFE.put("com.android.dialer", "Android dialer (BT calls use the radio's own phone app)");
        SAFE.put("com.android.mms", "Text messages app (no SIM)");
        SAFE.put("com.android.onetimeinitializer", "First-boot helper");
        // MediaTek extras
        SAFE.put("com.mediatek.engineermode", "MediaTek engineer menu (techs only)");
        SAFE.put("com.mediatek.callrecorder", "Call recorder");
        SAFE.put("com.mediatek.datatransfer", "Phone data transfer");
        SAFE.put("com.mediatek.fmradio", "MediaTek FM app (radio uses its own tuner app)");
        // Google apps
        SAFE.put("com.google.android.youtube", "YouTube (customer uses it on the phone/CarPlay)");
        SAFE.put("com.google.android.apps.maps", "Google Maps on the radio (CarPlay/Android Auto bring the phone's maps)");
        SAFE.put("com.google.android.configupdater", "Google config updater");
        SAFE.put("com.google.android.apps.work.oobconfig", "Work-phone setup");
        SAFE.put("com.google.android.partnersetup", "Google partner setup");
        SAFE.put("com.google.android.syncadapters.contacts", "Google contacts sync (radio has no Google account)");
        SAFE.put("com.google.android.syncadapters.calendar", "Google calendar sync");
        SAFE.put("com.google.android.feedback", "Google feedback");
        SAFE.put("com.google.android.backuptransport", "Google backup");
        SAFE.put("com.google.android.onetimeinitializer", "Google first-boot helper");
        // Factory-test tools
        SAFE.put("com.mediatek.bluetooth.dtt", "MediaTek Bluetooth TEST tool (factory only; normal Bluetooth is separate)");
        SAFE.put("com.mediatek.atci.service", "MediaTek factory AT-command service");
        // Bundled junk
        SAFE.put("com.bumblebee.remindeasy", "EasyRemind reminder app (preloaded junk)");
    }
}
