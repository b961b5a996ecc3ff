package ro.cymerel.fexdroid;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Filesystem helpers: codepoint-order name sorting, case-insensitive lookup,
 * symbolic link handling and short error messages.
 */
final class FsUtil {
    private FsUtil() {}

    /**
     * Case-folded codepoint order, ties broken by the unfolded codepoint order.
     */
    static final Comparator<String> FOLDED = new Comparator<String>() {
        public int compare(String a, String b) {
            // Ties only between case variants; e.g. "A" and "a" fold equal, then 'A' (65) sorts
            // before 'a' (97).
            int c = FsUtil.compare(casefold(a), casefold(b));
            if (c != 0) return c;
            return FsUtil.compare(a, b);
        }
    };

    /** Codepoint order. */
    static final Comparator<String> CODEPOINTS = new Comparator<String>() {
        public int compare(String a, String b) {
            return FsUtil.compare(a, b);
        }
    };

    /**
     * Uppercase/lowercase round trip, used as a simple case fold.
     */
    static String casefold(String s) {
        // Locale.ROOT avoids locale-specific mappings such as the Turkish dotless i. The upper
        // step also folds 'ß' to "ss".
        return s.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT);
    }

    /**
     * Compares by codepoint rather than by UTF-16 unit, so characters above
     * the BMP sort after all others.
     */
    static int compare(String a, String b) {
        int i = 0, j = 0;
        while (i < a.length() && j < b.length()) {
            int ca = a.codePointAt(i);
            int cb = b.codePointAt(j);
            // Equal codepoints have equal char counts, so i and j always advance together.
            if (ca != cb) return ca < cb ? -1 : 1;
            i += Character.charCount(ca);
            j += Character.charCount(cb);
        }
        // Compares what is left once one string runs out, so a prefix sorts first: "ab" before
        // "abc".
        return Integer.compare(a.length() - i, b.length() - j);
    }

    /**
     * Entry names of {@code dir} in codepoint order; empty if it cannot be
     * listed.
     */
    static List<String> names(File dir) {
        // list() gives null when dir is not a directory or cannot be read.
        String[] entries = dir.list();
        List<String> names = new ArrayList<>();
        if (entries != null)
            Collections.addAll(names, entries);
        Collections.sort(names, CODEPOINTS);
        return names;
    }

    /** Whether {@code f} is itself a symbolic link (never follows). */
    static boolean isSymlink(File f) {
        return Files.isSymbolicLink(f.toPath());
    }

    /**
     * The real path of {@code file}; when that cannot be found, the normalized
     * absolute path with up to 40 symbolic links followed.
     */
    static File resolve(File file) {
        Path abs = file.toPath().toAbsolutePath();
        try {
            // toRealPath throws for a path that does not exist, among other errors.
            return abs.toRealPath().toFile();
        } catch (IOException ignored) {
            /* fall back to following links one at a time */
        }
        Path cur = abs.normalize();
        // The 40-hop cap ends the loop on a symbolic link cycle.
        for (int hop = 0; hop < 40 && Files.isSymbolicLink(cur); hop++) {
            try {
                Path target = Files.readSymbolicLink(cur);
                // A relative link target is resolved against the directory holding the link.
                cur  = cur.getParent().resolve(target).normalize();
            } catch (IOException ex) {
                break;
            }
        }
        return cur.toFile();
    }

    /** {@link #resolve} that throws for a file that does not exist. */
    static File resolveStrict(File file) throws IOException {
        // resolve() never throws, so the existence check has to come first.
        if (!file.exists())
            throw new NoSuchFileException(file.getPath());
        return resolve(file);
    }

    /**
     * Case-insensitive child lookup; falls back to {@code name} under
     * {@code parent} when no entry matches.
     */
    static File child(File parent, String name) {
        if (parent.isDirectory()) {
            String want = casefold(name);
            for (String entry : names(parent))
                if (casefold(entry).equals(want)) return new File(parent, entry);
        }
        return new File(parent, name);
    }

    /**
     * Recursively deletes {@code f}, not following symbolic links.
     */
    static void deleteTree(File f) {
        if (f == null) return;
        // A symbolic link to a directory is removed as a link, and its target is left alone.
        // Failed deletions are ignored.
        if (!isSymlink(f) && f.isDirectory()) {
            File[] children = f.listFiles();
            if (children != null)
                for (File child : children)
                    deleteTree(child);
        }
        f.delete();
    }

    /**
     * The text in the message's trailing parentheses, or the whole message
     * when it has no such suffix.
     */
    static String strerror(IOException ex) {
        String msg = ex.getMessage();
        if (msg == null) return ex.toString();
        // the error text follows the last " (" and ends the message
        int open = msg.lastIndexOf(" (");
        int close = msg.lastIndexOf(')');
        // E.g. "/a/b (No such file or directory)" gives "No such file or directory".
        if (open >= 0 && close == msg.length() - 1 && close > open)
            return msg.substring(open + 2, close);
        return msg;
    }

    static long freeSpace(File f) {
        return f.getUsableSpace();
    }

    /**
     * Trims whitespace, including Unicode spaces and NEL, from both ends.
     */
    static String strip(String s) {
        int a = 0, b = s.length();
        while (a < b && isSpace(s.charAt(a))) a++;
        while (b > a && isSpace(s.charAt(b - 1))) b--;
        return s.substring(a, b);
    }

    private static boolean isSpace(char c) {
        // isSpaceChar adds no-break spaces that isWhitespace excludes, and U+0085 (NEL) is matched
        // by neither, so it is listed separately.
        return Character.isWhitespace(c) || Character.isSpaceChar(c)
               || c == '\u0085';
    }
}
