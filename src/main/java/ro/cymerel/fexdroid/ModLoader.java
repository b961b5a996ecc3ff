/*
 * Builds a launchable game tree as symlinks, with mod files layered over the game's files.
 * contentRoot finds each mod's data directory and path prefix. discover and selected decide which
 * mod folders take part and in what order. modFiles walks a mod into in-package paths.
 * buildOverlay links the game root's top entries into a new temp directory. For each mod file in
 * layer order, it expands linked directories along the path into real directories of links, then
 * points the last entry at the mod file, so later layers win.
 */
package ro.cymerel.fexdroid;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the effective game tree: an overlay of symlinks to the base
 * game files, with mod files shadowing (or adding to) same-named entries
 * in order. The game and the mod folders are never touched.
 *
 * Path policy (1.09 data mods): only files inside dvdroot_ps4 are loaded
 * from mods; the optional wrappers mods/<id>/<serial>/dvdroot_ps4 and
 * mods/<id>/dvdroot_ps4 are stripped. EBOOT.BIN, SCE_SYS and SCE_MODULE
 * are rejected, other files outside dvdroot_ps4 are ignored, and any
 * symlink is rejected.
 */
final class ModLoader {
    /**
     * Limit on wrapper-folder descent in contentRoot; nesting deeper than this makes the folder
     * count as no mod.
     */
    private static final int MAX_DEPTH = 64;

    private ModLoader() {}

    /**
     * Bad mod content or config; ModManager.describe labels it differently from other exceptions.
     */
    static final class ModError extends IOException {
        ModError(String message) {
            super(message);
        }
    }

    /**
     * Compared against casefolded folder names, so entries stay lowercase; a directory whose
     * subfolders are all in this set is treated as loose content that belongs under dvdroot_ps4.
     */
    static final Set<String> GAME_FOLDERS = new HashSet<>(Arrays.asList(
            "action", "adhoc", "chr", "event", "facegen", "font", "map",
            "menu", "movie", "msg", "mtd", "obj", "other", "param",
            "paramdef", "parts", "remo", "script", "sfx", "shader", "sound"));

    /**
     * Container names contentRoot tries, after the folder itself and app0, when looking for a
     * dvdroot_ps4 child.
     */
    static final List<String> SERIALS = Collections.unmodifiableList(Arrays.asList(
            "CUSA03173", "CUSA00900", "CUSA00207", "CUSA00208", "CUSA00299",
            "CUSA01363", "CUSA03179", "CUSA03014", "CUSA03023"));

    /**
     * Files with these casefolded suffixes don't stop a single-subfolder directory from counting
     * as a bare wrapper.
     */
    private static final List<String> DOC_SUFFIXES = Arrays.asList(
            ".txt", ".md", ".jpg", ".png", ".ini");

    /**
     * Takes the text from the last dot on; e.g. "readme.TXT" gives ".TXT", while ".hidden" (dot at
     * 0) and "file." (dot last) give "".
     */
    private static String suffix(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 && dot < name.length() - 1 ? name.substring(dot) : "";
    }

    /** A resolved content layout: data directory plus the prefix put before its relative paths. */
    static final class Layout {
        /**
         * Directory that directly holds dvdroot_ps4, or holds the loose game folders.
         */
        final File root;
        /**
         * Empty when root contains dvdroot_ps4; "dvdroot_ps4" for loose game folders, so walk
         * prepends it and every path still starts with dvdroot_ps4.
         */
        final String prefix;

        Layout(File root, String prefix) {
            this.root = root;
            this.prefix = prefix;
        }
    }

    /**
     * Find the content root under a mod folder, descending through
     * single-folder wrappers. Accepts dvdroot_ps4/ (direct or wrapped) or
     * game folders (chr/, parts/, ...). Returns null if invalid.
     */
    static Layout contentRoot(File modFolder) {
        return contentRoot(modFolder, 0);
    }

