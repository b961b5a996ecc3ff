package ro.cymerel.fexdroid;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Blocking HTTP for the Online screen: the shadNet checks, the summon probe and the THD sign-in.
 *
 * Everything here blocks (DNS, connect, read, seconds at a time), so it belongs on a worker
 * thread. There is no JSON library used for requests; the few fields sent are written by hand.
 */
final class OnlineNet {
    private OnlineNet() {}

    /** What a human can be told about a failure. */
    private static String reason(Exception e) {
        String m = e.getMessage();
        // A null or empty message falls back to the class name, e.g. "SocketTimeoutException".
        return m == null || m.isEmpty() ? e.getClass().getSimpleName() : m;
    }

    /** An HTTP response: status plus at most what the caller will ever read. */
    static final class Reply {
        final int       code;
        final byte[]    body;

        Reply(int code, byte[] body) {
            this.code = code;
            this.body = body;
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** At most limit bytes of a stream. */
    private static byte[] readUpTo(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[]                buf  = new byte[1024];
        while (baos.size() < limit) {
            // Each read asks for no more than what is left under the limit, so the result never
            // exceeds it. A limit of 0 returns an empty array.
            int n = in.read(buf, 0, Math.min(buf.length, limit - baos.size()));
            if (n <= 0) break;
            baos.write(buf, 0, n);
        }
        return baos.toByteArray();
    }

    /**
     * One HTTP request. The body is read whatever the status code. Plain http goes through
     * {@link #rawRequest}.
     *
     * Redirects are not followed.
     */
    static Reply request(
        String url, String method, String contentType, byte[] body, int timeout, int cap
    ) throws IOException {
        if (url.regionMatches(true, 0, "http://", 0, 7)) {
            return rawRequest(url, method, contentType, body, timeout, cap);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "bbport-android");

            if (body != null) {
                connection.setDoOutput(true);
                if (contentType != null) connection.setRequestProperty("Content-Type", contentType);
                // A fixed length sends the body without buffering it all and sets the
                // Content-Length header.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream os = connection.getOutputStream()) {
                    os.write(body);
                }
            }

            int         code = connection.getResponseCode();
            // At 400 and above the body comes from the error stream. That stream may be null, in
            // which case the body is empty.
            InputStream in   = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new Reply(code, in == null ? new byte[0] : readUpTo(in, cap));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Plain http spoken directly over a socket. One request per connection, status line, headers,
     * body by the framing they say.
     */
    private static Reply rawRequest(
        String url, String method, String contentType, byte[] body, int timeout, int cap
    ) throws IOException {
        final URI     uri;

        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            throw new IOException("bad address " + url);
        }

        String host = uri.getHost();
        if (host == null) throw new IOException("bad address " + url);
        int port = uri.getPort() >= 0 ? uri.getPort() : 80;
        String path = uri.getRawPath();
        if (path == null || path.isEmpty()) path = "/";
        // The path and query stay percent-encoded as given.
        if (uri.getRawQuery() != null) path += "?" + uri.getRawQuery();

        // URI keeps the brackets around an IPv6 literal; add them only where they are missing.
        StringBuilder req = new StringBuilder(method).append(' ').append(path)
            .append(" HTTP/1.1\r\nHost: ")
            .append(host.indexOf(':') >= 0 && !host.startsWith("[") ? "[" + host + "]" : host)
            .append(port == 80 ? "" : ":" + port)
            .append("\r\nUser-Agent: bbport-android\r\nAccept: */*\r\nConnection: close\r\n");

        if (body != null) {
            if (contentType != null) {
                req.append("Content-Type: ").append(contentType).append("\r\n");
            }
            req.append("Content-Length: ").append(body.length).append("\r\n");
        } else if (method.equals("POST") || method.equals("PUT")) {
            // A POST or PUT with no body still states a zero length, so the server does not wait
            // for one.
            req.append("Content-Length: 0\r\n");
        }
        req.append("\r\n");

        try (Socket s = new Socket()) {
            // The timeout applies to the connect and separately to each read, not to the request
            // as a whole.
            s.connect(new InetSocketAddress(host, port), timeout);
            s.setSoTimeout(timeout);

            OutputStream os = s.getOutputStream();
            // Header text is one byte per char. Only the body bytes are sent as given.
            os.write(req.toString().getBytes(StandardCharsets.ISO_8859_1));
            if (body != null) os.write(body);
            os.flush();

            // BufferedInputStream, not BufferedReader: a reader buffers ahead and would eat
            // body bytes while reading the headers.
            InputStream in   = new BufferedInputStream(s.getInputStream(), 4096);
            String      line = readLine(in);
            int         code;

            if (line == null || !line.startsWith("HTTP/")) {
                throw new IOException("not an HTTP server");
            }
            try {
                // For "HTTP/1.1 200 OK" the second field gives 200. A status line with no second
                // field throws, and that is reported the same way.
                code = Integer.parseInt(line.split(" ", 3)[1].trim());
            } catch (RuntimeException e) {
                throw new IOException("not an HTTP server");
            }

            long    haveLength = -1;
            boolean chunked    = false;

            for (;;) {
                line = readLine(in);
                if (line == null || line.isEmpty()) break;
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                String name  = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                String value = line.substring(colon + 1).trim();
                if (name.equals("content-length")) {
                    try {
                        haveLength = Long.parseLong(value);
                    } catch (NumberFormatException e) {
                        // an unreadable length counts as no length: read up to the cap
                        haveLength = -1;
                    }
                } else if (name.equals("transfer-encoding")
                    && value.toLowerCase(Locale.ROOT).contains("chunked")) {
                    chunked = true;
                }
            }

            // These replies carry no body by rule, so reading one would block until the timeout.
            if (method.equals("HEAD")
                || code == 204 || code == 304 || code / 100 == 1) {
                return new Reply(code, new byte[0]);
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();

            // When a reply sends both headers, chunked framing wins over Content-Length.
            if (chunked) {
                // The cap limits only what is kept. Every chunk is still read to its end so the
                // next size line stays in step; for example, a chunk header "1a;x=y" means 26
                // bytes.
                while (out.size() < cap) {
                    String header = readLine(in);
                    if (header == null) break;
                    int semi = header.indexOf(';');
                    long n;
                    try {
                        if (semi >= 0) header = header.substring(0, semi);
                        n = Long.parseLong(header.trim(), 16);
                    } catch (NumberFormatException e) {
                        break;
                    }
                    // A zero-size chunk ends the body. Trailers are left unread because the socket
                    // closes with the try block.
                    if (n <= 0) break;
                    byte[] buf = new byte[1024];
                    while (n > 0) {
                        int r = in.read(buf, 0, (int) Math.min(buf.length, n));
                        if (r < 0) {
                            n = 0;
                            break;
                        }
                        n -= r;
                        if (out.size() < cap) out.write(buf, 0, Math.min(r, cap - out.size()));
                    }
                    // The CRLF after each chunk's data is read as an empty line. A chunk cut
                    // short, or a stream that ends there, stops the body with what was kept.
                    if (n != 0 || readLine(in) == null) break;
                }
            } else {
                // With no usable length, the body runs to the cap or to end of stream; Connection:
                // close makes the end of stream the end of the body. For example, Content-Length
                // 100000 with cap 65536 reads 65536.
                long want = haveLength < 0 ? cap : Math.min(haveLength, cap);
                byte[] buf  = new byte[1024];
                while (out.size() < want) {
                    int r = in.read(buf, 0, (int) Math.min(buf.length, want - out.size()));
                    if (r < 0) break;
                    out.write(buf, 0, r);
                }
            }
            return new Reply(code, out.toByteArray());
        }
    }

    /**
     * One line of the stream above, byte by byte: a buffered reader would read ahead past it and
     * eat the body.
     */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (;;) {
            int c = in.read();
            // A blank line comes back as "", and null only when the stream ends before any byte. A
            // last line without a newline is still returned. A CR is dropped wherever it appears.
            if (c < 0 || c == '\n') return sb.length() == 0 && c < 0 ? null : sb.toString();
            if (c == '\r') continue;
            sb.append((char) c);
            // This bounds a single header line so a peer that never sends a newline cannot grow
            // memory without end.
            if (sb.length() > 8192) throw new IOException("header too long");
        }
    }

