/*
 * Opens the PKG read-only, reads a 0x460-byte header and walks the entry table, collecting each
 * entry's id, offset and size and loading the first DIGESTS block. It then hashes every entry that
 * has a digest, and last the PFS image, through check. A one-element done counter and a combined
 * total feed progress across all parts, and cancelled is polled before each 1 MiB read. Results
 * gather in a Report: a count of matching parts and the names of damaged ones.
 */
package ro.cymerel.fexdroid;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

/**
 * Checks a PKG against the SHA-256 digests stored in it. The header (big-endian) gives the entry
 * table (count at 0x10, offset at 0x18) and the PFS image (offset at 0x410, size at 0x418, digest
 * at 0x440). The first table entry of id 0x0001 (DIGESTS) holds one 32-byte digest per table
 * entry, in table order. An all-zero digest is not checked.
 */
final class PkgVerifier {
    private PkgVerifier() {}

    static final class Report {
        /**
         * The bytes actually hashed; skipped parts add nothing.
         */
        long bytesRead;
        int matched;
        final List<String> damaged = new ArrayList<>();

        boolean ok() { return damaged.isEmpty(); }

        String describe() {
            // Example: 3 matches and one bad entry give "Damaged: entry 2 (id 0x0010) (3 other
            // parts match)".
            return ok() ? "All " + matched + " checksums match"
                    : "Damaged: " + String.join(", ", damaged) + " (" + matched + " other parts match)";
        }
    }

    private static final int BLOCK = 1 << 20;

    static Report verify(File pkg, PkgInstaller.Progress progress, BooleanSupplier cancelled)
            throws IOException {
        Report report = new Report();
        try (RandomAccessFile f = new RandomAccessFile(pkg, "r")) {
            byte[] head = read(f, 0, 0x460);
            // The count is capped at 4096, which bounds the array and the table reads.
            int count = (int) Math.min(be(head, 0x10, 4), 4096);
            long table = be(head, 0x18, 4);
            long[][] entries = new long[count][];
            long total = 0;
            byte[] digests = null;
            for (int i = 0; i < count; i++) {
                // Each row is 32 bytes: id at 0, data offset at 0x10, size at 0x14, each 4 bytes
                // big-endian.
                byte[] row = read(f, table + 32L * i, 32);
                entries[i] = new long[] {be(row, 0, 4), be(row, 0x10, 4), be(row, 0x14, 4)};
                total += entries[i][2];
                if (entries[i][0] == 1 && digests == null)
                    digests = read(f, entries[i][1], (int) Math.min(entries[i][2], 32L * count));
            }
            long imageAt = be(head, 0x410, 8), imageSize = be(head, 0x418, 8);
            byte[] imageDigest = Arrays.copyOfRange(head, 0x440, 0x460);
            total += imageSize;
            long[] done = {0};
            for (int i = 0; i < count; i++) {
                // Stops at the first entry whose digest lies beyond the block. With no DIGESTS
                // entry, only the image is checked.
                if (digests == null || digests.length < 32 * (i + 1)) break;
                byte[] want = Arrays.copyOfRange(digests, 32 * i, 32 * i + 32);
                String name = String.format(Locale.ROOT, "entry %d (id 0x%04x)", i, entries[i][0]);
                check(f, entries[i][1], entries[i][2], want, name, report, done, total, progress, cancelled);
            }
            check(f, imageAt, imageSize, imageDigest, "the game image", report, done, total, progress,
                    cancelled);
            report.bytesRead = done[0];
        }
        return report;
    }

    private static void check(RandomAccessFile f, long at, long size, byte[] want, String name,
            Report report, long[] done, long total, PkgInstaller.Progress progress,
            BooleanSupplier cancelled) throws IOException {
        boolean zero = true;
        for (byte b : want) zero &= b == 0;
        // A part with an all-zero digest or no size is skipped and counts as neither matched nor
        // damaged.
        if (zero || size <= 0) return;
        MessageDigest sha;
        try {
            sha = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is required on every Java platform, so this exception is wrapped as
            // unchecked.
            throw new IllegalStateException(e);
        }
        // A part reaching past the end of the file is reported as cut short without being read.
        if (at + size > f.length()) {
            report.damaged.add(name + " (cut short)");
            return;
        }
        byte[] buf = new byte[BLOCK];
        f.seek(at);
        for (long left = size; left > 0; ) {
            // The unchecked CancellationException leaves verify without a report;
            // try-with-resources still closes the file.
            if (cancelled.getAsBoolean()) throw new CancellationException();
            int n = f.read(buf, 0, (int) Math.min(buf.length, left));
            if (n <= 0) throw new IOException("unexpected end of file");
            sha.update(buf, 0, n);
            left -= n;
            done[0] += n;
            // Reports after every block, with the running count across all parts.
            progress.progress(done[0], total, "Checking the PKG for damage…");
        }
        if (Arrays.equals(sha.digest(), want)) report.matched++;
        else report.damaged.add(name);
    }

    private static byte[] read(RandomAccessFile f, long at, int n) throws IOException {
        byte[] b = new byte[n];
        f.seek(at);
        // readFully throws EOFException when the file is shorter than asked.
        f.readFully(b);
        return b;
    }

    private static long be(byte[] b, int at, int n) {
        long v = 0;
        // Big-endian: bytes 00 00 01 02 give 0x102, which is 258.
        for (int i = 0; i < n; i++) v = v << 8 | (b[at + i] & 0xFF);
        return v;
    }
}