    private static Layout contentRoot(File scope, int depth) {
        if (!scope.isDirectory() || depth > MAX_DEPTH) {
            return null;
        }

        // Order matters: the scope itself, then app0, then each serial in list order; the first
        // with a dvdroot_ps4 directory wins.
        List<String> containers = new ArrayList<>();
        containers.add("");
        containers.add("app0");
        containers.addAll(SERIALS);

        for (String container : containers) {
            File d = container.isEmpty() ? scope : FsUtil.child(scope, container);
            if (FsUtil.child(d, "dvdroot_ps4").isDirectory()) {
                return new Layout(d, "");
            }
        }

        // No dvdroot_ps4 here: sort children into subfolders and content files, skipping
        // dot-entries; a file counts as content unless its suffix is a documentation-style one.
        List<File> dirs = new ArrayList<>();
        boolean hasFiles = false;
        for (String name : FsUtil.names(scope)) {
            if (name.startsWith(".")) {
                continue;
            }
            File child = new File(scope, name);
            if (child.isDirectory()) {
                dirs.add(child);
            } else if (child.isFile() && !DOC_SUFFIXES.contains(FsUtil.casefold(suffix(name)))) {
                hasFiles = true;
            }
        }

        // Loose layout needs at least one subfolder and every subfolder in GAME_FOLDERS; files
        // beside them don't matter. E.g. chr/ and parts/ with readme.txt qualifies, chr/ with
        // extras/ does not.
        boolean looksGame = !dirs.isEmpty();
        for (File d : dirs) {
            if (!GAME_FOLDERS.contains(FsUtil.casefold(d.getName()))) {
                looksGame = false;
            }
        }
        if (looksGame) {
            return new Layout(scope, "dvdroot_ps4");
        }

        // Exactly one subfolder and no content files: a wrapper, so descend into it.
        if (dirs.size() == 1 && !hasFiles) {
            return contentRoot(dirs.get(0), depth + 1);
        }
        // Several unrelated folders, stray content files or an empty folder give no layout.
        return null;
    }

    /** Sorted (case-insensitively) mod folder names under the mods dir. */
    static List<String> discover(File modsDir) {
        List<String> result = new ArrayList<>();
        if (!modsDir.isDirectory()) {
            return result;
        }
        for (String name : FsUtil.names(modsDir)) {
            File folder = new File(modsDir, name);
            // Only folders with a content layout are listed, so non-mod folders never appear in
            // load order.
            if (folder.isDirectory() && contentRoot(folder) != null) {
                result.add(name);
            }
        }
        Collections.sort(result, FsUtil.FOLDED);
        return result;
    }

    /** Load order, then discovery fallback; disabled/missing names removed. */
    static List<String> selected(File modsDir, File configFile) throws IOException {
        List<String> found = discover(modsDir);
        // A missing config file, or one readText returns null for, falls back to every discovered
        // mod in sorted order.
        if (configFile == null || !configFile.isFile()) {
            return found;
        }
        String text = SafeWrite.readText(configFile);
        if (text == null) {
            return found;
        }
        Object data;
        try {
            data = MiniJson.parse(text);
        } catch (MiniJson.ParseException e) {
            // Parse failures are rethrown as ModError so callers deal with one exception type for
            // bad config.
            throw new ModError(e.getMessage());
        }
        if (!(data instanceof Map)) {
            throw new ModError("mods.json: expected an object");
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) data;

        // Both keys are optional; a present key holding anything but a list of strings fails the
        // whole selection.
        Set<String> disabled = new HashSet<>(strings(map.get("disabled"),
                map.containsKey("disabled"), "Disabled mods must be a list of folder names"));

        List<String> order = strings(map.get("order"),
                map.containsKey("order"), "Mod order must be a list of folder names");
        // LinkedHashSet keeps first insertion: saved order first, then unlisted discovered names
        // in sorted order. E.g. found [a, b, c], order [c, x, a], disabled [b] gives [c, a]; x is
        // dropped as not discovered.
        Set<String> chosen = new LinkedHashSet<>();
        for (String name : order) {
            if (found.contains(name) && !disabled.contains(name)) {
                chosen.add(name);
            }
        }
        for (String name : found) {
            if (!disabled.contains(name)) {
                chosen.add(name);
            }
        }
        return new ArrayList<>(chosen);
    }

