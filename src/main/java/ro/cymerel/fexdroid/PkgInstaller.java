/*
 * Installs game and mod packages from a PKG file. readPkg parses the fixed header and the
 * param.sfo entry, and installGame or installMod checks the title, the category and the free
 * space. They then optionally run PkgVerifier, unpack with the external tool into a randomly named
 * ".staging-" folder beside the destination, check the unpacked param.sfo again, and move the
 * result into place. A base game (category gd) replaces the game folder by rename, keeping the old
 * folder aside; an update (gp) is merged file by file with mergeTree; a mod must bring a
 * dvdroot_ps4 folder and leave eboot.bin and sce_module matching the installed game. The public
 * entry points turn Failure into result fields, delete every staging folder they recorded, and let
 * CancellationException through to the caller.
 */
package ro.cymerel.fexdroid;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Installs PS4 PKGs: read the header and param.sfo, unpack with the
 * bundled tool into a staging tree, check the title, and move the result
 * into the game folder or a mod folder.
 */
final class PkgInstaller {

    /**
     * Binary units: gigabytes() divides by GIB, so "1.0 GB" in a message means 1,073,741,824
     * bytes.
     */
    static final long MIB = 1024L * 1024L;
    static final long GIB = 1024L * MIB;
    /** Free space needed for a mod on top of the PKG size. */
    static final long MOD_MARGIN = 256L * MIB;
    /** Free space needed for a game on top of the PKG size. */
    static final long GAME_MARGIN = GIB;

    /**
     * Used when the tool exits non-zero for an unrecognised reason, and when the unpacked tree has
     * no single root or no readable param.sfo although the header's param.sfo was read.
     */
    static final String ENCRYPTED =
            "This PKG is encrypted for a retail PS4 and can't be read; "
            + "only homebrew (fake) PKGs are supported";

    /** The game version a mod must be made for. */
    static final String MOD_VERSION = "01.09";

    /**
     * Callers pass done and total of 0 for steps with no measurable size, such as "Checking";
     * extraction passes the tool's own byte counts.
     */
    interface Progress {
        void progress(long done, long total, String message);
    }

    /** An install problem meant to be shown to the user. */
    static class Failure extends Exception {
        Failure(String m) { super(m); }
    }

    /** The PKG failed its damage check. */
    static final class Damaged extends Failure {
        /**
         * The entry points catch this before Failure and copy its message into both problem and
         * damaged.
         */
        Damaged(String m) { super(m); }
    }

    /** Names moved last in each folder when merging an update. */
    private static final Set<String> LAST_NAMES = new HashSet<>(Arrays.asList(
                    "eboot.bin", "sce_sys", "param.sfo"));

    /** pkgtool progress line: "Progress-bytes: <current> <total>". */
    private static final Pattern PROGRESS =
            Pattern.compile("Progress-bytes: (\\d+) (\\d+)");

    /** Reports move progress at most once every STEP bytes, and at the end. */
    private static final class MoveProgress implements Moved {
        /**
         * With 100 MiB to move in 1 MiB files, reports go out at 0 (from the constructor), then
         * about every 32 MiB, and once more at 100 MiB because done reaches total.
         */
        static final long STEP = 32 * MIB;
        final long total;
        final String label;
        final Progress progress;
        long done;
        /**
         * The done value at the last report; starting at -1 lets the first report fire at 32 MiB
         * minus one byte.
         */
        long shown = -1;

        MoveProgress(long total, String label, Progress progress) {
            this.total = total;
            this.label = label;
            this.progress = progress;
            progress.progress(0, total, label);
        }

        /**
         * Called once per moved file; Math.min keeps the shown value at or below total when files
         * turn out larger than treeBytes counted.
         */
        public void moved(long bytes) {
            done += bytes;
            if (done - shown >= STEP || done >= total) {
                shown = done;
                progress.progress(Math.min(done, total), total, label);
            }
        }
    }

    /**
     * Callback that mergeTree calls with the size of each file it has moved.
     */
    private interface Moved {
        void moved(long bytes);
    }

    /** Free space below an existing directory. */
    interface Space {
        /**
         * Replaceable through the space field, which all free-space checks here go through.
         */
        long free(File dir);
    }

    /**
     * The unpacking executable; only runTool checks that it exists and can run.
     */
    private final File tool;
    private final Consumer<String> log;

    /** Free space below an existing directory. */
    Space space = new Space() {
        // The default asks FsUtil.freeSpace; the field is non-final, so another Space can be set
        // before installing.
        public long free(File dir) {
            return FsUtil.freeSpace(dir);
        }
    };

    /** The check of the installed game files. */
    Checker checker = new Checker() {
        public String explain(GameCheck.Found found) {
            return GameCheck.explain(found);
        }
        // installGame calls this after the files are in place: null marks the game ready, and any
        // exception becomes a Failure.
        public GameCheck.Found problem(File gameDir) {
            return GameCheck.problem(gameDir, GameCheck.skipped());
        }
    };

    /** The check of the installed game files. */
    interface Checker {
        /**
         * Returns null when the game folder has no problem; explain turns a non-null result into
         * the user-facing message.
         */
        GameCheck.Found problem(File gameDir) throws Exception;
        String explain(GameCheck.Found found);
    }

    /**
     * A null log becomes a no-op consumer, so the rest of the class can log without checking for
     * null.
     */
    PkgInstaller(File tool, Consumer<String> log) {
        this.tool = tool;
        this.log = log != null ? log : new Consumer<String>() {
            public void accept(String s) { }
        };
    }

    /** Fields read from a PKG's header and its param.sfo. */
    static final class Header {
        /**
         * Read from the header and compared unsigned with the file length; sfo stays null when the
         * param.sfo entry is missing or unreadable.
         */
        long size;
        long contentType;
        String contentId;
        Map<String, Object> sfo;
    }

