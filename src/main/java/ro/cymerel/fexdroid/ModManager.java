/*
 * Supplies the mod manager UI and launch path on top of ModLoader. loadOrder merges saved settings
 * with discovered mods and keeps other folders apart. problemOf adds checks stricter than
 * ModLoader's own, and inspect turns one mod into a Mod record with its casefolded path map.
 * buildList compares those maps between enabled, valid mods to fill override lists. apply clears
 * the overlay folder, skips disabled or invalid mods, builds the overlay from the rest, and on any
 * error falls back to the plain game directory.
 */
package ro.cymerel.fexdroid;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Higher-level face of the mod loader for the manager UI: lists each
 * mod with its validity and a best-effort conflict report, and performs
 * the per-mod validation done when a mod is imported.
 */
final class ModManager {
    /**
     * Problem text for folders with no content layout, and for every non-mod folder in the
     * listing.
     */
    static final String NOT_A_MOD = "Not a Bloodborne mod: no dvdroot_ps4 or game folders inside";

    /**
     * Matched against casefolded entry names at any depth of the mod folder, wrappers included.
     */
    private static final Set<String> SYSTEM_NAMES = new HashSet<>(Arrays.asList(
            "eboot.bin", "param.sfo", "sce_module", "sce_sys"));
    /**
     * Matched as casefolded name endings, only in the mod folder itself and the data root.
     */
    private static final String[] EXECUTABLE_SUFFIXES =
            {".self", ".elf", ".oelf", ".prx", ".sprx"};

    private final File modsDir;
    private final File config;

    ModManager(File modsDir, File config) {
        this.modsDir = modsDir;
        this.config = config;
    }

    File modsDir() {
        return modsDir;
    }

    /**
     * A ModError prints as "ValueError: message"; anything else prints as its simple class name
     * and message.
     */
    private static String describe(Exception e) {
        String type = e instanceof ModLoader.ModError ? "ValueError"
                : e.getClass().getSimpleName();
        String message = e.getMessage();
        return type + ": " + (e instanceof ModLoader.ModError ? message : String.valueOf(message));
    }

    /** Parsed settings; an absent config file yields empty settings. */
    static ModLoader.Settings readConfig(File configFile) throws IOException {
        // A missing file, or text readText returns as null, gives empty settings rather than an
        // error.
        if (configFile == null || !configFile.isFile()) {
            return new ModLoader.Settings(new ArrayList<>(), new HashSet<>());
        }
        String text = SafeWrite.readText(configFile);
        if (text == null) {
            return new ModLoader.Settings(new ArrayList<>(), new HashSet<>());
        }
        Object data;
        try {
            data = MiniJson.parse(text);
        } catch (MiniJson.ParseException e) {
            throw new ModLoader.ModError("mods.json: " + e.getMessage());
        }
        if (!(data instanceof Map)) {
            throw new ModLoader.ModError("mods.json: expected an object");
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) data;
        List<String> order = ModLoader.strings(map.get("order"),
                map.containsKey("order"), "mods.json: \"order\" must be a list of folder names");
        List<String> disabled = ModLoader.strings(map.get("disabled"),
                map.containsKey("disabled"), "mods.json: \"disabled\" must be a list of folder names");
        // Duplicate disabled names collapse; order is kept as saved, including names not on disk.
        return new ModLoader.Settings(order, new HashSet<>(disabled));
    }

    /** Sorted (case-insensitively) folder names under the mods folder. */
    private List<String> folders() {
        // Unlike ModLoader.discover, this lists every non-hidden directory, mod or not.
        List<String> result = new ArrayList<>();
        if (!modsDir.isDirectory()) {
            return result;
        }
        for (String name : FsUtil.names(modsDir)) {
            if (new File(modsDir, name).isDirectory() && !name.startsWith(".")) {
                result.add(name);
            }
        }
        Collections.sort(result, FsUtil.FOLDED);
        return result;
    }

