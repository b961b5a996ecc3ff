package ro.cymerel.fexdroid;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the servers the launcher contacts and that can't be had here: the online servers
 * (the device-code sign-in service, the game server's /bb-eu/ss.info, the co-op and account
 * ports, the WebAPI's /status and /summon_messenger/create, and the shadNet TCP port). One small
 * HTTP server on 127.0.0.1 with an ephemeral port, for the start and the tests.
 * <p>
 * The code's https addresses reach it unchanged: {@link #routeHttps()} installs a URL handler for
 * https that sends each request here as plain http, with the address's host:port in the
 * X-Forwarded-Host header. Plain http addresses and the shadNet port are reached by pointing
 * the settings at {@link #base()} and {@link #shadNet()}.
 * <p>
 * The device-code flow answers from what it is sent: each start gets a new code, which stays
 * "pending" until {@link #approve} (or a GET of /link?code=...) approves it for an online id.
 */
final class StandInServer {
    private static StandInServer instance;

    final HttpServer http;
    private final ServerSocket shadNet;
    private final Map<String, String> approved = new ConcurrentHashMap<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private int next;

    /** The one server of this class loader, started on first use. */
    static synchronized StandInServer get() throws IOException {
        if (instance == null) instance = new StandInServer();
        System.setProperty("standin.port", String.valueOf(instance.port()));
        return instance;
    }

    private StandInServer() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 16);
        http.createContext("/", this::handle);
        http.start();
        shadNet = new ServerSocket(0, 16, loopback);
        Thread accept = new Thread(() -> {
            while (!shadNet.isClosed()) {
                try (Socket s = shadNet.accept()) {
                    s.getOutputStream().flush();
                } catch (IOException ignored) {
                }
            }
        }, "StandIn-shadNet");
        accept.setDaemon(true);
        accept.start();
    }

    int port() { return http.getAddress().getPort(); }

    /** http://127.0.0.1:port */
    String base() { return "http://127.0.0.1:" + port(); }

    /** The shadNet server as host:port. */
    String shadNet() { return "127.0.0.1:" + shadNet.getLocalPort(); }

    /** Approves the sign-in of a user code for an online id. */
    void approve(String userCode, String onlineId) {
        String device = codes.get(userCode);
        if (device != null) approved.put(device, onlineId);
    }

    /** Sends the code's https requests here, once per JVM (the handler factory can be set once). */
    static synchronized void routeHttps() {
        if (System.getProperty("standin.routed") != null) return;
        System.setProperty("standin.routed", "1");
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                URL local = new URL("http", "127.0.0.1",
                        Integer.parseInt(System.getProperty("standin.port")), u.getFile());
                URLConnection c = local.openConnection();
                c.setRequestProperty("X-Forwarded-Host", u.getAuthority());
                return c;
            }
        });
    }

    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"([^\"]*)\"");

    private static String field(String json, String name) {
        Matcher m = FIELD.matcher(json);
        while (m.find()) if (m.group(1).equals(name)) return m.group(2);
        return "";
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            String host = x.getRequestHeaders().getFirst("X-Forwarded-Host");
            String path = x.getRequestURI().getPath();
            byte[] body = x.getRequestBody().readAllBytes();
            String text = new String(body, StandardCharsets.UTF_8);
            if (path.equals("/auth/device/start")) {
                String device, user;
                synchronized (this) {
                    next++;
                    device = "device-" + next + "-" + Integer.toHexString(text.hashCode());
                    user = String.format("CODE-%04d", next);
                }
                codes.put(user, device);
                reply(x, 200, "{\"ResKind\":0,\"DeviceCode\":\"" + device + "\",\"UserCode\":\"" + user
                        + "\",\"Interval\":1,\"ExpiresIn\":120}");
            } else if (path.equals("/auth/device/poll")) {
                String device = field(text, "DeviceCode");
                String id = approved.remove(device);
                reply(x, 200, !codes.containsValue(device)
                        ? "{\"ResKind\":1,\"Message\":\"unknown device code\"}"
                        : id == null ? "{\"ResKind\":0,\"Status\":\"pending\"}"
                        : "{\"ResKind\":0,\"Status\":\"approved\",\"OnlineId\":\"" + id
                                + "\",\"Token\":\"token-" + device + "\"}");
            } else if (path.equals("/link")) {
                String query = x.getRequestURI().getQuery();
                if (query != null && query.startsWith("code=")) approve(query.substring(5), "hunter");
                reply(x, 200, "Enter the code shown in the launcher.");
            } else if (path.equals("/bb-eu/ss.info")) {
                reply(x, 200, "server=stand-in\n");
            } else if (path.equals("/status")) {
                reply(x, 200, "{\"ok\": true}");
            } else if (path.equals("/summon_messenger/create")) {
                reply(x, 200, "{}");
            } else if (path.equals("/")) {
                reply(x, 200, "stand-in " + (host == null ? "" : host));
            } else {
                reply(x, 404, "not found");
            }
        } catch (RuntimeException e) {
            reply(x, 500, String.valueOf(e));
        } finally {
            x.close();
        }
    }

    /** A reply with a Content-Length; a length of 0 given to sendResponseHeaders means chunked. */
    static void reply(HttpExchange x, int code, String text) throws IOException {
        reply(x, code, text.getBytes(StandardCharsets.UTF_8), false);
    }

    static void reply(HttpExchange x, int code, byte[] body, boolean chunked) throws IOException {
        x.sendResponseHeaders(code, chunked ? 0 : body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }
}
