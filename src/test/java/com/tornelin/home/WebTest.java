/*
 * Robolectric tests of how Home's WebView gets its content and survives a renderer crash.
 * Web.Client.serve answers appassets URLs with the bundled pages and with app icons encoded as
 * PNG. It gives 404 for an unknown page or package and null for any other host. When the renderer
 * is gone, HomeActivity builds a new WebView and holds scripts until the new page's bridge reports
 * ready.
 */
package com.tornelin.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.tornelin.stubs.Device;
import com.tornelin.stubs.RecordingWebView;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class WebTest {
    private static final String HOST = "https://appassets.androidplatform.net";

    private static WebResourceResponse get(Started s, String path) {
        // Calls serve with a bare Uri, skipping the WebResourceRequest that shouldInterceptRequest
        // would take.
        return ((Web.Client) s.page.getWebViewClient()).serve(Uri.parse(HOST + path));
    }

    @Test public void thePagesAndAppArtAreServed() throws Exception {
        Device.app("com.example.films", "Films", "1");
        Device.icon("com.example.films", 0xFFC62828);
        Started s = new Started();
        for (String page : new String[]{"index.html", "saver.html"}) {
            WebResourceResponse r = get(s, "/assets/www/" + page);
            assertEquals("text/html", r.getMimeType());
            assertTrue(new String(r.getData().readAllBytes(), StandardCharsets.UTF_8).contains("<script>"));
        }
        WebResourceResponse icon = get(s, "/icon/com.example.films");
        assertEquals("image/png", icon.getMimeType());
        byte[] png = icon.getData().readAllBytes();
        // Bytes 1 to 3 of any PNG file spell PNG, so this proves the ColorDrawable icon was
        // encoded as PNG.
        assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));

        assertEquals(404, get(s, "/icon/com.example.gone").getStatusCode());
        assertEquals(404, get(s, "/assets/www/none.html").getStatusCode());
        // null means no interception, so the WebView loads a URL from another host itself, even
        // when the path is the same.
        assertNull(((Web.Client) s.page.getWebViewClient()).serve(Uri.parse("https://example.com/assets/www/index.html")));
    }

    @Test public void aDeadRendererBuildsThePageAgain() throws Exception {
        Started s = new Started();
        // Returning true tells the WebView that the app handled the dead renderer; without that,
        // the app process would be killed.
        assertTrue(s.page.getWebViewClient().onRenderProcessGone(s.web, null));
        Started.idle();
        WebView again = Started.page(s.activity);
        assertNotSame(s.web, again);
        RecordingWebView page = Shadow.extract(again);
        assertEquals(HOST + "/assets/www/index.html", page.getLastLoadedUrl());

        s.activity.onNewIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        Started.idle();
        // The HOME event arrives before the new page called ready(), so it is held and not sent.
        assertTrue(page.scripts.isEmpty());   // held until the new page is ready
        ((HomeActivity.Bridge) page.getJavascriptInterface("RCHome")).ready();
        Started.idle();
        // The held event is sent once after ready(), and the window.Home guard keeps the script
        // harmless on a page that lacks Home.
        assertEquals("[window.Home&&Home.emit(\"home\",null)]", page.scripts.toString());
    }
}
