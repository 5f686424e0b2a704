/*
 * Stand-in for the trace tool's server, which a trace link names as its host. It listens on
 * 127.0.0.1:PORT, appends the events of each POST (a JSON array) to DIR/<sessionId>.json in the
 * same form FileTracer writes ("[" first, then one event a line followed by a comma) and prints how
 * many came.
 *
 * Run: java stubs/trace-server/TraceServer.java PORT DIR
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

public class TraceServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path dir = Paths.get(args[1]);
        Files.createDirectories(dir);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String sessionId = query != null && query.startsWith("sessionId=") ? query.substring(10) : null;
            if (!"POST".equals(exchange.getRequestMethod()) || sessionId == null || !sessionId.matches("[\\w.-]+")) {
                exchange.sendResponseHeaders(400, -1);
                exchange.close();
                return;
            }
            List<String> events = splitArray(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Path file = dir.resolve(sessionId + ".json");
            StringBuilder out = new StringBuilder(Files.exists(file) ? "" : "[\n");
            for (String event : events) {
                out.append(event).append(",\n");
            }
            synchronized (TraceServer.class) {
                Files.write(file, out.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            System.out.println(sessionId + ": " + events.size() + " events");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("trace server on 127.0.0.1:" + port + ", writing to " + dir);
    }

    /** The top-level elements of a JSON array, as text. */
    static List<String> splitArray(String json) {
        List<String> elements = new ArrayList<>();
        int depth = 0;
        int start = -1;
        boolean inString = false;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                if (c == '\\') i++;
                else if (c == '"') inString = false;
                continue;
            }
            if (c == '"') {
                inString = true;
            } else if (c == '[' || c == '{') {
                if (++depth == 2 && start < 0) start = i;
            } else if (c == ']' || c == '}') {
                if (--depth == 1 && start >= 0) {
                    elements.add(json.substring(start, i + 1));
                    start = -1;
                }
            }
        }
        return elements;
    }
}
