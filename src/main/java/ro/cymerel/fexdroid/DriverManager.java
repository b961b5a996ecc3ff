/*
 * Lists and installs GPU drivers, each kept as a folder under base/drivers/ with a driver.json
 * that holds the source zip's name, a title and the library path. install unpacks a zip into a
 * temporary folder whose name starts with a dot, writes driver.json there and moves the whole
 * folder to its final name. list and read skip any folder whose driver.json is missing or lacks
 * zip or title, and list also skips names that start with a dot, so only finished installs appear.
 */
package ro.cymerel.fexdroid;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The GPU drivers installed under base/drivers/, one folder each, with a driver.json that records
 * the zip it came from and its title. Hidden names there (the catalog's cache, the download) are
 * not drivers.
 */
final class DriverManager {
    static final class Driver {
        /** The zip it was installed from. */
        final String zip;
        final File dir;
        private final String title;

        Driver(String zip, File dir, String title) {
            this.zip = zip;
            this.dir = dir;
            this.title = title;
        }

        String title() { return title; }
    }

    private final File root;

    DriverManager(File base) {
        root = new File(base, "drivers");
    }

    /** The installed drivers, by folder name; quick enough for the UI thread. */
    List<Driver> list() {
        List<Driver> out = new ArrayList<>();
        // Sorted by folder name, so the order is the same between calls.
        List<String> names = FsUtil.names(root);
        Collections.sort(names);
        for (String name : names) {
            Driver d = read(new File(root, name));
            // A folder counts only when its name has no leading dot and its driver.json holds both
            // zip and title.
            if (!name.startsWith(".") && d != null) out.add(d);
        }
        return out;
    }

    /** The driver in that folder, or null. */
    static Driver read(File dir) {
        // A missing or unreadable file gives null text, and so no driver.
        String text = SafeWrite.readText(new File(dir, "driver.json"));
        if (text == null) return null;
        try {
            JSONObject o = new JSONObject(text);
            // getString throws when zip or title is absent or null, which also yields null.
            return new Driver(o.getString("zip"), dir, o.getString("title"));
        } catch (JSONException e) {
            return null;
        }
    }

    /** Unpacks a driver zip into a folder of its own; a zip with no Vulkan library (.so) is
     *  refused. */
    Driver install(InputStream zip, String zipName) throws IOException {
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Cannot create " + root);
        // The leading dot keeps a half-finished install out of list().
        File tmp = Files.createTempDirectory(root.toPath(), ".installing-").toFile();
        try {
            String library = null;
            try (ZipInputStream in = new ZipInputStream(zip)) {
                for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                    // Every entry name passes through ModArchive.safePath, and its Rejected
                    // becomes an IOException naming the zip; empty paths and folders are skipped.
                    String path = ModArchive.safePath(e.getName());
                    if (path.isEmpty() || e.isDirectory()) continue;
                    File out = new File(tmp, path);
                    out.getParentFile().mkdirs();
                    // Without a replace option, Files.copy throws if a later entry repeats a path
                    // already written.
                    Files.copy(in, out.toPath());
                    // The first .so in archive order is recorded as the library.
                    if (path.endsWith(".so") && library == null) library = path;
                }
            } catch (ModArchive.Rejected e) {
                throw new IOException(zipName + ": " + e.getMessage());
            }
            if (library == null)
                throw new IOException(zipName + " is not a GPU driver: it has no Vulkan library (.so)");
            // The title defaults to the zip's name without a ".zip" ending in any case. When
            // meta.json parses, its name and driverVersion replace it, so "X" and "1.2" give "X
            // 1.2". Bad JSON keeps the default.
            String title = zipName.replaceFirst("(?i)\\.zip$", "");
            String meta = SafeWrite.readText(new File(tmp, "meta.json"));
            try {
                JSONObject m = meta == null ? null : new JSONObject(meta);
                if (m != null) title = m.optString("name", title) + " " + m.optString("driverVersion", "");
            } catch (JSONException ignored) {
            }
            File dir = ModArchive.uniqueDir(root, zipName.replaceFirst("(?i)\\.zip$", ""));
            SafeWrite.write(new File(tmp, "driver.json"), new JSONObject().put("zip", zipName)
                    .put("title", title.trim()).put("library", library).toString());
            // The folder takes its final name only after driver.json has been written into it.
            Files.move(tmp.toPath(), dir.toPath());
            return read(dir);
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        } finally {
            // After a successful move nothing is left at tmp; on any failure, the partial folder
            // is deleted.
            if (tmp.exists()) FsUtil.deleteTree(tmp);
        }
    }
}
