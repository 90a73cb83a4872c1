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
import java.util.Locale;

/**
 * Serves, on 127.0.0.1, GET /drive/v2/files (the files and folders of the folder that match the
 * request's query q: title, MIME type from the extension, download URL; files whose name ends in
 * ".trashed" are listed as trashed) and
 * GET /download/&lt;name&gt; (the file's bytes). Requests without a bearer token are refused
 * with 401. The app reaches it through the system property "myetraining.drive.url".
 */
public final class DriveServer implements AutoCloseable {
    static final String KML_TYPE = "application/vnd.google-earth.kml+xml";
    static final String MY_MAPS_TYPE = "application/vnd.google-apps.map";
    static final String FOLDER_TYPE = "application/vnd.google-apps.folder";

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
        String q = null;
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            if (pair.startsWith("q=")) {
                q = URLDecoder.decode(pair.substring(2), StandardCharsets.UTF_8);
            }
        }
        File[] files = folder.listFiles();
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
            String type = f.isDirectory() ? FOLDER_TYPE : mimeType(name);
            try {
                if (q != null && !new Query(q, title, type).matches()) {
                    continue;
                }
            } catch (RuntimeException e) {
                // A query the parser does not take is refused, as Drive refuses a malformed one.
                send(exchange, 400, "application/json", "{\"error\":{\"code\":400,\"message\":\"Invalid Value\"}}".getBytes(StandardCharsets.UTF_8));
                return;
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
            if (!type.equals(MY_MAPS_TYPE) && !type.equals(FOLDER_TYPE)) {
                json.append(",\"downloadUrl\":").append(quote(url() + "/download/" + name));
            }
            json.append('}');
        }
        json.append("]}");
        send(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The part of Drive's query language the app uses, for one file: {@code mimeType = '...'},
     * {@code mimeType != '...'}, {@code title contains '...'} (a word of the title begins with the
     * text, case ignored), joined by {@code and} and {@code or} (and binds first) and parentheses.
     */
    private static final class Query {
        private final String text;
        private final String title;
        private final String type;
        private int at;

        Query(String text, String title, String type) {
            this.text = text;
            this.title = title;
            this.type = type;
        }

        boolean matches() {
            boolean result = or();
            if (at < text.length()) {
                throw new IllegalArgumentException(text);
            }
            return result;
        }

        private boolean or() {
            boolean result = and();
            while (word("or")) {
                result |= and();
            }
            return result;
        }

        private boolean and() {
            boolean result = term();
            while (word("and")) {
                result &= term();
            }
            return result;
        }

        private boolean term() {
            if (symbol("(")) {
                boolean result = or();
                if (!symbol(")")) {
                    throw new IllegalArgumentException(text);
                }
                return result;
            }
            if (word("mimeType")) {
                boolean equal = symbol("=");
                if (!equal && !symbol("!=")) {
                    throw new IllegalArgumentException(text);
                }
                return type.equals(value()) == equal;
            }
            if (word("title") && word("contains")) {
                String part = value().toLowerCase(Locale.ROOT);
                for (String w : title.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
                    if (!part.isEmpty() && w.startsWith(part)) {
                        return true;
                    }
                }
                return false;
            }
            throw new IllegalArgumentException(text);
        }

        private String value() {
            skipSpaces();
            if (!text.startsWith("'", at)) {
                throw new IllegalArgumentException(text);
            }
            StringBuilder value = new StringBuilder();
            for (at++; at < text.length() && text.charAt(at) != '\''; at++) {
                if (text.charAt(at) == '\\') {
                    at++;
                }
                value.append(text.charAt(at));
            }
            if (at++ >= text.length()) {
                throw new IllegalArgumentException(text);
            }
            return value.toString();
        }

        private boolean word(String w) {
            skipSpaces();
            int end = at + w.length();
            if (text.startsWith(w, at) && (end == text.length() || !Character.isLetterOrDigit(text.charAt(end)))) {
                at = end;
                return true;
            }
            return false;
        }

        private boolean symbol(String s) {
            skipSpaces();
            if (text.startsWith(s, at)) {
                at += s.length();
                return true;
            }
            return false;
        }

        private void skipSpaces() {
            while (at < text.length() && text.charAt(at) == ' ') {
                at++;
            }
        }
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