    static final int SUMMON_YES         =  1;
    static final int SUMMON_NO          =  0;
    static final int SUMMON_UNREACHABLE = -1;

    /**
     * Does this shadNet answer the summon service: anything but a 404 on the summon endpoint
     * counts as yes.
     */
    static boolean summonService(String shadNetAddr) {
        return summonStatus(shadNetAddr) == SUMMON_YES;
    }

    /** SUMMON_YES, SUMMON_NO (a 404) or SUMMON_UNREACHABLE (no answer at all). */
    static int summonStatus(String shadNetAddr) {
        try {
            Reply r = request(
                trim(shadNetAddr) + "/summon_messenger/create", "POST", null, new byte[0], 4000, 64
            );
            // Any status other than 404 counts as present, including 405 or 500. The body is never
            // looked at, hence the 64-byte cap.
            return r.code == 404 ? SUMMON_NO : SUMMON_YES;
        } catch (IOException | RuntimeException e) {
            return SUMMON_UNREACHABLE;
        }
    }

    private static String trim(String addr) {
        while (addr.endsWith("/")) addr = addr.substring(0, addr.length() - 1);
        return addr;
    }

    /** One rung of the ladder, as a sentence the player can act on. */
    static final class Check {
        final String    name;
        final String    address;
        final boolean   ok;
        /**
         * A note, not a verdict: nothing is broken and the sentence is simply all there is to
         * know.
         */
        final boolean   note;
        final String    detail;

