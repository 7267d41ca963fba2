/*
 * Checks an update server for a newer build of this app, installs it, and fetches the guide file.
 * check() and install() run one at a time on a single background thread. check() stores the APK
 * address in apk and install() reads it, so install only works after a check has found a newer
 * version. Every state goes through report(), which keeps the last one so that onResume() can send
 * it again. fetchGuide() runs on the caller's thread.
 */
package com.tornelin.home;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

import org.json.JSONObject;

// Self-update from the update server set with setServer (kept in the "home" preferences as
// updateServer; there is no default): <server>/update.json names the newest version and its APK,
// <server>/guide.json is the guide. States reach the page as "update" events.
final class Updater {
    private static final int TIMEOUT_MS = 15_000;
    /**
     * RFC 1123 form in UTC with US names, so the day and month stay in English whatever the device
     * language is.
     */
    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    private final Context ctx;
    private final BiConsumer<String, JSONObject> emit;
    private final SharedPreferences prefs;
    /** network work, one job at a time, off the main thread */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    /** the last state sent, sent again on resume */
    private volatile JSONObject last;
    /** the APK of the newer version the last check found */
    private volatile String apk;

    Updater(Context ctx, BiConsumer<String, JSONObject> emit) {
        this.ctx = ctx;
        this.emit = emit;
        this.prefs = ctx.getSharedPreferences("home", Context.MODE_PRIVATE);
    }

    void onResume() {
        JSONObject l = last;
        if (l != null) emit.accept("update", l);
    }

    void setServer(String url) {
        // Null becomes the empty string, which server() treats as no server. Trailing slashes are
        // removed, so a value ending in "//" loses both and the "/update.json" appended later has
        // a single slash.
        String s = url == null ? "" : url.trim().replaceAll("/+$", "");
        prefs.edit().putString("updateServer", s).apply();
    }

    private String server() {
        String s = prefs.getString("updateServer", "");
        return s.isEmpty() ? null : s;
    }

    /** a forced check always reports; the periodic one reports only a newer version */
    void check(boolean force) {
        io.execute(() -> {
            String server = server();
            // Without a server, only a forced check reports anything. The periodic check stays
            // silent.
            if (server == null) { if (force) report("error", null, "NO UPDATE SERVER"); return; }
            // The update file is read with a 64 KiB limit.
            Http.Result r = Http.get(server + "/update.json", null, TIMEOUT_MS, false, 64 * 1024);
            if (!r.ok()) { if (force) report("error", null, r.failure()); return; }
            try {
                JSONObject u = new JSONObject(r.text);
                long installed = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).getLongVersionCode();
                if (u.getLong("versionCode") > installed) {
                    // The apk value is resolved against r.url. A relative name such as "home.apk"
                    // lands next to update.json, and an absolute address is kept as it is.
                    apk = new URL(new URL(r.url), u.getString("apk")).toString();
                    report("available", u.optString("versionName"), null);
                } else if (force) {
                    report("current", u.optString("versionName"), null);
                }
            } catch (Exception e) {
                if (force) report("error", null, "BAD UPDATE FILE");
            }
        });
    }

    /** downloads the APK into an install session and commits it; InstallReceiver hears the result */
    void install() {
        io.execute(() -> {
            String url = apk;
            // Runs when install is asked for before any check has found a newer version.
            if (url == null) { report("failed", null, "NO UPDATE"); return; }
            report("installing", null, null);
            PackageInstaller pi = ctx.getPackageManager().getPackageInstaller();
            try {
                PackageInstaller.SessionParams p =
                        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                p.setAppPackageName(ctx.getPackageName());
                int id = pi.createSession(p);
                try (PackageInstaller.Session s = pi.openSession(id)) {
                    try (InputStream in = new URL(url).openStream();
                         OutputStream out = s.openWrite("home.apk", 0, -1)) {
                        byte[] buf = new byte[65536];
                        // The loop stops when read returns 0 or -1.
                        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                        // The data is flushed to storage before the session is committed.
                        s.fsync(out);
                    }
                    // The session id serves as the request code, so each session gets its own
                    // PendingIntent. The intent is mutable so the installer can add its result
                    // extras.
                    PendingIntent done = PendingIntent.getBroadcast(ctx, id,
                            new Intent(ctx, InstallReceiver.class),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                    // The installer replies later through InstallReceiver, so the "installing"
                    // state stays until that reply, or until installFailed, updates it.
                    s.commit(done.getIntentSender());
                }
            } catch (Exception e) {
                report("failed", null, String.valueOf(e.getMessage()));
            }
        });
    }

    void installFailed(String reason) {
        report("failed", null, reason);
    }

    /** fetches the guide into f, sending If-Modified-Since when f exists; 304 keeps it */
    boolean fetchGuide(File f) {
        String server = server();
        if (server == null) return false;
        // When a cached copy exists, its modification time is sent in HTTP date form, so the
        // server can answer 304.
        Map<String, String> headers = f.exists() ? Collections.singletonMap("If-Modified-Since",
                HTTP_DATE.format(Instant.ofEpochMilli(f.lastModified())))
                : null;
        Http.Result r = Http.get(server + "/guide.json", headers, TIMEOUT_MS, false, 8 * 1024 * 1024);
        // A 304 counts as success and leaves the cached file untouched.
        if (r.status == 304) return true;
        if (!r.ok() || r.text == null) return false;
        // The file is overwritten completely with the new body as UTF-8.
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(r.text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) { return false; }
    }

    private void report(String state, String version, String error) {
        try {
            // Null values become JSON null, so "version" and "error" are always present in the
            // event.
            JSONObject o = new JSONObject().put("state", state)
                    .put("version", version == null ? JSONObject.NULL : version)
                    .put("error", error == null ? JSONObject.NULL : error);
            // The state is stored before it is sent, so onResume repeats the latest state even if
            // emit throws.
            last = o;
            emit.accept("update", o);
        } catch (Exception ignored) {}
    }
}
