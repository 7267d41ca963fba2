package com.tornelin.home;

import android.content.Context;
import android.service.dreams.DreamService;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

// Screensaver: shows the saver page in a WebView.
public class Saver extends DreamService {
    private WebView web;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Non-interactive: the system ends the dream on the first input, so the page never gets
        // keys or touches.
        setInteractive(false);
        setFullscreen(true);
        setScreenBright(true);           // keep the screen at full brightness while the saver runs
        // The callback reloads this dream's WebView. The null check makes a call after detach a
        // no-op.
        setContentView(web = page(this, () -> { if (web != null) web.reload(); }));
    }

    @Override public void onDetachedFromWindow() {
        if (web != null) web.destroy();
        web = null;
        super.onDetachedFromWindow();
    }

    // One page, two hosts: each host gets its own WebView.
    static WebView page(Context ctx, Web.Gone gone) {
        WebView web = Web.make(ctx, new Apps(ctx), gone);
        web.addJavascriptInterface(new Bridge(ctx.getApplicationContext()), "RCSaver");
        web.loadUrl("https://appassets.androidplatform.net/assets/www/saver.html");
        return web;
    }

    // Read-only bridge for the saver page: retro files, cached JSON and the saver prefs.
    static final class Bridge {
        private final Context ctx;
        Bridge(Context ctx) { this.ctx = ctx; }

        @JavascriptInterface public String retro(String name) { return Sys.retroFile(ctx, name); }

        @JavascriptInterface public String cacheRead(String key) {
            try {
                // Only letters, digits and hyphens survive, so the name stays a single file in the
                // files dir. For example, "../a b" becomes "ab".
                File f = new File(ctx.getFilesDir(), "cache-" + key.replaceAll("[^a-zA-Z0-9-]", "") + ".json");
                return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
            } catch (Exception e) { return null; }
        }
        @JavascriptInterface public String prefs() {
            // Returns "{}" when no saver prefs were ever stored.
            return ctx.getSharedPreferences("home", Context.MODE_PRIVATE).getString("saverPrefs", "{}");
        }
    }
}
