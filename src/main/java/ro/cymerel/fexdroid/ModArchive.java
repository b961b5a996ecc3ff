/*
 * Identifies mod packages by their leading bytes and unpacks zip or 7z packages into a new folder
 * in two phases. extract picks the reader, and unzip or un7z first scan the entry list into Item
 * records, passing every name through safePath, rejecting links and unreadable entries and summing
 * declared sizes, after which checkTotals decides against the caps and free space. Only then does
 * a Writer create the target folder and stream each entry out, counting bytes against the scanned
 * total and checking CRCs where known. Failures are mapped to Rejected messages for the user and
 * the partial folder is deleted; modName and uniqueDir derive a folder name for the target.
 */
package ro.cymerel.fexdroid;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

/**
 * Reads mod packages (.zip and .7z are unpacked; .pkg is only recognized).
 *
 * Zip-slip is refused in every archive type ('..' components, absolute paths,
 * drive prefixes), links never extract, and the declared uncompressed total is
 * checked for free space BEFORE a single byte is written. A failed or
 * cancelled unpack removes the partial folder.
 */
final class ModArchive {

    /**
     * One 64 KiB buffer size, used by copy and by each Writer.
     */
    private static final int BUFFER = 64 * 1024;
    /** Spare room kept free while unpacking. */
    private static final long SPARE = 16L * 1024 * 1024;

    /**
     * Static helpers only; never instantiated.
     */
    private ModArchive() {}

    /** Magic-byte type detection. Null = not an archive we read. */
    static String kind(File file) {
        // Six bytes is the length of the longest signature checked; the loop is needed because
        // read may return fewer bytes than asked.
        byte[] head = new byte[6];
        try (FileInputStream in = new FileInputStream(file)) {
            int got = 0;
            while (got < head.length) {
                int n = in.read(head, got, head.length - got);
                if (n <= 0) break;
                got += n;
            }
            if (got >= 4 && head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4) return "zip";
            // Recognized here, but extract refuses anything other than zip and 7z with
            // UNSUPPORTED.
            if (got >= 4 && head[0] == 0x7f && head[1] == 'C' && head[2] == 'N' && head[3] == 'T') return "pkg";
            if (got >= 6 && head[0] == '7' && head[1] == 'z'
                    && (head[2] & 0xff) == 0xbc && (head[3] & 0xff) == 0xaf
                    && head[4] == 0x27 && head[5] == 0x1c) return "7z";
        } catch (IOException e) {
            // An unreadable file is treated the same as an unknown format.
            return null;
        }
        return null;
    }

    static final String UNSUPPORTED = "Only .zip, .7z and .pkg mods are supported";

    /** Default caps on the unpacked size and entry count. */
    static final long MAX_BYTES = 8L * 1024 * 1024 * 1024;
    /**
     * Counts kept entries, directories included, after empty and junk names are skipped.
     */
    static final int MAX_ENTRIES = 200_000;

    static final class Result {
        /**
         * Files written and bytes actually written, not the declared sizes from the scan.
         */
        final int files;
        final long bytes;

        Result(int files, long bytes) {
            this.files = files;
            this.bytes = bytes;
        }
    }

    /** Thrown with a message meant for the user. */
    static final class Rejected extends IOException {
        /**
         * Extends IOException so it travels through IOException signatures; extract therefore
         * catches it before the generic IOException branch so the user text is not rewrapped.
         */
        Rejected(String message) {
            super(message);
        }
    }

    /**
     * Copies a stream to a file, reporting progress and honoring
     * cancellation between reads.
     */
    static void copy(InputStream in, File target, long total, Progress progress, BooleanSupplier cancelled)
            throws IOException {
        // Progress here is throttled by the 0.1 s check below, not by the buffer size.
        byte[] buffer = new byte[BUFFER];
        long done = 0;
        long lastReport = 0;
        try (OutputStream out = new FileOutputStream(target)) {
            for (int read; (read = in.read(buffer)) > 0; ) {
                // Checked after each read and before writing, so a chunk read after cancellation
                // is dropped; CancellationException is unchecked.
                if (cancelled.getAsBoolean()) throw new CancellationException();
                out.write(buffer, 0, read);
                done += read;
                long now = System.nanoTime();
                // 100_000_000 ns is 0.1 s, which gives the roughly ten updates a second promised
                // by Progress.
                if (now - lastReport > 100_000_000L) {
                    lastReport = now;
                    progress.update(done, total);
                }
            }
        }
        // A last report after the stream closes, so the final count is sent even when the last
        // chunk fell inside the throttle window.
        progress.update(done, total);
    }

