// Part of the stand-in for the vendor's IM cloud, used by tests (never shipped with the SDK).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * The REST side: the paths the SDK builds (JXUri, LoginInfoManager, the bugs path), answered with the
 * {"code":..., ...} bodies its callers parse. Per-app paths are /rest/{tenant}/{app}/..., whose app key is
 * tenant#app. A route marked as needing a token answers HTTP 401 unless X-Token is a live token.
 */
final class RestServer {

    /** One request, as a route sees it. */
    static final class Request {
        String method;
        Matcher path;
        Map<String, List<String>> headers;
        byte[] body;
        /** The raw query string, or null. */
        String query;
        /** Node name (appKey_username) the X-Token belongs to, or null. */
        String node;

        String appKey() {
            return path.group(1) + "#" + path.group(2);
        }

        JSONObject json() {
            try {
                return body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IllegalArgumentException("body is not JSON");
            }
        }
    }

    interface Route {
        /** Returns the JSON answer (HTTP 200), or a Reply for another status or body. */
        Object handle(Request request) throws Exception;
    }

    static final class Reply {
        final int status;
        final byte[] body;
        final String type;

        Reply(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }

    private static final class Entry {
        String method;
        Pattern pattern;
        boolean needsToken;
        Route route;
    }

    /** "/rest/{tenant}/{app}" as the first two groups of every per-app pattern. */
    static final String APP = "/rest/([^/]+)/([^/]+)";

    private final ImCloud cloud;
    private final HttpServer server;
    private final List<Entry> routes = new CopyOnWriteArrayList<>();

    RestServer(ImCloud cloud, String host, int port) throws IOException {
        this.cloud = cloud;
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    void route(String method, String pathPattern, boolean needsToken, Route route) {
        Entry e = new Entry();
        e.method = method;
        e.pattern = Pattern.compile(pathPattern);
        e.needsToken = needsToken;
        e.route = route;
        routes.add(e);
    }

    void close() {
        server.stop(0);
    }

    static JSONObject code(int code, String message) throws Exception {
        return new JSONObject().put("code", code).put("message", message);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = dispatch(exchange);
        } catch (Exception e) {
            reply = new Reply(500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply dispatch(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        for (Entry e : routes) {
            Matcher m = e.pattern.matcher(path);
            if (!m.matches() || !e.method.equals(exchange.getRequestMethod())) {
                continue;
            }
            Request r = new Request();
            r.method = e.method;
            r.path = m;
            r.headers = exchange.getRequestHeaders();
            r.body = readAll(exchange.getRequestBody());
            r.query = exchange.getRequestURI().getRawQuery();
            r.node = cloud.nodeOfToken(exchange.getRequestHeaders().getFirst("X-Token"));
            if (e.needsToken && r.node == null) {
                return new Reply(401, code(401, "token invalid").toString().getBytes(StandardCharsets.UTF_8), "application/json");
            }
            Object answer = e.route.handle(r);
            if (answer instanceof Reply) {
                return (Reply) answer;
            }
            return new Reply(200, answer.toString().getBytes(StandardCharsets.UTF_8), "application/json");
        }
        return new Reply(404, new byte[0], "text/plain");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
