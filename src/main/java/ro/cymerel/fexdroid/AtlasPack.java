/*
 * Downloads, verifies and installs the optional map pack under base/atlas, and reports whether it
 * is present, which schema version its manifest declares, and how much disk it uses. Install.run
 * drives the steps: fetch streams the archive to a file while hashing it and compares the hash to
 * the pinned SHA-256, an optional caller check runs, unzip fills atlas.tmp under name, count and
 * size limits, and the result is renamed over atlas while the previous copy waits in atlas.old.
 * cancel sets a volatile flag that check() polls between steps, and it disconnects the open
 * connection so blocked reads fail; fetch turns such failures into CancellationException. The
 * archive and temp directory are removed in finally on every outcome.
 */
package ro.cymerel.fexdroid;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

/**
 * The optional, downloadable map pack: {@code pack.json} plus the
 * {@code maps/} directory, installed in its own atlas/ subdirectory.
 */
final class AtlasPack {

    /** The newest pack schema this build understands. */
    static final int PACK_VERSION = 2;

    /**
     * The archive Install.fetch downloads; redirects are followed.
     */
    static final String ATLAS_PACK_URL = "https://downloads.example/atlas-maps-2/hunters-atlas-maps-2.zip";

    /**
     * Hex digest the whole downloaded archive must match, compared case-insensitively before
     * anything is unpacked.
     */
    static final String ATLAS_PACK_SHA256 =
            "8d8c3f2a8aa46fbb4626ce0524a94a77d8c87fe7ce79b6c017bd889d99a84efc";

    static final int APPROX_MB = 34;

    /**
     * Counted per archive entry before any name check, so directory entries and the skipped atlas
     * root count too.
     */
    private static final int MAX_ENTRIES = 20000;
    /**
     * One byte cap used twice: for the downloaded archive in fetch and for the running total of
     * all unpacked entries in unzip.
     */
    private static final long MAX_UNPACKED = 1610612736L;

    private AtlasPack() {
    }

    static File dir(File base) {
        return new File(base, "atlas");
    }

    /**
     * Both files must exist as regular files, so a partly deleted directory counts as absent and
     * installedVersion then gives 0.
     */
    static boolean installed(File base) {
        File atlas = dir(base);
        return new File(atlas, "pack.json").isFile() && new File(atlas, "maps/atlas.json").isFile();
    }

    /**
     * Returns 0 when not installed, otherwise the manifest's pack_version, or 1 when that key is
     * missing; e.g. {"pack_version":2} gives 2 and {} gives 1.
     */
    static int installedVersion(File base) {
        if (!installed(base)) {
            return 0;
        }
        try {
            String text = new String(Files.readAllBytes(
                    new File(dir(base), "pack.json").toPath()), StandardCharsets.UTF_8);
            return new JSONObject(text).optInt("pack_version", 1);
        } catch (Exception e) {
            // An installed but unreadable manifest counts as version 1.
            return 1;
        }
    }

    /** True when an installed pack is older than {@link #PACK_VERSION}. */
    static boolean updateAvailable(File base) {
        int version = installedVersion(base);
        // The lower bound separates a stale pack from an absent one: with PACK_VERSION 2 only
        // version 1 qualifies, while needsUpdate is also true for 0.
        return version > 0 && version < PACK_VERSION;
    }

    /** True when the pack is absent or stale. */
    static boolean needsUpdate(File base) {
        return installedVersion(base) < PACK_VERSION;
    }

    static long size(File base) {
        return treeSize(dir(base));
    }

    /**
     * A missing path is not a file and listFiles returns null for it, so it adds 0 instead of
     * failing.
     */
    private static long treeSize(File node) {
        if (node.isFile()) {
            return node.length();
        }
        long total = 0;
        File[] children = node.listFiles();
        if (children != null) {
            for (File child : children) {
                total += treeSize(child);
            }
        }
        return total;
    }

    static void delete(File base) {
        // Also clears a temp directory left behind by an interrupted install.
        FsUtil.deleteTree(new File(base, "atlas.tmp"));
        FsUtil.deleteTree(dir(base));
    }

    static String message(Exception e) {
        String message = DriverCatalog.message(e);
        // Only the generic Offline text is replaced with a map-specific one; every other message
        // passes through unchanged.
        return message.equals("Offline") ? "Offline — the map data could not be downloaded." : message;
    }

