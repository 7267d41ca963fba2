/*
 * Fetches a URL with GET through HttpURLConnection and follows redirects itself. It returns every
 * outcome in a Result instead of throwing. Each hop opens a new connection with the caller's
 * timeouts and headers. A 3xx with a Location moves on to the resolved URL, and any other status
 * ends the loop. On a 2xx the body is either read whole as UTF-8 text under a byte cap, or only
 * probed with one 4 KB read, as partialRange and looksBinary decide. Network exceptions become
 * short uppercase error strings, so callers test ok() and show failure().
 */
package com.tornelin.home;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.net.ssl.SSLException;

// Minimal GET helper: follows redirects, reads text bodies up to a size limit, or just probes the
// first bytes of binary ones, and reports connection failures as short error strings.
final class Http {

    /**
     * Holds the status, final URL, content type and either text or a byte count; text stays null
     * unless a 2xx text body was read.
     */
    static final class Result {
        int status;
        String contentType = "";
        String text;
        String url;
        int bytes = -1;           // bytes read from a binary or partial body; -1 when not read
        String error;             // failure before a final response; null otherwise
        /**
         * A 304, or a 2xx whose body ran over the cap, still fails here: 304 is outside 200–299,
         * and the overflow sets error.
         */
        boolean ok() { return error == null && status >= 200 && status < 300; }
        String failure() { return error != null ? error : "HTTP " + status; }
    }

    private Http() {}

    // Follows up to six redirects by hand, sending headers on every hop. partialRange asks only for
    // the first 4 KB.
    static Result get(String url, Map<String, String> headers, int timeoutMs, boolean partialRange, int maxBytes) {
        Result r = new Result();
        try {
            // Six passes allow five redirects plus the final response; a sixth 3xx in a row leaves
            // the loop and reports TOO MANY REDIRECTS.
            for (int hop = 0; hop < 6; hop++) {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                try {
                    c.setInstanceFollowRedirects(false);
                    c.setConnectTimeout(timeoutMs);
                    c.setReadTimeout(timeoutMs);
                    if (headers != null)
                        for (Map.Entry<String, String> h : headers.entrySet()) c.setRequestProperty(h.getKey(), h.getValue());
                    if (partialRange) c.setRequestProperty("Range", "bytes=0-4095");
                    int status = c.getResponseCode();
                    if (status >= 300 && status < 400 && status != 304) {   // 304 on a conditional GET isn't a hop
                        String loc = c.getHeaderField("Location");
                        if (loc == null) { r.status = status; r.url = url; return r; }
                        url = new URL(new URL(url), loc).toString();
                        continue;
                    }
                    r.status = status;
                    r.url = url;
                    r.contentType = c.getContentType() == null ? "" : c.getContentType();
                    if (status >= 200 && status < 300) {
                        try (InputStream in = c.getInputStream()) {
                            if (partialRange || looksBinary(r.contentType, url)) {
                                byte[] b = new byte[4096];
                                // A single read may return fewer than 4096 bytes even when more
                                // follow; -1 on an empty body is stored as 0.
                                r.bytes = Math.max(0, in.read(b));
                            } else {
                                r.text = readText(in, maxBytes);
                            }
                        }
                    }
                    return r;
                } finally {
                    c.disconnect();
                }
            }
            r.error = "TOO MANY REDIRECTS";
            return r;
        } catch (UnknownHostException e)             { r.error = "SERVER NOT FOUND";   return r; }
          catch (SocketTimeoutException e)           { r.error = "TIMED OUT";          return r; }
          catch (ConnectException e)                 { r.error = "CONNECTION REFUSED"; return r; }
          catch (SSLException e)                     { r.error = "BAD CERTIFICATE";    return r; }
          catch (IOException | RuntimeException e)   { r.error = "NO RESPONSE";        return r; }
    }

    private static boolean looksBinary(String contentType, String url) {
        String t = contentType.toLowerCase(), u = url.toLowerCase();
        // The text checks run first, so an .m3u8 URL served as octet-stream still counts as text;
        // types on neither list, such as images, are also read as text.
        if (t.contains("mpegurl") || t.contains("dash+xml") || t.startsWith("text/") || t.contains("json")
                || t.contains("xml") || u.contains(".m3u") || u.contains(".mpd")) return false;   // HLS/DASH manifests are text
        return t.startsWith("video/") || t.startsWith("audio/") || t.contains("octet-stream");
    }

    private static String readText(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16 * 1024];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
            // Checked after each chunk, so the overflow is caught within 16 KB past max; the
            // IOException reaches get's catch and becomes NO RESPONSE.
            if (out.size() > max) throw new IOException("too large");
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
