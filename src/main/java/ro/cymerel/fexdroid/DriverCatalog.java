/*
 * Reads a repository's release list over HTTPS and turns matching zip assets into Entry records,
 * each with a variant, title and SHA-256 derived from the asset's name and fields. parse keeps
 * non-draft releases whose tag matches, then sorts the entries newest first and keeps LIMIT of
 * them. cached() reads the last Result from a versioned JSON file, and refresh(known) sends that
 * Result's ETag so a 304 reuses its entries; every successful refresh rewrites the file through
 * save. Download streams one Entry's asset to a file, checking its size and hash, and can be
 * cancelled from another thread.
 */
package ro.cymerel.fexdroid;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CancellationException;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Turnip and PanVK releases, read from the GitHub repository. The latest
 * ten are kept.
 *
 * The answer is cached with its ETag, so an unchanged list is answered with a
 * 304 and read from the cache.
 */
final class DriverCatalog {

    /** The release list of the repository. */
    private static final String API = "https://api.github.com/repos/example-dev/Bloodborne-Android/releases?per_page=50";

    /**
     * At most this many entries survive parse, counted across all assets and not per release.
     */
    private static final int LIMIT = 10;
    /**
     * An asset whose download URL does not begin with this prefix is dropped in parse, so Download
     * only opens URLs under this repository's downloads.
     */
    private static final String DOWNLOADS = "https://github.com/example-dev/Bloodborne-Android/releases/download/";
    /**
     * Stored in the cache file and compared in cached(); a file written with any other number is
     * ignored and triggers a full fetch.
     */
    private static final int CACHE_VERSION = 3;

    /**
     * The cache file sits in a drivers folder under the given root; save creates that folder when
     * it is missing.
     */
    private final File cache;

    DriverCatalog(File root) {
        cache = new File(new File(root, "drivers"), ".catalog-android.json");
    }

    /** Only the Android driver releases are taken, told by their tag. */
    static boolean tagMatches(String tag) {
        return tag.startsWith("turnip-android-") || tag.startsWith("panvk-android-");
    }

    /**
     * An asset is kept only if it is a zip and starts with one of the three prefixes; rest and
     * variantOf depend on this.
     */
    static boolean assetMatches(String name) {
        return name.endsWith(".zip") && (name.startsWith("Turnip-") || name.startsWith("Turnip_") || name.startsWith("PanVK-"));
    }

    /** The GPU generation a driver is written for; every gen8 variant is one family. */
    static String family(String variant) {
        // A null variant passes through unchanged; gpuName then returns null too.
        if (variant != null && variant.startsWith("gen8")) {
            return "gen8";
        }
        return variant;
    }

    /**
     * Only the main, gen8 and mali families have a display name; any other variant is returned as
     * it stands, so the variant itself becomes the label.
     */
    static String gpuName(String variant) {
        String family = family(variant);
        if ("main".equals(family)) {
            return "Adreno 6xx/7xx";
        }
        if ("gen8".equals(family)) {
            return "Adreno 8xx";
        }
        if ("mali".equals(family)) {
            return "Mali";
        }
        return variant;
    }

    /** The asset name without .zip, without its Turnip/PanVK prefix and without an android- prefix. */
    private static String rest(String name) {
        // Example: Turnip-android-main-25.0.zip loses .zip, then the seven characters of the
        // prefix and its separator, then android-, leaving main-25.0.
        if (name.endsWith(".zip")) {
            name = name.substring(0, name.length() - ".zip".length());
        }
        // Seven covers Turnip plus its dash or underscore, six covers PanVK plus its dash;
        // Math.min keeps a shorter name from throwing.
        int cut = name.startsWith("Turnip") ? 7 : name.startsWith("PanVK") ? 6 : 0;
        name = name.substring(Math.min(cut, name.length()));
        return name.startsWith("android-") ? name.substring("android-".length()) : name;
    }