    /** Read the header and param.sfo. */
    static Header readPkg(File pkg) throws Failure {
        // Every problem comes back as a Failure: a bad magic, a short header or a size beyond the
        // file is fatal, while an unreadable param.sfo only leaves sfo null.
        Header h = new Header();
        long fileSize;
        try {
            // length() gives 0 for a missing file without throwing, so the isFile check right
            // after is what reports it.
            fileSize = pkg.length();
            if (!pkg.isFile()) {
                throw new IOException(pkg + " (No such file or directory)");
            }
            try (RandomAccessFile f = new RandomAccessFile(pkg, "r")) {
                byte[] head = new byte[0x440];
                int got = 0;
                // RandomAccessFile.read may return fewer bytes than asked, so it loops until the
                // buffer is full or the file ends.
                while (got < head.length) {
                    int n = f.read(head, got,
                            head.length - got);
                    if (n <= 0) break;
                    got += n;
                }
                // The magic is tested before the length, so a short file that isn't a PKG gets the
                // "not a PKG" message rather than "incomplete".
                if (got < 4 || head[0] != 0x7f || head[1] != 'C'
                        || head[2] != 'N' || head[3] != 'T') {
                    throw new Failure(
                            "This is not a PS4 PKG file");
                }
                if (got < 0x440) {
                    throw new Failure(
                            "This PKG file is incomplete");
                }
                // The content ID ends at a NUL or after 36 bytes.
                int end = 0x40;
                while (end < 0x64 && head[end] != 0) end++;
                // ISO-8859-1 maps each byte to one char, so the string has exactly end - 0x40
                // characters.
                h.contentId = new String(head, 0x40, end - 0x40,
                        Charset.forName("ISO-8859-1"));
                // be32 returns the four bytes as an unsigned value in a long, so no field can come
                // out negative.
                h.contentType = be32(head, 0x74);
                h.size = be64(head, 0x430);
                // The header's size is past the end of the file.
                if (Long.compareUnsigned(h.size, fileSize) > 0) {
                    // compareUnsigned treats a be64 value with its top bit set as huge rather than
                    // negative, so such a header is rejected instead of passing.
                    throw new Failure("This PKG file is incomplete"
                            + " (the download or copy was cut short)");
                }

                // Look up param.sfo in the entry table.
                long count = be32(head, 0x10);
                // Both the row count and the table offset come from the header; the loop below
                // caps the count at 4096 rows so a corrupt count can't make it scan forever.
                long tableOffset = be32(head, 0x18);
                // Failures inside this block only clear sfo; they don't fail readPkg the way
                // errors on the header do.
                try {
                    f.seek(tableOffset);
                    for (long i = 0; i < Math.min(count, 4096); i++) {
                        byte[] row = new byte[32];
                        int rowGot = 0;
                        while (rowGot < 32) {
                            int n = f.read(row, rowGot,
                                    32 - rowGot);
                            if (n <= 0) break;
                            rowGot += n;
                        }
                        // A short row means the table runs past the end of the file, so the scan
                        // stops there.
                        if (rowGot < 32) break;
                        long type = be32(row, 0x00);
                        long offset = be32(row, 0x10);
                        long sfoSize = be32(row, 0x14);
                        // Only rows of type 0x1000 are treated as param.sfo, and only when their
                        // size is between 1 and 1 << 20 (1,048,576) bytes, which bounds the
                        // allocation and keeps the int cast below exact.
                        if (type != 0x1000 || sfoSize <= 0
                                || sfoSize > 1 << 20) {
                            continue;
                        }
                        long keep = f.getFilePointer();
                        f.seek(offset);
                        byte[] sfoBytes = new byte[(int) sfoSize];
                        int sfoGot = 0;
                        while (sfoGot < sfoBytes.length) {
                            int n = f.read(sfoBytes,
                                    sfoGot,
                                    sfoBytes.length - sfoGot);
                            if (n <= 0) break;
                            sfoGot += n;
                        }
                        // A truncated read passes only the bytes actually read, and Sfo.parse
                        // decides whether they are enough.
                        h.sfo = Sfo.parse(sfoGot == sfoBytes.length
                                ? sfoBytes
                                : Arrays.copyOf(sfoBytes, sfoGot));
                        f.seek(keep);
                        // The first matching row wins; later rows are not read.
                        break;
                    }
                } catch (Sfo.Invalid | IOException ignored) {
                    // An unreadable param.sfo leaves sfo unset.
                    h.sfo = null;
                }
            }
        } catch (IOException e) {
            // Errors opening or reading the header become a Failure with the system's error text
            // from FsUtil.strerror.
            throw new Failure("Can't read the PKG: "
                    + FsUtil.strerror(e));
        }
        return h;
    }

    /**
     * Big-endian; the first byte is masked and widened to long before the shift, so bytes 00 00 10
     * 00 give 4096 and bytes ff ff ff ff give 4,294,967,295, not -1.
     */
    private static long be32(byte[] b, int off) {
        return ((long) (b[off] & 0xff) << 24)
                | ((b[off + 1] & 0xffL) << 16)
                | ((b[off + 2] & 0xffL) << 8)
                | (b[off + 3] & 0xffL);
    }

    /**
     * The high word is shifted 32 bits, so a first byte of 0x80 or more sets the sign bit; that is
     * why callers compare the result unsigned.
     */
    private static long be64(byte[] b, int off) {
        return (be32(b, off) << 32) | be32(b, off + 4);
    }