    /**
     * Absent key gives an empty list; a present key must hold a list, with a JSON null not
     * counting as one, and any non-string element throws with the caller's message.
     */
    static List<String> strings(Object data, boolean present, String message) throws ModError {
        List<String> out = new ArrayList<>();
        if (!present) {
            return out;
        }
        if (!(data instanceof List)) {
            throw new ModError(message);
        }
        for (Object item : (List<?>) data) {
            if (!(item instanceof String)) {
                throw new ModError(message);
            }
            out.add((String) item);
        }
        return out;
    }

    /** Package-relative (slash) path of a mod file. */
    static final class ModFile {
        /**
         * Slash-separated in-package path; walk only creates these with dvdroot_ps4, in any case,
         * as the first component.
         */
        final String relative;
        final File source;

        ModFile(String relative, File source) {
            this.relative = relative;
            this.source = source;
        }

        String[] parts() {
            return relative.split("/");
        }
    }

    /** All files of one mod in effective (in-package) paths. */
    static List<ModFile> modFiles(File modFolder) throws IOException {
        // An unusable layout throws rather than returning null, so buildOverlay and
        // ModManager.inspect get a message naming the folder.
        Layout layout = contentRoot(modFolder);
        if (layout == null) {
            throw new ModError(modFolder.getPath()
                    + ": expected dvdroot_ps4 (or chr/, parts/, ...) inside the mod folder");
        }
        // The same resolved root is passed as base and start dir, so relative can strip it from
        // every child path.
        File dataRoot = FsUtil.resolve(layout.root);
        List<ModFile> out = new ArrayList<>();
        walk(dataRoot, dataRoot, layout.prefix, out);
        return out;
    }

    /**
     * Rejects a directory as soon as any direct entry is a symlink, before adding anything from
     * it. Its files are added before recursing, so each folder's files come ahead of its
     * subfolders' files.
     */
    private static void walk(File base, File dir, String prefix, List<ModFile> out) throws IOException {
        List<String> dirs = new ArrayList<>();
        List<String> files = new ArrayList<>();
        for (String name : FsUtil.names(dir)) {
            (new File(dir, name).isDirectory() ? dirs : files).add(name);
        }
        for (List<String> list : Arrays.asList(dirs, files)) {
            for (String name : list) {
                if (FsUtil.isSymlink(new File(dir, name))) {
                    throw new ModError("Mod symlinks are unsupported: "
                            + new File(dir, name).getPath());
                }
            }
        }
        for (String name : files) {
            File child = new File(dir, name);
            // Loose layouts gain the prefix here, so chr/c0000.bnd becomes
            // dvdroot_ps4/chr/c0000.bnd.
            String relative = relative(base, child);
            if (!prefix.isEmpty()) {
                relative = prefix + "/" + relative;
            }
            String top = relative.split("/")[0];
            // Only paths under dvdroot_ps4 are kept; a top-level EBOOT.BIN, SCE_MODULE or SCE_SYS
            // entry aborts the whole mod, and any other outside file is skipped silently.
            if (FsUtil.casefold(top).equals("dvdroot_ps4")) {
                // Anything that is neither a directory nor a regular file, such as a special file,
                // is refused.
                if (!child.isFile()) {
                    throw new ModError("Not a regular mod file: " + child.getPath());
                }
                out.add(new ModFile(relative, child));
            } else {
                String folded = FsUtil.casefold(top);
                if (folded.equals("eboot.bin") || folded.equals("sce_module")
                        || folded.equals("sce_sys")) {
                    throw new ModError("Executable/system replacement is unsupported: "
                            + child.getPath());
                }
            }
        }
        for (String name : dirs) {
            walk(base, new File(dir, name), prefix, out);
        }
    }

