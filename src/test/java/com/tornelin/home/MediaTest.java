/*
 * Checks the media rows the bridge serves. These are recently used apps from usage stats, Continue
 * Watching rows from the TV provider, live TV data from the stubbed Tornelin app, and a guide
 * fetched from a local update server with 304 handling.
 */
package com.tornelin.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.usage.UsageStatsManager;
import android.content.ContentValues;
import android.content.Intent;
import android.media.tv.TvContract.WatchNextPrograms;
import android.net.Uri;
import android.os.Process;
import android.webkit.WebResourceResponse;

import com.tornelin.stubs.Tornelin;
import com.tornelin.stubs.TvProvider;
import com.tornelin.stubs.UpdateServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test public void recentListsAppsNewestFirstOnlyWithUsageAccess() throws Exception {
        Started s = new Started();
        // Without usage access the list is empty.
        assertEquals("[]", s.bridge.recent());

        // Grants usage access to this app's uid and package.
        shadowOf(s.activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), s.activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        long now = System.currentTimeMillis();
        UsageStatsManager usm = s.activity.getSystemService(UsageStatsManager.class);
        // one bucket a day: an app used on two days is listed once, by its total and latest use
        String[][] used = {{"com.example.old", "60000", "3"}, {"com.example.new", "60000", "2000"}, {"com.example.new", "60000", "1"},
                {"com.example.glimpse", "2000", "0"}, {"com.example.daily", "3000", "2000"}, {"com.example.daily", "3000", "2"}};
        for (String[] u : used) {
            // Minutes are turned into milliseconds before the current time.
            long at = now - Long.parseLong(u[2]) * 60_000;
            shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_BEST, UsageStatsBuilder.newBuilder()
                    .setPackageName(u[0]).setTotalTimeInForeground(Long.parseLong(u[1]))
                    .setFirstTimeStamp(at - 3_600_000).setLastTimeStamp(at).setLastTimeUsed(at).build());
        }
        JSONArray recent = new JSONArray(s.bridge.recent());
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < recent.length(); i++) order.append(recent.getJSONObject(i).getString("pkg")).append(' ');
        assertEquals("com.example.new com.example.daily com.example.old ", order.toString());
    }

    @Test public void continueWatchingRowsOpenAndShowTheirPoster() throws Exception {
        TvProvider.install();
        Intent play = new Intent("com.example.films.PLAY").setPackage("com.example.films");
        for (int i = 1; i <= 2; i++) {
            ContentValues row = new ContentValues();
            row.put(WatchNextPrograms.COLUMN_PACKAGE_NAME, "com.example.films");
            row.put(WatchNextPrograms.COLUMN_TITLE, "Film " + i);
            row.put(WatchNextPrograms.COLUMN_POSTER_ART_URI, "content://com.example.films/poster" + i);
            row.put(WatchNextPrograms.COLUMN_INTENT_URI, play.toUri(Intent.URI_INTENT_SCHEME));
            // Film 2 has the later engagement time, so it comes first.
            row.put(WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS, i * 1000L);
            row.put(WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS, 60_000L);
            row.put(WatchNextPrograms.COLUMN_DURATION_MILLIS, 120_000L);
            row.put(WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE, WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE);
            RuntimeEnvironment.getApplication().getContentResolver().insert(WatchNextPrograms.CONTENT_URI, row);
        }
        Started s = new Started();
        JSONObject next = new JSONObject(s.bridge.watchNext());
        assertTrue(next.getBoolean("ok"));
        JSONObject first = next.getJSONArray("items").getJSONObject(0);
        assertEquals("Film 2", first.getString("title"));
        assertEquals(120_000, first.getLong("dur"));

        // The stored intent URI is parsed and started.
        assertTrue(s.bridge.openIntent(first.getString("intent")));
        Started.idle();
        assertEquals("com.example.films.PLAY", shadowOf(s.activity).getNextStartedActivity().getAction());

        byte[] poster = {1, 2, 3};
        // Gives the poster URI some content, so the /uri route can read it.
        shadowOf(s.activity.getContentResolver()).registerInputStreamSupplier(
                Uri.parse(first.getString("poster")), () -> new ByteArrayInputStream(poster));
        // Calls serve directly with the poster URI encoded into the query.
        WebResourceResponse r = ((Web.Client) s.page.getWebViewClient()).serve(Uri.parse(
                "https://appassets.androidplatform.net/uri?u=" + Uri.encode(first.getString("poster"))));
        assertArrayEquals(poster, r.getData().readAllBytes());
    }

    @Test public void tvComesFromTornelin() throws Exception {
        Tornelin.install();
        Started s = new Started();
        // The channels text comes back exactly as it is stored in the stub's files.
        assertEquals(new String(Files.readAllBytes(new File(Tornelin.FILES, "channels.json").toPath())), s.bridge.retro("channels"));
        assertEquals("2.4.0", new JSONObject(s.bridge.info()).getString("retro"));
        // The schedule comes back null.
        assertEquals(null, s.bridge.retro("schedule"));

        assertTrue(s.bridge.watch("c1", ""));
        Started.idle();
        Intent tune = shadowOf(s.activity).getNextStartedActivity();
        assertEquals("com.tornelin.tv.MainActivity", tune.getComponent().getClassName());
        // The channel id is passed in the "rc.tune" extra.
        assertEquals("c1", tune.getStringExtra("rc.tune"));
    }

    @Test public void theGuideIsFetchedIntoTheCacheAndKeptOn304() throws Exception {
        File dir = tmp.newFolder();
        File guide = new File(dir, "guide.json");
        String schedule = "{\"c1\": [{\"at\": \"06:00\", \"title\": \"Morning news\"}]}";
        Files.writeString(guide.toPath(), schedule);
        // The cached copy is dated an hour ago, so the first fetch sends that date.
        guide.setLastModified(System.currentTimeMillis() - 3_600_000);
        try (UpdateServer server = new UpdateServer(dir)) {
            Started s = new Started();
            // The trailing slash is given on purpose; setServer removes it.
            s.bridge.setUpdateServer(server.url() + "/");
            s.bridge.fetchGuide();
            s.await("Home.emit(\"guide\",{\"ok\":true})");
            assertEquals(schedule, s.bridge.cacheRead("epg"));

            // changed on the server but dated before the cached copy: the server answers 304
            Files.writeString(guide.toPath(), "{}");
            guide.setLastModified(System.currentTimeMillis() - 3_600_000);
            // Clears the earlier scripts, so the wait below can only match the second fetch's
            // event.
            s.page.scripts.clear();
            s.bridge.fetchGuide();
            s.await("Home.emit(\"guide\",{\"ok\":true})");
            // After the 304, the cached schedule is still the first one.
            assertEquals(schedule, s.bridge.cacheRead("epg"));
        }
    }
}