    /**
     * The GPU generation, read out of the asset name itself, never out of the
     * tag.
     */
    static String variantOf(String name) {
        if (name.startsWith("PanVK")) {
            return "mali";
        }
        // Turnip_ builds other than gen8 are for Adreno 6xx/7xx.
        if (name.startsWith("Turnip_") && !name.toLowerCase(Locale.ROOT).startsWith("turnip_gen8")) {
            return "main";
        }
        // The variant is the text before the first dash or underscore of the rest, lower-cased.
        // Example: Turnip-gen8a-25.1-release.zip gives gen8a, whose family is gen8.
        String r = rest(name);
        int end = 0;
        while (end < r.length() && r.charAt(end) != '-' && r.charAt(end) != '_') {
            end++;
        }
        // If the rest starts with a separator or is empty, this yields an empty variant, and parse
        // skips such assets.
        return r.substring(0, end).toLowerCase(Locale.ROOT);
    }

    /** The lowest Android API level a driver is meant for. */
    static int minApiOf(String name) {
        // PanVK assets give 35, Turnip- assets 30, and every other name, such as a Turnip_ build,
        // 28.
        if (name.startsWith("PanVK")) {
            return 35;
        }
        return name.startsWith("Turnip-") ? 30 : 28;
    }

    /** A readable title, built from the asset name. */
    static String titleOf(String name) {
        // Traced for Turnip-gen8a-25.1-release.zip: rest is gen8a-25.1-release and version is
        // 25.1-release.
        String variant = variantOf(name);
        String r = rest(name);
        if (variant.equals("mali")) {
            // v26.1.2-gen3 reads as PanVK V26.1.2 (Mali).
            if (r.contains("-")) {
                r = r.substring(0, r.indexOf('-'));
            }
            // A rest that is not a v followed by digits and dots drops the version and gives just
            // the family title.
            return r.matches("[vV][0-9][0-9.]*") ? "PanVK V" + r.substring(1) + " (Mali)" : "PanVK (Mali)";
        }
        // The tail is built from the original variant before it is reformatted below, so gen8a
        // still maps to the gen8 GPU name.
        String tail = " - " + gpuName(variant);
        if (name.startsWith("Turnip_")) {
            // Underscores in the rest become spaces, so the builder's own naming shows through.
            return "Turnip " + r.replace('_', ' ') + " (ExampleBuilder)" + tail;
        }
        // The version skips the variant and the separator after it; when nothing follows the
        // variant it stays empty.
        String version = r.length() > variant.length() ? r.substring(variant.length() + 1) : "";
        // gen8a becomes gen8 A; plain gen8 is left as it is.
        if (variant.startsWith("gen8") && variant.length() > 4) {
            variant = "gen8 " + variant.substring(4).toUpperCase(Locale.ROOT);
        }
        // The last dash splits the version from its kind: 25.1-release gives 25.1 and release, so
        // the example title is Turnip 25.1 gen8 A (release) plus the tail. A dash at position 0 or
        // none leaves the whole version and no kind.
        int dash = version.lastIndexOf('-');
        String v = dash > 0 ? version.substring(0, dash) : version;
        String kind = dash > 0 ? version.substring(dash + 1) : "";
        StringBuilder title = new StringBuilder("Turnip");
        if (!v.isEmpty()) {
            title.append(' ').append(v);
        }
        title.append(' ').append(variant);
        if (!kind.isEmpty()) {
            title.append(" (").append(kind).append(')');
        }
        return title.append(tail).toString();
    }

