/*
 * All requests meet in handle, which picks the reply by path with the first match winning: release
 * list, asset download, upload, map pack, then the device-code, game and status paths. get() must
 * run before any routed https request, because the handler reads its port from the property that
 * get() sets. Test threads change the maps, the gate and the pack while server threads read them;
 * this is why the fields are concurrent maps and volatiles. A code's pending or approved state
 * lives in codes and approved, and a poll that reports an approval removes it.
 */
package ro.cymerel.fexdroid;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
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
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Arrays;
import java.util.Set;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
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
 * <p>
 * Also the release lists and downloads: each repository's releases are made from a folder, one
 * subfolder a tag, its files the assets (name, size, a "sha256:" digest computed from the file,
 * and notes.md as the release notes), with downloads that {@link #hold} can keep waiting; the log
 * upload hosts, which keep each upload and answer with a link made from its SHA-256, in each
 * host's own form ({@link #fail} makes one refuse); and the map pack download, which serves the
 * zip given to {@link #pack}.
 */
final class StandInServer {
    private static StandInServer instance;

    final HttpServer http;
    private final ServerSocket shadNet;
    private final Map<String, String> approved = new ConcurrentHashMap<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, File> releases = new ConcurrentHashMap<>();
    /** Uploaded files by the id in their link. */
    final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final Set<String> failing = ConcurrentHashMap.newKeySet();
    private volatile File pack;
    private volatile CountDownLatch held;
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

    /** Serves the releases of owner/repo from the folder. */
    void releases(String ownerRepo, File dir) { releases.put(ownerRepo, dir); }

    /** Makes the host refuse uploads (true) or take them again. */
    void fail(String host, boolean refuse) {
        if (refuse) failing.add(host);
        else failing.remove(host);
    }

    /** Release downloads wait until the gate opens, as on a slow network. */
    void hold(CountDownLatch gate) { held = gate; }

    /** The map pack zip that the download gets. */
    void pack(File zip) { pack = zip; }

    private static final Pattern RELEASES = Pattern.compile("/repos/([^/]+/[^/]+)/releases");
    private static final Pattern DOWNLOAD = Pattern.compile("/([^/]+/[^/]+)/releases/download/([^/]+)/([^/]+)");

    private byte[] releaseList(String ownerRepo) throws IOException {
        StringBuilder json = new StringBuilder("[");
        File dir = releases.get(ownerRepo);
        String[] tags = dir == null ? new String[0] : dir.list();
        // Tags are sorted by name and every release goes out in one reply, with any paging query
        // ignored, whereas GitHub's API pages its list, 30 to a page by default.
        Arrays.sort(tags);
        for (String tag : tags) {
            File[] files = new File(dir, tag).listFiles();
            if (files == null) continue;
            Arrays.sort(files);
            String when = Instant.ofEpochSecond(new File(dir, tag).lastModified() / 1000).toString();
            File notes = new File(new File(dir, tag), "notes.md");
            // draft and prerelease are fixed at false here, so every tag folder reads as a
            // published release.
            json.append(json.length() > 1 ? "," : "").append("{\"tag_name\":\"").append(tag)
                    .append("\",\"name\":\"").append(tag).append("\",\"draft\":false,\"prerelease\":false,")
                    .append("\"published_at\":\"").append(when).append("\",\"body\":\"")
                    .append(notes.isFile() ? new String(Files.readAllBytes(notes.toPath()), StandardCharsets.UTF_8)
                            .replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") : "")
                    .append("\",\"assets\":[");
            boolean first = true;
            for (File f : files) {
                if (f.getName().equals("notes.md")) continue;
                json.append(first ? "" : ",").append("{\"name\":\"").append(f.getName())
                        .append("\",\"size\":").append(f.length()).append(",\"state\":\"uploaded\",")
                        .append("\"digest\":\"sha256:").append(sha256(Files.readAllBytes(f.toPath())))
                        .append("\",\"created_at\":\"").append(when)
                        .append("\",\"browser_download_url\":\"https://github.com/").append(ownerRepo)
                        .append("/releases/download/").append(tag).append('/').append(f.getName()).append("\"}");
                first = false;
            }
            json.append("]}");
        }
        return json.append("]").toString().getBytes(StandardCharsets.UTF_8);
    }

    static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The file part of a multipart upload: the bytes between its headers and the boundary. */
    private static byte[] filePart(byte[] body, String contentType) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n", text.indexOf("filename=")) + 4;
        int end = text.indexOf("\r\n" + boundary, start);
        return Arrays.copyOfRange(body, start, end);
    }

    /** Keeps an upload and answers with its link in the host's form. */
    private void upload(HttpExchange x, String host, byte[] body) throws IOException {
        if (failing.contains(host)) {
            reply(x, 503, "upload refused");
            return;
        }
        byte[] file = filePart(body, x.getRequestHeaders().getFirst("Content-Type"));
        String id = sha256(file).substring(0, 12);
        uploads.put(id, file);
        if (host.equals("upload.gofile.io"))
            reply(x, 200, "{\"status\":\"ok\",\"data\":{\"downloadPage\":\"https://gofile.io/d/" + id + "\"}}");
        else if (host.equals("catbox.moe")) reply(x, 200, "https://files.catbox.moe/" + id + ".zip");
        else reply(x, 200, "https://0x0.st/" + id + ".zip");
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
            Matcher releaseList = RELEASES.matcher(path), download = DOWNLOAD.matcher(path);
            if (releaseList.matches()) {
                reply(x, 200, releaseList(releaseList.group(1)), false);
            } else if (download.matches()) {
                File f = new File(new File(releases.getOrDefault(download.group(1), new File("-")),
                        download.group(2)), download.group(3));
                CountDownLatch gate = held;
                if (gate != null) gate.await();
                // The asset is served at once with a 200, whereas github.com answers a release
                // download address with a redirect to its storage host.
                if (f.isFile()) reply(x, 200, Files.readAllBytes(f.toPath()), false);
                else reply(x, 404, "not found");
            } else if ("POST".equals(x.getRequestMethod()) && (path.equals("/uploadfile")
                    || path.equals("/user/api.php") || "0x0.st".equals(host))) {
                upload(x, host, body);
            } else if (path.endsWith("/hunters-atlas-maps-2.zip")) {
                File zip = pack;
                if (zip != null && zip.isFile()) reply(x, 200, Files.readAllBytes(zip.toPath()), false);
                else reply(x, 404, "not found");
            } else if (path.equals("/auth/device/start")) {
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
        } catch (RuntimeException | InterruptedException e) {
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
