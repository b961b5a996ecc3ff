/*
 * Decides whether a game folder can be used with mods by running checks in a fixed order. The
 * folder must have eboot.bin and a readable param.sfo, the title id must be in ModLoader.SERIALS,
 * and APP_VER must equal PkgInstaller.MOD_VERSION. The checks stop at the first failure. problem
 * drops a failure whose kind is in the skipped set, and explain turns a Found into a message for
 * the user.
 */
package ro.cymerel.fexdroid;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/** Checks that a game folder holds a complete, supported game at the version mods are made for. */
final class GameCheck {
    private GameCheck() {}

    static final String MISSING_EBOOT = "missing_eboot";
    static final String MISSING_SFO = "missing_sfo";
    static final String UNKNOWN_TITLE = "unknown_title";
    static final String MISSING_UPDATE = "missing_update";

    /** One problem found: its kind and what was seen (the title id or version). */
    static final class Found {
        final String kind;
        final String seen;

        Found(String kind, String seen) {
            this.kind = kind;
            this.seen = seen;
        }
    }

    /** The kinds of problem that are not checked: none. */
    static Set<String> skipped() {
        return Collections.emptySet();
    }

    /** The first problem of the folder, or null when the game is complete. */
    static Found problem(File gameDir, Set<String> skipped) {
        Found found = find(gameDir);
        // A skipped kind gives null, the same as a complete game, even though the later checks
        // never ran.
        return found == null || skipped.contains(found.kind) ? null : found;
    }

    private static Found find(File gameDir) {
        if (!new File(gameDir, "eboot.bin").isFile()) return new Found(MISSING_EBOOT, gameDir.getPath());
        Map<String, Object> sfo;
        try {
            sfo = Sfo.parse(Files.readAllBytes(new File(new File(gameDir, "sce_sys"), "param.sfo").toPath()));
        } catch (IOException | Sfo.Invalid | RuntimeException e) {
            return new Found(MISSING_SFO, gameDir.getPath());
        }
        String title = Sfo.text(sfo, "TITLE_ID");
        // A title outside the list is kept in seen, so explain can name it.
        if (!ModLoader.SERIALS.contains(title)) return new Found(UNKNOWN_TITLE, title);
        String version = Sfo.text(sfo, "APP_VER");
        // The match must be exact; a missing version also fails.
        if (!PkgInstaller.MOD_VERSION.equals(version)) return new Found(MISSING_UPDATE, version);
        return null;
    }

    static String explain(Found found) {
        switch (found.kind) {
            case MISSING_EBOOT:
                return "The game folder has no eboot.bin: the game is not installed there";
            case MISSING_SFO:
                return "The game folder has no readable sce_sys/param.sfo: the install is incomplete";
            case UNKNOWN_TITLE:
                return "The game in the folder is " + found.seen + ", which isn't a supported Bloodborne release";
            default:
                // Every other kind lands here as well. replaceFirst drops one leading zero, so a
                // MOD_VERSION of "01.09" is shown as "1.09".
                return "The game is version " + (found.seen == null ? "unknown" : found.seen)
                        + ": install the " + PkgInstaller.MOD_VERSION.replaceFirst("^0", "")
                        + " update PKG";
        }
    }
}