    /**
     * Removes base's path text when childPath starts with it, then any leading slashes; e.g. base
     * /m/data and child /m/data/dvdroot_ps4/a.bin give dvdroot_ps4/a.bin.
     */
    static String relative(File base, File child) {
        String basePath = base.getPath();
        String childPath = child.getPath();
        if (childPath.startsWith(basePath)) {
            childPath = childPath.substring(basePath.length());
        }
        while (childPath.startsWith("/")) {
            childPath = childPath.substring(1);
        }
        return childPath;
    }

    private static void link(File linkFile, File target) throws IOException {
        // Files.createSymbolicLink fails if the link path already exists, which is why
        // buildOverlay deletes an old entry before relinking.
        Files.createSymbolicLink(linkFile.toPath(), target.toPath());
    }

    // Case-insensitive name lookup per folder, cached until the folder is replaced.
    private static final class Names {
        /**
         * Folder to (casefolded name to real on-disk name), filled lazily per folder.
         */
        private final Map<File, Map<String, String>> byFolder = new HashMap<>();

        /**
         * Lists the folder on first use; when two entries fold to the same key, the first listed
         * keeps it.
         */
        private Map<String, String> of(File folder) {
            Map<String, String> map = byFolder.get(folder);
            if (map == null) {
                map = new HashMap<>();
                for (String name : FsUtil.names(folder)) {
                    if (!map.containsKey(FsUtil.casefold(name))) {
                        map.put(FsUtil.casefold(name), name);
                    }
                }
                byFolder.put(folder, map);
            }
            return map;
        }

        /**
         * Gives the existing entry's real spelling, so a mod's DVDROOT_PS4/Chr reuses the game's
         * dvdroot_ps4/chr; unknown names keep the mod's spelling.
         */
        File child(File folder, String name) {
            String actual = of(folder).get(FsUtil.casefold(name));
            return new File(folder, actual != null ? actual : name);
        }

        /**
         * Only updates a folder already cached, and never overwrites an existing key; an uncached
         * folder picks the entry up when first listed.
         */
        void added(File folder, String name) {
            Map<String, String> map = byFolder.get(folder);
            if (map != null && !map.containsKey(FsUtil.casefold(name))) {
                map.put(FsUtil.casefold(name), name);
            }
        }

        /**
         * Dropped after expand rebuilds a folder, so the next lookup lists the new real directory.
         */
        void forget(File folder) {
            byFolder.remove(folder);
        }
    }

    /** Turns a linked directory in the overlay into a real directory of links, or creates it. */
    private static void expand(File overlayPath, Names names) throws IOException {
        // A link to a game directory becomes a real directory holding one link per target entry,
        // so mod files can sit beside game files without writing into the game tree.
        if (FsUtil.isSymlink(overlayPath)) {
            File target = FsUtil.resolveStrict(overlayPath);
            if (target.isDirectory()) {
                Files.delete(overlayPath.toPath());
                if (!overlayPath.mkdir()) {
                    throw new IOException("Cannot create " + overlayPath);
                }
                for (String name : FsUtil.names(target)) {
                    link(new File(overlayPath, name), new File(target, name));
                }
                names.forget(overlayPath);
                return;
            }
            // A link to a file where the mod path needs a directory cannot be expanded.
            throw new ModError("File/directory conflict at " + overlayPath.getName());
        }
        // A real non-directory here, such as a link made for an earlier mod file, also conflicts.
        if (overlayPath.exists() && !overlayPath.isDirectory()) {
            throw new ModError("File/directory conflict at " + overlayPath.getName());
        }
        // Missing path: create it; an existing real directory is left as is.
        if (!overlayPath.isDirectory() && !overlayPath.mkdir()) {
            throw new IOException("Cannot create " + overlayPath);
        }
    }

    /** One enabled mod for overlay building, named for diagnostics. */
    static final class Layer {
        /**
         * Used in log lines and as the owner name recorded for each overridden path.
         */
        final String name;
        final File folder;

        Layer(String name, File folder) {
            this.name = name;
            this.folder = folder;
        }
    }

