/*
 * Collects a read-only diagnostic report of an Android car head unit and renders it as JSON and
 * HTML. run() fills the shared props map from getprop first, because device(), detectPlatform(),
 * hardware(), settings() and access() all read it through prop(). Each section returns a JSON
 * object for the report and appends level/title/advice triples to findings through add(). device()
 * and detectPlatform() also set the public model, unitId and platform fields. html() only reads
 * report, findings and those fields, so it gives meaningful output only after run() has completed.
 */
package com.daltefen.radiocheck;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Read-only scan: building the settings report. Changes nothing. */
public class Scanner {

    /**
     * Keyed by section name ("device", "hardware", "apps" and so on). It is filled only by run()
     * and read by html() and callers.
     */
    public final JSONObject report = new JSONObject();
    // finding triples: level, title, advice
    public final List<String[]> findings = new ArrayList<>();
    /**
     * These three defaults stay in place until run() reaches device() and detectPlatform(), or if
     * those throw first.
     */
    public String platform = "Unknown";
    public String unitId = "000000";
    public String model = "radio";
    /**
     * Raw getprop output keyed by property name. A TreeMap keeps the keys sorted, so the
     * "system_properties" section is written in alphabetical order.
     */
    private final Map<String, String> props = new TreeMap<>();
    private final Context ctx;

    public Scanner(Context ctx) { this.ctx = ctx; }

    /**
     * Order matters: readProps() must come first, because prop() returns "" for every key until
     * the map is filled. Any exception from the six plain sections aborts the whole run. Only the
     * three later calls are guarded.
     */
    public void run() throws Exception {
        report.put("tool", "Radio Check");
        report.put("tool_version", "2.2");
        report.put("scanned_at", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date()));

        readProps();
        report.put("device", device());
        report.put("platform", detectPlatform());
        report.put("hardware", hardware());
        report.put("settings", settings());
        report.put("apps", apps());
        report.put("access", access());

        // Deep analyses: each isolated, so one odd unit can't kill the whole scan.
        Deep deep = new Deep(ctx, findings);
        // The object built above receives this same findings list, so anything it appends comes
        // after the plain sections' findings and before they are serialised below. A failure
        // stores only the exception text under the section key.
        try { report.put("camera", deep.camera()); }
        catch (Exception e) { report.put("camera", new JSONObject().put("error", String.valueOf(e))); }
        try { report.put("mic", deep.mic()); }
        catch (Exception e) { report.put("mic", new JSONObject().put("error", String.valueOf(e))); }
        try { report.put("slim_down", deep.slim()); }
        catch (Exception e) { report.put("slim_down", new JSONObject().put("error", String.valueOf(e))); }

        // This local deliberately shadows the field, which is read through this.props. Any key
        // containing "serial" keeps its name but gets the value "(hidden)".
        JSONObject props = new JSONObject();
        for (Map.Entry<String, String> e : this.props.entrySet()) {
            props.put(e.getKey(), e.getKey().contains("serial") ? "(hidden)" : e.getValue());
        }
        report.put("system_properties", props);