    interface Progress {
        /**
         * total comes from Content-Length and is -1 when the server sends none; the final call
         * then passes done as total.
         */
        void update(long done, long total);
    }

    /** One download+install run; {@link #cancel} aborts it. */
    static final class Install {
        /**
         * Volatile because cancel runs on a different thread from run and fetch.
         */
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        /**
         * The flag is set before disconnecting, so the I/O error the disconnect causes in fetch is
         * already seen as a cancel and rethrown as CancellationException.
         */
        void cancel() {
            cancelled = true;
            HttpURLConnection c = this.connection;
            if (c != null) {
                // Disconnect off the calling thread.
                Thread close = new Thread(c::disconnect, "Atlas-cancel");
                close.setDaemon(true);
                close.start();
            }
        }

        /**
         * Throws an unchecked exception, so callers of run must expect CancellationException as
         * well as IOException.
         */
        private void check() {
            if (cancelled) {
                throw new CancellationException();
            }
        }

        /**
         * Download, verify and install the pack. {@code verify}, if given,
         * runs after the checksummed download and before anything is unpacked.
         */
        void run(File base, Progress progress, Runnable verify) throws IOException {
            // Fixed paths under base, so two runs on the same base would share these files.
            File zip = new File(base, "atlas.download.zip");
            File tmp = new File(base, "atlas.tmp");
            base.mkdirs();
            try {
                fetch(zip, progress);
                check();
                if (verify != null) {
                    verify.run();
                }

                // Removes leftovers of an earlier run so stale files cannot mix into the new pack.
                FsUtil.deleteTree(tmp);
                if (!tmp.mkdirs()) {
                    throw new IOException("Cannot create " + tmp);
                }
                unzip(zip, tmp);
                check();
                // The same test as installed(), done before the swap so an incomplete archive
                // never replaces a working pack.
                if (!new File(tmp, "pack.json").isFile() || !new File(tmp, "maps/atlas.json").isFile()) {
                    throw new IOException("The map pack is incomplete (no pack.json or maps/atlas.json).");
                }

                File old = dir(base);
                // Keep the previous atlas until the new one is in place.
                File displaced = new File(base, "atlas.old");
                FsUtil.deleteTree(displaced);
                // If the new directory cannot be moved in, the displaced copy is renamed back so
                // the previous pack stays usable.
                if (old.exists() && !old.renameTo(displaced)) {
                    throw new IOException("Cannot replace the old map data");
                }
                if (!tmp.renameTo(old)) {
                    if (displaced.exists()) {
                        displaced.renameTo(old);
                    }
                    throw new IOException("Cannot move the map data into place");
                }
                // The old pack is deleted only once the new one is in place.
                FsUtil.deleteTree(displaced);
            } finally {
                // Runs after success, failure and cancel alike, so the archive never stays on
                // disk.
                zip.delete();
                FsUtil.deleteTree(tmp);
            }
        }

