package com.tornelin.home;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;

// Search targets on this device and the intents that send a query to them.
final class Search {
    private Search() {}

    /** Launchable packages on this device that answer ACTION_SEARCH, as a JSON array, excluding
     *  this app. */
    static String apps(Context ctx) {
        // LinkedHashSet drops a package listed once per search activity while keeping the
        // resolver's order.
        Set<String> out = new LinkedHashSet<>();
        PackageManager pm = ctx.getPackageManager();
        try {
            for (ResolveInfo ri : pm.queryIntentActivities(new Intent(Intent.ACTION_SEARCH), 0)) {
                String pkg = ri.activityInfo.packageName;
                // Only packages that can also be launched count as search apps.
                if (pm.getLeanbackLaunchIntentForPackage(pkg) != null
                        || pm.getLaunchIntentForPackage(pkg) != null) out.add(pkg);
            }
        } catch (Exception ignored) { }
        // Removed after the loop, so this app is excluded even when it answers ACTION_SEARCH and
        // is launchable.
        out.remove(ctx.getPackageName());
        JSONArray a = new JSONArray();
        for (String p : out) a.put(p);
        return a.toString();
    }

    /** Intent that sends the query to the target, or null if nothing resolves it.
     *  "play" searches the Play Store, "web" uses a web search; anything else is a package name. */
    static Intent intent(Context ctx, String target, String query) {
        PackageManager pm = ctx.getPackageManager();
        // A null query is sent as an empty one; surrounding whitespace is dropped.
        String q = query == null ? "" : query.trim();
        Intent i;
        if ("play".equals(target)) {
            // Uri.encode escapes the query, e.g. "a & b" becomes "a%20%26%20b", so it can't add
            // URL parameters.
            i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=" + Uri.encode(q) + "&c=apps"));
        } else if ("web".equals(target)) {
            i = new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, q);
        } else {
            i = new Intent(Intent.ACTION_SEARCH).setPackage(target)
                .putExtra(SearchManager.QUERY, q);
            // A YouTube app that doesn't answer ACTION_SEARCH gets a results URL instead.
            if (i.resolveActivity(pm) == null && target != null && target.contains("youtube"))
                i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.youtube.com/results?search_query=" + Uri.encode(q))).setPackage(target);
        }
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Returns null rather than an intent that would throw ActivityNotFoundException when
        // started.
        return i.resolveActivity(pm) != null ? i : null;
    }
}
