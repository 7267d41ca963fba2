/*
 * Static helpers for a TV home screen that probe the device and return results as JSON strings,
 * Intents or bytes. settings() maps a module id to candidate Settings actions and resolves the
 * first one present, and settingsList() runs it over each id in SETTINGS to report what exists.
 * Other methods read connectivity, storage, secure-setting flags, usage stats and the TvProvider
 * Watch Next table, and mostly turn failures into empty, false or null results. A last group reads
 * files from Tornelin's share provider and builds intents to launch it, with readAll as the capped
 * reader behind readUri and retroFile.
 */
package com.tornelin.home;

import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.tv.TvContract.WatchNextPrograms;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Sys {

    static final String RETRO = "com.tornelin.tv"; // the Tornelin app package

    /**
     * The class holds only static members, so it is never instantiated.
     */
    private Sys() {}

    // Settings module ids understood by settings().
    static final String[] SETTINGS = {"all", "network", "remotes", "display", "apps", "storage",
            "date", "screensaver", "accessibility", "about", "accounts", "privacy", "language",
            "keyboard", "developer", "home", "notifications", "usage"};

    // Best present Settings screen for a module id on this device; null when none exist.
    static Intent settings(Context ctx, String id) {
        String[] actions;
        // A null id becomes the empty string, because a string switch throws on null; it then
        // falls to default and returns null.
        switch (id != null ? id : "") {
            case "all": actions = new String[]{Settings.ACTION_SETTINGS}; break;
            // Each case lists actions in preference order and the loop below takes the first that
            // resolves, so network tries Wi-Fi settings before wireless settings.
            case "network": actions = new String[]{Settings.ACTION_WIFI_SETTINGS, Settings.ACTION_WIRELESS_SETTINGS}; break;
            // remotes tries an input-connection action first and falls back to Bluetooth settings
            // where that action has no handler.
            case "remotes": actions = new String[]{"com.google.android.intent.action.CONNECT_INPUT", Settings.ACTION_BLUETOOTH_SETTINGS}; break;
            case "display": actions = new String[]{Settings.ACTION_DISPLAY_SETTINGS, Settings.ACTION_SOUND_SETTINGS}; break;
            case "apps": actions = new String[]{Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS, Settings.ACTION_APPLICATION_SETTINGS}; break;
            case "storage": actions = new String[]{Settings.ACTION_INTERNAL_STORAGE_SETTINGS}; break;
            case "date": actions = new String[]{Settings.ACTION_DATE_SETTINGS}; break;
            case "screensaver": actions = new String[]{Settings.ACTION_DREAM_SETTINGS}; break;
            case "accessibility": actions = new String[]{Settings.ACTION_ACCESSIBILITY_SETTINGS}; break;
            case "about": actions = new String[]{Settings.ACTION_DEVICE_INFO_SETTINGS}; break;
            case "accounts": actions = new String[]{Settings.ACTION_SYNC_SETTINGS, Settings.ACTION_ADD_ACCOUNT}; break;
            case "privacy": actions = new String[]{Settings.ACTION_PRIVACY_SETTINGS}; break;
            case "language": actions = new String[]{Settings.ACTION_LOCALE_SETTINGS}; break;
            case "keyboard": actions = new String[]{Settings.ACTION_INPUT_METHOD_SETTINGS}; break;
            case "developer": actions = new String[]{Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS}; break;
            case "home": actions = new String[]{Settings.ACTION_HOME_SETTINGS}; break;
            case "notifications": actions = new String[]{Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS}; break;
            case "usage": actions = new String[]{Settings.ACTION_USAGE_ACCESS_SETTINGS}; break;
            default: return null;
        }
        PackageManager pm = ctx.getPackageManager();
        for (String action : actions) {
            Intent probe = new Intent(action);
            // MATCH_DEFAULT_ONLY keeps only activities that accept the DEFAULT category an
            // implicit start carries, so any hit can be launched.
            List<ResolveInfo> hits = pm.queryIntentActivities(probe, PackageManager.MATCH_DEFAULT_ONLY);
            if (hits.isEmpty()) continue;
            // The first resolver is the fallback; if the TV Settings package is among the hits it
            // wins over any other app answering the same action.
            ResolveInfo best = hits.get(0);
            for (ResolveInfo h : hits)
                if ("com.android.tv.settings".equals(h.activityInfo.packageName)) { best = h; break; }
            // Pinning the explicit component avoids a chooser, and NEW_TASK lets the intent start
            // from a non-Activity context.
            return probe.setComponent(new ComponentName(best.activityInfo.packageName, best.activityInfo.name))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Reached when every candidate action had zero hits.
        return null;
    }

    // JSON array of the settings ids this device actually has.
    static String settingsList(Context ctx) {
        JSONArray out = new JSONArray();
        // Each id costs one package-manager query per candidate action, and the output keeps the
        // order of SETTINGS.
        for (String id : SETTINGS) if (settings(ctx, id) != null) out.put(id);
        return out.toString();
    }

    static JSONObject network(Context ctx) throws Exception {
        // Defaults go in first, so every early return still reports type none and online false.
        JSONObject o = new JSONObject().put("type", "none").put("online", false);
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return o;
        Network net = cm.getActiveNetwork();
        NetworkCapabilities nc = net == null ? null : cm.getNetworkCapabilities(net);
        if (nc == null) return o;
        // Ethernet is tested before Wi-Fi, so a network reporting both transports is labelled
        // ethernet.
        o.put("type", nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "ethernet"
                : (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi" : "other"));
        // VALIDATED means the system's connectivity check passed, so a connected network without
        // internet access reports online false.
        o.put("online", nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
        if ("wifi".equals(o.getString("type"))) {
            try {
                // Wi-Fi details are best-effort: any failure here keeps type and online and just
                // omits bars and name.
                WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo i = wm.getConnectionInfo();
                // RSSI is bucketed into four levels, 0 to 3.
                o.put("bars", WifiManager.calculateSignalLevel(i.getRssi(), 4));
                String ssid = i.getSSID();
                // A name hidden from the app comes back as a placeholder containing unknown ssid
                // and is skipped; real names lose their wrapping quotes, so "Home" becomes Home.
                if (ssid != null && !ssid.contains("unknown ssid")) o.put("name", ssid.replace("\"", ""));
            } catch (Exception ignored) {}
        }
        return o;
    }

    static JSONObject storage() throws Exception {
        // Measures the partition holding the data directory; free is the bytes available to apps.
        StatFs s = new StatFs(Environment.getDataDirectory().getPath());
        return new JSONObject().put("free", s.getAvailableBytes()).put("total", s.getTotalBytes());
    }

    static boolean isDefaultHome(Context ctx) {
        Intent probe = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // With no default home chosen, resolution can return the system chooser, whose package
        // differs, so the result is false.
        ResolveInfo r = ctx.getPackageManager().resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY);
        return r != null && r.activityInfo != null
                && ctx.getPackageName().equals(r.activityInfo.packageName);
    }

    static boolean notifAccess(Context ctx) {
        // The setting lists enabled listener components joined by colons, and a substring match on
        // the package name detects this app.
        String flat = Settings.Secure.getString(ctx.getContentResolver(), "enabled_notification_listeners");
        return flat != null && flat.contains(ctx.getPackageName());
    }

    static boolean keeperOn(Context ctx) {
        String flat = Settings.Secure.getString(ctx.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // The trailing slash matches the package part of a flattened package/class entry in the
        // colon-joined list.
        return flat != null && flat.contains(ctx.getPackageName() + "/");
    }

    // PACKAGE_USAGE_STATS appops check.
    static boolean usageAccess(Context ctx) {
        AppOpsManager ao = (AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE);
        if (ao == null) return false;
        // Only MODE_ALLOWED counts, so default or ignored modes read as no access; checkOpNoThrow
        // reports the mode without throwing.
        return ao.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), ctx.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    static String screensaver(Context ctx) { // the active dream, a flattened ComponentName
        String a = Settings.Secure.getString(ctx.getContentResolver(), "screensaver_components");
        // An unset setting comes back null and is turned into an empty string.
        return a == null ? "" : a;
    }

    // Most-recently-used apps (UsageStats), newest first. Needs the PACKAGE_USAGE_STATS grant;
    // until then reports empty.
    static String recent(Context ctx) {
        JSONArray out = new JSONArray();
        // Without the grant it returns [] before touching the usage service.
        if (!usageAccess(ctx)) return out.toString();
        try {
            UsageStatsManager usm = (UsageStatsManager) ctx.getSystemService(Context.USAGE_STATS_SERVICE);
            // The window ends now and starts 21 days back: 21 × 24 × 3600 × 1000 = 1,814,400,000
            // ms.
            long end = System.currentTimeMillis();
            // One entry per package, its buckets (a day, a week...) summed, so the time
            // threshold and the order use the app's whole use in the window.
            List<UsageStats> stats = new ArrayList<>(usm.queryAndAggregateUsageStats(
                    end - 21L * 24 * 3600 * 1000, end).values());
            // The map's values are copied into a list so they can be sorted by last use, newest
            // first.
            stats.sort((a, b) -> Long.compare(b.getLastTimeUsed(), a.getLastTimeUsed()));
            for (UsageStats s : stats) {
                // 5000 ms means under five seconds of total foreground time in the window.
                if (s.getTotalTimeInForeground() < 5000) continue; // never / barely opened
                out.put(new JSONObject().put("pkg", s.getPackageName()).put("at", s.getLastTimeUsed()));
                // The cap of 40 counts only entries that passed the filter.
                if (out.length() >= 40) break;
            }
        } catch (Exception ignored) {}
        // A failure midway keeps the entries already added.
        return out.toString();
    }

    // Watch Next programs from the TvProvider, most recent first, as JSON.
    static String watchNext(Context ctx) {
        JSONObject out = new JSONObject();
        try {
            JSONArray items = new JSONArray();
            // The column order fixes the indices read below, 0 for _ID through 12 for the type, so
            // both must change together.
            String[] cols = {
                    WatchNextPrograms._ID, WatchNextPrograms.COLUMN_PACKAGE_NAME,
                    WatchNextPrograms.COLUMN_TITLE, WatchNextPrograms.COLUMN_EPISODE_TITLE,
                    WatchNextPrograms.COLUMN_SEASON_DISPLAY_NUMBER,
                    WatchNextPrograms.COLUMN_EPISODE_DISPLAY_NUMBER,
                    WatchNextPrograms.COLUMN_POSTER_ART_URI, WatchNextPrograms.COLUMN_THUMBNAIL_URI,
                    WatchNextPrograms.COLUMN_INTENT_URI,
                    WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS,
                    WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS,
                    WatchNextPrograms.COLUMN_DURATION_MILLIS,
                    WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE };
            // The provider sorts by last engagement, newest first, and the loop stops after 30
            // rows.
            try (Cursor c = ctx.getContentResolver().query(WatchNextPrograms.CONTENT_URI, cols,
                    null, null, WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS + " DESC")) {
                // A null cursor leaves items empty and still reports ok true.
                while (c != null && c.moveToNext() && items.length() < 30) {
                    items.put(new JSONObject()
                            .put("id", c.getLong(0))
                            .put("pkg", str(c, 1)).put("title", str(c, 2))
                            .put("episode", str(c, 3)).put("season", str(c, 4))
                            .put("number", str(c, 5)).put("poster", str(c, 6))
                            .put("thumb", str(c, 7)).put("intent", str(c, 8))
                            .put("at", c.getLong(9)).put("pos", c.getLong(10))
                            .put("dur", c.getLong(11)).put("kind", c.getInt(12)));
                }
            }
            out.put("ok", true).put("items", items);
        } catch (Throwable e) {
            // Catching Throwable turns a missing provider or a permission error into ok false;
            // String.valueOf turns a null message into the text null.
            try { out.put("ok", false).put("error", String.valueOf(e.getMessage())); }
            catch (Exception ignored) {}
        }
        return out.toString();
    }

    private static String str(Cursor c, int i) {
        // Null cells become empty strings, so every text field is present in the JSON.
        return c.isNull(i) ? "" : (c.getString(i) == null ? "" : c.getString(i));
    }

    // Relaunch a Watch Next row: parse its stored intent URI, clear the selector and force NEW_TASK.
    // parseUri drops the URI-grant flags; a row naming one of Home's own components is refused,
    // as Home would start it with its own identity.
    static Intent watchNextIntent(Context ctx, String intentUri) {
        try {
            // URI_INTENT_SCHEME parses intent: URIs; a malformed string throws and the catch
            // returns null.
            Intent it = Intent.parseUri(intentUri, Intent.URI_INTENT_SCHEME);
            if (it.getComponent() != null
                    && ctx.getPackageName().equals(it.getComponent().getPackageName())) return null;
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // With the selector cleared, the launch matches the parsed intent itself and not a
            // second intent carried inside it.
            it.setSelector(null);
            return it;
        } catch (Exception e) { return null; }
    }

    // Bytes of a content:// / android.resource:// URI, capped at 8 MiB. Null on anything else.
    static byte[] readUri(Context ctx, String uri) {
        Uri u = Uri.parse(uri);
        String scheme = u.getScheme();
        // Only content and android.resource pass; file, http and any other scheme return null
        // before any I/O.
        if (!"content".equals(scheme) && !"android.resource".equals(scheme)) return null;
        try (InputStream in = ctx.getContentResolver().openInputStream(u)) {
            // 8 × 1024 × 1024 = 8,388,608 bytes; readAll throws once the total passes it, and the
            // catch turns that into null.
            return in == null ? null : readAll(in, 8 * 1024 * 1024);
        } catch (Exception e) { return null; }
    }

    // ---------- cross-app: drive Tornelin to a channel or an app section ----------

    static String retroVersion(Context ctx) {
        // getPackageInfo throws when the package is absent, which becomes null.
        try { return ctx.getPackageManager().getPackageInfo(RETRO, 0).versionName; }
        catch (Exception e) { return null; }
    }

    // Tornelin's shared-file provider.
    private static final String RETRO_SHARE = "content://com.tornelin.tv.share/";

    // single file name going into a URI, nothing that could escape it.
    static String retroFile(Context ctx, String name) {
        // Only lowercase ASCII letters pass, so abc is read as abc.json while ../x or an empty
        // name is refused before any URI is built.
        if (!name.matches("[a-z]+")) return null;
        try (InputStream in = ctx.getContentResolver().openInputStream(Uri.parse(RETRO_SHARE + name + ".json"))) {
            if (in == null) return null;
            // The cap here is 48 MiB, 50,331,648 bytes, and the text is decoded as UTF-8.
            return new String(readAll(in, 48 * 1024 * 1024), StandardCharsets.UTF_8);
        } catch (Exception e) { return null; }
    }

    // Launch Tornelin, optionally tuned to a channel id and/or opened at a section;
    // null when it can't be resolved.
    static Intent watch(Context ctx, String id, String genre) {
        // The explicit class name targets Tornelin's MainActivity directly, with no intent filter
        // lookup.
        Intent it = new Intent(Intent.ACTION_MAIN).setClassName(RETRO, "com.tornelin.tv.MainActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A null or empty value adds no extra at all.
        if (id != null && !id.isEmpty()) it.putExtra("rc.tune", id);
        if (genre != null && !genre.isEmpty()) it.putExtra("rc.open", genre);
        // Null when Tornelin or that activity is not installed.
        return it.resolveActivity(ctx.getPackageManager()) != null ? it : null;
    }

    static byte[] readAll(InputStream in, int cap) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] buf = new byte[65536]; int n;
        // Reads 64 KiB chunks until read returns -1 and checks the size after each write, so with
        // an 8 MiB cap a 9 MiB stream throws after the chunk that crosses the limit and the result
        // never exceeds the cap.
        while ((n = in.read(buf)) > 0) { o.write(buf, 0, n); if (o.size() > cap) throw new Exception("too big"); }
        return o.toByteArray();
    }

    /**
     * Compares with the running platform's API level, so atLeast(26) is true on API 26 and above.
     */
    static boolean atLeast(int api) { return Build.VERSION.SDK_INT >= api; }
}
