/*
 * The app's one screen, built in code because R has no layout or view id. On open it runs the
 * read-only scan, shows html() in a WebView and saves the report as NAME.json and NAME.html in the
 * app's external files folder. Fix runs Fixer.apply() and keeps its report among the app's files,
 * which Undo reads back for Fixer.undo(). The scan and both buttons work off the UI thread, since
 * they shell out and su can block; the status line shows where files went, the logs, or the error.
 */
package com.daltefen.radiocheck;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    static final String WORKING = "Working...";
    /** Fixer.apply()'s report, kept in getFilesDir() for Undo. */
    static final String KEPT = "fix_report.json";

    TextView status;
    WebView page;

    interface Job { String run() throws Exception; }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        LinearLayout buttons = new LinearLayout(this);
        buttons.addView(button("Fix", this::fix));
        buttons.addView(button("Undo", this::undo));
        status = new TextView(this);
        page = new WebView(this);
        screen.addView(buttons);
        screen.addView(status);
        screen.addView(page, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(screen);
        work(this::scan);
    }

    private Button button(String text, Job job) {
        Button b = new Button(this);
        b.setText(text);
        b.setOnClickListener(v -> work(job));
        return b;
    }

    /** Runs the job on its own thread and puts what it returns, or its error, in the status line. */
    private void work(Job job) {
        status.setText(WORKING);
        new Thread(() -> {
            String text;
            try { text = job.run(); } catch (Exception e) { text = "Error: " + e; }
            String shown = text;
            runOnUiThread(() -> status.setText(shown));
        }).start();
    }

    private String scan() throws Exception {
        Scanner s = new Scanner(this);
        Exception failed = null;
        try { s.run(); } catch (Exception e) { failed = e; }
        // The page shows whether or not run() finished; html() renders what it stored.
        String html = s.html();
        runOnUiThread(() -> page.loadDataWithBaseURL(null, html, "text/html", "utf-8", null));
        if (failed != null) return "Scan failed: " + failed;
        String name = "radiocheck_" + s.model + "_" + s.unitId;
        File json = new File(getExternalFilesDir(null), name + ".json");
        write(json, s.report.toString(2));
        write(new File(json.getParentFile(), name + ".html"), html);
        return "Report saved: " + json + " and " + name + ".html";
    }

    private String fix() throws Exception {
        JSONObject report = Fixer.apply();
        write(new File(getFilesDir(), KEPT), report.toString());
        JSONArray log = report.getJSONArray("log");
        StringBuilder b = new StringBuilder("Fix done:");
        for (int i = 0; i < log.length(); i++) b.append('\n').append(log.getString(i));
        return b.toString();
    }

    private String undo() throws Exception {
        // With no Fix kept yet the read fails, and the error shows in the status line.
        FileInputStream in = new FileInputStream(new File(getFilesDir(), KEPT));
        byte[] saved = new byte[(int) in.getChannel().size()];
        try { new DataInputStream(in).readFully(saved); } finally { in.close(); }
        StringBuilder b = new StringBuilder("Undo done:");
        for (String l : Fixer.undo(new JSONObject(new String(saved, "UTF-8")))) b.append('\n').append(l);
        return b.toString();
    }

    private static void write(File f, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        try { out.write(text.getBytes("UTF-8")); } finally { out.close(); }
    }
}
