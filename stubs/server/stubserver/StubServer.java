// Stand-in: the SDK's server, which can't be had here. A small HTTP server on this machine that
// answers every request EventSender makes, computed from what it has received, and prints one
// line per request. Run: java -cp <test classpath> stubserver.StubServer <port> <links file>
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StubServer {
    /** One request as received: its kind ("event", "log", "click", "impression", "start"), its detail and body. */
    public static final class Received {
        public final String kind;
        public final String detail;
        public final JsonObject body;

        Received(String kind, String detail, JsonObject body) {
            this.kind = kind;
            this.detail = detail;
            this.body = body;
        }
    }

    private final HttpServer server;
    /** Tracking link to the deeplink it opens, from the links file: one "link deeplink" pair a line. */
    private final Map<String, String> links = new HashMap<>();
    private final Map<String, String> lastClickByDevice = new HashMap<>();
    private final List<Received> received = Collections.synchronizedList(new ArrayList<>());

    private StubServer(int port, Path linksFile) throws IOException {
        for (String line : Files.readAllLines(linksFile)) {
            String[] pair = line.trim().split("\\s+");
            if (pair.length == 2) links.put(pair[0], pair[1]);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static StubServer start(int port, Path linksFile) throws IOException {
        StubServer stub = new StubServer(port, linksFile);
        stub.server.start();
        return stub;
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Stub server on " + stub.baseUrl());
    }

    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** What has been received of one kind, oldest first. */
    public List<Received> received(String kind) {
        List<Received> result = new ArrayList<>();
        synchronized (received) {
            for (Received r : received) if (r.kind.equals(kind)) result.add(r);
        }
        return result;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status;
        String answer = "{}";
        try (InputStream in = exchange.getRequestBody()) {
            String token = exchange.getRequestHeaders().getFirst("X-App-Token");
            String[] parts = path.split("/");
            if (token == null || token.isEmpty()) {
                status = 401;
            } else if (!"POST".equals(exchange.getRequestMethod()) || parts.length < 4 || !"apps".equals(parts[1])) {
                status = 404;
            } else {
                JsonObject body = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                String[] route = {parts[3], parts.length > 4 ? parts[4] : ""};
                synchronized (this) {
                    answer = answer(route[0], route[1], body);
                }
                status = answer == null ? 404 : 200;
            }
        } catch (RuntimeException e) {
            status = 400;
        }
        System.out.println("stub server: " + exchange.getRequestMethod() + " " + path + " -> " + status);
        byte[] bytes = (status == 200 ? answer : "{}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The answer to one request, or null for not found. */
    private String answer(String route, String detail, JsonObject body) {
        switch (route) {
            case "events":
            case "logs":
                received.add(new Received(route.equals("events") ? "event" : "log", detail, body));
                return "{}";
            case "links":
                String link = body.get("url").getAsString();
                String deeplink = links.get(link);
                if (deeplink == null) return null;
                String type = body.get("type").getAsString();
                boolean click = type.contains("click");
                received.add(new Received(click ? "click" : "impression", link, body));
                if (click) lastClickByDevice.put(body.get("identifier").getAsString(), link);
                JsonObject resolved = new JsonObject();
                if (body.get("resolve").getAsBoolean()) resolved.addProperty("url", deeplink);
                return resolved.toString();
            case "start":
                received.add(new Received("start", "", body));
                return start(body);
            default:
                return null;
        }
    }

    /** Attribution from the device's last click; none makes the device unattributed. */
    private String start(JsonObject body) {
        String device = body.getAsJsonObject("device").get("uuid").getAsString();
        JsonObject user = body.getAsJsonObject("user");
        String clicked = lastClickByDevice.get(device);
        Map<String, Object> attribution = new LinkedHashMap<>();
        attribution.put("result", clicked == null ? "unattributed" : "attributed");
        if (clicked != null) {
            attribution.put("trackingLink", clicked);
            attribution.put("deeplink", links.get(clicked));
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("eventToken", Integer.toHexString(device.hashCode()));
        if (user != null && user.has("id")) answer.put("user", Map.of("id", user.get("id").getAsString(), "isOptOut", false));
        answer.put("device", Map.of("id", device, "isOptOut", false));
        answer.put("attribution", attribution);
        return new Gson().toJson(answer);
    }
}
