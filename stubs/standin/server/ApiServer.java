/*
 * Stand-in for the app's own API server, which cannot be had: a small in-memory HTTP server on
 * 127.0.0.1. It answers each endpoint a job calls from its own stored data (Store); no canned
 * replies. The app reaches it through the setting "obvenia.api.host" (see ObveniaApp).
 * Errors answer a 4xx status with {"code": N, "msg": "..."}.
 */
package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {

    /** A request as the handlers see it. */
    public static class Request {
        public String method;
        public String path;
        public Map<String, String> query = new HashMap<>();
        public Map<String, String> params = new HashMap<>();
        public Map<String, String> form = new HashMap<>();
        public JsonObject json;
        public byte[] body;
        public String userId;
        public HttpExchange exchange;

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** A body field, from a JSON or a form body. */
        public String field(String name) {
            if (json != null && json.has(name) && !json.get(name).isJsonNull()) {
                return json.get(name).getAsString();
            }
            return form.get(name);
        }
    }

    /** An error answer: status and {"code","msg"}. */
    public static class ApiError extends RuntimeException {
        final int status;
        final int code;

        public ApiError(int status, int code, String msg) {
            super(msg);
            this.status = status;
            this.code = code;
        }
    }

    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final List<String> names = new ArrayList<>();
        final boolean auth;
        final Handler handler;

        Route(String method, String path, boolean auth, Handler handler) {
            this.method = method;
            this.auth = auth;
            this.handler = handler;
            Matcher m = Pattern.compile("\\{(\\w+)}").matcher(path);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                names.add(m.group(1));
                m.appendReplacement(sb, "([^/]+)");
            }
            m.appendTail(sb);
            pattern = Pattern.compile(sb.toString());
        }
    }

    public final Store store = new Store();
    private final Gson gson = new Gson();
    private final List<Route> routes = new ArrayList<>();
    private HttpServer server;
    private standin.tcp.TcpServer tcpServer;

    public ApiServer() {
        Endpoints.register(this);
    }

    /** Adds an endpoint; {name} parts of the path are handed on as params. */
    public void route(String method, String path, boolean auth, Handler handler) {
        routes.add(new Route(method, path.startsWith("/") ? path.substring(1) : path, auth, handler));
    }

    public ApiServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::serve);
        server.start();
        store.baseUrl = baseUrl();
        // The TCP signalling stand-in comes with it: v1/sys/domains hands out its address, and the
        // setting "obvenia.tcp.host" points the app at it too.
        tcpServer = new standin.tcp.TcpServer(store).start(0);
        store.tcpServers.add(tcpServer.address());
        System.setProperty("obvenia.tcp.host", tcpServer.address());
        System.out.println("[tcp-server] listening on " + tcpServer.address());
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
        if (tcpServer != null) {
            tcpServer.stop();
        }
    }

    /** A packet to the user over the TCP stand-in, when they are signed in to it. */
    public void push(String userId, JsonObject packet) {
        tcpServer.sendTo(userId, packet);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            Request request = parse(exchange);
            Object result = dispatch(request);
            if (result instanceof byte[]) {
                out = (byte[]) result;
                type = "application/octet-stream";
            } else {
                JsonElement body = result instanceof JsonElement ? (JsonElement) result : gson.toJsonTree(result);
                out = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
            }
        } catch (ApiError e) {
            status = e.status;
            JsonObject error = new JsonObject();
            error.addProperty("code", e.code);
            error.addProperty("msg", e.getMessage());
            out = error.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            JsonObject error = new JsonObject();
            error.addProperty("code", 500);
            error.addProperty("msg", String.valueOf(e));
            out = error.toString().getBytes(StandardCharsets.UTF_8);
        }
        System.out.println("[api-server] " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private Object dispatch(Request request) throws Exception {
        boolean pathFound = false;
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(request.path);
            if (!m.matches()) {
                continue;
            }
            pathFound = true;
            if (!route.method.equals(request.method)) {
                continue;
            }
            for (int i = 0; i < route.names.size(); i++) {
                request.params.put(route.names.get(i), decode(m.group(i + 1)));
            }
            request.userId = store.userIdForToken(request.header("Authorization"));
            if (route.auth && request.userId == null) {
                throw new ApiError(401, 40101, "unauthorized");
            }
            return route.handler.handle(request);
        }
        throw new ApiError(pathFound ? 405 : 404, pathFound ? 405 : 404, "no such endpoint: " + request.path);
    }

    private static Request parse(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.exchange = exchange;
        request.method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        request.path = path.startsWith("/") ? path.substring(1) : path;
        parsePairs(exchange.getRequestURI().getRawQuery(), request.query);
        byte[] body = readAll(exchange.getRequestBody());
        request.body = body;
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (body.length > 0 && !contentType.contains("octet-stream")) {
            String text = new String(body, StandardCharsets.UTF_8);
            if (contentType.contains("json") || text.trim().startsWith("{")) {
                request.json = JsonParser.parseString(text).getAsJsonObject();
            } else {
                parsePairs(text, request.form);
            }
        }
        return request;
    }

    private static void parsePairs(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                into.put(decode(pair), "");
            } else {
                into.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Runs the server alone: java standin.server.ApiServer [port] [data.json] */
    public static void main(String[] args) throws Exception {
        ApiServer server = new ApiServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        if (args.length > 1) {
            server.store.load(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
        }
        System.out.println("[api-server] listening on " + server.baseUrl());
        Thread.currentThread().join();
    }
}
