/*
 * Finds the newest stable Android release in a GitHub release list and fetches its published
 * SHA-256 checksum. latest() reads the API listing and hands the JSON to parse(). parse() skips
 * drafts and prereleases, keeps tags shaped like android-<dotted number>, ranks them with
 * compare() and accepts only releases that carry the expected APK under the DOWNLOADS prefix.
 * checksum() is a separate call on a chosen Release that reads its .sha256 file. open() and read()
 * serve both network paths.
 */
package ro.cymerel.fexdroid;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class UpdateCatalog {

    private static final String API = "https://api.github.com/repos/example-user/Bloodborne-Android/releases?per_page=50";
    static final String DOWNLOADS = "https://github.com/example-user/Bloodborne-Android/releases/download/";
    /**
     * The whole tag must match, and group 1 is the version, so "android-1.4.2" yields "1.4.2"
     * while "android-1.4-beta" is skipped. Parts are capped at nine digits, so Long.parseLong in
     * numbers() cannot overflow.
     */
    private static final Pattern TAG = Pattern.compile("android-(\\d{1,9}(?:\\.\\d{1,9})*)");
    private static final Pattern VERSION = Pattern.compile("^\\d{1,9}(?:\\.\\d{1,9})*");
    private static final int NOTES = 4000;

    private UpdateCatalog() {}

    static final class Release {
        /**
         * sha256 holds the asset's digest without its "sha256:" prefix, or is empty. shaUrl is
         * empty when no checksum file was listed.
         */
        final String version, notes, asset, url, sha256, shaUrl;
        final long size;

        Release(String version, String notes, String asset, long size, String url, String sha256, String shaUrl) {
            this.version = version;
            this.notes = notes;
            this.asset = asset;
            this.size = size;
            this.url = url;
            this.sha256 = sha256;
            this.shaUrl = shaUrl;
        }
    }

    /** The newest release from the release list, or null when there is none or it can't be
     *  read. */
    static Release latest() {
        try {
            HttpURLConnection connection = open(API);
            try {
                // A non-200 answer yields null, the same result as a network or JSON failure.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
                // The limit 4 << 20 is 4 MiB. With fail set, an oversized list throws and becomes
                // null rather than parsing truncated JSON.
                return parse(read(connection, 4 << 20, true));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /**
     * Missing parts count as zero, so "1.2" equals "1.2.0". Parts compare numerically, so "1.10"
     * is greater than "1.9". Strings without a leading number compare like "0".
     */
    static int compare(String a, String b) {
        long[] left = numbers(a), right = numbers(b);
        int length = Math.max(left.length, right.length);
        for (int i = 0; i < length; i++) {
            long first = i < left.length ? left[i] : 0, other = i < right.length ? right[i] : 0;
            if (first != other) return first < other ? -1 : 1;
        }
        return 0;
    }

    private static long[] numbers(String value) {
        // find() with the ^ anchor takes only the leading numeric prefix, so "2.1-rc" becomes [2,
        // 1].
        Matcher match = VERSION.matcher(value == null ? "" : value.trim());
        if (!match.find()) return new long[0];
        String[] parts = match.group().split("\\.");
        long[] out = new long[parts.length];
        for (int i = 0; i < parts.length; i++) out[i] = Long.parseLong(parts[i]);
        return out;
    }

    static Release parse(String answer) throws JSONException {
        JSONArray list = new JSONArray(answer);
        Release best = null;
        for (int i = 0; i < list.length(); i++) {
            JSONObject release = list.optJSONObject(i);
            if (release == null || release.optBoolean("draft") || release.optBoolean("prerelease")) continue;
            Matcher match = TAG.matcher(text(release, "tag_name"));
            if (!match.matches()) continue;
            String version = match.group(1), asset = "Bloodborne-" + version + ".apk";
            // Releases that are not newer than the current best are dropped before their assets
            // are scanned, so list order does not matter. Among equal versions, the first one seen
            // is kept.
            if (best != null && compare(version, best.version) <= 0) continue;
            JSONArray assets = release.optJSONArray("assets");
            String digest = "", url = "", shaUrl = "";
            long size = 0;
            for (int p = 0; assets != null && p < assets.length(); p++) {
                JSONObject item = assets.optJSONObject(p);
                if (item == null) continue;
                String name = text(item, "name"), link = text(item, "browser_download_url");
                // && binds tighter than ||. An asset is skipped when its link lies outside
                // DOWNLOADS, or when it has a non-null state other than "uploaded".
                if (!link.startsWith(DOWNLOADS) || !item.isNull("state") && !"uploaded".equals(text(item, "state"))) continue;
                if (name.equals(asset) && item.optLong("size") > 0) {
                    url = link; size = item.optLong("size"); digest = text(item, "digest");
                } else if (name.equals(asset + ".sha256")) shaUrl = link;
            }
            // A release without a usable APK never becomes best, so an older release that has one
            // can still win.
            if (!url.isEmpty()) best = new Release(version, notes(text(release, "body")), asset, size, url,
                    digest.startsWith("sha256:") ? digest.substring(7) : "", shaUrl);
        }
        return best;
    }

    private static String text(JSONObject o, String name) {
        // Absent or null fields become "", so callers can use string methods without null checks.
        return o.isNull(name) ? "" : o.optString(name);
    }

    private static String notes(String value) {
        // Line endings become \n, and runs of three or more newlines collapse to one blank line.
        String text = value.replace("\r\n", "\n").replace('\r', '\n').replaceAll("\n{3,}", "\n\n").trim();
        // Text longer than NOTES is cut, trimmed and given an ellipsis, so the result can be one
        // character over the limit.
        return text.length() > NOTES ? text.substring(0, NOTES).trim() + "…" : text;
    }

    static String checksum(Release release) throws IOException {
        // "" means no usable checksum. An empty shaUrl also fails this prefix test.
        if (!release.shaUrl.startsWith(DOWNLOADS)) return "";
        HttpURLConnection connection = open(release.shaUrl);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return "";
            // The file is read as "hash name" and split into at most two fields. It is capped at
            // 4096 bytes, and larger files are truncated rather than rejected.
            String[] fields = read(connection, 4096, false).trim().split("\\s+", 2);
            if (!fields[0].matches("[0-9a-fA-F]{64}")) return "";
            // A leading "*" binary-mode marker is dropped. A file holding only the hash is
            // accepted.
            if (fields.length > 1 && !fields[1].trim().replaceFirst("^\\*", "").equals(release.asset)) return "";
            return fields[0].toLowerCase(Locale.ROOT);
        } finally {
            connection.disconnect();
        }
    }

    // Stops reading once more than limit bytes arrived; with fail set, that is an error instead.
    private static String read(HttpURLConnection connection, int limit, boolean fail) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[16384];
            for (int count; (count = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, count);
                // The check runs after each write, so with fail unset the result can exceed limit
                // by up to one buffer.
                if (out.size() > limit) {
                    if (fail) throw new IOException("The answer is too large");
                    break;
                }
            }
        }
        return out.toString("UTF-8");
    }

    private static HttpURLConnection open(String link) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("User-Agent", "Bloodborne-Android update check");
        return connection;
    }
}