        // Built last so the array holds findings from every section, in the order add() was
        // called.
        JSONArray f = new JSONArray();
        for (String[] x : findings) {
            f.put(new JSONObject().put("level", x[0]).put("title", x[1]).put("advice", x[2]));
        }
        report.put("findings", f);
    }

    // ---------- system properties (getprop) ----------

    private void readProps() {
        // Any failure, such as exec not being allowed, is swallowed. The map then stays empty and
        // every prop() lookup yields "".
        try {
            Process p = Runtime.getRuntime().exec("getprop");
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = r.readLine()) != null) {
                // getprop prints lines like "[a.b]: [x]". Here mp is 4, the key is substring(1,4)
                // = "a.b" and the value is substring(8,9) = "x". Lines that fail the shape test,
                // such as continuation lines of multi-line values, are skipped.
                int mp = line.indexOf("]: [");
                if (line.startsWith("[") && mp > 0 && line.endsWith("]")) {
                    props.put(line.substring(1, mp), line.substring(mp + 4, line.length() - 1));
                }
            }
            r.close();
        } catch (Exception ignored) {}
    }

    /**
     * A missing key gives "" rather than null. Callers test isEmpty() to mean absent.
     */
    private String prop(String key) {
        String v = props.get(key);
        return v == null ? "" : v;
    }

    /**
     * Reads a whole text file, keeps line breaks and trims the ends. Any error, such as a missing
     * or unreadable path, gives "", which callers treat as no data.
     */
    private static String file(String path) {
        try {
            BufferedReader r = new BufferedReader(new FileReader(path));
            StringBuilder sb = new StringBuilder();
            String l;
            while ((l = r.readLine()) != null) sb.append(l).append('\n');
            r.close();
            return sb.toString().trim();
        } catch (Exception e) { return ""; }
    }

    // ---------- device ----------

    private JSONObject device() throws Exception {
        JSONObject o = new JSONObject();
        o.put("manufacturer", Build.MANUFACTURER)
         .put("brand", Build.BRAND)
         .put("model", Build.MODEL)
         .put("device", Build.DEVICE)
         .put("product", Build.PRODUCT)
         .put("board", Build.BOARD)
         .put("hardware", Build.HARDWARE)
         .put("android", Build.VERSION.RELEASE)
         .put("android_real", realAndroid())
         .put("sdk", Build.VERSION.SDK_INT)
         .put("build_display", Build.DISPLAY)
         .put("fingerprint", Build.FINGERPRINT)
         .put("build_date", prop("ro.build.date"));
        // SECURITY_PATCH exists only from API 23, so older units simply lack this key.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) o.put("security_patch", Build.VERSION.SECURITY_PATCH);
        // Used in the HTML title. Runs of non-alphanumerics become one dash, for example "T3 Pro+"
        // becomes "T3-Pro-". A null or empty model falls back to "radio".
        model = Build.MODEL != null && !Build.MODEL.isEmpty() ? Build.MODEL : "radio";
        model = model.replaceAll("[^A-Za-z0-9]+", "-");

        // Opaque unit id: first 6 hex chars of a hash of the Android ID
        String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Without an Android ID the build fingerprint is hashed instead, so the id is still stable
        // per firmware.
        if (androidId == null) androidId = Build.FINGERPRINT;
        // The first six hex characters of the SHA-256 digest. If hashing fails, sha() returns a
        // fixed six-character string and that becomes the id.
        unitId = sha(androidId).substring(0, 6);
        o.put("unit_id", unitId);
        return o;
    }

    // ---------- platform detection ----------

    private JSONObject detectPlatform() throws Exception {
        // Several identifying properties are joined and lowercased, so one contains() test covers
        // them all.
        String board = (prop("ro.board.platform") + " " + prop("ro.hardware") + " " +
                Build.HARDWARE + " " + Build.BOARD).toLowerCase(Locale.US);
        // /proc/cpuinfo is a second source for the checks that also look at cpuinfo. If it is
        // unreadable it is "" and matches nothing.
        String cpuinfo = file("/proc/cpuinfo").toLowerCase(Locale.US);

        String chip;
        // First match wins, so specific chip ids are tested before the broad "rk", "sun", "t3" and
        // "mt" patterns that would also match them. The regex needs a word boundary before "mt"
        // plus four digits.
        if (board.contains("ac8227")) chip = "Autochips AC8227L (4x Cortex-A7, 32-bit, budget)";
        else if (board.contains("ums512")) chip = "UNISOC UIS7862 / ums512 (8-core)";
        else if (board.contains("ums9230")) chip = "UNISOC ums9230";
        else if (board.contains("sc9863") || board.contains("sp9863")) chip = "UNISOC SC9863A (8-core, budget)";
        else if (board.contains("rk3399")) chip = "Rockchip RK3399 (PX6)";
        else if (board.contains("rk3368")) chip = "Rockchip RK3368 (PX5)";
        else if (board.contains("rk3326") || board.contains("px30")) chip = "Rockchip PX30";
        else if (board.contains("rk3188") || board.contains("rk3066")) chip = "Rockchip PX3 (old)";
        else if (board.contains("rk")) chip = "Rockchip (" + prop("ro.board.platform") + ")";
        else if (board.contains("sun") || board.contains("t3") || board.contains("t5")
                || cpuinfo.contains("sun8i") || cpuinfo.contains("sun50i")) chip = "Allwinner (" + prop("ro.board.platform") + ")";
        else if (board.matches(".*\\bmt\\d{4}.*") || board.contains("mt67") || board.contains("mt81") || board.contains("mt82") || cpuinfo.contains("mediatek")) chip = "MediaTek (" + prop("ro.board.platform") + ")";
        else if (board.contains("msm") || board.contains("sdm") || board.contains("qcom")) chip = "Qualcomm (" + prop("ro.board.platform") + ")";
        else chip = "unknown";

        // Software family from installed packages
        PackageManager pm = ctx.getPackageManager();
        // Counts installed packages per vendor prefix. Only whether a count is non-zero is used
        // below.
        int syu = 0, microntek = 0, xy = 0;
        List<String> vendor = new ArrayList<>();
        for (ApplicationInfo app : pm.getInstalledApplications(0)) {
            String pkg = app.packageName;
            if (pkg.startsWith("com.syu.")) syu++;
            if (pkg.startsWith("com.microntek.")) microntek++;
            if (pkg.startsWith("com.xyauto.") || pkg.startsWith("com.xy.")) xy++;
            boolean isSystem = (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            // Lists system apps outside common platform and chipset prefixes. These are taken to
            // be vendor additions and reported for identification.
            if (isSystem && !pkg.startsWith("com.android.") && !pkg.startsWith("android")
                    && !pkg.startsWith("com.google.") && !pkg.startsWith("com.qualcomm.")
                    && !pkg.startsWith("com.mediatek.") && !pkg.startsWith("com.sprd.")
                    && !pkg.startsWith("com.unisoc.") && !pkg.startsWith("org.")
                    && !pkg.startsWith("com.rockchip.")) {
                vendor.add(pkg);
            }
        }
        String family;
        // Precedence is fixed. If packages from several families are installed, the first non-zero
        // counter in this order decides.
        if (syu > 0) family = "FYT (com.syu apps)";
        else if (microntek > 0) family = "MTCD/MTCE (Microntek apps)";
        else if (xy > 0) family = "XY Auto (com.xyauto apps" + (prop("ro.product.xy.manufacturer").isEmpty() ? "" : ", " + prop("ro.product.xy.manufacturer")) + ")";
        else family = "unknown (send this report to Forge to map it)";

        // Stored in the field so html() can print it without reparsing the report.
        platform = chip + " · " + family;

        JSONObject o = new JSONObject();
        o.put("chip", chip)
         .put("software_family", family)
         .put("summary", platform)
         .put("board_platform", prop("ro.board.platform"))
         .put("ro_hardware", prop("ro.hardware"))
         .put("vendor_system_apps", new JSONArray(vendor));
        return o;
    }

    // ---------- hardware ----------

    private JSONObject hardware() throws Exception {
        JSONObject o = new JSONObject();
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // totalMem is in bytes, and dividing by 1048576 gives MB, truncated.
        long ramClaimedMb = mi.totalMem / 1048576;

        // Real RAM from the kernel always beats the advertised number.
        long memTotalMb = memTotalMb();
        // The kernel figure wins whenever /proc/meminfo was readable. Otherwise the
        // ActivityManager value is used, and it is not rounded to a chip size.
        long ramMb = (memTotalMb > 0) ? memTotalMb : ramClaimedMb;
        o.put("ram_claimed_mb", ramClaimedMb);
        o.put("ram_real_mb", memTotalMb);
        o.put("ram_mb", ramMb);
        o.put("ram_free_mb", mi.availMem / 1048576);
        o.put("low_memory_now", mi.lowMemory);

        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Size of the /data filesystem as Android reports it. Block count times block size is
        // bytes, converted to MB.
        long storageMb = stat.getBlockCountLong() * stat.getBlockSizeLong() / 1048576;
        long storageFreeMb = stat.getAvailableBlocksLong() * stat.getBlockSizeLong() / 1048576;
        // Real size of the eMMC chip.
        long diskMb = diskMb();
        o.put("storage_mb", storageMb);
        o.put("storage_free_mb", storageFreeMb);
        o.put("storage_real_mb", diskMb);

        // A non-empty 64-bit ABI list is taken as a 64-bit CPU.
        o.put("cpu_64bit", !prop("ro.product.cpu.abilist64").isEmpty());
        long zoneMb = zonePagesMb();
        o.put("ram_zone_mb", zoneMb);

        // Which flash chip the storage really is (part number names the real size)
        String chipName = "", chipMaker = "", chipType = "";
        // Each entry under mmc_host may hold a card directory named "<host>:<address>". Its
        // "name", "manfid" and "type" files describe the flash part.
        File mmcHosts = new File("/sys/class/mmc_host");
        String[] hosts = mmcHosts.list();
        if (hosts != null) {
            for (String host : hosts) {
                String[] subs = new File(mmcHosts, host).list();
                if (subs == null) continue;
                for (String sub : subs) {
                    // Only the card directories are read. Other entries in the host directory do
                    // not carry the "<host>:" prefix.
                    if (!sub.startsWith(host + ":")) continue;
                    String base = "/sys/class/mmc_host/" + host + "/" + sub + "/";
                    String type = file(base + "type");
                    // The first card found is kept whatever its type. After that, only cards whose
                    // type is "MMC" overwrite it, so an eMMC chip is preferred over an SD or SDIO
                    // entry seen earlier.
                    if (!type.equals("MMC") && !chipName.isEmpty()) continue;
                    chipName = file(base + "name");
                    chipMaker = file(base + "manfid");
                    chipType = type;
                }
            }
        }
        o.put("storage_chip", chipName)
         .put("storage_chip_maker", chipMaker)
         .put("storage_chip_type", chipType);

        // Counts the processors available to the VM, which can be fewer than the physical cores if
        // some are offline.
        o.put("cpu_cores", Runtime.getRuntime().availableProcessors());
        String maxFreq = file("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
        // cpufreq reports kHz, so for example 1500000 becomes "1500". An unreadable file leaves
        // the value "".
        o.put("cpu_max_mhz", maxFreq.isEmpty() ? "" : String.valueOf(Long.parseLong(maxFreq.trim()) / 1000));

        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        o.put("screen", dm.widthPixels + "x" + dm.heightPixels)
         .put("dpi", dm.densityDpi);
        o.put("uptime_hours", SystemClock.elapsedRealtime() / 3600000L);

        // Findings
        if (memTotalMb > 0 && ramClaimedMb > memTotalMb * 13 / 10) {
            // A claim more than 30% above the kernel figure is flagged. For example, a real 1024
            // MB gives a limit of 1331, so a claimed 4096 is reported as fake.
            add("fix", "FAKE RAM: claims " + ramClaimedMb + " MB, really " + memTotalMb + " MB",
                "The firmware lies about memory. Judge the unit (and price it) on the real number.");
        }
        // Same 30% rule against the raw block-device size. For example, a chip of 8192 gives a
        // limit of 10649.
        if (diskMb > 0 && storageMb > diskMb * 13 / 10) {
            add("fix", "FAKE STORAGE: claims " + storageMb + " MB, chip is " + diskMb + " MB",
                "The firmware lies about storage. Filling past the real size can corrupt the unit.");
        }
        // Strips the unit letters, so "192m" parses as 192. Anything unparsable leaves 0, which
        // disables the heap-based checks.
        int heapMb = 0;
        try { heapMb = Integer.parseInt(prop("dalvik.vm.heapsize").replaceAll("[^0-9]", "")); } catch (Exception ignored) {}
        // A heap of 192 MB or less on a unit showing 3 GB or more hints at a smaller real RAM. It
        // is skipped when the stronger fake-RAM finding above already fired.
        if (ramMb >= 3072 && heapMb > 0 && heapMb <= 192 && !(memTotalMb > 0 && ramClaimedMb > memTotalMb * 13 / 10)) {
            add("check", "RAM may be faked (" + ramMb + " MB shown)",
                "The system is tuned like a 1-2 GB unit (app memory " + heapMb + " MB). Real 4 GB units use 256-512 MB.");
        }
        // A third RAM check that uses the zone page total instead of MemTotal. It can fire
        // alongside the first one.
        if (zoneMb > 0 && ramClaimedMb > zoneMb * 13 / 10) {
            add("fix", "FAKE RAM: claims " + ramClaimedMb + " MB, the kernel manages " + zoneMb + " MB",
                "The firmware lies about memory. Judge (and price) the unit on the real number.");
        }
        // Reported whenever a flash part name was read, so the part can be identified even when
        // the size numbers disagree.
        if (!chipName.isEmpty()) {
            add("info", "Storage chip: " + chipName + " (maker id " + chipMaker + ")",
                "Send to Forge: the part number gives the real size if the 'storage' number is faked.");
        }
        String real = realAndroid();
        // Prefix tests in both directions treat "8.1" and "8.1.0" as matching. An unknown SDK
        // gives an empty real value, and the check is skipped.
        if (!real.isEmpty() && !Build.VERSION.RELEASE.startsWith(real) && !real.startsWith(Build.VERSION.RELEASE)) {
            add("fix", "FAKE Android version: says " + Build.VERSION.RELEASE + ", really " + real,
                "The software is older than advertised (SDK " + Build.VERSION.SDK_INT + ").");
        }
        // Same test as cpu_64bit above: no 64-bit ABI list means 32-bit only.
        if (prop("ro.product.cpu.abilist64").isEmpty()) {
            add("check", "32-bit only processor",
                "Many current apps are 64-bit only and won't install; expect slow maps and app updates to stop.");
        }
        // Exactly one memory tier is added: under 1800 is fix, under 3500 is check, and the rest
        // is ok. A value of -1 or 0 adds none.
        if (ramMb > 0 && ramMb < 1800) {
            add("fix", "Low memory: " + ramMb + " MB RAM",
                "Under 2 GB. Expect lag and apps reloading with wireless CarPlay/Android Auto. Keep few apps; recommend a 4 GB+ unit for heavy use.");
        } else if (ramMb > 0 && ramMb < 3500) {
            add("check", "Modest memory: " + ramMb + " MB RAM",
                "Fine for maps + music. Close background apps if CarPlay stutters.");
        } else if (ramMb > 0 && !(heapMb > 0 && heapMb <= 192)) {
            add("ok", "Memory: " + ramMb + " MB RAM", "Plenty.");
        }
        // Integer percentage. For example, 1000 MB free of 10000 gives 10, which is under 15 and
        // flagged.
        if (storageMb > 0 && (100L * storageFreeMb / storageMb) < 15) {
            add("fix", "Storage almost full (" + storageFreeMb + " MB free)",
                "Clear app caches / remove unused apps; a full disk makes the unit slow and unstable.");
        }
        // SDK 29 is Android 10. The message prefers the SDK-derived version over the advertised
        // release string.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            add("check", "Old Android (really " + (real.isEmpty() ? Build.VERSION.RELEASE : real) + ")",
                "Some current apps (and newer CarPlay apps) may not install or run well.");
        }
        return o;
    }

    // ---------- settings ----------

    private JSONObject settings() throws Exception {
        // Reads a fixed list of keys from each settings table. Each table becomes its own nested
        // object in the report.
        ContentResolver r = ctx.getContentResolver();
        JSONObject global = new JSONObject();
        JSONObject system = new JSONObject();
        JSONObject secure = new JSONObject();

        for (String k : new String[]{"animator_duration_scale", "transition_animation_scale",
                "window_animation_scale", "adb_enabled", "development_settings_enabled",
                "stay_on_while_plugged_in", "wifi_on", "bluetooth_on", "auto_time", "auto_time_zone",
                "mobile_data", "airplane_mode_on"}) {
            // Missing settings are stored as "", so the key is still present in the report.
            global.put(k, nz(Settings.Global.getString(r, k)));
        }
        for (String k : new String[]{"screen_off_timeout", "screen_brightness", "screen_brightness_mode",
                "time_12_24", "volume_music"}) {
            system.put(k, nz(Settings.System.getString(r, k)));
        }
        for (String k : new String[]{"location_mode", "location_providers_allowed", "default_input_method",
                "install_non_market_apps"}) {
            secure.put(k, nz(Settings.Secure.getString(r, k)));
        }

        JSONObject s = new JSONObject().put("global", global).put("system", system).put("secure", secure);

        // Unset or unparsable scales count as 1, since num() falls back to its default. A unit
        // with no stored values is therefore flagged at 1.0x.
        double maxAnim = Math.max(num(global.optString("animator_duration_scale"), 1),
                Math.max(num(global.optString("transition_animation_scale"), 1),
                        num(global.optString("window_animation_scale"), 1)));
        // Anything above 0.5x on any of the three scales adds one finding, which names the
        // largest.
        if (maxAnim > 0.5) {
            add("fix", "Animations at " + maxAnim + "x",
                "Menus feel sluggish. Optimizer (v2) sets them to 0.5x; by hand: Developer options > animation scales > 0.5x.");
        }
        if ("0".equals(global.optString("auto_time"))) {
            add("check", "Automatic time is OFF", "The clock can drift; turn on network/GPS time.");
        }
        // Read from system properties rather than settings. Any "Asia/" or "Etc/" zone is treated
        // as the factory value.
        String tz = prop("persist.sys.timezone");
        if (tz.startsWith("Asia/") || tz.startsWith("Etc/")) {
            add("fix", "Time zone is " + tz + " (factory default)",
                "Clock and calendar show the wrong time. Settings > Date & time > time zone: Eastern (New York), and turn on automatic time.");
        }
        String locMode = secure.optString("location_mode");
        // Location counts as off when location_mode is "0". On units without that key, it also
        // counts as off when no provider is listed.
        if ("0".equals(locMode) || (locMode.isEmpty() && secure.optString("location_providers_allowed").isEmpty())) {
            add("fix", "Location is OFF", "Maps and CarPlay navigation need location: turn it on (GPS).");
        }
        // Only an explicit "0" triggers this. A missing value does not.
        if ("0".equals(global.optString("bluetooth_on"))) {
            add("check", "Bluetooth is OFF", "Needed for phone calls and wireless CarPlay/Android Auto.");
        }
        return s;
    }

    // ---------- apps + CarPlay ----------

    private JSONObject apps() throws Exception {
        PackageManager pm = ctx.getPackageManager();
        PowerManager power = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        JSONArray list = new JSONArray();
        List<String> carplay = new ArrayList<>();
        List<String> needWhitelist = new ArrayList<>();

        // Matched as substrings of the lowercased label plus package name, so "ZLink" and
        // "com.x.zlink" both match.
        String[] keywords = {"carplay","zlink","autokit","tlink","carlink","easyconn","easy connect",
                "android auto","carbit","phonelink","smartlink"};

        for (PackageInfo p : pm.getInstalledPackages(0)) {
            ApplicationInfo a = p.applicationInfo;
            if (a == null) continue;
            boolean isSystem = (a.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            String label = String.valueOf(pm.getApplicationLabel(a));
            // One lowercased string lets a single contains() check cover both the label and the
            // package.
            String hay = (label + " " + p.packageName).toLowerCase(Locale.US);
            boolean isCarplay = false;
            for (String k : keywords) if (hay.contains(k)) { isCarplay = true; break; }
            // List user apps plus any phone-mirroring app
            if (isSystem && !isCarplay) continue;

            JSONObject row = new JSONObject()
                    .put("name", label)
                    .put("package", p.packageName)
                    .put("version", nz(p.versionName))
                    .put("system", isSystem);

            // The battery exemption query exists only from API 23. Older units get no
            // "battery_unrestricted" key and never add to needWhitelist.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && power != null) {
                boolean unrestricted = power.isIgnoringBatteryOptimizations(p.packageName);
                row.put("battery_unrestricted", unrestricted);
                // Only mirroring apps still under battery optimisation are collected, for the fix
                // finding below.
                if (isCarplay && !unrestricted) needWhitelist.add(label);
            }
            if (isCarplay) {
                carplay.add(label);
                row.put("phone_mirroring", true);
            }
            list.put(row);
        }

        // Exactly one of the two findings is always added, depending on whether any mirroring app
        // matched.
        if (carplay.isEmpty()) {
            add("info", "No CarPlay / Android Auto app found",
                "If the customer wants CarPlay, install the unit's mirroring app (ZLink, AutoKit, TLink...) from the maker.");
        } else {
            add("ok", "Phone mirroring app: " + join(carplay), "Present.");
        }
        if (!needWhitelist.isEmpty()) {
            add("fix", "CarPlay app can be killed: " + join(needWhitelist),
                "Android battery saving can close it after ignition-off, so CarPlay won't reconnect. Optimizer (v2) whitelists it; by hand: Settings > Apps > (app) > Battery > Unrestricted.");
        }
        // The count covers user apps plus mirroring system apps, the same set listed in the
        // report.
        if (list.length() > 40) {
            add("check", list.length() + " extra apps installed",
                "Lots of apps on a car unit eat memory; remove what the customer doesn't use.");
        }
        return new JSONObject().put("installed", list).put("count", list.length());
    }

    // ---------- what Fix can do ----------

    private JSONObject access() throws Exception {
        JSONObject o = new JSONObject();
        // The loop checks every path without stopping. Any one existing file sets found.
        String[] paths = {"/system/xbin/su", "/system/bin/su", "/sbin/su", "/su/bin/su", "/system/sbin/su", "/vendor/bin/su"};
        boolean found = false;
        for (String p : paths) if (new File(p).exists()) { found = true; }
        o.put("root_su_present", found);
        // Because of short-circuit evaluation, Fixer.hasRoot() is called only when an su binary
        // was found.
        boolean rootUsable = found && Fixer.hasRoot();
        o.put("root_usable_by_apps", rootUsable);

        // The service property is preferred. The persist property is read only when the service
        // one is empty.
        String port = prop(prop("service.adb.tcp.port").isEmpty() ? "persist.adb.tcp.port" : "service.adb.tcp.port");
        o.put("adb_wifi_port", port);
        o.put("adb_enabled", "1".equals(Settings.Global.getString(ctx.getContentResolver(), "adb_enabled")));

        String mode;
        // Checked in order: usable root first, then a port that is set and not "-1" or "0", and
        // standard access otherwise.
        if (rootUsable) mode = "root is available (deep settings possible)";
        else if (!port.isEmpty() && !"-1".equals(port) && !"0".equals(port)) mode = "wireless debugging is on (laptop mode possible)";
        else mode = "standard app access only";
        o.put("optimizer_access", mode);
        // Always adds one info finding, so every report states the access mode.
        add("info", "Optimizer access: " + mode,
            rootUsable ? "v2 can change deep settings (with backup)." : "Fix it will guide you screen by screen (no root needed).");
        return o;
    }

    // ---------- helpers ----------

    // RAM the kernel manages: sum of "present" pages in /proc/zoneinfo (4 KB pages), rounded to a chip size.
    private long zonePagesMb() {
        // Adds the "present" counts from every zone block. Lines that fail to parse are skipped
        // rather than aborting the sum.
        long pages = 0;
        for (String line : file("/proc/zoneinfo").split("\\n")) {
            String t = line.trim();
            if (t.startsWith("present ")) {
                try { pages += Long.parseLong(t.substring(8).trim()); } catch (Exception ignored) {}
            }
        }
        // Pages are converted at 4 KB each. For example, 500000 pages is 1953 MB, which rounds to
        // 2048. No pages gives -1.
        return pages > 0 ? roundChip(pages * 4 / 1024) : -1;
    }

    private static String realAndroid() {
        // Maps the SDK level to its public release name, so a spoofed RELEASE string can be
        // compared against it. Unlisted levels give "", which callers treat as unknown.
        switch (Build.VERSION.SDK_INT) {
            case 31: return "12";
            case 32: return "12L";
            case 33: return "13";
            case 34: return "14";
            case 35: return "15";
            case 30: return "11";
            case 29: return "10";
            case 28: return "9";
            case 27: return "8.1";
            case 26: return "8.0";
            case 25: return "7.1";
            case 24: return "7.0";
            case 23: return "6.0";
            case 22: return "5.1";
            case 21: return "5.0";
            case 19: return "4.4";
            default: return "";
        }
    }

    // Total RAM from /proc/meminfo, rounded to a chip size.
    private long memTotalMb() {
        try {
            // MemTotal is in kB. For example, "MemTotal: 1953000 kB" is 1907 MB, which rounds to
            // 2048.
            for (String line : file("/proc/meminfo").split("\\n")) {
                if (line.startsWith("MemTotal:")) {
                    return roundChip(Long.parseLong(line.replaceAll("[^0-9]", "")) / 1024);
                }
            }
        } catch (Exception ignored) {}
        // -1 means unknown. A missing line or a parse error both end here.
        return -1;
    }

    // Real eMMC/flash size in MB.
    private long diskMb() {
        try {
            // This file counts 512-byte sectors, so dividing by 2048 gives MB. For example,
            // 15269888 sectors is 7456 MB, which rounds to 8192.
            String sectors = file("/sys/block/mmcblk0/size").trim();
            if (!sectors.isEmpty()) return roundChip(Long.parseLong(sectors) / 2048);
        } catch (Exception ignored) {}
        // Fallback when the sysfs size is missing or unparsable.
        for (String line : file("/proc/partitions").split("\\n")) {
            String[] parts = line.trim().split("\\s+");
            // Rows have four columns: major, minor, size in 1 KB blocks, and name. Only the whole
            // mmcblk0 device is used, not its partitions.
            if (parts.length == 4 && parts[3].equals("mmcblk0")) {
                try {
                    return roundChip(Long.parseLong(parts[2]) / 1024);
                } catch (Exception ignored) {}
            }
        }
        return -1;
    }

    // Rounds up to the next common chip size; larger values stay as they are.
    private static long roundChip(long mb) {
        // Zero or negative input maps to -1, matching the unknown value used by the callers.
        if (mb <= 0) return -1;
        long[] tiers = {512, 1024, 1536, 2048, 3072, 4096, 6144, 8192, 12288, 16384,
                32768, 65536, 131072, 262144};
        for (long t : tiers) {
            // Returns the first tier that is at least mb. For example, 1900 gives 2048 and 3000
            // gives 3072. Values above 262144 are returned unchanged.
            if (mb <= t) return t;
        }
        return mb;
    }

    /**
     * Appends in call order. That order is both the JSON order and the HTML display order.
     */
    private void add(String level, String title, String advice) {
        findings.add(new String[]{level, title, advice});
    }

    /**
     * Any parse failure, including "" or null, returns the supplied default.
     */
    private static double num(String s, double dflt) {
        try { return Double.parseDouble(s); } catch (Exception e) { return dflt; }
    }

    /**
     * Comma-separated list with no leading separator. An empty list gives "".
     */
    private static String join(List<String> l) {
        StringBuilder b = new StringBuilder();
        for (String s : l) { if (b.length() > 0) b.append(", "); b.append(s); }
        return b.toString();
    }

    private static String nz(String s) { return s == null ? "" : s; }

    /**
     * Lowercase hex of the SHA-256 digest. On any failure it returns the fixed fallback string
     * instead of throwing.
     */
    private static String sha(String in) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            StringBuilder out = new StringBuilder();
            // "%02x" keeps leading zeros, so every byte gives two characters and the result is
            // always 64 long.
            for (byte b : md.digest(in.getBytes("UTF-8"))) out.append(String.format("%02x", b));
            return out.toString();
        } catch (Exception e) { return "000000"; }
    }

    // ---------- HTML report ----------

    public String html() {
        // Reads only what run() stored. Missing sections come back null from optJSONObject and
        // their blocks are skipped.
        StringBuilder h = new StringBuilder();
        JSONObject device = report.optJSONObject("device");
        JSONObject hw = report.optJSONObject("hardware");
        // Inline CSS classes named after the finding levels (fix, check, ok, info) colour each
        // finding block.
        h.append("<!doctype html><meta charset=utf-8><meta name=viewport content='width=device-width,initial-scale=1'><title>Radio Check ").append(esc(model)).append("</title>")
         .append("<style>body{font:15px system-ui,sans-serif;max-width:820px;margin:20px auto;padding:0 16px;color:#1d1d1f}")
         .append("h1{font-size:22px}table{border-collapse:collapse;width:100%}td{padding:4px 8px;border-bottom:1px solid #ddd;vertical-align:top}")
         .append(".fix{color:#b3261e}.check{color:#9a6700}.ok{color:#1a7f37}.info{color:#555}.f{margin:8px 0;padding:8px 10px;border-left:4px solid currentColor;background:#f6f6f6}</style>")
         .append("<h1>Radio Check: ").append(esc(device == null ? "" : device.optString("manufacturer") + " " + device.optString("model"))).append("</h1>")
         .append("<p>").append(esc(report.optString("scanned_at"))).append(" · unit ").append(esc(unitId)).append(" · read-only scan, nothing was changed</p>");

        h.append("<h2>What we found</h2>");
        // The level string doubles as a CSS class, so it picks up the matching colour rule. Title
        // and advice are escaped.
        for (String[] f : findings) {
            h.append("<div class='f ").append(f[0]).append("'><b>").append(esc(f[0].toUpperCase(Locale.US))).append(": ").append(esc(f[1])).append("</b><br><span style=color:#333>").append(esc(f[2])).append("</span></div>");
        }

        h.append("<h2>The unit</h2><table>");
        row(h, "Platform", platform);
        if (device != null) {
            // Shows the SDK-derived version, adding "(claims X)" when the advertised release does
            // not start with it. For example, "9 (claims 10)". With no derived version, the raw
            // release is shown.
            row(h, "Android", device.optString("android_real").isEmpty() ? device.optString("android") :
                    device.optString("android_real") + (device.optString("android").startsWith(device.optString("android_real")) ? "" : " (claims " + device.optString("android") + ")"));
            row(h, "Firmware", device.optString("build_display"));
            row(h, "Build date", device.optString("build_date"));
        }
        if (hw != null) {
            // Repeats the 30% rule against ram_mb, which may be the kernel or the advertised
            // value, to decide whether to append the claimed figure.
            row(h, "RAM", hw.optLong("ram_mb") + " MB real" + (hw.optLong("ram_claimed_mb") > hw.optLong("ram_mb") * 13 / 10 ? " (claims " + hw.optLong("ram_claimed_mb") + ")" : "") + ", " + hw.optLong("ram_free_mb") + " free");
            row(h, "Storage", hw.optLong("storage_mb") + " MB (" + hw.optLong("storage_free_mb") + " free)");
            row(h, "CPU", hw.optInt("cpu_cores") + " cores, " + hw.optString("cpu_max_mhz") + " MHz");
            row(h, "Screen", hw.optString("screen") + " @ " + hw.optInt("dpi") + " dpi");
        }
        h.append("</table>");

        // Shows the "guess" string if present. A camera section holding only an error has no
        // guess, so it shows the not-found text.
        JSONObject cam = report.optJSONObject("camera");
        if (cam != null) {
            h.append("<h2>Backup camera</h2><p>Setting found: <b>")
             .append(esc(cam.optString("guess").isEmpty() ? "not found (see .json, Camera section)" : cam.optString("guess")))
             .append("</b></p>");
        }

        JSONObject slim = report.optJSONObject("slim_down");
        if (slim != null) {
            // Entries missing "enabled" read as false and get "(already off)". RAM and boot notes
            // are appended only when present.
            JSONArray safe = slim.optJSONArray("safe_to_turn_off");
            h.append("<h2>Slim down: safe to turn off</h2><table>");
            if (safe != null) for (int i = 0; i < safe.length(); i++) {
                JSONObject x = safe.optJSONObject(i);
                row(h, x.optString("name") + (x.optBoolean("enabled") ? "" : " (already off)"),
                        x.optString("why") + (x.optLong("ram_mb") > 0 ? " · using " + x.optLong("ram_mb") + " MB" : "")
                                + (x.optBoolean("starts_at_boot") ? " · starts at power-on" : ""));
            }
            h.append("</table>");
            // This sub-table is printed only when the array exists and is non-empty.
            JSONArray ask = slim.optJSONArray("ask_forge");
            if (ask != null && ask.length() > 0) {
                h.append("<h3>Unknown apps running (Forge will classify)</h3><table>");
                for (int i = 0; i < ask.length(); i++) {
                    JSONObject x = ask.optJSONObject(i);
                    row(h, x.optString("name"), x.optString("package")
                            + (x.optLong("ram_mb") > 0 ? " · " + x.optLong("ram_mb") + " MB" : "")
                            + (x.optBoolean("starts_at_boot") ? " · starts at power-on" : ""));
                }
                h.append("</table>");
            }
        }

        // Points readers to the JSON, which holds the sections not rendered here.
        h.append("<p style=color:#777>Full data (all settings, apps, system properties) is in the matching .json file.</p>");
        return h.toString();
    }

    /**
     * Both cells are escaped, so callers can pass raw report strings.
     */
    private static void row(StringBuilder h, String k, String v) {
        h.append("<tr><td>").append(esc(k)).append("</td><td>").append(esc(v)).append("</td></tr>");
    }

    /**
     * Replaces "&" first so the entities added for "<" and ">" are not escaped a second time. Null
     * becomes "".
     */
    private static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
