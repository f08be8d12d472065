/* Test helper: runs a shell line against the stand-in head unit (stubs/bin first on PATH). */
package com.daltefen.radiocheck;

import java.nio.charset.StandardCharsets;

final class HeadUnit {
    private HeadUnit() {}

    /** Output of the line, trimmed; "rm -rf \"$DEVICE_DIR\"" resets the unit to its seed. */
    static String sh(String line) throws Exception {
        Process p = new ProcessBuilder("sh", "-c", line).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out.trim();
    }
}
