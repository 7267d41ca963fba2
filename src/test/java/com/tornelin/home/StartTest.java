/*
 * Robolectric tests that start Home through the HOME intent with Started and then drive its RCHome
 * bridge the way the page would. Results come either from bridge return values or from scripts
 * that Java sent the page, which RecordingWebView records and Started.await polls for. The tests
 * cover the page URL and info JSON, the launchable-app list and launch, an offered update whose
 * install fails, the once-per-boot start flag, and the periodic update check that is repeated on
 * resume.
 */
package com.tornelin.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.tornelin.stubs.Device;
import com.tornelin.stubs.UpdateServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test public void homeIntentStartsThePageWithItsBridge() throws Exception {
        Started s = new Started();
        assertEquals(HomeActivity.class.getName(), s.activity.getComponentName().getClassName());
        assertNotNull(s.bridge);
        // The page is loaded from the appassets host, and WebTest shows Web.Client serving that
        // host's /assets/www paths.
        assertEquals("https://appassets.androidplatform.net/assets/www/index.html", s.page.getLastLoadedUrl());
        JSONObject info = new JSONObject(s.bridge.info());
        assertEquals("1.0.2", info.getString("version"));
        assertTrue(info.getBoolean("home"));
    }

    @Test public void appsListsALaunchableAppAndLaunchesIt() throws Exception {
        Device.app("com.example.films", "Films", "1.0");
        Device.activity("com.example.films", "com.example.films.Main", Intent.ACTION_MAIN, Intent.CATEGORY_LEANBACK_LAUNCHER);

        Started s = new Started();
        JSONArray apps = new JSONArray(s.bridge.apps());
        // An entry holds only id and label; the version name given to Device.app does not appear
        // in it.
        assertEquals("[{\"id\":\"com.example.films\",\"label\":\"Films\"}]", apps.toString());
        assertTrue(s.bridge.launch("com.example.films"));
        // Runs any work that launch left on the main looper before the started intent is read from
        // the shadow.
        Started.idle();
        Intent started = shadowOf(s.activity).getNextStartedActivity();
        assertEquals("com.example.films.Main", started.getComponent().getClassName());

        // Removing the package must make Home tell the page that its app list changed, with a null
        // payload; await fails the test if that script is not sent within ten seconds.
        s.activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.films")));
        s.await("Home.emit(\"apps\",null)");
    }

    @Test public void aNewerVersionIsOfferedAndAFailedInstallReachesThePage() throws Exception {
        File dir = tmp.newFolder();
        // versionCode 3 counts as newer here, while the last test shows that versionCode 2 is
        // reported as current.
        Files.writeString(new File(dir, "update.json").toPath(),
                "{\"versionCode\": 3, \"versionName\": \"1.0.3\", \"apk\": \"home-1.0.3.apk\"}");
        Files.write(new File(dir, "home-1.0.3.apk").toPath(), new byte[]{'P', 'K', 3, 4});
        try (UpdateServer server = new UpdateServer(dir)) {
            Started s = new Started();
            // Points the bridge at the local server before checkUpdate, so the check reads this
            // folder's update.json.
            s.bridge.setUpdateServer(server.url());
            s.bridge.checkUpdate(true);
            // All three parts must appear in one script, so the state and the version belong to
            // the same update event.
            s.await("\"update\"", "\"state\":\"available\"", "\"version\":\"1.0.3\"");

            s.bridge.installUpdate();
            s.await("\"state\":\"installing\"");
            // Robolectric's installer answers the commit with no status, which InstallReceiver reads as a failure
            s.await("{\"state\":\"failed\",\"version\":null,\"error\":null}");
        }
    }

    @Test public void bootStartIsTrueOncePerBoot() throws Exception {
        Started s = new Started();
        assertTrue(s.bridge.bootStart());
        assertFalse(s.bridge.bootStart());
    }

    @Test public void thePeriodicCheckReportsOnlyANewerVersionAndResumeRepeatsIt() throws Exception {
        File dir = tmp.newFolder();
        File update = new File(dir, "update.json");
        Files.writeString(update.toPath(), "{\"versionCode\": 2, \"versionName\": \"1.0.2\", \"apk\": \"home.apk\"}");
        try (UpdateServer server = new UpdateServer(dir)) {
            Started s = new Started();
            s.bridge.setUpdateServer(server.url());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            s.bridge.checkUpdate(true);
            s.await("\"state\":\"current\"");
            // Only one update script exists, the one checkUpdate(true) produced, so any check run
            // in the first fifteen seconds sent nothing for a version that is not newer.
            assertEquals(1, s.page.scripts.stream().filter(j -> j.contains("\"update\"")).count());

            Files.writeString(update.toPath(), "{\"versionCode\": 3, \"versionName\": \"1.0.3\", \"apk\": \"home.apk\"}");
            // Nothing calls checkUpdate after the server changes, so the available state can only
            // come from a check Home schedules itself within these fifteen minutes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
            String available = s.await("\"state\":\"available\"");
            s.controller.pause().stop().restart().start().resume();
            Started.idle();
            // Going to the background and returning must send the identical available script
            // again, so it now appears twice.
            assertEquals(2, s.page.scripts.stream().filter(available::equals).count());
        }
    }
}
