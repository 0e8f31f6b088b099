/*
 * A stand-in for the app's song server (the REST API behind the remote-config key main_url),
 * not the real one. It keeps everything in memory and needs only the JDK:
 *
 *   java stubs/songserver/SongServer.java [port]     (default port 8765)
 *
 * Point main_url at http://<host>:<port>/api/ to use it.
 */
package songserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SongServer {

    private static final String MUSIC = "/api/music";

    /** Each user's songs as the raw JSON array string last PUT for that user. */
    private static final Map<String, String> SONGS = Collections.synchronizedMap(new LinkedHashMap<>());

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println("Song server stand-in listening on http://localhost:" + port + "/api/");
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/api/", SongServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(method + " " + path + " " + body);

        String answer;
        if (method.equals("PUT") && path.startsWith(MUSIC + "/") && path.length() > MUSIC.length() + 1) {
            SONGS.put(path.substring(MUSIC.length() + 1), body);
            answer = "{}";
        } else if (method.equals("GET") && path.equals(MUSIC)) {
            answer = allSongs();
        } else if (method.equals("POST") && path.equals("/api/gcm")) {
            answer = "{}";
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }

        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Joins the users' arrays into one by stripping their outer brackets. */
    private static String allSongs() {
        List<String> parts = new ArrayList<>();
        synchronized (SONGS) {
            for (String songs : SONGS.values()) {
                String inner = songs.trim();
                inner = inner.substring(1, inner.length() - 1).trim();
                if (!inner.isEmpty()) {
                    parts.add(inner);
                }
            }
        }
        return "[" + String.join(",", parts) + "]";
    }
}
