// Stand-in for the library's notice server (the unread-notice count behind the badge); see the class comment.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the library's notice server, which can't be had here. It answers the one call the
 * app makes of it, the unread-notice count behind the badge (badge_count_api_url), counted from a
 * data file of notices per access token (stubs/notices.tsv), read anew on every request.
 *
 * Run: java stubs/NoticeServer.java [port] [data file]   (defaults: 8091, stubs/notices.tsv)
 */
public class NoticeServer {
    public static final String PATH = "/api/notices/unread-count";

    public static HttpServer start(int port, Path data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(PATH, exchange -> {
            String token = exchange.getRequestHeaders().getFirst("pyxis-auth-token");
            Map<String, Integer> unread = countUnread(data);
            int status = 200;
            String body;
            if (!"GET".equals(exchange.getRequestMethod())) {
                status = 405;
                body = "{\"success\":false,\"code\":\"error.method\"}";
            } else if (token == null || !unread.containsKey(token)) {
                status = 401;
                body = "{\"success\":false,\"code\":\"error.unauthorized\"}";
            } else if (unread.get(token) == 0) {
                body = "{\"success\":true,\"code\":\"success.noRecord\"}";
            } else {
                body = "{\"success\":true,\"code\":\"success\",\"data\":{\"totalCount\":" + unread.get(token) + "}}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    /** Each line: access token, notice id, read (true or false), split by tabs; # starts a comment. */
    static Map<String, Integer> countUnread(Path data) throws IOException {
        Map<String, Integer> unread = new HashMap<>();
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] fields = line.split("\t");
            unread.merge(fields[0], Boolean.parseBoolean(fields[2]) ? 0 : 1, Integer::sum);
        }
        return unread;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/notices.tsv");
        start(port, data);
        System.out.println("notice server stand-in: http://localhost:" + port + PATH);
    }
}
