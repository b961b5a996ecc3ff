/*
 * Robolectric tests for installing the game from PKG files, for installing, ordering and loading
 * mods, and for the rules that refuse bad game folders, archives and configs. setUp grants
 * all-files access, points nativeLibraryDir at a tool made by PkgFixture, starts the activity and
 * gives it a mods folder with registered space. picked simulates a file pick: it first asserts
 * that a picker was launched, then feeds the chosen Uri back through onActivityResult, so each
 * pick must follow the tap that opens its picker. Dialog text is polled through Ui until the
 * expected step appears.
 */
package ro.cymerel.fexdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.os.Process;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private File work, mods;

    @Before
    public void setUp() throws Exception {
        // A new temporary folder per test holds the packages, the install target and the mods.
        work = Files.createTempDirectory("install").toFile();
        AppOpsManager ops = RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
        // Marks the manage-all-files operation as allowed for this app's uid, so the app treats
        // full storage access as granted.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
                RuntimeEnvironment.getApplication().getPackageName(), AppOpsManager.MODE_ALLOWED);
        ShadowEnvironment.addExternalDir("storage");
        // Set before the activity is built, so the app sees the PkgFixture tool in its native
        // library folder from the start.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                PkgFixture.tool(new File(work, "lib")).getPath();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        mods = new File(work, "mods");
        mods.mkdirs();
        // Registers 1 << 20 (1,048,576) blocks as total, free and available for the mods folder,
        // so space checks there pass.
        ShadowStatFs.registerStats(mods, 1 << 20, 1 << 20, 1 << 20);
        activity.set("mods_dir", mods.getPath());
    }

    private void picked(int request, Uri uri) {
        // Consumes the started picker and fails if none was launched, so a pick without the tap
        // that opens the picker fails here.
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
        activity.onActivityResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        Ui.idle();
    }

    private static Uri tree(File dir) {
        // A tree Uri whose document id is raw: followed by the plain path, so the chosen folder
        // maps straight back to dir.
        return DocumentsContract.buildTreeDocumentUri(DocPath.EXTERNAL_STORAGE, "raw:" + dir.getPath());
    }

    private void waitForDialog(String text) throws Exception {
        try {
            Ui.until(() -> Ui.texts(Ui.dialog()).stream().anyMatch(t -> t.contains(text)));
        } catch (AssertionError e) {
            // Rethrows with the dialog's current texts, so a timeout shows which step the install
            // had reached.
            throw new AssertionError(text + " not in " + Ui.texts(Ui.dialog()));
        }
    }

    private File installBase(String version) throws Exception {
        File dest = new File(work, "games");
        Ui.tap(activity, "Install game");
        picked(GameInstaller.REQUEST_PKG, Uri.fromFile(PkgFixture.game(new File(work, "base.pkg"), "gd", version)));
        Ui.tap(Ui.dialog(), "Choose folder…");
        picked(GameInstaller.REQUEST_DEST, tree(dest));
        // The game is expected in a subfolder named PkgFixture.TITLE inside the chosen folder.
        return new File(dest, PkgFixture.TITLE);
    }

    @Test
    public void installsAGameAndItsUpdate() throws Exception {
        File game = installBase("01.00");
        // A base at 01.00 is below the required 1.09, so the installer asks for the update before
        // it finishes.
        waitForDialog("Update 1.09 needed");
        Ui.tap(Ui.dialog(), "Pick update PKG…");
        picked(GameInstaller.REQUEST_PKG, Uri.fromFile(PkgFixture.game(new File(work, "update.pkg"), "gp", "01.09")));
        Ui.until(() -> game.getPath().equals(activity.gameDir()));
        // eboot.bin holds the update's content, which shows the update was laid over the base.
        assertEquals("boot 01.09", new String(Files.readAllBytes(new File(game, "eboot.bin").toPath())));
        // problem returns null when the folder passes every check.
        assertNull(GameCheck.problem(game, GameCheck.skipped()));
        assertTrue(Ui.texts(activity).contains(game.getPath()));
    }

    @Test
    public void closingDropsTheCopyWaitingForItsFolder() throws Exception {
        File pkg = PkgFixture.game(new File(work, "base.pkg"), "gd", "01.09");
        Uri uri = Uri.parse("content://downloads/base.pkg");
        // A content Uri rather than a file. The stream and a cursor are registered for it, and the
        // assert below expects one .pkg copy in the cache while the folder pick is pending.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new FileInputStream(pkg));
        // The cursor gives the same name or length for any column index, so the app's display-name
        // and size queries both succeed.
        shadowOf(activity.getContentResolver()).setCursor(uri, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public String getString(int column) { return "base.pkg"; }
            @Override public boolean isNull(int column) { return false; }
            @Override public long getLong(int column) { return pkg.length(); }
            @Override public void close() { }
        });
        // The cache folder needs registered space too, since the copy is written there.
        ShadowStatFs.registerStats(activity.getCacheDir(), 1 << 20, 1 << 20, 1 << 20);
        Ui.tap(activity, "Install game");
        picked(GameInstaller.REQUEST_PKG, uri);
        waitForDialog("Choose folder…");
        assertEquals(1, activity.getCacheDir().list((dir, name) -> name.endsWith(".pkg")).length);
        // Destroying the activity while the folder pick is pending must delete the cached copy.
        controller.pause().stop().destroy();
        assertEquals(0, activity.getCacheDir().list((dir, name) -> name.endsWith(".pkg")).length);
    }

    @Test
    public void damagedPkgIsRefusedThenInstalledAnyway() throws Exception {
        File pkg = PkgFixture.game(new File(work, "base.pkg"), "gd", "01.09");
        byte[] bytes = Files.readAllBytes(pkg.toPath());
        bytes[0x1040 + 32] ^= 1; // the stored digest of param.sfo
        Files.write(pkg.toPath(), bytes);
        File dest = new File(work, "games");
        Ui.tap(activity, "Install game");
        picked(GameInstaller.REQUEST_PKG, Uri.fromFile(pkg));
        Ui.tap(Ui.dialog(), "Choose folder…");
        picked(GameInstaller.REQUEST_DEST, tree(dest));
        // The refusal names the entry whose digest no longer matches, then offers to install
        // anyway.
        waitForDialog("entry 1 (id 0x1000)");
        assertTrue(Ui.texts(Ui.dialog()).contains("This PKG is damaged"));
        Ui.tap(Ui.dialog(), "Install anyway");
        Ui.until(() -> activity.gameDir() != null);
        // Installing anyway still puts the game in the usual subfolder.
        assertEquals(new File(dest, PkgFixture.TITLE).getPath(), activity.gameDir());
    }

    private void installMod(View modsDialog, File archive) throws Exception {
        Ui.tap(modsDialog, "Install mod…");
        picked(ModsDialog.REQUEST_ARCHIVE, Uri.fromFile(archive));
        // Each install ends with the restart prompt; Later closes it without restarting, so the
        // next archive can be picked.
        waitForDialog("It loads when the game restarts.");
        Ui.tap(Ui.dialog(), "Later");
    }

    @Test
    public void installsModsFromZip7zAndPkg() throws Exception {
        File zip = new File(work, "Red Hunter.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("Red Hunter/dvdroot_ps4/chr/c0000.chrbnd"));
            z.write("red".getBytes());
        }
        File sevenZ = new File(work, "Lamp.7z");
        try (SevenZOutputFile z = new SevenZOutputFile(sevenZ)) {
            SevenZArchiveEntry e = new SevenZArchiveEntry();
            e.setName("parts/lamp.partsbnd");
            z.putArchiveEntry(e);
            z.write("lamp".getBytes());
            z.closeArchiveEntry();
        }
        // A PKG can also carry a mod; its one file should land at the same relative path under the
        // mod folder.
        File pkg = PkgFixture.pkg(new File(work, "Moon.pkg"), "ac", "01.09",
                PkgFixture.files("dvdroot_ps4/msg/item.msgbnd", "moon"));
        Ui.tap(activity, "Mods");
        View d = Ui.dialog();
        for (File archive : new File[] {zip, sevenZ, pkg}) installMod(d, archive);
        // a file:// pick has no display name, so the mods are named "mod", "mod (2)", ...
        assertEquals("red", read(new File(mods, "mod/Red Hunter/dvdroot_ps4/chr/c0000.chrbnd")));
        assertEquals("lamp", read(new File(mods, "mod (2)/parts/lamp.partsbnd")));
        assertEquals("moon", read(new File(mods, "mod (3)/dvdroot_ps4/msg/item.msgbnd")));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private void mod(String name, String file) throws Exception {
        File f = new File(mods, name + "/dvdroot_ps4/" + file);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), name.getBytes());
    }

    @Test
    public void switchesReordersAndDeletesMods() throws Exception {
        // Alpha and Beta both replace chr/a.chrbnd, while Gamma touches a different file.
        mod("Alpha", "chr/a.chrbnd");
        mod("Beta", "chr/a.chrbnd");
        mod("Gamma", "parts/g.partsbnd");
        Ui.tap(activity, "Mods");
        Ui.until(() -> Ui.texts(Ui.dialog()).contains("Gamma"));
        View d = Ui.dialog();
        // Use Alpha switches Alpha off, two moves lift Gamma from third to first, and More for
        // Beta opens a menu whose first item leads to the Delete confirmation.
        byDescription(d, "Use Alpha").performClick();
        byDescription(d, "Move Gamma up").performClick();
        byDescription(d, "Move Gamma up").performClick();
        byDescription(d, "More for Beta").performClick();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView()
                .performItemClick(null, 0, 0);
        Ui.idle();
        Ui.tap(Ui.dialog(), "Delete");
        // Waits until Beta has left the list, with Gamma still shown.
        Ui.until(() -> !Ui.texts(d).contains("Beta") && Ui.texts(d).contains("Gamma"));
        Ui.tap(d, "Apply & restart");
        // Starting from the order Alpha, Beta, Gamma, two moves give Gamma, Alpha, Beta, and
        // deleting Beta leaves Gamma, Alpha, with Alpha listed as disabled.
        assertEquals("{\"order\":[\"Gamma\",\"Alpha\"],\"disabled\":[\"Alpha\"]}",
                read(new File(activity.getFilesDir(), "mods.json")));
    }

    @Test
    public void playStartsFromTheModOverlay() throws Exception {
        File game = new File(work, "game");
        new File(game, "dvdroot_ps4/chr").mkdirs();
        Files.write(new File(game, "eboot.bin").toPath(), "boot".getBytes());
        Files.write(new File(game, "dvdroot_ps4/chr/a.chrbnd").toPath(), "game".getBytes());
        mod("Alpha", "chr/a.chrbnd");
        activity.set("game_dir", game.getPath());
        Ui.tap(activity, "Play");
        Ui.until(activity::gameRunning);
        String log = read(new File(activity.getFilesDir(), "game.log"));
        // The first log line is "Game root: " followed by the root path the game was started from.
        String root = log.substring("Game root: ".length(), log.indexOf('\n'));
        // The game runs from a folder under files/overlay, not from the game folder itself.
        assertTrue(root, root.startsWith(new File(activity.getFilesDir(), "overlay").getPath()));
        // The mod's copy wins over the game's file, while game files no mod touches, such as
        // eboot.bin, remain visible in the overlay.
        assertEquals("Alpha", read(new File(root, "dvdroot_ps4/chr/a.chrbnd")));
        assertEquals("boot", read(new File(root, "eboot.bin")));
    }

    private static View byDescription(View root, String description) {
        View[] hit = new View[1];
        // The last match in depth-first order wins. String.valueOf turns a missing description
        // into the text "null", which no wanted description equals.
        visit(root, v -> { if (description.contentEquals(String.valueOf(v.getContentDescription()))) hit[0] = v; });
        assertNotNull(description, hit[0]);
        return hit[0];
    }

    private static void visit(View v, java.util.function.Consumer<View> f) {
        f.accept(v);
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                visit(((android.view.ViewGroup) v).getChildAt(i), f);
    }

    @Test
    public void sfoAndGameCheckRules() throws Exception {
        // Three inputs that must be refused: 3 bytes, a 20-byte header of junk, and a real
        // param.sfo cut to 40 bytes.
        for (byte[] bad : new byte[][] {new byte[3], "\0PSFxxxxxxxxxxxxxxxx".getBytes(),
                java.util.Arrays.copyOf(PkgFixture.sfo("TITLE_ID", PkgFixture.TITLE), 40)}) {
            try {
                Sfo.parse(bad);
                fail("read a bad param.sfo");
            } catch (Sfo.Invalid expected) {
            }
        }
        assertEquals(PkgFixture.TITLE, Sfo.text(Sfo.parse(PkgFixture.sfo("TITLE_ID", PkgFixture.TITLE)), "TITLE_ID"));
        // A null parse result gives null rather than throwing.
        assertNull(Sfo.text(null, "TITLE_ID"));
        File game = new File(work, "g");
        // The checks run in order. A missing folder reports MISSING_EBOOT; with eboot.bin but no
        // param.sfo, MISSING_SFO; with another title id, UNKNOWN_TITLE; with the right title at
        // 01.00, MISSING_UPDATE.
        assertEquals(GameCheck.MISSING_EBOOT, GameCheck.problem(game, GameCheck.skipped()).kind);
        game.mkdirs();
        Files.write(new File(game, "eboot.bin").toPath(), new byte[1]);
        assertEquals(GameCheck.MISSING_SFO, GameCheck.problem(game, GameCheck.skipped()).kind);
        new File(game, "sce_sys").mkdirs();
        File sfo = new File(game, "sce_sys/param.sfo");
        Files.write(sfo.toPath(), PkgFixture.sfo("TITLE_ID", "CUSA99999", "APP_VER", "01.09"));
        assertEquals(GameCheck.UNKNOWN_TITLE, GameCheck.problem(game, GameCheck.skipped()).kind);
        Files.write(sfo.toPath(), PkgFixture.sfo("TITLE_ID", PkgFixture.TITLE, "APP_VER", "01.00"));
        GameCheck.Found found = GameCheck.problem(game, GameCheck.skipped());
        assertEquals(GameCheck.MISSING_UPDATE, found.kind);
        assertEquals("The game is version 01.00: install the 1.09 update PKG", GameCheck.explain(found));
    }

    @Test
    public void archiveRefusals() throws Exception {
        // Each case pairs an entry name with a phrase the refusal message must contain.
        String[][] cases = {{"../evil/chr/a", "leaves the mod folder"}, {"/abs/chr/a", "absolute path"},
                {"link", "has a link"}, {"locked", "encrypted"}};
        for (String[] c : cases) {
            File zip = new File(work, "bad.zip");
            try (ZipArchiveOutputStream z = new ZipArchiveOutputStream(zip)) {
                ZipArchiveEntry e = new ZipArchiveEntry("chr/" + c[0]);
                // Names starting with / or . are used as given rather than placed under chr/.
                if (c[0].startsWith("/") || c[0].startsWith(".")) e = new ZipArchiveEntry(c[0]);
                // 0120777 in octal sets the Unix file type bits for a symbolic link, with rwx for
                // all.
                if (c[0].equals("link")) e.setUnixMode(0120777);
                z.putArchiveEntry(e);
                z.write(1);
                z.closeArchiveEntry();
            }
            if (c[0].equals("locked")) { // set the encryption flag of the entry's two headers
                byte[] b = Files.readAllBytes(zip.toPath());
                // The first local header starts at offset 0, and its flag field is at byte 6;
                // central directory headers carry the flags at byte 8 after the PK 1 2 signature.
                // Bit 0 marks encryption in both.
                b[6] |= 1;
                for (int i = 0; i + 4 < b.length; i++)
                    if (b[i] == 'P' && b[i + 1] == 'K' && b[i + 2] == 1 && b[i + 3] == 2) b[i + 8] |= 1;
                Files.write(zip.toPath(), b);
            }
            try {
                // Called with a size limit of 1 << 30, a callback that ignores its two arguments
                // and a supplier that always answers false. Each case must end in Rejected, never
                // in a return.
                ModArchive.extract(zip, new File(work, "out"), 1L << 30, (a, b) -> { }, () -> false);
                fail(c[0]);
            } catch (ModArchive.Rejected e) {
                assertTrue(e.getMessage(), e.getMessage().contains(c[1]));
            }
        }
    }

    @Test
    public void modLayoutAndConfigRules() throws Exception {
        mod("Wrapped", "chr/a");
        File loose = new File(mods, "Loose/v2/parts/p");
        loose.getParentFile().mkdirs();
        Files.write(loose.toPath(), new byte[1]);
        File bad = new File(mods, "Bad/dvdroot_ps4/chr/x");
        bad.getParentFile().mkdirs();
        Files.write(bad.toPath(), new byte[1]);
        Files.write(new File(mods, "Bad/eboot.bin").toPath(), new byte[1]);
        new File(mods, "Extras/docs").mkdirs();
        // Loose keeps its parts one folder deeper, under v2, and is still given a content root
        // with dvdroot_ps4 as its prefix.
        assertEquals("dvdroot_ps4", ModLoader.contentRoot(new File(mods, "Loose")).prefix);
        // A folder holding only an empty docs folder has no content root, so contentRoot returns
        // null.
        assertNull(ModLoader.contentRoot(new File(mods, "Extras")));
        // A mod that ships eboot.bin is reported, and the problem text names that file.
        assertTrue(ModManager.problemOf(new File(mods, "Bad")).contains("eboot.bin"));
        File config = new File(work, "mods.json");
        // order given as a string instead of a list must fail with this exact message.
        Files.write(config.toPath(), "{\"order\":\"Wrapped\"}".getBytes());
        try {
            ModManager.readConfig(config);
            fail("read a bad mods.json");
        } catch (ModLoader.ModError e) {
            assertEquals("mods.json: \"order\" must be a list of folder names", e.getMessage());
        }
    }
}