    /**
     * mods holds discovered mods in load order, others holds folders that are not mods, and
     * disabled holds the saved set.
     */
    private static final class Order {
        List<String> mods;
        List<String> others;
        Set<String> disabled;
    }

    private Order loadOrder() throws IOException {
        ModLoader.Settings settings = readConfig(config);
        List<String> discovered = new ArrayList<>();
        for (String name : ModLoader.discover(modsDir)) {
            if (!name.startsWith(".")) {
                discovered.add(name);
            }
        }
        // Same merge as ModLoader.selected, but disabled mods stay in so the UI can show them:
        // saved order first, then newly discovered names sorted.
        Set<String> ordered = new LinkedHashSet<>();
        for (String name : settings.order) {
            if (discovered.contains(name)) {
                ordered.add(name);
            }
        }
        for (String name : discovered) {
            ordered.add(name);
        }
        Order out = new Order();
        out.mods = new ArrayList<>(ordered);
        out.others = new ArrayList<>();
        // Folders left after removing discovered mods are listed separately as non-mods.
        for (String name : folders()) {
            if (!discovered.contains(name)) {
                out.others.add(name);
            }
        }
        out.disabled = settings.disabled;
        return out;
    }

    /** Reason this folder is not a 1.09 data mod, or null if it is. */
    static String problemOf(File mod) {
        ModLoader.Layout layout = ModLoader.contentRoot(mod);
        if (layout == null) {
            return NOT_A_MOD;
        }
        // Scans from the mod folder itself, not only the data root, so system names or symlinks in
        // wrapper folders also disqualify it.
        return scan(mod, mod, FsUtil.resolve(layout.root), FsUtil.resolve(mod));
    }

    /**
     * Depth-first, returning the first problem text or null. Subfolders are checked before files,
     * and for each entry a system name is reported before a symlink.
     */
    private static String scan(File base, File scope, File dataRoot, File modRoot) {
        List<String> dirs = new ArrayList<>();
        List<String> files = new ArrayList<>();
        for (String name : FsUtil.names(scope)) {
            (new File(scope, name).isDirectory() ? dirs : files).add(name);
        }
        for (List<String> list : Arrays.asList(dirs, files)) {
            for (String name : list) {
                String rel = ModLoader.relative(base, new File(scope, name));
                if (SYSTEM_NAMES.contains(FsUtil.casefold(name))) {
                    return "Not a 1.09 data mod: contains " + rel
                            + " (only files inside dvdroot_ps4 are supported)";
                }
                if (FsUtil.isSymlink(new File(scope, name))) {
                    return "Symlinks are unsupported: " + rel;
                }
            }
        }

        // Executable suffixes are rejected only at the resolved data root or mod folder; deeper
        // files with those suffixes pass.
        File res = FsUtil.resolve(scope);
        if (res.equals(dataRoot) || res.equals(modRoot)) {
            for (String name : files) {
                String folded = FsUtil.casefold(name);
                for (String suffix : EXECUTABLE_SUFFIXES) {
                    if (folded.endsWith(suffix)) {
                        return "Not a 1.09 data mod: contains executable " + name
                                + " outside dvdroot_ps4";
                    }
                }
            }
        }

        for (String name : dirs) {
            File sub = new File(scope, name);
            if (FsUtil.isSymlink(sub)) {
                continue;
            }
            String message = scan(base, sub, dataRoot, modRoot);
            if (message != null) {
                return message;
            }
        }
        return null;
    }

    /**
     * overrides lists earlier mods sharing paths with this one, overriddenBy later ones; files and
     * bytes count its distinct casefolded paths.
     */
    static final class Mod {
        String name;
        boolean enabled;
        final List<Shared> overrides = new ArrayList<>();
        final List<Shared> overriddenBy = new ArrayList<>();
        String problem;
        boolean valid;
        int files;
        long bytes;

        Mod(String name, boolean enabled) {
            this.name = name;
            this.enabled = enabled;
        }
    }

