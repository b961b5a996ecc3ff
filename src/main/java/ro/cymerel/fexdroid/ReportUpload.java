package ro.cymerel.fexdroid;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Log upload for the report dialog: one POST, one link back.  The hosts are tried in order
 * until one of them takes the zip.
 */
final class ReportUpload {

    /** A public file host the zip can be uploaded to. */
    private static final class Host {
        final String name;
        final String endpoint;
        final String field;     // multipart field the zip goes in
        final String prefix;    // https://.../ the returned link has to start with
        final String[][] extra; // multipart fields the host wants with it
        final boolean json;     // host answers with JSON: fields, not the body line

        Host(String name, String endpoint, String field, String prefix, String[][] extra) {
            this(name, endpoint, field, prefix, extra, false);
        }

        Host(String name, String endpoint, String field, String prefix, String[][] extra, boolean json) {
            this.name = name;
            this.endpoint = endpoint;
            this.field = field;
            this.prefix = prefix;
            this.extra = extra;
            this.json = json;
        }
    }

    /** In the order they are tried. */
    private static final Host[] HOSTS = {
            new Host("gofile.io", "https://upload.gofile.io/uploadfile", "file", "https://gofile.io/d/", new String[][]{}, true),

            new Host("catbox.moe", "https://catbox.moe/user/api.php", "fileToUpload", "https://files.catbox.moe/",
                    new String[][]{{"reqtype", "fileupload"}}),

            new Host("0x0.st", "https://0x0.st", "file", "https://0x0.st/", new String[][]{}),
    };

    /**
     * Both timeouts are in milliseconds. The read timeout bounds each wait for the host's answer.
     */
    static final int CONNECT_MS = 30_000;
    static final int READ_MS = 120_000;

    /** The upload's handle from another thread: its connection (to disconnect) and its cancelled mark (to test). */
    static final class Job {
        /**
         * Written by the upload thread, read by cancel() from another thread.
         */
        private volatile HttpURLConnection conn;
        private volatile boolean cancelled;

        boolean cancelled() { return cancelled; }

        void cancel() {
            cancelled = true;
            // Local copy: the upload thread may clear conn at any moment.
            HttpURLConnection c = conn;
            // disconnect runs on its own thread, not the caller's. It makes the blocked write or
            // read throw, which upload turns into Cancelled because the mark is already set.
            if (c != null) new Thread(c::disconnect, "report-upload-cancel").start();
        }
    }

    /** The user cancelled.  Not an error: the caller says nothing. */
    static final class Cancelled extends IOException {
        Cancelled() { super("Cancelled"); }
    }

    interface Progress {
        /** Zip bytes written so far out of the zip's size.  Called off the UI thread: post the update. */
        void update(long sent, long total);
    }

    private ReportUpload() {}

    /**
     * Uploads the zip and returns the link to it.  Throws if every host refused it: the
     * exception then carries every host's answer, so one message says why there is no link.
     * Blocking: run it off the UI thread.
     */
    static String upload(File zip, String userAgent, Job job, Progress progress) throws IOException {
        StringBuilder all = new StringBuilder();
        for (Host h : HOSTS) {
            // Checked before each host, so a cancel between hosts starts no new request.
            if (job.cancelled()) throw new Cancelled();
            try {
                return upload(h, zip, userAgent, job, progress);
            } catch (IOException e) {
                // A disconnect from cancel() surfaces as an IOException; with the mark set it is a
                // cancel, not a host failure.
                if (job.cancelled()) throw new Cancelled();
                Log.w("Bloodborne", "report upload to " + h.name + ": " + e);
                if (all.length() > 0) all.append('\n');
                all.append(h.name).append(": ").append(e.getMessage() != null ? e.getMessage() : e.toString());
            }
        }
        // One line per host, "name: message", in the order they were tried.
        throw new IOException(all.toString());
    }

    private static String upload(Host h, File zip, String userAgent, Job job, Progress progress) throws IOException {
        // Multipart body: the extra fields and the file part's header in front of the zip,
        // the closing boundary behind it, so the zip is streamed once.
        String boundary = "----BloodborneReport" + UUID.randomUUID().toString().replace("-", "");
        StringBuilder head = new StringBuilder();
        for (String[] pair : h.extra) {
            head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                    .append(pair[0]).append("\"\r\n\r\n").append(pair[1]).append("\r\n");
        }
        // Only [A-Za-z0-9._-] may stay, so the name cannot break the quoted header. Example:
        // "Bloodborne logs (1).zip" becomes "Bloodborne_logs__1_.zip".
        String filename = zip.getName().replaceAll("[^A-Za-z0-9._-]", "_");
        head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                .append(h.field).append("\"; filename=\"").append(filename).append("\"\r\n")
                .append("Content-Type: application/zip\r\n\r\n");
        byte[] headBytes = head.toString().getBytes(StandardCharsets.UTF_8);
        byte[] tailBytes = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);

