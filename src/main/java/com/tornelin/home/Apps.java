/*
 * Lists the apps that can be launched, builds the intents that open them, show their details or
 * uninstall them, and turns their art into PNG bytes. list() merges two launcher queries into one
 * JSON array of packages and labels. art() caches each PNG in a concurrent map so that requests
 * arriving from other threads can share it. forget() removes an entry so that the next art() call
 * draws it again.
 */
package com.tornelin.home;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

// The launchable apps (TV launcher or launcher entry), the intents that open them and their art.
final class Apps {
    private final Context ctx;
    private final PackageManager pm;
    /** each app's art as PNG, made once; a package change drops its entry */
    private final Map<String, byte[]> art = new ConcurrentHashMap<>();

    Apps(Context ctx) {
        this.ctx = ctx;
        this.pm = ctx.getPackageManager();
    }

    /** [{"id": package, "label": label}], this app left out, sorted by label */
    String list() {
        // Keyed by package, so each app appears once even when several of its activities match.
        // The TV launcher query runs first, so an app found by both queries keeps the label from
        // its TV launcher entry.
        Map<String, String> labels = new TreeMap<>();
        List<ResolveInfo> all = new ArrayList<>(pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER), 0));
        all.addAll(pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0));
        for (ResolveInfo ri : all) {
            String pkg = ri.activityInfo.packageName;
            // Leaves out this app itself and any package already seen, so the first label found
            // for a package is the one kept.
            if (!pkg.equals(ctx.getPackageName()) && !labels.containsKey(pkg))
                labels.put(pkg, String.valueOf(ri.loadLabel(pm)));
        }
        List<Map.Entry<String, String>> sorted = new ArrayList<>(labels.entrySet());
        // Sorts by label ignoring case, so "apple" comes before "Banana". The TreeMap only ordered
        // the entries by package name.
        sorted.sort((a, b) -> a.getValue().compareToIgnoreCase(b.getValue()));
        JSONArray out = new JSONArray();
        try {
            for (Map.Entry<String, String> e : sorted)
                out.put(new JSONObject().put("id", e.getKey()).put("label", e.getValue()));
        } catch (Exception ignored) {}
        return out.toString();
    }

    /** the TV launcher entry, else the launcher entry; null when the app has neither */
    Intent launchIntent(String id) {
        Intent i = pm.getLeanbackLaunchIntentForPackage(id);
        // Falls back to the ordinary launcher entry when the package has no TV launcher entry.
        if (i == null) i = pm.getLaunchIntentForPackage(id);
        // NEW_TASK is added because the intent may be started from a context that is not an
        // activity.
        return i == null ? null : i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    static Intent infoIntent(String id) {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", id, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    static Intent uninstallIntent(String id) {
        return new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", id, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    void forget(String pkg) { art.remove(pkg); }

    /** the app's TV banner, else its icon, as PNG; null when the package is unknown */
    byte[] art(String pkg) {
        // A cached PNG is returned without calling the package manager again.
        byte[] png = art.get(pkg);
        if (png != null) return png;
        try {
            Drawable d = pm.getApplicationBanner(pkg);
            // Apps without a TV banner show their icon instead.
            if (d == null) d = pm.getApplicationIcon(pkg);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap(d).compress(Bitmap.CompressFormat.PNG, 100, out);
            png = out.toByteArray();
            art.put(pkg, png);
            return png;
        } catch (Exception e) { return null; }
    }

    private static Bitmap bitmap(Drawable d) {
        // A bitmap-backed drawable is compressed directly, with no redraw.
        if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null)
            return ((BitmapDrawable) d).getBitmap();
        // Drawables with no intrinsic size report zero or less, so they are drawn at 160 by 160
        // instead.
        int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : 160;
        int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : 160;
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        d.setBounds(0, 0, c.getWidth(), c.getHeight());
        d.draw(c);
        return b;
    }
}