    /** Saved load order and disabled mod names. */
    static final class Settings {
        /**
         * Order as saved, possibly naming folders that no longer exist; disabled as a set of
         * names.
         */
        final List<String> order;
        final Set<String> disabled;

        Settings(List<String> order, Set<String> disabled) {
            this.order = order;
            this.disabled = disabled;
        }
    }

    /**
     * Build an overlay: {@code layers} in effective priority (last wins).
     * Returns the overlay root, or the resolved game root when there are
     * no files.
     */
    static File buildOverlay(File gameDir, File overlayDir, List<Layer> layers,
                             java.util.function.Consumer<String> log) throws IOException {
        File gameRoot = FsUtil.resolveStrict(gameDir);
        // First pass reads every layer's files before touching disk, so a bad mod fails the build
        // before any directory is created.
        List<ModFile> files = new ArrayList<>();
        // Casefolded path to the last layer that supplied it, used only to log which mod overrides
        // which.
        Map<String, String> owner = new HashMap<>();
        for (Layer layer : layers) {
            List<ModFile> mine = modFiles(layer.folder);
            int added = 0;
            for (ModFile file : mine) {
                String key = FsUtil.casefold(file.relative);
                if (owner.containsKey(key)) {
                    log.accept("Mods: " + file.relative + ": "
                            + owner.get(key) + " -> " + layer.name);
                }
                owner.put(key, layer.name);
                files.add(file);
                added++;
            }
            log.accept("Mods: " + layer.name + ": " + added + " files");
        }
        // No mod files at all: nothing to overlay, so launch from the resolved game root.
        if (files.isEmpty()) {
            return gameRoot;
        }

        File overlayBase = FsUtil.resolve(overlayDir);
        if (!overlayBase.isDirectory() && !overlayBase.mkdirs()) {
            throw new IOException("Cannot create " + overlayBase);
        }
        // A new uniquely named directory for each build, under the overlay base.
        File root = Files.createTempDirectory(overlayBase.toPath(), "mod-game-").toFile();
        try {
            // Start with links for the game's top-level entries only; deeper levels are expanded
            // just along mod file paths.
            for (String name : FsUtil.names(gameRoot)) {
                link(new File(root, name), new File(gameRoot, name));
            }
            Names names = new Names();
            String baseRoot = gameRoot.getPath();
            int replaced = 0;
            int added = 0;
            // Applied in collection order, so a later layer's file deletes and replaces the link
            // an earlier layer made for the same path.
            for (ModFile file : files) {
                String[] parts = file.parts();
                File current = root;
                // Every component but the last must become a real directory; new ones are
                // registered in the cache so later files with differently cased paths reuse them.
                for (int i = 0; i < parts.length - 1; i++) {
                    File part = names.child(current, parts[i]);
                    // Checks isSymlink too, since exists follows links and is false for a dangling
                    // one.
                    boolean existed = part.exists() || FsUtil.isSymlink(part);
                    expand(part, names);
                    if (!existed) {
                        names.added(current, part.getName());
                    }
                    current = part;
                }
                File overlayFile = names.child(current, parts[parts.length - 1]);
                // An existing link points at a game file or an earlier mod file; only links that
                // resolve inside the game root count as replaced, so mod-over-mod overrides count
                // as neither replaced nor added.
                if (FsUtil.isSymlink(overlayFile)) {
                    String target = FsUtil.resolve(overlayFile).getPath();
                    if (target.equals(baseRoot)
                            || target.startsWith(baseRoot + File.separator)) {
                        replaced++;
                    }
                    Files.delete(overlayFile.toPath());
                } else {
                    // A real entry here means a directory created for another mod path sits where
                    // this file must go.
                    if (overlayFile.exists()) {
                        throw new ModError("File/directory conflict: " + file.relative);
                    }
                    added++;
                }
                link(overlayFile, file.source);
                names.added(current, overlayFile.getName());
            }
            log.accept("Mods: " + replaced + " game files replaced, "
                    + added + " added");
            return root;
        } catch (IOException | RuntimeException e) {
            FsUtil.deleteTree(root);
            throw e;
        }
    }

}