    /** Progress in bytes, reported at most about ten times a second. */
    interface Progress {
        /**
         * bytesTotal is whatever the caller passes; for extraction it is the summed declared size
         * from the scan.
         */
        void update(long bytesDone, long bytesTotal);
    }

    /** Filename minus extension, filesystem-safe. */
    static String modName(String fileName) {
        // Null becomes "", which ends as "Mod" below.
        String base = fileName == null ? "" : fileName.trim();
        // Both separators are cut, e.g. "C:\\dl\\Cool Mod.ZIP" becomes "Cool Mod.ZIP" and then
        // "Cool Mod" below.
        int slash = Math.max(base.lastIndexOf('/'), base.lastIndexOf('\\'));
        if (slash >= 0) base = base.substring(slash + 1);
        String lower = base.toLowerCase(Locale.ROOT);
        // Only these three extensions are stripped, case-insensitively; "pack.tar.gz" keeps its
        // whole name.
        if (lower.endsWith(".zip") || lower.endsWith(".7z") || lower.endsWith(".pkg")) {
            base = base.substring(0, base.lastIndexOf('.'));
        }
        // Control characters and the characters / \ : * ? " < > | each become '_'.
        base = base.replaceAll("[\\p{Cntrl}/\\\\:*?\"<>|]", "_").trim();
        // Leading dots are removed so the name cannot be ".", ".." or hidden; "..." ends empty and
        // becomes "Mod".
        while (base.startsWith(".")) {
            base = base.substring(1).trim();
        }
        if (base.isEmpty()) base = "Mod";
        return base;
    }

    /** First free " (2)", " (3)"... suffix under a parent, compared case-insensitively. */
    static File uniqueDir(File modsDir, String name) {
        // Example: with "Foo" and "foo (2)" present, the loop tries "Foo", "Foo (2)" and returns
        // "Foo (3)".
        File candidate = new File(modsDir, name);
        int number = 2;
        while (taken(modsDir, candidate.getName())) {
            candidate = new File(modsDir, name + " (" + number + ")");
            number++;
        }
        return candidate;
    }

    private static boolean taken(File modsDir, String name) {
        // Rereads the directory on every call; a null listing, for a missing or unreadable folder,
        // counts nothing as taken.
        String[] names = modsDir.list();
        if (names != null) {
            for (String existing : names) {
                if (existing.equalsIgnoreCase(name)) return true;
            }
        }
        return false;
    }

    /**
     * Unpack `archive` into `target` (which must not exist yet). Any throw
     * removes the partial folder, so "cancelled" never leaves a broken mod
     * behind. A negative `freeSpace` means unknown and skips only that check.
     */
    static Result extract(File archive, File target, long freeSpace, Progress progress,
            BooleanSupplier cancelled) throws IOException {
        // Convenience overload that applies the default caps.
        return extract(archive, target, freeSpace, MAX_BYTES, MAX_ENTRIES, progress, cancelled);
    }

    static Result extract(File archive, File target, long freeSpace, long maxBytes, int maxEntries,
            Progress progress, BooleanSupplier cancelled) throws IOException {
        // The format is decided by content, not by the file extension.
        String kind = kind(archive);
        if (!"zip".equals(kind) && !"7z".equals(kind)) {
            throw new Rejected(UNSUPPORTED);
        }
        // Checked outside the cleanup block, so a folder that already exists is never deleted by a
        // failed unpack.
        if (target.exists()) {
            throw new Rejected(target.getName() + " already exists.");
        }
        try {
            // Catch order matters: Rejected is an IOException and CancellationException is a
            // RuntimeException, so both are passed on unchanged before the broader branches could
            // rewrap them.
            try {
                return "zip".equals(kind)
                        ? unzip(archive, target, freeSpace, maxBytes, maxEntries, progress, cancelled)
                        : un7z(archive, target, freeSpace, maxBytes, maxEntries, progress, cancelled);
            } catch (CancellationException | Rejected e) {
                throw e;
            } catch (OutOfMemoryError fullHeap) {
                // Caught separately because it is an Error, not an Exception, and would otherwise
                // skip the user message.
                throw new Rejected("Not enough memory to unpack this archive.");
            } catch (IOException e) {
                // String.valueOf turns a null message into "null" so contains cannot throw.
                String detail = String.valueOf(e.getMessage());
                throw new Rejected(detail.contains("No space left")
                        ? "The phone ran out of storage space."
                        : "Could not unpack the archive: " + detail);
            } catch (RuntimeException e) {
                // Commons Compress throws assorted runtime exceptions on broken archives.
                throw new Rejected("The archive is damaged or not supported (" + e + ").");
            }
        } catch (Throwable e) {
            // Runs for every throwable, including the Rejected built above and Errors, then
            // rethrows the same object.
            deleteTree(target);
            throw e;
        }
    }

