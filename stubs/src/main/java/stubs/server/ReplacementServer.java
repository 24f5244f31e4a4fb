package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the outside servers the apps talk to (the *.example hosts, the plugin servers, the
 * network probe's hosts). One JDK HTTP server answers every request from the data files under
 * resources/server/, computing each answer from the request. The hostnames are pointed at this
 * machine by /etc/hosts lines (stubs/hosts lists them; .ci/run and the README's start add them).
 *
 * Start it with {@code java -cp stubs/target/classes:<android-all jar> stubs.server.ReplacementServer
 * [port]} (80 by default; org.json comes from the platform jar); tests call {@link #ensureStarted()}.
 */
public class ReplacementServer {

    /** One request as the server saw it. */
    public static class Request {
        public final String method;
        public final String host;
        public final String path;
        public final Map<String, String> query;
        public final byte[] body;

        Request(String method, String host, String path, Map<String, String> query, byte[] body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public String param(String name, String def) {
            String v = query.get(name);
            return v == null ? def : v;
        }
    }

    /** Answers one route: a String (sent as UTF-8 JSON or text), a byte[] or null for 404. */
    public interface Handler {
        Object answer(Request request) throws IOException;
    }

    private static final class Route {
        final String host;
        final String prefix;
        final Handler handler;

        Route(String host, String prefix, Handler handler) {
            this.host = host;
            this.prefix = prefix;
            this.handler = handler;
        }
    }

    private static final List<Route> ROUTES = new ArrayList<>();
    private static final List<Request> SEEN = Collections.synchronizedList(new ArrayList<>());
    private static HttpServer sServer;
    private static final String GLOBAL = "stubs.server.ReplacementServer";

    static {
        // One line an area: host (null = any), path prefix, handler.
        route("api.example", "/v3/appsearch/", AppsRoutes::search);
        route("api.example", "/v3/recommend/", AppsRoutes::recommend);
        route("download.example", "/download/", AppsRoutes::download);
        route("id.api.example", "/v3/uuid/", SupportRoutes::uuid);
        route("api.example", "/v3/tvdomain/", SupportRoutes::tvdomain);
        route("weather.example", "/weather/", WeatherRoutes::weather);
        route("stock.example", "/stock/", WeatherRoutes::stock);
        route("plugin-query.example", "/q/", PluginRoutes::query);
        route("plugin-query.example", "/d/", PluginRoutes::download);
        route("plugin-version.example", "/ver/", PluginRoutes::version);
        route("api.example", "/v3/hotlive/", VideoRoutes::hotlive);
        route("api.example", "/v3/ondemand/", VideoRoutes::ondemand);
        route("api.video-search.example", "/v3/videosearch/", VideoRoutes::videosearch);
        route("tv.example", "/v3/epg/search/", VideoRoutes::epgSearch);
        route("tv.example", "/v3/epg/", VideoRoutes::epg);
        route("tv.example", "/v3/replaychannels/", VideoRoutes::replaychannels);
        route("log.example", "/", LogRoutes::log);
        route("tv-service.example", "/v3/hotvideo/", SessionRoutes::hotvideo);
        route(null, "/img/", SupportRoutes::image);
    }

    /** Registers a route; the first match wins, so register longer prefixes first. */
    public static synchronized void route(String host, String prefix, Handler handler) {
        ROUTES.add(new Route(host, prefix, handler));
    }

    /** Every request received since start, oldest first. */
    public static List<Request> requests() {
        synchronized (SEEN) {
            return new ArrayList<>(SEEN);
        }
    }

    /**
     * Starts the server on port 80 unless this class loader's copy runs already. Robolectric loads
     * this class anew in each sandbox: a server that an earlier sandbox of this JVM left (kept in
     * the system properties) is stopped first. While another process holds the port, it waits.
     */
    public static synchronized void ensureStarted() throws IOException {
        if (sServer != null) {
            return;
        }
        Object old = System.getProperties().get(GLOBAL);
        if (old instanceof HttpServer) {
            ((HttpServer) old).stop(0);
        }
        for (int i = 0; ; i++) {
            try {
                start(80);
                return;
            } catch (java.net.BindException e) {
                if (i >= 240) {
                    throw e;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    throw e;
                }
            }
        }
    }

    public static synchronized void start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 50);
        server.createContext("/", ReplacementServer::serve);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        sServer = server;
        System.getProperties().put(GLOBAL, server);
    }

    /** Reads a data file shipped under resources/server/. */
    public static byte[] data(String name) throws IOException {
        try (InputStream in = ReplacementServer.class.getResourceAsStream("/server/" + name)) {
            if (in == null) {
                throw new IOException("no data file " + name);
            }
            return readAll(in);
        }
    }

    public static String dataText(String name) throws IOException {
        return new String(data(name), StandardCharsets.UTF_8);
    }

    private static void serve(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceAll(":\\d+$", "");
            String path = ex.getRequestURI().getRawPath();
            Request req = new Request(ex.getRequestMethod(), host, path,
                    parseQuery(ex.getRequestURI().getRawQuery()), readAll(ex.getRequestBody()));
            SEEN.add(req);
            Object answer = null;
            List<Route> routes;
            synchronized (ReplacementServer.class) {
                routes = new ArrayList<>(ROUTES);
            }
            for (Route r : routes) {
                if ((r.host == null || r.host.equals(host)) && path.startsWith(r.prefix)) {
                    answer = r.handler.answer(req);
                    break;
                }
            }
            byte[] out;
            if (answer == null) {
                out = "not found".getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(404, out.length);
            } else {
                boolean text = answer instanceof String;
                out = text ? ((String) answer).getBytes(StandardCharsets.UTF_8) : (byte[]) answer;
                ex.getResponseHeaders().set("Content-Type", text ? "application/json; charset=utf-8" : "application/octet-stream");
                ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
            }
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (RuntimeException | IOException e) {
            byte[] out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } finally {
            ex.close();
        }
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            // a repeated parameter keeps all its values, joined by commas
            q.merge(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8),
                    (a, b) -> a + "," + b);
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        start(port);
        System.out.println("replacement server on port " + port);
    }
}
