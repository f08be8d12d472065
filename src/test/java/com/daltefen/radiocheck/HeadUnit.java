/* Test helper: runs a shell line against the stand-in head unit (stubs/bin first on PATH). */
package com.daltefen.radiocheck;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

final class HeadUnit {
    private HeadUnit() {}

    /** Output of the line, trimmed; "rm -rf \"$DEVICE_DIR\"" resets the unit to its seed. */
    static String sh(String line) throws Exception {
        Process p = new ProcessBuilder("sh", "-c", line).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        p.waitFor();
        return out.toString("UTF-8").trim();
    }
}