    /** Zip-slip guard, backslashes normalized. Throws on anything that could address outside the mod root. */
    static String safePath(String raw) throws Rejected {
        // Example: "a\\./b//c" normalizes to "a/./b//c" and returns "a/b/c"; "x/../y" throws.
        String name = raw.replace('\\', '/');
        if (name.indexOf('\0') >= 0) {
            throw new Rejected("The archive has an invalid file name.");
        }
        // Catches "/etc" and drive-relative forms such as "C:foo" as well as "C:/foo".
        if (name.startsWith("/") || name.matches("(?s)^[A-Za-z]:.*")) {
            throw new Rejected("The archive has an absolute path (" + raw + ").");
        }
        StringBuilder out = new StringBuilder();
        for (String component : name.split("/")) {
            // Empty and "." parts are dropped, so "./" yields an empty path, which both readers
            // skip.
            if (component.isEmpty() || component.equals(".")) continue;
            if (component.equals("..")) {
                throw new Rejected("The archive has a path that leaves the mod folder (" + raw + ").");
            }
            if (out.length() > 0) out.append('/');
            out.append(component);
        }
        return out.toString();
    }

    private static boolean junk(String safeName) {
        // Matches macOS metadata folders and .DS_Store files at any depth.
        return safeName.equals("__MACOSX") || safeName.startsWith("__MACOSX/")
                || safeName.endsWith("/.DS_Store") || safeName.equals(".DS_Store");
    }

    /** Post-scan gates shared by both readers: non-empty, under the caps, and the declared total still fits behind the spare-room reserve. */
    private static void checkTotals(int entries, int files, long bytes, long freeSpace, long maxBytes, int maxEntries) throws Rejected {
        // Order decides the message: an archive with no files is reported as empty even if it also
        // breaks a cap.
        if (files == 0) {
            throw new Rejected("The archive has no files in it.");
        }
        if (entries > maxEntries) {
            throw new Rejected("The archive has too many files (" + entries + ").");
        }
        if (bytes > maxBytes) {
            throw new Rejected("The archive is too large to unpack (" + megabytes(bytes) + ").");
        }
        // Example: 100 MB declared plus the 16 MiB spare against 110 MB free is rejected; a
        // negative freeSpace skips this gate only.
        if (freeSpace >= 0 && bytes + SPARE > freeSpace) {
            throw new Rejected("Not enough free space: the mod needs " + megabytes(bytes)
                    + " and " + megabytes(Math.max(0, freeSpace)) + " is free.");
        }
    }

    /** Human-readable size for the alert text. */
    static String megabytes(long bytes) {
        // Example: 1610612736 bytes gives "1.5 GB", 3.4 MiB gives "3 MB", and anything under half
        // a MiB still shows "1 MB".
        return bytes >= 1024L * 1024 * 1024
                ? String.format(Locale.ROOT, "%.1f GB", bytes / 1073741824.0)
                : Math.max(1, Math.round(bytes / 1048576.0)) + " MB";
    }

    /**
     * One scanned entry with its checked path; size is 0 for directories and zip is null for 7z
     * entries.
     */
    private static final class Item {
        final String path;
        final boolean dir;
        final long size;
        final ZipArchiveEntry zip;

        Item(String path, boolean dir, long size, ZipArchiveEntry zip) {
            this.path = path;
            this.dir = dir;
            this.size = size;
            this.zip = zip;
        }

        long crc() {
            // A negative value disables the check, which covers 7z items and zip entries whose CRC
            // is unknown.
            return zip == null ? -1 : zip.getCrc();
        }
    }

    /** Entry writer shared by both readers: never-write-outside-root guard, byte budget, progress, per-file CRC check where the zip entry has one. */
    private static final class Writer {
        final File target;
        /**
         * The trailing separator stops a sibling such as ".../Foo2" from passing a prefix test
         * against ".../Foo".
         */
        final String canonical;
        final byte[] buffer = new byte[BUFFER];
        /**
         * Total declared by the scan; written bytes may never exceed it.
         */
        final long declared;
        final Progress progress;
        final BooleanSupplier cancelled;
        /**
         * Cumulative across all files, not per file.
         */
        long done;
        int files;
        /**
         * Time of the last progress report, for the 0.1 s throttle.
         */
        long last;