    /**
     * The other mod's folder name and how many in-package paths both mods ship.
     */
    static final class Shared {
        final String mod;
        final int files;

        Shared(String mod, int files) {
            this.mod = mod;
            this.files = files;
        }
    }

    /**
     * error is set when the listing fails; mods is then left empty.
     */
    static final class Listing {
        String modsDir;
        boolean exists;
        List<Mod> mods = new ArrayList<>();
        String error;
    }

    /** One inspection pass; {@code out} receives the mod's file sizes. */
    private Mod inspect(String name, boolean enabled, Map<String, Long> out) {
        Mod mod = new Mod(name, enabled);
        try {
            mod.problem = problemOf(new File(modsDir, name));
            if (mod.problem == null) {
                for (ModLoader.ModFile file : ModLoader.modFiles(new File(modsDir, name))) {
                    out.put(FsUtil.casefold(file.relative), file.source.length());
                }
                mod.valid = true;
                mod.files = out.size();
                long bytes = 0;
                for (long n : out.values()) {
                    bytes += n;
                }
                mod.bytes = bytes;
            }
        } catch (IOException e) {
            mod.problem = e.getMessage() != null ? e.getMessage() : e.toString();
            out.clear();
            mod.valid = false;
            mod.files = 0;
            mod.bytes = 0;
        }
        return mod;
    }

    private List<Mod> buildList() throws IOException {
        Order order = loadOrder();
        List<Mod> mods = new ArrayList<>();
        Map<String, Map<String, Long>> files = new HashMap<>();
        for (String name : order.mods) {
            Map<String, Long> sizes = new LinkedHashMap<>();
            Mod mod = inspect(name, !order.disabled.contains(name), sizes);
            mods.add(mod);
            // Disabled or invalid mods get an empty map, so they neither report overrides nor
            // appear in others' lists.
            files.put(name, (mod.enabled && mod.valid) ? sizes : new HashMap<>());
        }
        // With order [a, b, c] where a and c both ship x.bin, a gets overriddenBy c:1 and c gets
        // overrides a:1; b appears in neither.
        for (int i = 0; i < mods.size(); i++) {
            Mod mod = mods.get(i);
            Map<String, Long> own = files.get(mod.name);
            if (own.isEmpty()) {
                continue;
            }
            for (int j = 0; j < i; j++) {
                shared(mod.overrides, own, mods.get(j), files);
            }
            for (int j = i + 1; j < mods.size(); j++) {
                shared(mod.overriddenBy, own, mods.get(j), files);
            }
        }
        // Non-mod folders come after all mods, disabled and marked NOT_A_MOD.
        for (String name : order.others) {
            Mod mod = new Mod(name, false);
            mod.problem = NOT_A_MOD;
            mods.add(mod);
        }
        return mods;
    }

    /**
     * Counts keys of own also present in theirs; a zero count adds no entry.
     */
    private static void shared(List<Shared> out, Map<String, Long> own, Mod other,
                               Map<String, Map<String, Long>> files) {
        Map<String, Long> theirs = files.get(other.name);
        int count = 0;
        for (String key : own.keySet()) {
            if (theirs.containsKey(key)) {
                count++;
            }
        }
        if (count > 0) {
            out.add(new Shared(other.name, count));
        }
    }

    /** Best-effort listing for the manager UI; conflict maps are computed pairwise. */
    Listing list() {
        Listing out = new Listing();
        out.modsDir = modsDir.getAbsoluteFile().getPath();
        out.exists = modsDir.isDirectory();
        try {
            // Failures such as a malformed config are returned as error text rather than thrown.
            out.mods = buildList();
        } catch (Exception e) {
            out.error = describe(e);
        }
        return out;
    }