    /**
     * Check the PKG for damage; a check that fails for an unexpected
     * reason is logged and skipped.
     */
    private void verifyPkg(File pkg, Progress progress,
            BooleanSupplier cancelled)
            throws Failure {
        // Called after the cheap header checks and before staging is created, so a damaged PKG is
        // rejected before anything is written.
        PkgVerifier.Report report;
        try {
            progress.progress(0, 0,
                    "Checking the PKG for damage…");
            report = PkgVerifier.verify(pkg, progress,
                    cancelled);
        } catch (CancellationException e) {
            // CancellationException is a RuntimeException, so it has to be caught first; otherwise
            // the next branch would log it and go on installing.
            throw e;
        } catch (IOException e) {
            throw new Failure("Can't read the PKG: "
                    + FsUtil.strerror(e));
        } catch (RuntimeException e) {
            // Any other runtime error skips the check: it is logged, and the install continues
            // without a verdict.
            log.accept("PKG check skipped: " + describe(e));
            return;
        }
        log.accept("PKG check: " + report.bytesRead + " bytes read, "
                + "matched " + report.matched + ", damaged "
                + report.damaged.size());
        // A report that isn't ok becomes Damaged, which the entry points expose through the
        // damaged field.
        if (!report.ok()) {
            throw new Damaged(report.describe());
        }
    }

    /** Remove leftover staging trees under parent. */
    static void removeStaging(File parent) {
        // list() returns null when parent is missing or unreadable; the prefix also matches the
        // ".staging-old-" backups that installGame creates.
        String[] names = parent.list();
        if (names == null) return;
        for (String n : names) {
            if (n.startsWith(".staging-")) {
                FsUtil.deleteTree(new File(parent, n));
            }
        }
    }

