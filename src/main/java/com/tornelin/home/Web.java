/*
 * Builds the WebView for a page and serves requests to one fixed https host from inside the app.
 * The Client intercepts every request, and serve() maps three path forms to assets, app art from
 * Apps, or content read through Sys.readUri. Anything else returns null, so the WebView fetches it
 * normally. When the renderer dies, the Gone callback lets the owner rebuild the view.
 */
package com.tornelin.home;

import android.content.Context;
import android.net.Uri;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLConnection;

// Makes the WebViews that show the pages. The appassets host is served from here: /assets/<path>
// from the app's assets, /icon/<package> from Apps, /uri?u=<content or resource URI> through
// Sys.readUri. Every other URL loads as usual.
final class Web {

    /** called when the page's renderer is gone; the host builds the page again */
    interface Gone { void gone(); }

    static final String HOST = "appassets.androidplatform.net";

    private Web() {}

    static WebView make(Context ctx, Apps apps, Gone gone) {
        WebView web = new WebView(ctx);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        // An opaque black background means the view shows black before the page has painted.
        web.setBackgroundColor(0xFF000000);
        web.setWebViewClient(new Client(ctx, apps, gone));
        return web;
    }

    static final class Client extends WebViewClient {
        private final Context ctx;
        private final Apps apps;
        private final Gone gone;

        Client(Context ctx, Apps apps, Gone gone) { this.ctx = ctx; this.apps = apps; this.gone = gone; }

        @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
            return serve(r.getUrl());
        }

        // null lets the WebView load the URL itself
        WebResourceResponse serve(Uri u) {
            // Only https requests to HOST that have a path are handled here. Returning null lets
            // every other request load as usual.
            if (!"https".equals(u.getScheme()) || !HOST.equals(u.getHost()) || u.getPath() == null) return null;
            String path = u.getPath();
            if (path.startsWith("/assets/")) {
                try {
                    // Strips the prefix, so "/assets/www/saver.html" opens the asset
                    // "www/saver.html". A missing asset throws and becomes a 404.
                    InputStream in = ctx.getAssets().open(path.substring("/assets/".length()));
                    return found(type(path), in);
                } catch (Exception e) { return missing(); }
            }
            if (path.startsWith("/icon/")) {
                // Everything after "/icon/" is taken as the package name. An unknown package gets
                // a 404.
                byte[] png = apps.art(path.substring("/icon/".length()));
                return png == null ? missing() : found("image/png", new ByteArrayInputStream(png));
            }
            if (path.equals("/uri")) {
                String uri = u.getQueryParameter("u");
                byte[] b = uri == null ? null : Sys.readUri(ctx, uri);
                if (b == null) return missing();
                // The content resolver's type is preferred. Without it, the type is guessed from
                // the URI text.
                String t = ctx.getContentResolver().getType(Uri.parse(uri));
                return found(t != null ? t : type(uri), new ByteArrayInputStream(b));
            }
            return null;
        }

        @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
            gone.gone();
            // Returning true tells the WebView that the crash was handled, so the app process
            // keeps running while the page is rebuilt.
            return true;
        }
    }

    private static String type(String name) {
        String t = URLConnection.guessContentTypeFromName(name);
        // ".js" gets its own type when guessing from the name fails. Anything else unknown is sent
        // as generic bytes.
        return t != null ? t : name.endsWith(".js") ? "text/javascript" : "application/octet-stream";
    }

    private static WebResourceResponse found(String type, InputStream in) {
        return new WebResourceResponse(type, "utf-8", in);
    }

    private static WebResourceResponse missing() {
        // A 404 with no body, for a missing asset, icon or URI.
        return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", null, null);
    }
}