    /** Validation result for one mod folder, treated as enabled. */
    Mod validate(String id) {
        try {
            // Only a non-empty, slash-free name other than . or .. that is a directory under
            // modsDir is inspected.
            if (id.indexOf('/') >= 0 || id.isEmpty() || id.equals(".") || id.equals("..")
                    || !new File(modsDir, id).isDirectory()) {
                throw new ModLoader.ModError("No such mod folder: " + id);
            }
            return inspect(id, true, new HashMap<>());
        } catch (Exception e) {
            Mod mod = new Mod(id, true);
            mod.problem = describe(e);
            return mod;
        }
    }

    /** Inspect a freshly added mod as enabled. */
    Mod inspectNew(String id) {
        // Unlike validate, the id is not checked before inspecting.
        return inspect(id, true, new HashMap<>());
    }

    /** Empties a folder, refusing when it overlaps any of {@code keep}. */
    static void clear(File folder, File... keep) throws IOException {
        File root = FsUtil.resolve(folder);
        for (File other : keep) {
            File alt = FsUtil.resolve(other);
            // Overlap is checked before anything is deleted; a folder that doesn't exist is simply
            // left alone.
            if (overlaps(root, alt)) {
                throw new ModLoader.ModError("Refusing to clear " + root.getPath()
                        + ": it overlaps " + alt.getPath());
            }
        }
        if (!root.isDirectory()) {
            return;
        }
        // Only the children are deleted; the folder itself stays.
        File[] children = root.listFiles();
        if (children != null) {
            for (File child : children) {
                FsUtil.deleteTree(child);
            }
        }
    }

    private static boolean overlaps(File a, File b) {
        String x = a.getPath();
        String y = b.getPath();
        // Equal, or either path inside the other; since inside appends a slash first, /a/ov and
        // /a/ov/g overlap but /a/ov and /a/ovx do not.
        return x.equals(y) || inside(x, y) || inside(y, x);
    }

    private static boolean inside(String parent, String child) {
        if (!parent.endsWith("/")) {
            parent += "/";
        }
        return child.startsWith(parent);
    }

    /**
     * Build the effective overlay for a launch from the saved load order.
     * Disabled/invalid mods are skipped with a log line; returns the root
     * to launch. Never aborts a launch.
     */
    String apply(File gameDir, File overlayDir, java.util.function.Consumer<String> log) {
        // Returned unchanged if anything below throws, so a launch always gets a directory.
        String root = gameDir.getPath();
        try {
            // Earlier overlays are removed first; this refuses to run if the overlay folder
            // overlaps the game or mods folder.
            clear(overlayDir, gameDir, modsDir);
            Order order = loadOrder();
            List<ModLoader.Layer> layers = new ArrayList<>();
            List<String> applied = new ArrayList<>();
            for (String name : order.mods) {
                if (order.disabled.contains(name)) {
                    log.accept("Mods: " + name + ": disabled, skipped");
                    continue;
                }
                // Each enabled mod is rechecked here, so one bad mod is skipped with a log line
                // instead of failing the whole build.
                String problem = problemOf(new File(modsDir, name));
                if (problem != null) {
                    log.accept("Mods: " + name + ": invalid, skipped (" + problem + ")");
                    continue;
                }
                layers.add(new ModLoader.Layer(name, new File(modsDir, name)));
                applied.add(name);
            }
            // No usable mods: launch from the game directory as given, without calling
            // buildOverlay.
            File overlay = layers.isEmpty() ? gameDir
                    : ModLoader.buildOverlay(gameDir, overlayDir, layers, log);
            log.accept("Mods: " + (applied.isEmpty() ? "none"
                    : applied.size() + " applied: " + join(", ", applied)));
            root = overlay.getPath();
        } catch (Exception e) {
            log.accept("Mods: failed, starting without mods: "
                    + e.getMessage());
        }
        return root;
    }

    private static String join(String separator, List<String> items) {
        // Puts the separator only between items; an empty list gives "".
        StringBuilder builder = new StringBuilder();
        for (String item : items) {
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(item);
        }
        return builder.toString();
    }

}
