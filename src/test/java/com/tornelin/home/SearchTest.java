/*
 * Checks that search lists the apps that handle ACTION_SEARCH and sends web queries to a web
 * search handler, and that a voice result reaches the page.
 */
package com.tornelin.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.speech.RecognizerIntent;

import com.tornelin.stubs.Device;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Test public void searchGoesToAppsAndTheWeb() throws Exception {
        Device.app("com.example.films", "Films", "1");
        Device.activity("com.example.films", "com.example.films.Main", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        Device.activity("com.example.films", "com.example.films.Find", Intent.ACTION_SEARCH, Intent.CATEGORY_DEFAULT);
        Device.app("com.example.browser", "Browser", "1");
        Device.activity("com.example.browser", "com.example.browser.Find", Intent.ACTION_WEB_SEARCH, Intent.CATEGORY_DEFAULT);
        Started s = new Started();
        // Only films handles ACTION_SEARCH. The browser only handles web search, so it is not
        // listed.
        assertEquals("[\"com.example.films\"]", s.bridge.searchApps());

        assertTrue(s.bridge.searchIn("web", " news "));
        Started.idle();
        Intent web = shadowOf(s.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, web.getAction());
        // The query arrives with its surrounding spaces removed.
        assertEquals("news", web.getStringExtra(SearchManager.QUERY));
    }

    @Test public void voiceResultReachesThePage() throws Exception {
        Started s = new Started();
        s.bridge.voice();
        Started.idle();
        Intent asked = shadowOf(s.activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        shadowOf(s.activity).receiveResult(asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("cooking shows", "cooking show"))));
        // Only the first result is passed on to the page.
        s.await("Home.emit(\"voice\",{\"text\":\"cooking shows\"})");
    }
}
