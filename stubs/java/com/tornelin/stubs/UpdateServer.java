package com.tornelin.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/** Stand-in for Home's update server: serves one folder (update.json, guide.json, the APK) over
 *  HTTP on 127.0.0.1, with Last-Modified, and 304 to an If-Modified-Since not older than the file. */
public final class UpdateServer implements AutoCloseable {
    public final File dir;
    private final HttpServer http;

    public UpdateServer(File dir) throws IOException {
        this.dir = dir;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    /** the base URL that Home's setUpdateServer takes */
    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    private void serve(HttpExchange x) throws IOException {
        File f = new File(dir, x.getRequestURI().getPath()).getCanonicalFile();
        if (!f.isFile() || !f.toPath().startsWith(dir.getCanonicalFile().toPath())) {
            x.sendResponseHeaders(404, -1);
            x.close();
            return;
        }
        long modified = f.lastModified() / 1000 * 1000;
        x.getResponseHeaders().set("Last-Modified",
                DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(modified).atZone(ZoneOffset.UTC)));
        String since = x.getRequestHeaders().getFirst("If-Modified-Since");
        if (since != null && !ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME)
                .toInstant().isBefore(Instant.ofEpochMilli(modified))) {
            x.sendResponseHeaders(304, -1);
            x.close();
            return;
        }
        String name = f.getName();
        String type = name.endsWith(".json") ? "application/json"
                : name.endsWith(".apk") ? "application/vnd.android.package-archive"
                : URLConnection.guessContentTypeFromName(name);
        byte[] body = Files.readAllBytes(f.toPath());
        x.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        x.sendResponseHeaders(200, body.length);
        try (OutputStream out = x.getResponseBody()) { out.write(body); }
    }

    @Override public void close() { http.stop(0); }
}
