/*
 * Tests GPU driver download and use, debug and frame generation settings, and the app update
 * check, against releases that StandInServer serves from a temporary folder. release writes an
 * asset to work/repo/tag/asset and registers the repo folder with the server. Tests can later
 * overwrite the returned file to change what the next download gets. openDrivers opens the driver
 * list and waits until the catalog shows DRIVER. The last two tests call the catalog, the settings
 * store and the driver manager directly.
 */
package ro.cymerel.fexdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** GPU drivers, debug and frame generation settings, the app update check. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static final String DRIVER = "Turnip_v25.0.zip";
    private StandInServer server;
    private MainActivity activity;
    /**
     * work holds the release tree on disk; base is the activity's files folder, where bbport.ini
     * and the drivers folder live.
     */
    private File base, work;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.get();
        StandInServer.routeHttps();
        work = Files.createTempDirectory("releases").toFile();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        base = activity.getFilesDir();
    }

    /**
     * Builds a zip in memory from alternating name and text arguments, in argument order.
     */
    private static byte[] zip(String... nameText) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            for (int i = 0; i < nameText.length; i += 2) {
                z.putNextEntry(new ZipEntry(nameText[i]));
                z.write(nameText[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return out.toByteArray();
    }

    private File release(String repo, String tag, String asset, byte[] data) throws IOException {
        File f = new File(work, repo + "/" + tag + "/" + asset);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        server.releases(repo, new File(work, repo));
        return f;
    }

    private View openDrivers() throws Exception {
        Ui.tap(activity, "GPU driver");
        Ui.tap(Ui.dialog(), "Download a driver…");
        View d = Ui.dialog();
        // The dialog counts as ready only once the driver's title appears in it.
        Ui.until(() -> Ui.texts(d).contains(DriverCatalog.titleOf(DRIVER)));
        return d;
    }

    @Test
    public void downloadsInstallsAndUsesADriver() throws Exception {
        File asset = release("example-dev/Bloodborne-Android", "turnip-android-25.0", DRIVER,
                zip("meta.json", "{\"name\":\"Turnip\",\"driverVersion\":\"25.0\"}", "vulkan.ad07XX.so", "elf"));
        // Kept so the asset can be put back after the tampered copy is refused.
        byte[] good = Files.readAllBytes(asset.toPath());
        // The list is opened, closed and opened again, so it must load a second time.
        Ui.tap(openDrivers(), "Close");
        View list = openDrivers();
        // The asset is replaced after the list has loaded, and installing the replaced zip must be
        // refused.
        Files.write(asset.toPath(), zip("vulkan.ad07XX.so", "tampered"));
        Ui.tap(list, DriverCatalog.titleOf(DRIVER));
        Ui.until(() -> Ui.texts(Ui.dialog()).contains("Driver not installed"));
        Ui.tap(Ui.dialog(), "OK");
        // With the original bytes back, the same entry installs and offers to switch to it, named
        // from meta.json.
        Files.write(asset.toPath(), good);
        Ui.tap(list, DriverCatalog.titleOf(DRIVER));
        Ui.until(() -> Ui.texts(Ui.dialog()).contains("Turnip 25.0 is installed. Use it now?"));
        Ui.tap(Ui.dialog(), "Use");
        assertTrue(Ui.texts(activity).contains("Turnip 25.0"));
        activity.set("game_dir", new File(base, "game").getPath());
        Ui.tap(activity, "Play");
        Ui.until(activity::gameRunning);
        String log = new String(Files.readAllBytes(new File(base, "game.log").toPath()));
        // The chosen driver reaches the game as BB_GPU_DRIVER, pointing at an install folder named
        // after the asset without .zip.
        assertTrue(log, log.contains("Env: BB_GPU_DRIVER=" + new File(base, "drivers/Turnip_v25.0")));
        // Stops the game before the driver is changed.
        Ui.tap(activity, "Play");
        Ui.tap(activity, "GPU driver");
        // Automatic leaves BB_GPU_DRIVER out of the next launch.
        Ui.tap(Ui.dialog(), "Automatic");
        assertTrue(Ui.texts(activity).contains("Automatic"));
        Ui.tap(activity, "Play");
        Ui.until(activity::gameRunning);
        log = new String(Files.readAllBytes(new File(base, "game.log").toPath()));
        assertFalse(log, log.contains("BB_GPU_DRIVER"));
    }

    @Test
    public void downloadPickedAfterACancelKeepsItsProgress() throws Exception {
        release("example-dev/Bloodborne-Android", "turnip-android-25.0", DRIVER,
                zip("meta.json", "{\"name\":\"Turnip\",\"driverVersion\":\"25.0\"}", "vulkan.ad07XX.so", "elf"));
        CountDownLatch gate = new CountDownLatch(1);
        // The latch handed to server.hold is only opened in finally, after the checks have run.
        server.hold(gate);
        try {
            View list = openDrivers();
            Ui.tap(list, DriverCatalog.titleOf(DRIVER));
            // The download thread is found by its name, so it must exist by the time the tap
            // returns, or get() throws.
            Thread first = Thread.getAllStackTraces().keySet().stream()
                    .filter(t -> t.getName().equals("Driver-download")).findFirst().get();
            // Cancel, and the same build picked again before the cancelled download has ended
            Ui.find(Ui.dialog(), "Cancel").performClick();
            Ui.tap(list, DriverCatalog.titleOf(DRIVER));
            // Waits up to five seconds for the cancelled thread to end, so that its ending comes
            // before the check below.
            first.join(5000);
            Ui.idle();
            // The second pick's dialog must still show its starting text: the end of the cancelled
            // download must not close or overwrite it.
            assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                    && Ui.texts(d.getWindow().getDecorView()).contains("Starting the download…")));
        } finally {
            // hold(null) first, then the latch opens, and the second download runs on to the
            // install prompt.
            server.hold(null);
            gate.countDown();
        }
        Ui.until(() -> Ui.texts(Ui.dialog()).contains("Turnip 25.0 is installed. Use it now?"));
    }

    @Test
    public void debugOptionsAreSavedAndRestart() throws Exception {
        activity.set("game_dir", new File(base, "game").getPath());
        Ui.tap(activity, "Debug options");
        View d = Ui.dialog();
        Ui.tap(d, "Frame statistics in the log");
        // Apply & restart saves the options and starts the game, which needs game_dir set
        // beforehand.
        Ui.tap(d, "Apply & restart");
        Ui.until(activity::gameRunning);
        Map<String, String> saved = new SettingsDialog(base).read();
        assertEquals("1", saved.get("debug_frame_stats"));
        // game_dir, set before the dialog, is still saved, so applying one option keeps the
        // others.
        assertEquals(new File(base, "game").getPath(), saved.get("game_dir"));
    }

    @Test
    public void frameGenerationIsSavedAndAChosenDllFound() throws Exception {
        activity.set("fps", "30");
        Ui.tap(activity, "Frame generation");
        View d = Ui.dialog();
        Ui.tap(d, "Choose Lossless.dll\u2026");
        File dll = new File(work, "Lossless.dll");
        Files.write(dll.toPath(), "MZ".getBytes());
        // The button starts an activity for a result; the test answers it by calling
        // onActivityResult with REQUEST_DLL and a file Uri.
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
        activity.onActivityResult(MainActivity.REQUEST_DLL, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(dll)));
        Ui.until(() -> Ui.texts(d).stream().anyMatch(t -> t.startsWith("Lossless.dll: found at ")));
        Ui.tap(d, "2\u00d7 frames");
        Ui.tap(d, "Apply");
        Map<String, String> saved = new SettingsDialog(base).read();
        assertEquals("2", saved.get("lsfg_multiplier"));
        // fps, set before, is left as it was by the frame generation dialog.
        assertEquals("30", saved.get("fps"));
        // framegen.state begins with the multiplier line, followed by flow=.
        assertTrue(new String(Files.readAllBytes(new File(base, "framegen.state").toPath()))
                .startsWith("multiplier=2\nflow="));
        assertTrue(Ui.texts(activity).contains("Frame generation 2\u00d7"));
    }

    @Test
    public void updateCheckFindsANewerRelease() throws Exception {
        release("example-user/Bloodborne-Android", "android-9.9", "Bloodborne-9.9.apk", "apk".getBytes());
        Ui.tap(activity, "Check for update");
        // 9.9 must be newer than the app's own version, so the dialog offers it together with the
        // asset's SHA-256.
        Ui.until(() -> Ui.texts(Ui.dialog()).contains("Version 9.9 is available"));
        assertTrue(Ui.texts(Ui.dialog()).stream().anyMatch(t ->
                t.contains("SHA-256: " + StandInServer.sha256("apk".getBytes()))));
    }

    @Test
    public void catalogRules() throws Exception {
        String list = "[{\"tag_name\":\"turnip-android-1\",\"assets\":["
                + "{\"name\":\"Turnip_v1.zip\",\"size\":5,\"browser_download_url\":\"https://github.com/example-dev/Bloodborne-Android/releases/download/t/Turnip_v1.zip\"},"
                + "{\"name\":\"notes.txt\",\"size\":5,\"browser_download_url\":\"https://github.com/example-dev/Bloodborne-Android/releases/download/t/notes.txt\"},"
                + "{\"name\":\"Turnip_v2.zip\",\"size\":5,\"browser_download_url\":\"https://elsewhere.test/Turnip_v2.zip\"}]},"
                + "{\"tag_name\":\"windows-1\",\"assets\":[{\"name\":\"Turnip_v3.zip\",\"size\":5,"
                + "\"browser_download_url\":\"https://github.com/example-dev/Bloodborne-Android/releases/download/w/Turnip_v3.zip\"}]}]";
        // Of the four assets only Turnip_v1.zip is kept. Each of the others differs from it by a
        // non-zip name, a URL outside the repo's releases, or a tag not starting with
        // turnip-android.
        assertEquals(1, DriverCatalog.parse(list).size());
        assertEquals("Turnip_v1.zip", DriverCatalog.parse(list).get(0).asset);
        // Versions compare part by part as numbers, so 1.10 is above 1.9, and a missing part
        // counts as 0.
        assertEquals(1, UpdateCatalog.compare("1.10", "1.9"));
        assertEquals(0, UpdateCatalog.compare("1.2", "1.2.0"));
        // The prerelease 2.0 is skipped and 1.5 is chosen; sha256 stays "" until checksum reads
        // the .sha256 asset from the server.
        UpdateCatalog.Release r = UpdateCatalog.parse("[{\"tag_name\":\"android-2.0\",\"prerelease\":true,\"assets\":[]},"
                + "{\"tag_name\":\"android-1.5\",\"body\":\"Fixes\",\"assets\":[{\"name\":\"Bloodborne-1.5.apk\",\"size\":3,"
                + "\"browser_download_url\":\"" + UpdateCatalog.DOWNLOADS + "android-1.5/Bloodborne-1.5.apk\"},"
                + "{\"name\":\"Bloodborne-1.5.apk.sha256\",\"size\":80,"
                + "\"browser_download_url\":\"" + UpdateCatalog.DOWNLOADS + "android-1.5/Bloodborne-1.5.apk.sha256\"}]}]");
        assertEquals("1.5", r.version);
        assertEquals("", r.sha256);
        String sum = StandInServer.sha256("apk".getBytes());
        release("example-user/Bloodborne-Android", "android-1.5", "Bloodborne-1.5.apk.sha256",
                (sum + "  Bloodborne-1.5.apk\n").getBytes());
        // The sum counts only when its line names this release's apk; a line for another file
        // gives "".
        assertEquals(sum, UpdateCatalog.checksum(r));
        release("example-user/Bloodborne-Android", "android-1.5", "Bloodborne-1.5.apk.sha256",
                (sum + "  other.apk\n").getBytes());
        assertEquals("", UpdateCatalog.checksum(r));
    }

    @Test
    public void settingsStoreAndDriverZipRules() throws Exception {
        SettingsDialog settings = new SettingsDialog(base);
        Files.write(new File(base, "bbport.ini").toPath(), "fps=30\n# note\nupscaler=gsr2\n".getBytes());
        // setAll returns true, replaces upscaler and keeps fps, and read leaves out the # line.
        assertTrue(settings.setAll(Map.of("upscaler", "fsr")));
        assertEquals(Map.of("fps", "30", "upscaler", "fsr"), settings.read());
        try {
            // A zip with no .so is refused with an IOException naming the file, and afterwards
            // nothing is listed as installed.
            new DriverManager(base).install(new ByteArrayInputStream(zip("readme.txt", "hi")), "Readme.zip");
            fail("installed a zip that is not a driver");
        } catch (IOException e) {
            assertEquals("Readme.zip is not a GPU driver: it has no Vulkan library (.so)", e.getMessage());
        }
        assertTrue(new DriverManager(base).list().isEmpty());
    }
}
