/*
 * Stands in for the maker's web server (API, images, downloads) on 127.0.0.1:18808, the address
 * of the app's SERVER_URL setting. Data: catalog.json beside this class (see Catalog).
 * Tests and the launcher call start()/stop(); main() runs it alone (README, "Stand-ins").
 *
 * Adding endpoints: write a class in package stubserver with
 *     static void register() { StubServer.get("/cx/myPath", MyApi::answer); ... }
 * where answer(Req) returns a JSONObject/JSONArray (sent as JSON), a String (HTML) or a Reply,
 * and add one line "MyApi.register();" to registerAll() below. Req gives the query and form
 * fields (param, intParam ...), the body and abs(path) for URLs back at this server. A thrown
 * exception answers 500, a NotFound 404. Routes match the exact path; prefix() routes match a
 * leading path. Use only the JDK, org.json, protobuf and stubs/sdk classes that need nothing
 * else, so the README's command still runs the server alone.
 */
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {
    public static final String HOST = "127.0.0.1";
    public static final int PORT = 18808;

    /** One endpoint: computes the answer to a request. */
    public interface Endpoint {
        Object answer(Req req) throws Exception;
    }

    private static final Map<String, Endpoint> routes = new LinkedHashMap<>();
    private static final Map<String, Endpoint> prefixes = new LinkedHashMap<>();
    private static HttpServer server;
    private static ExecutorService executor;

    private StubServer() {
    }

    private static void registerAll() {
        BookApi.register();
        BoardApi.register();
        SearchApi.register();
        StoreApi.register();
        PayApi.register();
        WebApi.register();
        ReaderApi.register();
        FileApi.register();
        AdApi.register();
        EarnApi.register();
        OwnAdApi.register();
        StartPages.register();
    }

    public static synchronized void get(String path, Endpoint endpoint) {
        routes.put("GET " + path, endpoint);
    }

    public static synchronized void post(String path, Endpoint endpoint) {
        routes.put("POST " + path, endpoint);
    }

    /** GET and POST alike. */
    public static synchronized void any(String path, Endpoint endpoint) {
        routes.put("* " + path, endpoint);
    }

    /** Every path starting with prefix (e.g. "/img/") that has no exact route. */
    public static synchronized void prefix(String prefix, Endpoint endpoint) {
        prefixes.put(prefix, endpoint);
    }

    /** Back to the registered endpoints (after a test replaced one). */
    public static synchronized void resetRoutes() {
        routes.clear();
        prefixes.clear();
        registerAll();
    }

    public static String baseUrl() {
        return "http://" + HOST + ":" + PORT;
    }

    /** Starts once per JVM (later calls do nothing); waits up to 2 min for the port to be free. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        Catalog.get();
        resetRoutes();
        for (int attempt = 0; ; attempt++) {
            try {
                server = HttpServer.create(new InetSocketAddress(HOST, PORT), 0);
                break;
            } catch (BindException e) {
                if (attempt >= 240) {
                    throw new IllegalStateException("port " + PORT + " stays in use", e);
                }
                sleep(500);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", StubServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            Stores.clear();
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("StubServer on " + baseUrl() + "/ (Ctrl-C stops it)");
        Thread.currentThread().join();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static synchronized Endpoint find(String method, String path) {
        Endpoint e = routes.get(method + " " + path);
        if (e == null) {
            e = routes.get("* " + path);
        }
        if (e != null) {
            return e;
        }
        String best = null;
        for (String p : prefixes.keySet()) {
            if (path.startsWith(p) && (best == null || p.length() > best.length())) {
                best = p;
            }
        }
        return best == null ? null : prefixes.get(best);
    }

    private static void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req req = new Req(ex);
            Endpoint endpoint = find(req.method, req.path);
            if (endpoint == null) {
                reply = Reply.error(404, "no such path: " + req.path);
            } else {
                reply = Reply.of(endpoint.answer(req));
            }
        } catch (NotFound e) {
            reply = Reply.error(404, e.getMessage());
        } catch (Exception e) {
            reply = Reply.error(500, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        byte[] body = "HEAD".equals(ex.getRequestMethod()) ? new byte[0] : reply.body;
        ex.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** A request: method, path, query and form fields (form wins), raw body, headers. */
    public static final class Req {
        public final String method;
        public final String path;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final byte[] body;
        public final Headers headers;

        Req(HttpExchange ex) throws IOException {
            method = "HEAD".equals(ex.getRequestMethod()) ? "GET" : ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            headers = ex.getRequestHeaders();
            parse(ex.getRequestURI().getRawQuery());
            body = readAll(ex.getRequestBody());
            String type = headers.getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                try {
                    parse(new String(body, StandardCharsets.UTF_8));
                } catch (IllegalArgumentException e) {
                    // a binary body sent under the default form type: no form fields
                }
            }
        }

        private void parse(String raw) throws IOException {
            if (raw == null || raw.isEmpty()) {
                return;
            }
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            }
        }

        public String param(String key) {
            return param(key, "");
        }

        public String param(String key, String fallback) {
            String v = params.get(key);
            return v == null || v.isEmpty() ? fallback : v;
        }

        public int intParam(String key, int fallback) {
            try {
                return Integer.parseInt(param(key).trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        public long longParam(String key, long fallback) {
            try {
                return Long.parseLong(param(key).trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        /** The caller's user id ("userId" or "uid"); "-1" when none. */
        public String userId() {
            return param("userId", param("uid", "-1"));
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** An absolute URL on this server for a path (absolute URLs pass unchanged). */
        public String abs(String p) {
            if (p == null || p.isEmpty() || p.startsWith("http")) {
                return p;
            }
            String host = headers.getFirst("Host");
            return "http://" + (host != null ? host : HOST + ":" + PORT) + (p.startsWith("/") ? "" : "/") + p;
        }
    }

    /** Thrown by an endpoint for an unknown id: answers 404 {"code":"NOT_FOUND","msg":...}. */
    public static final class NotFound extends RuntimeException {
        public NotFound(String msg) {
            super(msg);
        }
    }

    /** An answer: status, content type and bytes. */
    public static final class Reply {
        public final int status;
        public final String type;
        public final byte[] body;

        public Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Reply json(int status, Object json) {
            return new Reply(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        /** {"code":"ERROR"|..., "msg":...} with an HTTP error status. */
        public static Reply error(int status, String msg) {
            JSONObject o = new JSONObject();
            try {
                o.put("code", status == 404 ? "NOT_FOUND" : "ERROR").put("msg", msg);
            } catch (Exception ignored) {
                // put never fails for strings
            }
            return json(status, o);
        }

        static Reply of(Object answer) {
            if (answer instanceof Reply) {
                return (Reply) answer;
            }
            if (answer instanceof JSONObject || answer instanceof JSONArray) {
                return json(200, answer);
            }
            if (answer instanceof byte[]) {
                return new Reply(200, "application/octet-stream", (byte[]) answer);
            }
            return new Reply(200, "text/html; charset=utf-8", String.valueOf(answer).getBytes(StandardCharsets.UTF_8));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