        Check(String name, String address, boolean ok, String detail) {
            this(name, address, ok, false, detail);
        }

        Check(String name, String address, boolean ok, boolean note, String detail) {
            this.name    = name;
            this.address = address;
            this.ok      = ok;
            this.note    = note;
            this.detail  = detail;
        }
    }

    /**
     * The seamless ladder, bottom up: game port, shadNet port, then who answers on the WebAPI and
     * whether it has the summon service. Each rung is its own sentence.
     *
     * webBase is the address to probe the WebAPI on; gameHost is where the game itself lives.
     */
    static List<Check> checkSeamless(String shadNetAddr, String webBase, String gameHost) {
        List<Check> out = new ArrayList<>();
        // Here any status of 400 or more fails the game server check. The THD ladder passes
        // any=true instead.
        out.add(httpCheck("Game server",     gameHost, gameHost + ":20443/bb-eu/ss.info", 6000, false));

        // The port is split off at the last colon. A missing or empty port means 31313, and a port
        // that is not a number fails this check with its parse message.
        int colon = shadNetAddr.lastIndexOf(':');
        try {
            String  host = colon >= 0 ? shadNetAddr.substring(0, colon) : shadNetAddr;
            String  portText = colon >= 0 ? shadNetAddr.substring(colon + 1) : "31313";
            if (host.isEmpty()) host = shadNetAddr;
            int     port = Integer.parseInt(portText.isEmpty() ? "31313" : portText);
            // This only opens and closes a TCP connection; nothing is sent over it.
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(host, port), 4000);
            }
            out.add(new Check("shadNet server", shadNetAddr, true, ""));
        } catch (IOException | RuntimeException e) {
            out.add(new Check("shadNet server", shadNetAddr, false, reason(e)));
        }

            try {
                Reply r  = request(trim(webBase) + "/status", "GET", null, null, 4000, 512);
                if (r.code >= 400) {
                    out.add(new Check("WebAPI", webBase, false, "HTTP " + r.code));
                } else {
                    // Spaces are removed so that both "ok":true and "ok": true match. Only the
                    // first 512 bytes are searched.
                    String j  = r.text().replace(" ", "");
                    boolean ok = j.contains("\"ok\":true");
                    out.add(new Check("WebAPI", webBase, ok, ok ? "" : "not a shadNet server"));
                }
            } catch (IOException | RuntimeException e) {
                out.add(new Check("WebAPI", webBase, false, reason(e)));
            }