        Writer(File target, long declared, Progress progress, BooleanSupplier cancelled) throws IOException {
            // Creates the target and any missing parents; fails when it already exists.
            if (!target.mkdirs()) throw new IOException("Cannot create " + target);
            this.target = target;
            this.canonical = target.getCanonicalPath() + File.separator;
            this.declared = declared;
            this.progress = progress;
            this.cancelled = cancelled;
        }

        void directory(Item item) throws IOException {
            File dir = destination(target, canonical, item.path);
            // Directories pass the same containment check as files.
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + item.path);
        }

        void file(Item item, InputStream data) throws IOException {
            File out = destination(target, canonical, item.path);
            File parent = out.getParentFile();
            // Parents are created on demand because an archive need not list a directory entry
            // before its files.
            if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Cannot create " + parent.getName());
            CRC32 crc = new CRC32();
            try (OutputStream stream = new FileOutputStream(out)) {
                // A null stream produces an empty file.
                if (data != null) {
                    for (int read; (read = data.read(buffer)) > 0; ) {
                        if (cancelled.getAsBoolean()) throw new CancellationException();
                        // The running total is raised before writing, so a chunk that would exceed
                        // the scanned total is never written; e.g. 10 declared bytes with 12
                        // arriving throws on that chunk.
                        if ((done += read) > declared) {
                            throw new Rejected("The archive's sizes do not match its contents.");
                        }
                        stream.write(buffer, 0, read);
                        crc.update(buffer, 0, read);
                        long now = System.nanoTime();
                        if (now - last > 100_000_000L) {
                            last = now;
                            progress.update(done, declared);
                        }
                    }
                }
            }
            // Compared after the output is closed; a mismatch fails the whole unpack, so the
            // folder is removed.
            if (item.crc() >= 0 && crc.getValue() != item.crc()) {
                throw new Rejected("The archive is damaged (" + item.path + " fails its checksum).");
            }
            // Counts only files that finished writing and passed the checksum.
            files++;
        }
    }

    /** Canonical-path containment check - the last line of defense under safePath. */
    private static File destination(File root, String canonicalRoot, String safePath) throws IOException {
        File out = new File(root, safePath);
        // Canonical paths resolve links and "..", so this still holds if a directory on the path
        // is a link.
        if (!out.getCanonicalPath().startsWith(canonicalRoot)) {
            throw new Rejected("The archive has a path that leaves the mod folder (" + safePath + ").");
        }
        return out;
    }

    /** Every entry is pre-scanned before any write. */
    private static Result unzip(File archive, File target, long freeSpace, long maxBytes, int maxEntries,
            Progress progress, BooleanSupplier cancelled) throws IOException {
        // ZipFile reads the central directory, so all entries are known before any data is read.
        try (ZipFile zip = ZipFile.builder().setFile(archive).get()) {
            List<Item> items = new ArrayList<>();
            long bytes = 0;
            int files = 0;
            for (Enumeration<ZipArchiveEntry> all = zip.getEntries(); all.hasMoreElements(); ) {
                ZipArchiveEntry entry = all.nextElement();
                // Links are refused outright rather than skipped.
                if (entry.isUnixSymlink()) {
                    throw new Rejected("The archive has a link (" + entry.getName() + "), which is not allowed.");
                }
                String path = safePath(entry.getName());
                // Empty and junk names are left out of items entirely, so they neither count
                // against the caps nor get written.
                if (path.isEmpty() || junk(path)) continue;
                if (!entry.isDirectory()) {
                    // False for encrypted entries or unsupported compression methods.
                    if (!zip.canReadEntryData(entry)) {
                        throw new Rejected("The archive is encrypted or uses an unsupported method (" + path + ").");
                    }
                    // -1 means the size is unknown, which would make the space and byte checks
                    // meaningless.
                    if (entry.getSize() < 0) {
                        throw new Rejected("The archive is damaged (" + path + ").");
                    }
                    bytes += entry.getSize();
                    files++;
                }
                items.add(new Item(path, entry.isDirectory(), entry.isDirectory() ? 0 : entry.getSize(), entry));
                // Either condition guarantees checkTotals throws, so the rest of the list need not
                // be scanned.
                if (items.size() > maxEntries || bytes > maxBytes) break; // Enough evidence to reject.
            }
            checkTotals(items.size(), files, bytes, freeSpace, maxBytes, maxEntries);

            // Created only after every gate has passed, so a rejected scan writes nothing.
            Writer writer = new Writer(target, bytes, progress, cancelled);
            for (Item item : items) {
                if (item.dir) {
                    writer.directory(item);
                    continue;
                }
                // Each entry gets its own stream, closed after the file is written.
                try (InputStream data = zip.getInputStream(item.zip)) {
                    writer.file(item, data);
                }
            }
            progress.update(writer.done, bytes);
            // Reports actual bytes written, which may be below the declared total.
            return new Result(writer.files, writer.done);
        }
    }

    /** Two passes over the same handle - scan the entry list first, then extract in stream order; nothing is written while the scan can still reject. */
    private static Result un7z(File archive, File target, long freeSpace, long maxBytes, int maxEntries,
            Progress progress, BooleanSupplier cancelled) throws IOException {
        // The same handle serves the scan and the sequential reads below.
        try (SevenZFile sz = SevenZFile.builder().setFile(archive).get()) {
            List<Item> items = new ArrayList<>();
            long bytes = 0;
            int entries = 0;
            int files = 0;
            for (SevenZArchiveEntry entry : sz.getEntries()) {
                if (isLink(entry)) {
                    throw new Rejected("The archive has a link (" + entry.getName() + "), which is not allowed.");
                }
                String path = safePath(entry.getName());
                // A null placeholder keeps items aligned one-to-one with the entries getNextEntry
                // returns in the second pass.
                if (entry.isAntiItem() || path.isEmpty() || junk(path)) {
                    items.add(null);
                    continue;
                }
                long size = entry.isDirectory() ? 0 : entry.getSize();
                if (size < 0) {
                    throw new Rejected("The archive is damaged (" + path + ").");
                }
                bytes += size;
                entries++;
                if (!entry.isDirectory()) files++;
                items.add(new Item(path, entry.isDirectory(), size, null));
                // As in unzip, exceeding a cap here guarantees checkTotals throws, so a shortened
                // list is never extracted.
                if (entries > maxEntries || bytes > maxBytes) break;
            }
            checkTotals(entries, files, bytes, freeSpace, maxBytes, maxEntries);

            Writer writer = new Writer(target, bytes, progress, cancelled);
            for (Item item : items) {
                // Advances in step with items; running out early means the header lists more
                // entries than the data holds.
                SevenZArchiveEntry ze = sz.getNextEntry();
                if (ze == null) throw new Rejected("The archive is damaged.");
                if (item == null) continue;
                if (item.dir) {
                    writer.directory(item);
                    continue;
                }
                // Entries without data become empty files; otherwise the adapter reads the current
                // entry through sz.read.
                writer.file(item, ze.hasStream() ? new InputStream() {
                    final byte[] one = new byte[1];

                    @Override
                    public int read() throws IOException {
                        // Maps end of data to -1 and returns the byte as an unsigned value.
                        return sz.read(one, 0, 1) <= 0 ? -1 : one[0] & 0xff;
                    }

                    @Override
                    public int read(byte[] buffer, int offset, int length) throws IOException {
                        return sz.read(buffer, offset, length);
                    }
                } : null);
            }
            progress.update(writer.done, bytes);
            return new Result(writer.files, writer.done);
        }
    }

    private static boolean isLink(SevenZArchiveEntry entry) {
        // Without Windows attributes there is nothing to check, so the entry is allowed.
        if (!entry.getHasWindowsAttributes()) return false;
        int attributes = entry.getWindowsAttributes();
        return (attributes & 0x400) != 0 // REPARSE_POINT (symlinks, junctions)
                || ((attributes & 0x8000) != 0 && ((attributes >>> 16) & 0xf000) == 0xa000);
    }

    /** Recursive deletion; symlinks are removed as links - never followed. */
    static void deleteTree(File file) {
        // Makes null a no-op so cleanup can be called unconditionally.
        if (file == null) return;
        // isSymbolicLink does not follow the link, so a link to a directory is deleted as a link
        // and its target is left untouched.
        if (!Files.isSymbolicLink(file.toPath()) && file.isDirectory()) {
            File[] kids = file.listFiles();
            if (kids != null) {
                for (File kid : kids) {
                    deleteTree(kid);
                }
            }
        }
        // Children go first so the directory is empty when deleted; the result is not checked.
        file.delete();
    }
}