        private void fetch(File destination, Progress progress) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(ATLAS_PACK_URL).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("User-Agent", "Bloodborne-Android map pack");
            // Published before getResponseCode blocks, so cancel can interrupt the wait for the
            // answer as well as the body.
            connection = c;
            try {
                check();
                int code = c.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("The download failed: GitHub answered " + code);
                }
                // -1 when no length is sent; the completeness check below is then skipped.
                long total = c.getContentLengthLong();
                MessageDigest digest;
                try {
                    digest = MessageDigest.getInstance("SHA-256");
                } catch (NoSuchAlgorithmException e) {
                    throw new IOException(e.toString());
                }
                byte[] buffer = new byte[65536];
                long done = 0;
                long lastReport = 0;
                try (InputStream in = c.getInputStream();
                     FileOutputStream out = new FileOutputStream(destination)) {
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        done += read;
                        // Stops an oversized download before it fills the disk, using the same cap
                        // as unpacking.
                        if (done > MAX_UNPACKED) {
                            throw new IOException("The download is too large");
                        }
                        out.write(buffer, 0, read);
                        digest.update(buffer, 0, read);
                        long now = System.nanoTime();
                        // Throttles progress callbacks to about one every 150 ms; 150_000_000 ns
                        // is 150 ms.
                        if (now - lastReport > 150_000_000L) {
                            progress.update(done, total);
                            lastReport = now;
                        }
                        check();
                    }
                } catch (IOException e) {
                    if (cancelled) {
                        throw new CancellationException();
                    }
                    throw e;
                }
                check();
                // E.g. total 1000 with the stream ending at 600 is reported as incomplete rather
                // than sent to the checksum test.
                if (total > 0 && done != total) {
                    throw new IOException("The download is incomplete (" + done + " of " + total
                            + " bytes). Try again.");
                }
                // Ends at 100%: with an unknown total the callback gets done for both values.
                progress.update(done, total > 0 ? total : done);
                StringBuilder hex = new StringBuilder();
                for (byte b : digest.digest()) {
                    // Masking makes the byte non-negative so each becomes two hex digits, e.g.
                    // (byte) -1 gives "ff".
                    hex.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
                }
                if (!hex.toString().equalsIgnoreCase(ATLAS_PACK_SHA256)) {
                    throw new IOException(
                            "The download is damaged (its checksum does not match). Try again.");
                }
            } catch (IOException e) {
                // A cancel while the answer is awaited also surfaces as an I/O error.
                if (cancelled) {
                    throw new CancellationException();
                }
                throw e;
            } finally {
                c.disconnect();
            }
        }

        /**
         * Entries may neither escape the atlas directory nor exceed the
         * entry-count and unpacked-size limits; both are enforced while copying.
         */
        private void unzip(File archive, File dest) throws IOException {
            // The trailing separator keeps a sibling such as atlas.tmpx from passing the prefix
            // test below.
            String root = dest.getCanonicalPath() + File.separator;
            try (ZipFile zip = new ZipFile(archive)) {
                byte[] buffer = new byte[65536];
                long written = 0;
                int files = 0;
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    check();
                    ZipEntry entry = entries.nextElement();
                    String name = entry.getName();
                    if (++files > MAX_ENTRIES) {
                        throw new IOException("The map pack has too many files");
                    }
                    // Reject rather than normalize: anything that would reach
                    // outside the archive root is a bad pack.
                    if (name.isEmpty() || name.startsWith("/") || name.indexOf('\\') >= 0
                            || name.indexOf('\0') >= 0) {
                        throw new IOException("The map pack has an unsafe file name: " + name);
                    }
                    // Checks whole path segments, so "maps/../x" is rejected while "maps/..x" is
                    // allowed.
                    for (String part : name.split("/")) {
                        if (part.equals("..")) {
                            throw new IOException("The map pack has an unsafe file name: " + name);
                        }
                    }
                    // Flatten an atlas/ root directory in the archive.
                    if (name.startsWith("atlas/")) {
                        // E.g. "atlas/maps/atlas.json" becomes "maps/atlas.json", so archives with
                        // or without a top atlas folder unpack to the same layout.
                        name = name.substring("atlas/".length());
                    } else if (name.equals("atlas")) {
                        continue;
                    }
                    // The bare "atlas/" directory entry is empty after stripping and is skipped.
                    if (name.isEmpty()) {
                        continue;
                    }
                    File target = new File(dest, name);
                    // Canonical paths also resolve symbolic links, catching targets the name
                    // checks above cannot see.
                    if (!target.getCanonicalPath().startsWith(root)) {
                        throw new IOException("The map pack has an unsafe file name: " + entry.getName());
                    }
                    if (entry.isDirectory()) {
                        target.mkdirs();
                        continue;
                    }
                    // Archives may list files without their directory entries, so parents are
                    // created on demand.
                    File parent = target.getParentFile();
                    if (!parent.isDirectory() && !parent.mkdirs()) {
                        throw new IOException("Cannot create " + parent);
                    }
                    try (InputStream in = zip.getInputStream(entry);
                         FileOutputStream out = new FileOutputStream(target)) {
                        int read;
                        while ((read = in.read(buffer)) > 0) {
                            // written keeps growing across entries, so the cap covers the whole
                            // pack, not each file.
                            written += read;
                            // Caps the total unpacked size at 1.5 GiB.
                            if (written > MAX_UNPACKED) {
                                throw new IOException("The map pack unpacks too large");
                            }
                            out.write(buffer, 0, read);
                        }
                    }
                }
            }
        }
    }
}