        int summon = summonStatus(webBase);
        out.add(summon == SUMMON_YES
            ? new Check("Summon service", webBase, true, "")
            : summon == SUMMON_NO
                ? new Check(
                    "Summon service", webBase, false, true,
                    "the server answered: no summon service there, summon signs go through the game server"
                )
                : new Check("Summon service", webBase, false, "no answer"));
        return out;
    }

    private static Check httpCheck(String name, String address, String url, int timeout, boolean any) {
        try {
            Reply r = request(url, "GET", null, null, timeout, 64);
            // With any set, an HTTP answer of any status means the port is up.
            if (r.code >= 400 && !any) return new Check(name, address, false, "HTTP " + r.code);
            return new Check(name, address, true, "");
        } catch (IOException | RuntimeException e) {
            return new Check(name, address, false, reason(e));
        }
    }

    /**
     * The THD ladder, one rung per port: game, co-op, account. Any HTTP answer counts as up.
     */
    static List<Check> checkThd(String host) {
        String h = OnlineAddr.thdBase(host);
        List<Check> out = new ArrayList<>();
        out.add(httpCheck("Game server", hostPort(h + ":20443"), h + ":20443/bb-eu/ss.info", 6000, true));
        out.add(httpCheck("Co-op service", hostPort(h + ":18671"), h + ":18671/",             6000, true));
        out.add(httpCheck("Account service", hostPort(h),          h + "/",                 6000, true));
        return out;
    }

    private static String hostPort(String url) {
        return url.substring(url.indexOf("://") + 3);
    }

    /**
     * One call on the account protocol: POST the JSON, read the JSON, and turn the protocol's own
     * answer (ResKind, Message) into either the object or a sentence. Only NetException escapes;
     * an answer that is not such an object means the port speaks some other protocol, which is
     * said so rather than shown raw.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> thdCall(String url, String json) throws NetException {
        byte[] b;
        try {
            Reply r = request(
                url, "POST", "application/json", json.getBytes(StandardCharsets.UTF_8), 10000, 65536
            );
            b = r.body;
        } catch (IOException | RuntimeException e) {
            throw new NetException(url + ": " + reason(e));
        }
        Object  parsed = null;

        try {
            parsed = MiniJson.parse(new String(b, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new NetException(url + " has no account service");
        }
        // Anything other than an object with ResKind, including a parse failure, is reported as no
        // account service rather than shown raw.
        if (!(parsed instanceof Map<?, ?>) || !((Map<String, Object>) parsed).containsKey("ResKind")) {
            throw new NetException(url + " has no account service");
        }
        Map<String, Object> answer = (Map<String, Object>) parsed;
        // Only a numeric ResKind of 0 succeeds. Otherwise the server's Message is used, or
        // "refused" when it has none.
        if (!(answer.get("ResKind") instanceof Number)
            || ((Number) answer.get("ResKind")).longValue() != 0L) {
            Object msg = answer.get("Message");
            throw new NetException(msg instanceof String && !((String) msg).isEmpty()
                ? (String) msg : "refused");
        }
        return answer;
    }

    private static String str(Map<String, Object> m, String key) {
        Object o = m.get(key);
        return o instanceof String ? (String) o : "";
    }

    private static long num(Map<String, Object> m, String key) {
        Object o = m.get(key);
        return o instanceof Number ? ((Number) o).longValue() : 0L;
    }

    /**
     * A JSON string literal: quotes and backslashes escaped, control characters dropped, the rest
     * passed through untouched.
     */
    private static String jsonString(String s) {
        StringBuilder b = new StringBuilder().append('"');
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            // Control characters such as newline and tab are dropped, not escaped. Non-ASCII
            // passes through and is UTF-8 encoded by thdCall.
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) /* controls are left out */;
            else b.append(c);
        }
        return b.append('"').toString();
    }

    /** Shown the address to open and the code to type in there. */
    interface CodeListener {
        void code(String uri, String userCode);
    }

    interface Cancel {
        boolean cancelled();
    }

    /**
     * The device code sign-in: start, show the code, then poll until approved, denied or expired.
     * The wait between polls goes in quarter-second steps so a cancel is seen quickly. Returns
     * {OnlineId, Token}.
     */
    static String[] thdSignIn(
        String host, String deviceName, CodeListener onCode, Cancel cancel
    ) throws NetException {
        String      h     = OnlineAddr.thdBase(host);
        Map<String, Object>
                    start = thdCall(h + "/auth/device/start",
            "{\"DeviceName\":" + jsonString(deviceName) + "}");
        String      deviceCode = str(start, "DeviceCode");
        String      userCode = str(start, "UserCode");
        if (deviceCode.isEmpty() || userCode.isEmpty()) throw new NetException("no code in the reply");
        // A missing or zero Interval means 5 seconds, and the max keeps a negative one at 1 second
        // at least.
        long        interval = Math.max(1, num(start, "Interval") == 0 ? 5 : num(start, "Interval"));
        // A missing or zero ExpiresIn means 600 seconds. nanoTime is immune to wall-clock changes.
        long        end   = System.nanoTime()
            + 1000000000L * (num(start, "ExpiresIn") == 0 ? 600 : num(start, "ExpiresIn"));
        onCode.code(str(start, "VerificationUri").isEmpty() ? h + "/link"
            : str(start, "VerificationUri"), userCode);

        while (System.nanoTime() < end) {
            // 4 × interval steps of 250 ms make interval seconds; for example, an Interval of 3
            // gives 12 steps. The first poll only happens after a full wait.
            for (long step = 0; step < 4 * interval; ++step) {
                if (cancel.cancelled()) throw new NetException("cancelled");
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    throw new NetException("cancelled");
                }
            }
            Map<String, Object> poll = thdCall(h + "/auth/device/poll",
                "{\"DeviceCode\":" + jsonString(deviceCode) + "}");
            String              status = str(poll, "Status");
            if (status.equals("approved")) {
                String online = str(poll, "OnlineId");
                String token  = str(poll, "Token");
                if (online.isEmpty() || token.isEmpty()) {
                    throw new NetException("no token in the reply");
                }
                return new String[] {online, token};
            }
            // slow_down adds 5 seconds for every later wait. denied fails at once, expired leaves
            // the loop, and any other status keeps polling.
            if (status.equals("slow_down")) interval += 5;
            else if (status.equals("denied")) throw new NetException("the sign-in was denied");
            else if (status.equals("expired")) break;
        }
        // This is reached when the local deadline passes or the server reports the code expired.
        throw new NetException("the code expired; try again");
    }

    /** A failure a human can read: the reason, already as one sentence. */
    static final class NetException extends Exception {
        NetException(String m) {
            super(m);
        }
    }
}
