/*
 * Reads and merges the key=value lines of bbport.ini through SafeWrite. Both methods are
 * synchronized on the instance, so dialogs sharing it never interleave a read with a rewrite.
 * setAll rewrites the whole file: it keeps unrelated lines and their order, updates existing keys
 * in place and appends new ones. Because SafeWrite replaces the file atomically, the game reads
 * either the old text or the new.
 */
package ro.cymerel.fexdroid;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's settings store: base/bbport.ini, one key=value a line, which the game reads too.
 * The dialogs that change settings share one instance.
 */
final class SettingsDialog {
    private final File file;

    SettingsDialog(File base) {
        file = new File(base, "bbport.ini");
    }

    /** The current settings; a key that is not in the file is absent. */
    synchronized Map<String, String> read() {
        Map<String, String> out = new LinkedHashMap<>();
        for (String line : SafeWrite.readLines(file)) {
            int eq = line.indexOf('=');
            // Lines without '=' or starting with it are ignored, and keys and values are trimmed,
            // so " a = b " reads as a → b. A repeated key keeps its first position but its last
            // value.
            if (eq > 0) out.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        return out;
    }

    /** Merges the given keys into the file, keeping all others. False when it could not be
     *  written. */
    synchronized boolean setAll(Map<String, String> values) {
        // The keys not yet written; whatever remains after the loop is new to the file.
        Map<String, String> left = new LinkedHashMap<>(values);
        StringBuilder text = new StringBuilder();
        for (String line : SafeWrite.readLines(file)) {
            int eq = line.indexOf('=');
            String key = eq > 0 ? line.substring(0, eq).trim() : null;
            if (key != null && values.containsKey(key)) {
                // The first line of a key takes the new value; later ones are dropped.
                if (left.containsKey(key)) text.append(key).append('=').append(left.remove(key)).append('\n');
            } else {
                // Blank lines, lines without a key and keys not being set are copied unchanged.
                text.append(line).append('\n');
            }
        }
        for (Map.Entry<String, String> e : left.entrySet())
            text.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        try {
            SafeWrite.write(file, text.toString());
            return true;
        } catch (IOException e) {
            // The rename never happened, so the previous file is left in place.
            return false;
        }
    }
}