    /**
     * Four random bytes as eight lowercase hex digits, so 0a ff 00 10 gives "0aff0010".
     */
    private static String randomHex() {
        byte[] b = new byte[4];
        new SecureRandom().nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format(Locale.ROOT, "%02x", x & 0xff));
        }
        return s.toString();
    }

    /** A fresh staging directory under parent. */
    private static File newStaging(File parent) throws IOException {
        // createDirectory fails atomically when the name is taken, so a collision just retries
        // with new random digits; other IO errors propagate.
        for (;;) {
            File candidate = new File(parent,
                    ".staging-" + randomHex());
            try {
                Files.createDirectory(candidate.toPath());
                return candidate;
            } catch (FileAlreadyExistsException ignored) { }
        }
    }

    /**
     * The one package folder inside staging, or null when there isn't
     * exactly one.
     */
    static File extractedRoot(File staging) {
        // Plain files and symlinked folders are ignored; two or more real folders, or none, give
        // null, which callers treat like an unreadable package.
        List<File> roots = new ArrayList<>();
        for (String name : FsUtil.names(staging)) {
            File child = new File(staging, name);
            if (child.isDirectory() && !FsUtil.isSymlink(child)) {
                roots.add(child);
            }
        }
        return roots.size() == 1 ? roots.get(0) : null;
    }

    /**
     * Run the bundled tool, streaming size-carrying progress lines and
     * failing fast instead of filling the partition.
     */
    private void runTool(File pkg, File staging, long margin, File parent,
            Progress progress, BooleanSupplier cancelled) throws Failure {
        // Checked on every run, so a missing or non-executable tool gives a readable Failure
        // instead of an IOException from start().
        if (tool == null || !tool.isFile() || !tool.canExecute()) {
            throw new Failure("The PKG tool is missing"
                    + " from this installation"
                    + " (ps4-pkg-tool)");
        }
        // Holds the last 12 non-blank output lines, which are used after a non-zero exit to pick
        // the error message.
        Deque<String> tail = new ArrayDeque<>();
        // Merging stderr into stdout lets a single reader drain both, so the tool can't block on a
        // full stderr pipe.
        ProcessBuilder pb =
                new ProcessBuilder(tool.getPath(), pkg.getPath(),
                        staging.getPath())
                        .redirectErrorStream(true);
        // The child gets its environment without these two loader variables, even when this
        // process has them set.
        pb.environment().remove("LD_LIBRARY_PATH");
        pb.environment().remove("LD_PRELOAD");
        Process p;
        try {
            p = pb.start();
        } catch (IOException e) {
            throw new Failure("Can't run the PKG tool: "
                    + FsUtil.strerror(e));
        }
        try {
            // Closing stdin right away gives the tool end-of-input if it tries to read.
            p.getOutputStream().close();
        } catch (IOException ignored) { }
        // Kill the tool on cancel: destroy it, then force it after 5 seconds.
        Thread killer = new Thread(new Runnable() {
            public void run() {
                // Polls every 100 ms while the tool runs; on cancel it calls destroy, waits 5
                // seconds, then forces, and exits after acting once.
                while (p.isAlive()) {
                    if (cancelled.getAsBoolean()) {
                        p.destroy();
                        try {
                            if (!p.waitFor(5,
                                    TimeUnit.SECONDS)) {
                                p.destroyForcibly();
                            }
                        } catch (InterruptedException e) {
                            p.destroyForcibly();
                        }
                        return;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // The finally block below interrupts this thread once the tool is done,
                        // which ends the loop here.
                        return;
                    }
                }
            }
        }, "PkgTool-cancel");
        // As a daemon thread it can't keep the JVM running if the poll loop outlives the install.
        killer.setDaemon(true);
        killer.start();
        int code = -1;
        try {
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(p.getInputStream(),
                            "UTF-8"))) {
                String line;
                boolean checked = false;
                // Ends when the tool closes its output, normally on exit or when it is killed.
                while ((line = r.readLine()) != null) {
                    long done = 0;
                    long total = 0;
                    boolean sizeLine = false;
                    Matcher m = PROGRESS.matcher(line);
                    // matches() needs the whole line to fit the pattern; a number too large for a
                    // long falls back to being treated as an ordinary log line.
                    if (m.matches()) {
                        try {
                            done = Long.parseLong(
                                    m.group(1));
                            total = Long.parseLong(
                                    m.group(2));
                            sizeLine = true;
                        } catch (NumberFormatException ignored) {
                            sizeLine = false;
                        }
                    }
                    // Ordinary output is logged and kept in the tail, and blank lines are dropped
                    // from both.
                    if (!sizeLine) {
                        if (!line.trim().isEmpty()) {
                            if (tail.size() >= 12) {
                                tail.removeFirst();
                            }
                            tail.addLast(line);
                            log.accept(line);
                        }
                        continue;
                    }
                    // The space check runs once, on the first progress line with a non-zero total:
                    // with total 20 GiB, margin 1 GiB and 19.5 GiB free, needed is 21 GiB and the
                    // tool is killed with "21.0 GB needed (the files take 20.0 GB), 19.5 GB
                    // available".
                    if (!checked && total != 0) {
                        checked = true;
                        long free = space.free(parent);
                        long needed = total + margin;
                        if (free < needed) {
                            // Killed before throwing; the finally block then waits for the process
                            // to end.
                            p.destroyForcibly();
                            throw new Failure(
                                    "Not enough free space: "
                                            + gigabytes(needed)
                                            + " needed (the files"
                                            + " take "
                                            + gigabytes(total)
                                            + "), "
                                            + gigabytes(free)
                                            + " available");
                        }
                    }
                    progress.progress(done, total, "Extracting");
                }
            } catch (IOException e) {
                // Once cancelled, a broken pipe from the killed tool is expected, so it isn't
                // reported as a failure here.
                if (!cancelled.getAsBoolean()) {
                    throw new Failure(
                            "Can't run the PKG tool: "
                                    + FsUtil.strerror(e));
                }
                // Cancelled: fall through to honor the cancellation.
            }
            try {
                // An interrupt while waiting is turned into a cancellation, and the thread's
                // interrupt flag is set again.
                code = p.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new CancellationException();
            }
        } finally {
            // Runs on every path, the space failure included, so the tool never keeps running or
            // writing after this method leaves.
            if (p.isAlive()) {
                p.destroyForcibly();
                try {
                    p.waitFor();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // Stops the cancel poller, which otherwise keeps polling until the process ends.
            killer.interrupt();
        }
        // Checked before the exit code, so a tool that was killed for a cancel is reported as a
        // cancel and not as an error.
        if (cancelled.getAsBoolean()) throw new CancellationException();
        if (code != 0) {
            StringBuilder tailText = new StringBuilder();
            for (String ln : tail) {
                if (tailText.length() > 0) tailText.append('\n');
                tailText.append(ln);
            }
            // Non-zero exits are classified in order: less than 16 MiB free, then size-mismatch
            // text in the tail, and anything else is reported as ENCRYPTED.
            if (space.free(parent) < 16 * MIB) {
                throw new Failure(
                        "Not enough free space to unpack the PKG");
            }
            String text = tailText.toString();
            if (text.contains("file size is different")
                    || text.contains("bigger than pkg size")) {
                throw new Failure(
                        "This PKG file is damaged or incomplete");
            }
            throw new Failure(ENCRYPTED);
        }
    }

    /**
     * Reads in 1 MiB chunks; every Java platform must provide SHA-256, so a missing algorithm is
     * only wrapped as IllegalStateException.
     */
    private static String sha256(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[1024 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                digest.update(buf, 0, n);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** Whether an extracted file is byte-for-byte what the game has. */
    private static boolean sameAsGame(File extracted, File gameDir,
            String rel)
            throws IOException {
        // rel is split on '/' and resolved one segment at a time with FsUtil.child; a length
        // mismatch returns false before any file is hashed.
        File game = gameDir;
        for (String part : rel.split("/")) {
            game = FsUtil.child(game, part);
        }
        if (!game.isFile() || game.length() != extracted.length()) {
            return false;
        }
        return sha256(extracted).equals(sha256(game));
    }

    /**
     * Null when sce_sys/param.sfo is missing, can't be read or doesn't parse.
     */
    private static Map<String, Object> extractedSfo(File root) {
        try {
            return Sfo.parse(Files.readAllBytes(
                    new File(new File(root, "sce_sys"), "param.sfo")
                            .toPath()));
        } catch (IOException | Sfo.Invalid e) {
            return null;
        }
    }

    /** Why a param.sfo is not a 1.09 mod's, or null when it is. */
    static String modIdentityProblem(Map<String, Object> sfo,
            String headerContentId) {
        // Without TITLE_ID the title falls back to characters 7 to 15 of the content ID, so
        // "XX0000-ABCD12345_00-..." gives "ABCD12345"; an ID of 7 characters or fewer gives an
        // empty title.
        String titleId = Sfo.text(sfo, "TITLE_ID");
        if (titleId == null) {
            titleId = headerContentId.length() > 7
                    ? headerContentId.substring(7, Math.min(16,
                            headerContentId.length()))
                    : "";
        }
        String version = Sfo.text(sfo, "APP_VER");
        // The title must be in ModLoader.SERIALS; a missing APP_VER is accepted, while any other
        // value must equal MOD_VERSION exactly.
        if (ModLoader.SERIALS.contains(titleId) && (version == null
                || version.equals(MOD_VERSION))) {
            return null;
        }
        return "This PKG is for " + titleId + " version "
                + (version != null ? version : "?")
                + "; only Bloodborne 1.09 mods are supported";
    }

    /**
     * The trimmed mod folder name; throws when it can't be used (empty,
     * starting with a dot, a path, a control character, over 200 bytes).
     */
    static String validModName(String raw) throws Failure {
        // A leading dot is refused, which also keeps a mod name from matching the ".staging-"
        // prefix that removeStaging deletes.
        String name = FsUtil.strip(raw);
        boolean bad = name.isEmpty()
                || name.startsWith(".")
                || name.indexOf('/') >= 0
                || name.indexOf('\\') >= 0;
        for (int i = 0; !bad && i < name.length(); i++) {
            if (name.charAt(i) < 0x20) {
                bad = true;
            }
        }
        try {
            // The limit counts UTF-8 bytes, so 100 two-byte characters (200 bytes) pass but 101
            // don't.
            if (!bad && name.getBytes("UTF-8").length > 200) {
                bad = true;
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this branch only satisfies the checked exception.
            bad = true;
        }
        if (bad) {
            throw new Failure(
                    "This name can't be used as a folder name");
        }
        return name;
    }

    /**
     * Names equal under FsUtil.casefold count as taken; with "Foo" and "Foo (2)" present, base
     * "Foo" gives "Foo (3)".
     */
    private static File makeModFolder(File modsDir, String base)
            throws IOException {
        Set<String> taken = new HashSet<>();
        for (String name : FsUtil.names(modsDir)) {
            taken.add(FsUtil.casefold(name));
        }
        for (int n = 1;; n++) {
            String name = n == 1 ? base : base + " (" + n + ")";
            if (taken.contains(FsUtil.casefold(name))) continue;
            File dir = new File(modsDir, name);
            try {
                Files.createDirectory(dir.toPath());
                return dir;
            } catch (FileAlreadyExistsException e) {
                // Someone took the name between the scan and here.
            }
        }
    }

    /**
     * Class name plus message, used in logs and in "Install failed" texts.
     */
    private static String describe(Exception e) {
        return e.getClass().getSimpleName() + ": " + e.getMessage();
    }

    /** What a mod install did. */
    static final class ModResult {
        /**
         * Only set once the mod folder exists and ModManager has accepted it.
         */
        boolean ok;
        String problem;
        /** Set when a PKG is rejected as damaged. */
        String damaged;
        String name;
        ModManager.Mod mod;
    }

    ModResult installMod(File pkg, String askedName,
            File modsDir, File gameDir,
            Progress progress, BooleanSupplier cancelled) {
        // The short overload always runs the damage check.
        return installMod(pkg, askedName, modsDir, gameDir, progress, cancelled,
                true);
    }

    /** {@code verifyPkg=false} skips the PKG's damage check. */
    ModResult installMod(File pkg, String askedName,
            File modsDir, File gameDir,
            Progress progress, BooleanSupplier cancelled, boolean verifyPkg) {
        ModResult result = new ModResult();
        // Track the staging so it is removed whether the install succeeds,
        // fails or is cancelled.
        File[] staging = new File[] { null };
        // The one-element array lets the inner method publish its staging folder as soon as it
        // exists, so the finally block can delete it even when the install fails part way.
        try {
            installMod(result, staging, pkg, askedName, modsDir, gameDir,
                    progress, cancelled, verifyPkg);
        } catch (Damaged e) {
            // Damaged is caught before Failure because it is a subclass; its message goes into
            // both problem and damaged.
            result.problem = result.damaged = e.getMessage();
        } catch (Failure e) {
            result.problem = e.getMessage();
        } catch (CancellationException e) {
            // Rethrown to the caller; the finally block still removes the staging folder first.
            throw e;
        } catch (Exception e) {
            result.problem = "Install failed: " + describe(e);
        } finally {
            if (staging[0] != null) {
                FsUtil.deleteTree(staging[0]);
            }
        }
        return result;
    }

    private void installMod(ModResult result, File[] staging, File pkg,
            String askedName, File modsDir, File gameDir,
            Progress progress, BooleanSupplier cancelled, boolean verifyPkg)
            throws Exception {
        // The checks run from cheap to costly: name, header, identity, mods folder, free space,
        // damage check, unpack, then the unpacked files.
        String modName = validModName(askedName);
        Header header = readPkg(pkg);
        String problem = modIdentityProblem(header.sfo, header.contentId);
        if (problem != null) throw new Failure(problem);

        if (!modsDir.isDirectory() && !modsDir.mkdirs()) {
            throw new Failure("Can't create the mods folder: "
                    + (modsDir.exists()
                            ? "File exists"
                            : "Permission denied"));
        }
        // Leftovers from earlier interrupted installs are removed before free space is measured,
        // so their space counts as free.
        removeStaging(modsDir);
        // A 3 GiB PKG needs 3.25 GiB free under modsDir.
        long needed = header.size + MOD_MARGIN;
        if (space.free(modsDir) < needed) {
            throw new Failure("Not enough free space: "
                    + gigabytes(needed) + " needed, "
                    + gigabytes(space.free(modsDir))
                    + " available");
        }

        // After the version and the size: a wrong PKG is rejected
        // without reading it whole.
        if (verifyPkg) verifyPkg(pkg, progress, cancelled);

        File tmp = newStaging(modsDir);
        // Recorded before the tool runs, so a failed or cancelled unpack still gets the folder
        // deleted.
        staging[0] = tmp;
        runTool(pkg, tmp, MOD_MARGIN, modsDir, progress, cancelled);
        progress.progress(0, 0, "Checking");

        File root = extractedRoot(tmp);
        Map<String, Object> sfo =
                root != null ? extractedSfo(root) : null;
        // A param.sfo readable in the header but not after unpacking is taken to mean the contents
        // couldn't be decrypted.
        if (root == null || sfo == null) {
            throw new Failure(header.sfo != null
                    ? ENCRYPTED
                    : "This PKG has no param.sfo");
        }
        // Checked again on the unpacked param.sfo, which is the copy that actually ends up
        // installed.
        problem = modIdentityProblem(sfo, header.contentId);
        if (problem != null) throw new Failure(problem);

        // eboot.bin and the sce_module files must match the game's;
        // a PKG that changes any of them is rejected.
        List<String> conflicts = new ArrayList<>();
        // eboot.bin comes first, then the sce_module files in sorted order, so the first conflict
        // reported is the first in this order.
        List<String> paths = new ArrayList<>();
        paths.add("eboot.bin");
        File moduleDir = FsUtil.child(root, "sce_module");
        List<String> module = new ArrayList<>();
        listFiles(moduleDir, root, module);
        // Compares path segments one by one with FsUtil.compare, so a folder's files stay together
        // and "a" sorts before "a/b".
        Collections.sort(module, new Comparator<String>() {
            public int compare(String a, String b) {
                String[] pa = a.split("/");
                String[] pb = b.split("/");
                for (int i = 0;
                        i < Math.min(pa.length, pb.length); i++) {
                    int d = FsUtil.compare(pa[i], pb[i]);
                    if (d != 0) return d;
                }
                return Integer.compare(pa.length, pb.length);
            }
        });
        paths.addAll(module);
        for (String rel : paths) {
            // eboot.bin is resolved through FsUtil.child while module paths use plain File,
            // because the module paths already come from a listing of root.
            File file = rel.equals("eboot.bin")
                    ? FsUtil.child(root, "eboot.bin")
                    : new File(root, rel);
            // Files the PKG doesn't contain are skipped, so a mod with neither eboot.bin nor
            // sce_module files needs no game folder.
            if (!file.isFile()) continue;
            // A game folder with eboot.bin is only required once there is something to compare it
            // with.
            if (gameDir == null || !gameDir.isDirectory()
                    || !new File(gameDir, "eboot.bin").isFile()) {
                throw new Failure(
                        "This PKG contains the game's executable,"
                                + " so it has to be compared with"
                                + " your game's: choose the game"
                                + " folder first");
            }
            if (!sameAsGame(file, gameDir, rel)) {
                conflicts.add(rel);
            }
        }
        // An eboot.bin conflict is reported ahead of any module conflict.
        if (conflicts.contains("eboot.bin")) {
            throw new Failure(
                    "This PKG changes the game's executable"
                            + " (eboot.bin), which isn't supported");
        }
        if (!conflicts.isEmpty()) {
            throw new Failure("This PKG changes the game's modules ("
                    + conflicts.get(0)
                    + "), which isn't supported");
        }

        File gameData = FsUtil.child(root,
                "dvdroot_ps4");
        // Only dvdroot_ps4 is taken into the mod; the rest of the unpacked tree is deleted along
        // with the staging folder.
        if (!gameData.isDirectory()) {
            throw new Failure(
                    "This PKG has no game data files"
                            + " (dvdroot_ps4)");
        }
        // The folder is created only after every check has passed, so a rejected PKG leaves
        // nothing under modsDir.
        File dest = makeModFolder(modsDir, modName);
        // Move the files, then validate them by reopening the folder.
        try {
            // Staging and dest both sit under modsDir, so this is a rename of the whole data
            // folder.
            Files.move(gameData.toPath(),
                    new File(dest, "dvdroot_ps4").toPath());
            // The new folder is inspected through ModManager; an invalid result or zero files
            // fails the install and triggers the rollback below.
            ModManager.Mod mod = new ModManager(modsDir, null)
                    .inspectNew(dest.getName());
            if (!mod.valid || mod.files == 0) {
                throw new Failure(mod.problem != null
                        ? mod.problem
                        : "This PKG has no game data files"
                                + " (dvdroot_ps4)");
            }
            result.ok = true;
            result.name = dest.getName();
            result.problem = null;
            result.mod = mod;
        } catch (Throwable failed) {
            // Roll back anything that was moved.
            FsUtil.deleteTree(dest);
            // The precise rethrow keeps the method's throws clause; the caller's finally block
            // still deletes the staging folder.
            throw failed;
        }
    }

    /**
     * Collects every file below dir as a path relative to root, as given by ModLoader.relative.
     */
    private static void listFiles(File dir, File root,
            List<String> out) {
        for (String name : FsUtil.names(dir)) {
            File child = new File(dir, name);
            if (child.isDirectory()) {
                listFiles(child, root, out);
            } else if (child.isFile()) {
                out.add(ModLoader.relative(root, child));
            }
        }
    }

    /**
     * Symlinks count by their own size and entries whose attributes can't be read count as 0; the
     * sum only sets MoveProgress's total.
     */
    private static long treeBytes(File dir) {
        long total = 0;
        File[] kids = dir.listFiles();
        if (kids == null) return 0;
        for (File k : kids) {
            try {
                total += !FsUtil.isSymlink(k)
                        && k.isDirectory()
                        ? treeBytes(k)
                        : Files.readAttributes(k.toPath(),
                                BasicFileAttributes.class,
                                LinkOption.NOFOLLOW_LINKS)
                                .size();
            } catch (IOException ignored) { }
        }
        return total;
    }

    /**
     * Move every file of from into to, recursively, keeping the spelling
     * of names that already exist; the LAST_NAMES entries go last in each
     * folder.
     */
    private static void mergeTree(File from, File to, Moved moved,
            BooleanSupplier cancelled) throws IOException {
        // A symlink or a plain file in the way of a directory is deleted first, so a real
        // directory can be created in its place.
        if (FsUtil.isSymlink(to)
                || (to.exists() && !to.isDirectory())) {
            Files.delete(to.toPath());
        }
        if (!to.isDirectory() && !to.mkdir()) {
            throw new IOException("Cannot create " + to);
        }
        // Maps each case-folded name to its first spelling in the folder, so incoming names reuse
        // it instead of adding a second variant.
        Map<String, String> existing = new HashMap<>();
        for (String name : FsUtil.names(to)) {
            existing.putIfAbsent(FsUtil.casefold(name), name);
        }
        List<String> names = FsUtil.names(from);
        // Names in LAST_NAMES sort after all others: from "sce_sys", "a.bin" and "eboot.bin",
        // a.bin moves first, then eboot.bin and sce_sys in FsUtil.compare order.
        Collections.sort(names, new Comparator<String>() {
            public int compare(String one, String two) {
                boolean lastOne = LAST_NAMES
                        .contains(FsUtil.casefold(one));
                boolean lastTwo = LAST_NAMES
                        .contains(FsUtil.casefold(two));
                if (lastOne != lastTwo) return lastOne ? 1 : -1;
                return FsUtil.compare(one, two);
            }
        });
        for (String name : names) {
            File src = new File(from, name);
            // Keep the folder's existing spelling.
            String kept = existing.get(FsUtil.casefold(name));
            File dst = new File(to,
                    kept != null ? kept : name);
            if (src.isDirectory() && !FsUtil.isSymlink(src)) {
                mergeTree(src, dst, moved, cancelled);
            } else {
                // Cancellation is checked per file, so it can stop the merge between files; files
                // already moved stay where they landed.
                if (cancelled.getAsBoolean()) throw new CancellationException();
                // The size is read before the move, because src no longer exists afterwards.
                long size = Files.readAttributes(src.toPath(), 
                        BasicFileAttributes.class,
                        LinkOption.NOFOLLOW_LINKS)
                        .size();
                // A directory where a file should go is deleted first, since a move can't replace
                // a non-empty directory.
                if (dst.isDirectory() && !FsUtil.isSymlink(dst)) {
                    FsUtil.deleteTree(dst);
                }
                // Atomic rename only, no copying fallback.
                Files.move(src.toPath(), dst.toPath(),
                        StandardCopyOption.ATOMIC_MOVE);
                // Progress counts the bytes of each file once its move has succeeded.
                if (moved != null) moved.moved(size);
            }
        }
    }

    /** What an install did. */
    static final class GameResult {
        /**
         * ok is true even when next is set; only ready says the game can be played.
         */
        boolean ok;
        String problem;
        /** Set when a PKG is rejected as damaged. */
        String damaged;
        String gameDir;
        /** Left to do, if anything. */
        String next;
        /** The game is complete and ready to play. */
        boolean ready;
        String titleId;
        String category;
        String appVer;
    }

    /** Where one PKG lands: the data root and the game folder. */
    private static File[] gameLayout(File folder, String titleId)
            throws Failure {
        // A game folder: it holds eboot.bin or is named after a title ID.
        if (new File(folder, "eboot.bin").isFile()
                || ModLoader.SERIALS.contains(folder.getName())) {
            // A folder named after a different known title is refused, so one release's PKG isn't
            // installed into another release's folder.
            if (ModLoader.SERIALS.contains(folder.getName())
                    && !folder.getName().equals(titleId)) {
                throw new Failure("This PKG is for " + titleId
                        + ", but the folder " + folder.getName()
                        + " is for another release");
            }
            // The chosen folder is the game folder itself, so its parent becomes the data root
            // where staging and backups are created.
            return new File[] {
                folder.getAbsoluteFile().getParentFile(), folder
            };
        }
        // Otherwise the chosen folder is the data root and the game goes into a subfolder named
        // after the title ID.
        return new File[] { folder, new File(folder, titleId) };
    }

    GameResult installGame(File pkg, File folder,
            boolean replace, Progress progress,
            BooleanSupplier cancelled) {
        // The short overload always runs the damage check.
        return installGame(pkg, folder, replace, progress, cancelled, true);
    }

    /** {@code verifyPkg=false} skips the PKG's damage check. */
    GameResult installGame(File pkg, File folder,
            boolean replace, Progress progress,
            BooleanSupplier cancelled, boolean verifyPkg) {
        GameResult result = new GameResult();
        // The staging tree and the replaced game folder, removed whatever
        // the outcome.
        File[] staging = new File[] { null, null };
        // staging[1] holds the old game folder moved aside by a base install, so it is deleted
        // together with the staging tree when the install ends.
        try {
            installGame(result, staging, pkg, folder, replace, progress,
                    cancelled, verifyPkg);
            // Reached only when the inner method returns without throwing; result.next may still
            // ask for an update.
            result.ok = true;
        } catch (Damaged e) {
            result.problem = result.damaged = e.getMessage();
        } catch (Failure e) {
            result.problem = e.getMessage();
        } catch (CancellationException e) {
            throw e;
        } catch (Exception e) {
            result.problem = "Install failed: " + describe(e);
        } finally {
            for (File dir : staging) {
                if (dir != null) FsUtil.deleteTree(dir);
            }
        }
        return result;
    }

    /** The PKG's title ID and category; also records them into {@code result}. */
    private String[] identify(GameResult result,
            Map<String, Object> sfo, String contentId) throws Failure {
        // The fields are recorded before validation, so a rejected PKG still reports its title,
        // category and version; category is kept only when it is gd or gp.
        String titleId = Sfo.text(sfo, "TITLE_ID");
        if (titleId == null) {
            titleId = contentId.length() > 7
                    ? contentId.substring(7, Math.min(16,
                            contentId.length()))
                    : "";
        }
        String category = Sfo.text(sfo, "CATEGORY");
        result.titleId = titleId;
        result.category = "gd".equals(category)
                || "gp".equals(category)
                ? category : null;
        result.appVer = Sfo.text(sfo, "APP_VER");
        if (!ModLoader.SERIALS.contains(titleId)) {
            throw new Failure("This PKG is for " + titleId
                    + ", which isn't a Bloodborne release"
                    + " bbport supports");
        }
        if (!"gd".equals(category) && !"gp".equals(category)) {
            throw new Failure("This PKG is "
                    + (category != null ? category : "unknown")
                    + " content; only the game (gd) and its update"
                    + " (gp) can be installed");
        }
        return new String[] { titleId, category };
    }

    private void installGame(GameResult result, File[] staging, File pkg,
            File folder, boolean replace, Progress progress,
            BooleanSupplier cancelled, boolean verifyPkg) throws Exception {
        // Unlike the mod path, a missing header param.sfo fails at once, because the category is
        // needed to choose between replacing and merging.
        Header header = readPkg(pkg);
        if (header.sfo == null) {
            throw new Failure("This PKG is damaged: its"
                    + " param.sfo can't be read");
        }
        String[] ids = identify(result, header.sfo, header.contentId);
        String titleId = ids[0];
        String category = ids[1];

        File[] layout = gameLayout(folder, titleId);
        File dataRoot = layout[0];
        File gameDir = layout[1];
        // A folder counts as installed exactly when it holds eboot.bin.
        boolean installed = new File(gameDir,
                "eboot.bin").isFile();
        // Name prefix of the old game folder while a base game replaces it.
        String rotateInto = ".staging-old-";
        if (installed) {
            String found = null;
            try {
                File sfoFile = new File(
                        new File(gameDir,
                                "sce_sys"),
                        "param.sfo");
                // An unreadable installed param.sfo leaves found null, which skips the
                // title-mismatch check.
                found = Sfo.text(Sfo.parse(
                        Files.readAllBytes(
                                sfoFile.toPath())),
                        "TITLE_ID");
            } catch (IOException | Sfo.Invalid ignored) { }
            if (found != null && !found.equals(titleId)) {
                throw new Failure("The game in " + gameDir.getName()
                        + " is " + found
                        + ", but this PKG is for " + titleId);
            }
        }
        // A base game may overwrite an installed one only with replace set, and an update needs an
        // installed game to merge into.
        if ("gd".equals(category) && installed && !replace) {
            throw new Failure("A game is already installed there");
        }
        if ("gp".equals(category) && !installed) {
            throw new Failure("There is no game to update in "
                    + gameDir.getPath()
                    + ": install the base game PKG for "
                    + titleId + " first");
        }

        if (!dataRoot.isDirectory() && !dataRoot.mkdirs()) {
            throw new Failure("Can't create the folder: "
                    + (dataRoot.exists()
                            ? "File exists"
                            : "Permission denied"));
        }
        // Leftover staging folders and old backups are removed before free space is measured.
        removeStaging(dataRoot);
        // A 40 GiB PKG needs 41 GiB free under the data root.
        long needed = header.size + GAME_MARGIN;
        if (space.free(dataRoot) < needed) {
            throw new Failure("Not enough free space: "
                    + gigabytes(needed) + " needed, "
                    + gigabytes(space.free(dataRoot))
                    + " available");
        }

        // Check the PKG for damage before unpacking it.
        if (verifyPkg) verifyPkg(pkg, progress, cancelled);

        File tmp = newStaging(dataRoot);
        staging[0] = tmp;
        runTool(pkg, tmp, GAME_MARGIN, dataRoot, progress, cancelled);
        progress.progress(0, 0, "Installing");

        File root = extractedRoot(tmp);
        Map<String, Object> sfo =
                root != null ? extractedSfo(root) : null;
        if (root == null || sfo == null) {
            throw new Failure(header.sfo != null
                    ? ENCRYPTED
                    : "This PKG has no param.sfo");
        }
        // identify runs again on the unpacked param.sfo and overwrites the result fields with its
        // values, and both must agree with the header's.
        String[] reidentified = identify(result, sfo, header.contentId);
        if (!reidentified[0].equals(titleId)
                || !reidentified[1].equals(category)) {
            throw new Failure(
                    "The PKG changed while it was unpacked");
        }

        if ("gd".equals(category)) {
            File backup = null;
            // exists() is false for a dangling symlink, so isSymlink catches that case and it is
            // moved aside as well.
            if (gameDir.exists()
                    || FsUtil.isSymlink(gameDir)) {
                backup = new File(dataRoot,
                        rotateInto
                                + randomHex());
                // Recorded before the move, so the entry point's finally block removes the old
                // folder once the install ends.
                staging[1] = backup;
                // Both paths sit under dataRoot, so the old game is renamed aside rather than
                // copied.
                Files.move(gameDir.toPath(),
                        backup.toPath());
            }
            try {
                Files.move(root.toPath(),
                        gameDir.toPath());
            } catch (IOException e) {
                // When the new folder can't be put in place, the old one is moved back before the
                // error propagates.
                if (backup != null) {
                    Files.move(backup.toPath(),
                            gameDir.toPath());
                }
                throw e;
            }
            result.gameDir = gameDir.getPath();
        } else {
            // An update is merged into the game in place.
            mergeTree(root, gameDir, new MoveProgress(treeBytes(root),
                            "Installing",
                            progress),
                    cancelled);
            // mergeTree has no undo: if it throws, the files already moved stay in the game
            // folder.
            result.gameDir = gameDir.getPath();
        }

        progress.progress(0, 0, "Checking");
        GameCheck.Found problem;
        try {
            // Any exception from the checker becomes a Failure with the exception's class and
            // message.
            problem = checker.problem(gameDir);
        } catch (Exception e) {
            throw new Failure(
                    "Couldn't check the game files: "
                            + describe(e));
        }
        if (problem == null) {
            result.ready = true;
        } else if (problem.kind.equals(GameCheck.MISSING_UPDATE)) {
            result.next = "Install the 1.09 update PKG for "
                    + titleId;
        } else {
            throw new Failure(checker.explain(problem));
        }
    }

    /**
     * One decimal place with HALF_EVEN, so 268,435,456 bytes (0.25 GiB) gives "0.2 GB" and
     * 1,610,612,736 bytes gives "1.5 GB".
     */
    static String gigabytes(long bytes) {
        return new BigDecimal(bytes / (double) GIB)
                .setScale(1, RoundingMode.HALF_EVEN).toPlainString()
                + " GB";
    }
}
