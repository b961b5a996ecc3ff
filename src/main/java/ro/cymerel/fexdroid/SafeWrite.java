/*
 * write puts the text into a hidden temporary file next to the target, then moves it over the
 * target with an atomic replace. readText and readLines read the text back, turning a missing or
 * unreadable file into null or an empty list. The temporary file sits in the same folder because
 * an atomic move works only within one file system.
 */
package ro.cymerel.fexdroid;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Text files that the running game reads: written whole to a temporary file in the same folder,
 * then renamed over the old one, so a reader never sees half a file.
 */
final class SafeWrite {
    private SafeWrite() {}

    static void write(File file, String text) throws IOException {
        // Made absolute so that a bare file name still has a parent folder.
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs())
            throw new IOException("cannot create " + dir);
        // For example, bbport.ini is staged as .bbport.ini.tmp.
        File tmp = new File(dir, "." + file.getName() + ".tmp");
        Files.write(tmp.toPath(), text.getBytes(StandardCharsets.UTF_8));
        try {
            // When the file system can't move atomically, this throws an IOException rather than
            // falling back, and the old file stays as it was.
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            tmp.delete();
            throw e;
        }
    }

    /** The whole text, or null when the file is missing or unreadable. */
    static String readText(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** The lines without terminators; empty for a missing or unreadable file. */
    static List<String> readLines(File file) {
        String text = readText(file);
        List<String> out = new ArrayList<>();
        if (text == null) return out;
        // The -1 limit keeps trailing empties: "a\r\nb\n" splits to a, b and "", and the final ""
        // is dropped. Only one is dropped, so "a\n\n" gives a and "", and an empty file gives no
        // lines.
        for (String line : text.split("\r?\n", -1)) out.add(line);
        if (!out.isEmpty() && out.get(out.size() - 1).isEmpty()) out.remove(out.size() - 1);
        return out;
    }
}