    /**
     * Formats a millisecond time as day, short month and year in English month names, using the
     * device's default time zone.
     */
    static String day(long ms) {
        return new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH).format(new Date(ms));
    }

    /**
     * Divides by 1024 twice, so 1572864 bytes reads as 1.5 MB.
     */
    static String megabytes(long bytes) {
        return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    /**
     * Throws JSONException only when the body is not a JSON array; items that are not objects, or
     * that lack fields, are skipped rather than failing the whole list.
     */
    static List<Entry> parse(String json) throws JSONException {
        JSONArray releases = new JSONArray(json);
        List<Entry> all = new ArrayList<>();
        for (int i = 0; i < releases.length(); i++) {
            JSONObject release = releases.optJSONObject(i);
            if (release == null || release.optBoolean("draft")) {
                continue;
            }
            String tag = text(release, "tag_name");
            if (!tagMatches(tag)) {
                continue;
            }
            String published = text(release, "published_at");
            JSONArray assets = release.optJSONArray("assets");
            // A release without an assets array adds nothing.
            for (int j = 0; assets != null && j < assets.length(); j++) {
                JSONObject asset = assets.optJSONObject(j);
                if (asset == null) {
                    continue;
                }
                String name = text(asset, "name");
                String url = text(asset, "browser_download_url");
                String digest = text(asset, "digest");
                long size = asset.optLong("size");
                // A missing size reads as 0 and a missing URL as empty, so both drop the asset
                // here.
                if (!assetMatches(name) || size <= 0 || !url.startsWith(DOWNLOADS)) {
                    continue;
                }
                String variant = variantOf(name);
                if (variant.isEmpty()) {
                    continue;
                }
                // The entry's stamp prefers the asset's created_at, then its updated_at, then the
                // release's published_at; it may still end up empty.
                String stamped = text(asset, "created_at");
                if (stamped.isEmpty()) {
                    stamped = text(asset, "updated_at");
                }
                if (stamped.isEmpty()) {
                    stamped = published;
                }
                // Only a digest of the form sha256:<hex> is kept; any other form leaves the hash
                // empty, so Download skips the checksum.
                all.add(new Entry(tag, titleOf(name), variant, stamped, name, size, url,
                        digest.startsWith("sha256:") ? digest.substring("sha256:".length()) : ""));
            }
        }
        // Newest first.
        Collections.sort(all, (a, b) -> b.published.compareTo(a.published));
        // The stamps are ISO text in one format, so comparing strings orders them by time; empty
        // stamps sort last and are the first dropped by the limit. The sublist is copied so the
        // Result does not hold a view of the full list.
        return new ArrayList<>(all.subList(0, Math.min(all.size(), LIMIT)));
    }

    /**
     * A missing key or a JSON null both give an empty string, so callers can use startsWith and
     * isEmpty without null checks.
     */
    private static String text(JSONObject object, String key) {
        return object.isNull(key) ? "" : object.optString(key);
    }

    /** The last saved answer, or null. It reads only the cache file. */
    Result cached() {
        // A missing file, unreadable JSON, a missing field or a wrong version all end in null,
        // which callers treat as no cache.
        try {
            JSONObject stored = new JSONObject(new String(Files.readAllBytes(cache.toPath()),
                    StandardCharsets.UTF_8));
            if (stored.optInt("version") != CACHE_VERSION) {
                return null;
            }
            JSONArray entries = stored.getJSONArray("entries");
            List<Entry> out = new ArrayList<>();
            for (int i = 0; i < entries.length(); i++) {
                out.add(Entry.fromJson(entries.getJSONObject(i)));
            }
            return new Result(out, stored.getLong("fetched"), stored.optString("etag", ""));
        } catch (Exception fresh) {
            return null;
        }
    }

    /**
     * Asks the repository for its releases, sending the known ETag so that an
     * unchanged list comes back as 304 and the known entries are kept.
     */
    Result refresh(Result known) throws IOException {
        // The whole exchange runs on the calling thread, and the connection is always disconnected
        // in finally.
        HttpURLConnection connection = open(API);
        try {
            connection.setRequestProperty("Accept", "application/vnd.github+json");
            // Without a known ETag the request is unconditional and the server sends the full
            // list.
            if (known != null && !known.etag.isEmpty()) {
                connection.setRequestProperty("If-None-Match", known.etag);
            }
            int status = connection.getResponseCode();
            // A 304 keeps the known entries and ETag but stamps a new fetch time and saves it; a
            // 304 with no known result falls through and fails as an unexpected status.
            if (status == HttpURLConnection.HTTP_NOT_MODIFIED && known != null) {
                known = new Result(known.entries, System.currentTimeMillis(), known.etag);
                save(known);
                return known;
            }
            if (status != HttpURLConnection.HTTP_OK) {
                // 403 and 429 are reported as rate limiting rather than by their number.
                if (status == 403 || status == 429) {
                    throw new IOException("GitHub is limiting requests right now");
                }
                throw new IOException("GitHub answered " + status);
            }
            // The body is buffered in memory and capped at 16 MiB, checked after each chunk so a
            // larger answer is stopped early.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[16384];
                for (int read; (read = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, read);
                    if (body.size() > 16 * 1024 * 1024) {
                        throw new IOException("GitHub's answer is too large");
                    }
                }
            }
            String etag = connection.getHeaderField("ETag");
            // A missing ETag is stored as empty, so the next refresh sends no If-None-Match.
            Result fresh = new Result(parse(body.toString("UTF-8")), System.currentTimeMillis(),
                    etag == null ? "" : etag);
            save(fresh);
            return fresh;
        } catch (JSONException broken) {
            throw new IOException("GitHub's answer could not be read");
        } finally {
            connection.disconnect();
        }
    }

    /** Written to a part file first, then renamed over the cache. */
    private void save(Result result) {
        // Any failure here is only logged; refresh still returns its Result.
        try {
            JSONArray entries = new JSONArray();
            for (Entry entry : result.entries) {
                entries.put(entry.toJson());
            }
            File parent = cache.getParentFile();
            File partial = new File(parent, ".catalog.json.part");
            // If the drivers folder cannot be created the save is skipped silently.
            if (!parent.isDirectory() && !parent.mkdirs()) {
                return;
            }
            Files.write(partial.toPath(), new JSONObject().put("version", CACHE_VERSION)
                    .put("fetched", result.fetched).put("etag", result.etag).put("entries", entries)
                    .toString().getBytes(StandardCharsets.UTF_8));
            // If the rename fails the part file is deleted and the previous cache file, if any,
            // stays as it was.
            if (!partial.renameTo(cache)) {
                //noinspection ResultOfMethodCallIgnored
                partial.delete();
            }
        } catch (Exception failed) {
            // A failed save only loses the cached copy.
            Log.w("Bloodborne", "driver catalog cache: " + failed);
        }
    }

    /**
     * Connecting may take 15 seconds and each read may wait 30 seconds before a
     * SocketTimeoutException, which message reports as offline.
     */
    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("User-Agent", "Bloodborne-Android driver list");
        return connection;
    }

    /**
     * Connection, DNS, timeout and TLS failures all read as Offline; other errors show their
     * message, or their class name when the message is empty.
     */
    static String message(Exception failed) {
        if (failed instanceof UnknownHostException || failed instanceof ConnectException
                || failed instanceof SocketTimeoutException || failed instanceof SSLException) {
            return "Offline";
        }
        String detail = failed.getMessage();
        return detail == null || detail.isEmpty() ? failed.getClass().getSimpleName() : detail;
    }

    /**
     * One downloadable asset: the release tag, display title, variant, publish stamp, asset file
     * name, byte size, URL and lower-case hex SHA-256, or an empty hash when none was given.
     */
    static final class Entry {

        final String tag;
        final String title;
        final String variant;
        final String published;
        final String asset;
        final long size;
        final String url;
        final String sha256;

        Entry(String tag, String title, String variant, String published, String asset,
              long size, String url, String sha256) {
            this.tag = tag;
            this.title = title;
            this.variant = variant;
            this.published = published;
            this.asset = asset;
            this.size = size;
            this.url = url;
            this.sha256 = sha256;
        }

        String gpu() {
            return gpuName(variant);
        }

        String family() {
            return DriverCatalog.family(variant);
        }

        /**
         * The API level is derived from the asset name each time rather than stored.
         */
        int minApi() {
            return DriverCatalog.minApiOf(asset);
        }

        /** The day of the published stamp, or an empty string if it can't be read. */
        String date() {
            try {
                // Only stamps in the exact UTC form with a trailing Z parse; an empty or other
                // stamp gives an empty date.
                SimpleDateFormat github = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
                github.setTimeZone(TimeZone.getTimeZone("UTC"));
                return day(github.parse(published).getTime());
            } catch (Exception ignored) {
                return "";
            }
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("tag", tag).put("title", title).put("variant", variant)
                    .put("published", published).put("asset", asset).put("size", size)
                    .put("url", url).put("sha256", sha256);
        }

        /**
         * Every field but sha256 is required, so a cache entry missing one makes cached() return
         * null; a missing sha256 reads as empty.
         */
        static Entry fromJson(JSONObject json) throws JSONException {
            String variant = json.getString("variant");
            return new Entry(json.getString("tag"), json.getString("title"), variant,
                    json.getString("published"), json.getString("asset"), json.getLong("size"),
                    json.getString("url"), json.optString("sha256", ""));
        }
    }

    /**
     * An immutable snapshot: the entries, the wall-clock time of the last successful fetch or 304,
     * and the ETag that came with them.
     */
    static final class Result {

        final List<Entry> entries;
        final long fetched;
        final String etag;

        Result(List<Entry> entries, long fetched, String etag) {
            this.entries = entries;
            this.fetched = fetched;
            this.etag = etag;
        }
    }

    /**
     * Receives bytes written so far and the expected total from the release, called from the
     * downloading thread.
     */
    interface Progress {

        void update(long done, long total);
    }

    /**
     * One download, which can be cancelled from another thread. The size and,
     * when it is known, the SHA-256 are checked once all bytes are in.
     */
    static final class Download {

        /**
         * Volatile so cancel() on another thread sees the connection set by run and run sees the
         * cancel flag.
         */
        private volatile HttpURLConnection connection;
        private volatile boolean cancelled;

        /**
         * The flag is set before disconnecting so a read that fails from the disconnect is
         * reported as a cancellation. The disconnect runs on its own thread so cancel() returns
         * without waiting for it.
         */
        void cancel() {
            cancelled = true;
            HttpURLConnection opened = connection;
            if (opened != null) {
                new Thread(opened::disconnect, "Driver-cancel").start();
            }
        }

        /**
         * Writes the asset into the given file; on failure or cancel the file may hold a partial
         * download. A cancel always surfaces as CancellationException, never as IOException.
         */
        void run(Entry entry, File into, Progress progress) throws IOException {
            HttpURLConnection opened = open(entry.url);
            connection = opened;
            try {
                // Covers a cancel that came before the connection was published, when cancel() had
                // nothing to disconnect.
                if (cancelled) {
                    throw new CancellationException();
                }
                int status = opened.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IOException("The download failed: GitHub answered " + status);
                }
                MessageDigest digest;
                try {
                    digest = MessageDigest.getInstance("SHA-256");
                } catch (NoSuchAlgorithmException missing) {
                    throw new IOException(missing.toString());
                }
                byte[] buffer = new byte[65536];
                long done = 0;
                long reported = 0;
                try (InputStream in = opened.getInputStream();
                     FileOutputStream out = new FileOutputStream(into)) {
                    for (int read; (read = in.read(buffer)) > 0; ) {
                        done += read;
                        // The byte count is checked before writing, so no more than the declared
                        // size ever reaches the file.
                        if (done > entry.size) {
                            throw new IOException("The download is larger than the release says");
                        }
                        out.write(buffer, 0, read);
                        digest.update(buffer, 0, read);
                        long now = System.nanoTime();
                        // Progress is reported at most once every 150 ms (150,000,000 ns) to keep
                        // callback traffic low.
                        if (now - reported > 150_000_000L) {
                            progress.update(done, entry.size);
                            reported = now;
                        }
                        if (cancelled) {
                            throw new CancellationException();
                        }
                    }
                } catch (IOException failed) {
                    // A cancel disconnects the stream; that failure is the cancel itself.
                    if (cancelled) {
                        throw new CancellationException();
                    }
                    throw failed;
                }
                if (cancelled) {
                    throw new CancellationException();
                }
                // A stream that ends early leaves done below the size, which is reported as
                // incomplete rather than passing the hash check.
                if (done != entry.size) {
                    throw new IOException("The download is incomplete (" + done + " of " + entry.size
                            + " bytes). Try again.");
                }
                // A final update reports done equal to the total even if the last throttled update
                // was skipped.
                progress.update(done, entry.size);
                if (!entry.sha256.isEmpty()) {
                    StringBuilder actual = new StringBuilder();
                    // Each digest byte is masked to 0 to 255 and written as two lower-case hex
                    // digits, and the result is compared with the entry's hash ignoring case.
                    for (byte b : digest.digest()) {
                        actual.append(String.format(Locale.ROOT, "%02x", b & 0xff));
                    }
                    if (!actual.toString().equalsIgnoreCase(entry.sha256)) {
                        throw new IOException("The download is damaged (its checksum does not match). Try again.");
                    }
                }
            } catch (IOException failed) {
                // A cancel while the answer is awaited also surfaces as an I/O error.
                if (cancelled) {
                    throw new CancellationException();
                }
                throw failed;
            } finally {
                opened.disconnect();
            }
        }
    }
}