        long size = zip.length();
        // Must equal the bytes written exactly. If the zip changes size during the upload, the
        // fixed-length stream fails.
        long total = headBytes.length + size + tailBytes.length;
        HttpURLConnection c = (HttpURLConnection) new URL(h.endpoint).openConnection();
        // Published before the cancelled check. A cancel() in between either sees this connection
        // or is caught by the check.
        job.conn = c;
        try {
            if (job.cancelled()) throw new Cancelled();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setConnectTimeout(CONNECT_MS);
            c.setReadTimeout(READ_MS);
            c.setUseCaches(false);
            c.setRequestProperty("User-Agent", userAgent);
            c.setRequestProperty("Accept", "*/*");
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // The body is streamed, not buffered whole, and its length has to match total.
            c.setFixedLengthStreamingMode(total);
            try (OutputStream out = c.getOutputStream(); InputStream zin = new FileInputStream(zip)) {
                out.write(headBytes);
                byte[] buf = new byte[65536];
                long sent = 0;
                long lastReport = 0;
                // Progress counts only zip bytes, starting again from 0 for each host tried.
                progress.update(0, size);
                int n;
                while ((n = zin.read(buf)) > 0) {
                    if (job.cancelled()) throw new Cancelled();
                    out.write(buf, 0, n);
                    sent += n;
                    // Every 1 << 18 = 262144 bytes (4 chunks of 65536), plus the last chunk. A 1
                    // MiB zip gives updates at 0, 256, 512, 768 and 1024 KiB.
                    if (sent - lastReport >= (1 << 18) || sent == size) {
                        lastReport = sent;
                        progress.update(sent, size);
                    }
                }
                out.write(tailBytes);
                out.flush();
            }
            int code = c.getResponseCode();
            // Error answers come on the error stream, which can be null.
            InputStream s = code >= 400 ? c.getErrorStream() : c.getInputStream();
            String body = s == null ? "" : read(s).trim();
            // Any non-2xx answer fails this host, and upload moves on to the next one.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + (body.isEmpty() ? "" : " " + clip(body)));
            }
            if (h.json) {
                try {
                    JSONObject o = new JSONObject(body).optJSONObject("data");
                    // The host must answer status "ok" with a data object; the link is
                    // data.downloadPage.
                    if (!"ok".equals(new JSONObject(body).optString("status")) || o == null) {
                        throw new IOException("unexpected answer: " + clip(body));
                    }
                    body = o.optString("downloadPage", "").trim();
                } catch (JSONException e) {
                    throw new IOException("unexpected answer: " + clip(body));
                }
            }
            // Only a single token starting with the host's link prefix is accepted. HTML or error
            // text never becomes the log link in the issue.
            if (!body.startsWith(h.prefix) || body.indexOf('\n') >= 0 || body.indexOf(' ') >= 0) {
                throw new IOException("unexpected answer: " + clip(body));
            }
            return body;
        } finally {
            // Cleared so a late cancel() does not disconnect a connection that is already done.
            job.conn = null;
            c.disconnect();
        }
    }

    /** The start of the response, reading stops once 4 KB are in; the stream is closed. */
    private static String read(InputStream s) throws IOException {
        // Closes the stream on every path.
        try (s) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[2048];
            int n;
            while ((n = s.read(buf)) > 0 && b.size() < 4096) b.write(buf, 0, n);
            return b.toString("UTF-8");
        }
    }

    private static String clip(String s) {
        // Collapses line breaks and runs of whitespace, then keeps 120 characters, so one host's
        // answer fits on one line of the combined message.
        s = s.replaceAll("\\s+", " ");
        return s.length() > 120 ? s.substring(0, 120) + "…" : s;
    }

    /** Megabytes (of 1048576 bytes), one decimal, for the progress text. */
    static String megabytes(long bytes) {
        // Locale.US keeps '.' as the decimal mark. 5,000,000 bytes shows as "4.8".
        return String.format(Locale.US, "%.1f", bytes / 1048576.0);
    }
}
