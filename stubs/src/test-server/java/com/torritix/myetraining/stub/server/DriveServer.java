// Stand-in for the Google Drive server (v2 files API): lists and serves the KML files a run puts in a folder.
package com.torritix.myetraining.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Serves, on 127.0.0.1, GET /drive/v2/files (every file of the folder: title, MIME type from the
 * extension, download URL; files whose name ends in ".trashed" are listed as trashed) and
 * GET /download/&lt;name&gt; (the file's bytes). Requests without a bearer token are refused
 * with 401. The app reaches it through the system property "myetraining.drive.url".
 */
public final class DriveServer implements AutoCloseable {
    static final String KML_TYPE = "application/vnd.google-earth.kml+xml";
    static final String MY_MAPS_TYPE = "application/vnd.google-apps.map";

    private final HttpServer server;
    private final File folder;

    public DriveServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/drive/v2/files", this::list);
        server.createContext("/download/", this::download);
        server.start();
    }

    /** Base address, e.g. http://127.0.0.1:45678, to put in "myetraining.drive.url". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static boolean authorized(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") && auth.length() > 7;
    }

    private static String mimeType(String name) {
        if (name.endsWith(".kml") || name.endsWith(".kml.trashed")) {
            return KML_TYPE;
        }
        if (name.endsWith(".mymap")) {
            return MY_MAPS_TYPE;
        }
        return "application/octet-stream";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private void list(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            send(exchange, 401, "application/json", "{\"error\":{\"code\":401,\"message\":\"Login Required\"}}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        File[] files = folder.listFiles(File::isFile);
        if (files == null) {
            files = new File[0];
        }
        Arrays.sort(files);
        StringBuilder json = new StringBuilder("{\"kind\":\"drive#fileList\",\"items\":[");
        boolean first = true;
        for (File f : files) {
            String name = f.getName();
            boolean trashed = name.endsWith(".trashed");
            String title = trashed ? name.substring(0, name.length() - ".trashed".length()) : name;
            String type = mimeType(name);
            // The query the app sends: KML or My Maps files, or any file with "kml" in its title.
            if (!type.equals(KML_TYPE) && !type.equals(MY_MAPS_TYPE) && !title.contains("kml") && !title.contains("KML")) {
                continue;
            }
            if (!first) {
                json.append(',');
            }
            first = false;
            json.append("{\"kind\":\"drive#file\",\"id\":").append(quote(name))
                    .append(",\"title\":").append(quote(title))
                    .append(",\"originalFilename\":").append(quote(title))
                    .append(",\"mimeType\":").append(quote(type))
                    .append(",\"labels\":{\"trashed\":").append(trashed).append('}');
            if (!type.equals(MY_MAPS_TYPE)) {
                json.append(",\"downloadUrl\":").append(quote(url() + "/download/" + name));
            }
            json.append('}');
        }
        json.append("]}");
        send(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            send(exchange, 401, "text/plain", "Login Required".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring("/download/".length()), StandardCharsets.UTF_8);
        File f = new File(folder, name);
        if (name.contains("/") || !f.isFile()) {
            send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, mimeType(name), Files.readAllBytes(f.toPath()));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
