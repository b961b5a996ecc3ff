/*
 * Covers the problem report. setUp writes a bbport.ini holding a password and plays two runs, and
 * save produces the zip through the Report dialog. The tests check the zip's contents and its
 * Downloads copy, sharing through ReportProvider, upload with host fallback, the issue URL, the
 * chip id and GPU family helpers. The report tests start from save, and the chip id check reads
 * the game.log that setUp leaves.
 */
package ro.cymerel.fexdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    private StandInServer server;
    private MainActivity activity;
    private File base;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.get();
        StandInServer.routeHttps();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        base = activity.getFilesDir();
        // The password line must be left out of the saved report while fps stays.
        Files.write(new File(base, "bbport.ini").toPath(), "fps=30\nshadnet_password=hunter2\n".getBytes());
        activity.set("game_dir", new File(base, "game").getPath());
        // Two start-stop runs, so both game.log and game.prev.log exist for the report.
        for (int run = 0; run < 2; run++) {
            Ui.tap(activity, "Play");
            Ui.until(activity::gameRunning);
            Ui.tap(activity, "Play");
        }
    }

    /** Saves the report from the menu; the zip's path. */
    private File save() throws Exception {
        Ui.tap(activity, "Report a problem");
        Ui.tap(Ui.dialog(), "Save logs");
        Ui.until(() -> Ui.texts(Ui.dialog()).stream().anyMatch(t -> t.startsWith("Saved to")));
        // Takes the first file listed, which assumes one zip per test; listFiles gives no order,
        // and null if the folder does not exist.
        File[] zips = LogReport.reportsDir(activity).listFiles();
        return zips[0];
    }

    @Test
    public void savesTheReport() throws Exception {
        File zip = save();
        List<String> names = new ArrayList<>();
        try (ZipFile z = new ZipFile(zip)) {
            for (ZipEntry e : Collections.list(z.entries())) names.add(e.getName());
            String ini = new String(z.getInputStream(z.getEntry("bbport.ini")).readAllBytes(), StandardCharsets.UTF_8);
            // The copy in the zip keeps fps=30 but not the password value.
            assertTrue(ini, ini.contains("fps=30") && !ini.contains("hunter2"));
            String summary = new String(z.getInputStream(z.getEntry("summary.txt")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(summary, summary.contains("GPU: " + GameRuntime.CHIP_ID));
        }
        // The entry order is fixed: summary, settings, online status, the current and previous
        // game logs, then the app log.
        assertEquals(List.of("summary.txt", "bbport.ini", "online.txt", "game.log", "game.prev.log", "app.log"), names);
        // A copy goes to the public Downloads folder under the same name.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), zip.getName());
        assertTrue(Files.isRegularFile(copy.toPath()));
    }

    @Test
    public void sharesThroughTheProvider() throws Exception {
        File zip = save();
        Ui.tap(Ui.dialog(), "Share zip");
        // The started activity is a chooser whose EXTRA_INTENT is the share intent; that intent's
        // EXTRA_STREAM is the content Uri tested below.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Uri uri = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        ReportProvider provider = Robolectric.setupContentProvider(ReportProvider.class, ReportProvider.authority(activity));
        // Querying the Uri gives the zip's display name and byte size in the OpenableColumns
        // columns.
        try (Cursor c = provider.query(uri, null, null, null, null)) {
            c.moveToFirst();
            assertEquals(zip.getName(), c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(zip.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("application/zip", provider.getType(uri));
        // Opening for writing must throw FileNotFoundException; the AssertionError thrown inside
        // the try is not of the caught type, so it still fails the test.
        try {
            provider.openFile(uri, "w");
            throw new AssertionError("opened for writing");
        } catch (FileNotFoundException expected) {
        }
        // ..%2F decodes to ../ inside the name, a path out of the reports folder, and getType
        // returns null for it.
        Uri outside = Uri.parse("content://" + ReportProvider.authority(activity) + "/Bloodborne-logs-..%2Fx.zip");
        assertNull(provider.getType(outside));
    }

    @Test
    public void uploadsAndOpensTheIssue() throws Exception {
        // With the first upload host refusing, the report must still reach the issue page through
        // a later host; finally clears the setting even if an assertion fails.
        server.fail("upload.gofile.io", true);
        try {
            save();
            Ui.tap(Ui.dialog(), "Open GitHub issue");
            // Waits for a started activity with ACTION_VIEW, which only comes after the upload has
            // given a link.
            Ui.until(() -> shadowOf(activity).peekNextStartedActivity() != null
                    && Intent.ACTION_VIEW.equals(shadowOf(activity).peekNextStartedActivity().getAction()));
            String url = Uri.decode(shadowOf(activity).getNextStartedActivity().getData().toString());
            // The decoded URL opens the bug report template and carries the link from the fallback
            // host.
            assertTrue(url, url.startsWith(ReportDialog.ISSUES + "?template=bug_report.yml"));
            assertTrue(url, url.contains("Logs: https://files.catbox.moe/"));
        } finally {
            server.fail("upload.gofile.io", false);
        }
    }

    @Test
    public void uploadRefusesABadLink() throws Exception {
        File zip = new File(base, "x.zip");
        Files.write(zip.toPath(), new byte[] {1, 2, 3});
        // With every host answering, the link comes from the first host.
        assertTrue(ReportUpload.upload(zip, "test", new ReportUpload.Job(), (a, b) -> { })
                .startsWith("https://gofile.io/d/"));
        // With all three hosts refusing, upload throws an IOException whose message has one line
        // per host.
        for (String host : new String[] {"upload.gofile.io", "catbox.moe", "0x0.st"}) server.fail(host, true);
        try {
            ReportUpload.upload(zip, "test", new ReportUpload.Job(), (a, b) -> { });
            throw new AssertionError("uploaded to a refusing host");
        } catch (java.io.IOException e) {
            assertEquals(3, e.getMessage().split("\n").length);
        } finally {
            for (String host : new String[] {"upload.gofile.io", "catbox.moe", "0x0.st"}) server.fail(host, false);
        }
    }

    @Test
    public void issueUrlIsCappedAndChipIdRead() throws Exception {
        LogReport.Result r = new LogReport.Result();
        r.zip = new File("Bloodborne-logs-1.zip");
        // The long App line pushes the URL past its cap. The URL must come out at 6000 characters
        // or fewer, keep the device and GPU id, and leave out an app-version field.
        r.summary = "Device: Phone\nGPU: 0x43050a01\nAndroid: 15\nApp: " + "x".repeat(7000) + "\n";
        String url = ReportDialog.issueUrl(r, null);
        assertTrue(url.length() <= 6000);
        assertTrue(url, Uri.decode(url).contains("device=Phone, GPU id 0x43050a01"));
        assertFalse(url, url.contains("app-version"));
        // chipId finds CHIP_ID in the game.log that setUp's runs wrote, and returns null for a
        // file without one.
        assertEquals(GameRuntime.CHIP_ID, LogReport.chipId(new File(base, "game.log").getPath()));
        assertNull(LogReport.chipId(new File(base, "bbport.ini").getPath()));
        // classify takes an id string and three flags; a null id gives MALI with the second flag
        // set, but a null family when the first flag is also set.
        assertEquals(GpuFamily.MAIN, GpuFamily.classify("0x43050a01", false, true, false).family);
        assertEquals(GpuFamily.GEN8, GpuFamily.classify("0x44010000", false, false, false).family);
        assertEquals(GpuFamily.MALI, GpuFamily.classify(null, false, true, false).family);
        assertNull(GpuFamily.classify(null, true, true, false).family);
    }
}
