/*
 * Robolectric tests that drive the app's map through its UI. Each test gets a fresh activity whose
 * files folder holds the fixture pack with a door gate. Most tests call play, which switches the
 * map on as a mini map, starts the game, reads the generation from the atlas.flags request and
 * writes a matching atlas.shm. Views are checked pixel by pixel; settled redraws until two frames
 * agree, because caches are built on another thread. texts records drawn strings so taps can hit
 * buttons and cards by word, and x converts world x to full-map pixels around the player position
 * kept in at.
 */
package ro.cymerel.fexdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AtlasMapTest {
    /**
     * Exact colours the pixel asserts compare against: background, walkable floor, the player
     * marker and the route footprints.
     */
    private static final int BACKGROUND = 0xFF2E261A, FLOOR = 0xFF8C7A55, PLAYER = 0xFFE0584A,
            ROUTE = 0xFF5FA8E0;
    private MainActivity activity;
    private File base;
    private SharedPreferences prefs;
    /** Where the player stands on x. */
    private float at;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        base = activity.getFilesDir();
        // The app's preference file as named; map options and the destination are read back from
        // it.
        prefs = activity.getSharedPreferences("bloodborne", Context.MODE_PRIVATE);
        // The pack goes in before game_dir is set, so it is already there when the map is switched
        // on.
        AtlasFixture.pack(base, "door");
        activity.set("game_dir", new File(base, "game").getPath());
    }

    private static void idle(long ms) throws InterruptedException {
        // Advances the main looper's clock in 100 ms steps and sleeps 5 ms real time between them,
        // so background threads run while posted work comes due. Because the loop rounds up, ms
        // 250 gives three steps: t 0, 100 and 200.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    /** Waits while the main looper's clock runs on, for the map's ticks and the jobs thread. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 100 times with 100 ms of looper time each, about 10 s in all, then checks
        // once more so a success on the last idle still passes.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) idle(100);
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Map on as a mini map, the game started with it, the player at x in the test area. */
    private void play(float x, byte... flags) throws Exception {
        // Set first, so x() measures from the position written into atlas.shm below.
        at = x;
        Ui.tap(activity, "Map");
        // The first tap opens the map dialog and the second switches the map on inside it; the
        // dialog is then dismissed before the game starts.
        Ui.tap(Ui.dialog(), "Map");
        ShadowDialog.getLatestDialog().dismiss();
        Ui.idle();
        Ui.tap(activity, "Play");
        Ui.until(activity::gameRunning);
        idle(200);
        // The generation is parsed from the text after the first four characters of the request's
        // first line, and echoed into atlas.shm. If the first line is four characters then 3, gen
        // is 3.
        String request = new String(Files.readAllBytes(new File(base, "atlas.flags").toPath()));
        int gen = Integer.parseInt(request.substring(4, request.indexOf('\n')));
        AtlasFixture.shm(base, x, 0, gen, flags);
        Thread.sleep(1100); // the state file is opened again at most once a second
        // Then 1.5 s of looper time lets the map reopen the state file and tick.
        idle(1500);
    }

    private static List<AtlasView> maps(View v, List<AtlasView> out) {
        // Depth-first, in child order; the tests take index 0 as the mini map and index 1 as the
        // full map.
        if (v instanceof AtlasView) out.add((AtlasView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) maps(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** Draws until the player shows and two frames agree: geometry and fog caches are built on
     *  the jobs thread. */
    private static Bitmap settled(View v, int w, int h) throws InterruptedException {
        Bitmap last = draw(v, w, h);
        // Up to 60 retries, each 100 ms of looper time plus a 30 ms sleep. If the frames never
        // settle, the last frame is returned and the pixel asserts fail instead.
        for (int tries = 0; tries < 60; tries++) {
            idle(100);
            Thread.sleep(30);
            Bitmap next = draw(v, w, h);
            // Done only when the centre pixel has the player colour and the frame matches the
            // previous one pixel for pixel.
            if (next.getPixel(w / 2, h / 2) == PLAYER && next.sameAs(last)) return next;
            last = next;
        }
        return last;
    }

    private static Bitmap draw(View v, int w, int h) {
        // Measures and lays out at exactly w by h before every draw, so the result does not depend
        // on the size the view had in the window.
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** The full map at 1200x600: 10 px a metre, the player at the centre. */
    private Bitmap full() throws Exception {
        return settled(fullMap(), 1200, 600);
    }

    private AtlasView fullMap() {
        // The second AtlasView under the decor view in collection order, which the tests treat as
        // the full map.
        return maps(activity.getWindow().getDecorView(), new ArrayList<>()).get(1);
    }

    /** Touches and holds the mini map for 2 seconds: the full map opens. */
    private AtlasView openFull() throws Exception {
        View mini = maps(activity.getWindow().getDecorView(), new ArrayList<>()).get(0);
        long t = SystemClock.uptimeMillis();
        // Down and up share one down time, and the up is stamped 2100 ms later, after 2100 ms of
        // looper time, so the hold lasts past the 2 seconds.
        mini.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle(2100);
        mini.dispatchTouchEvent(MotionEvent.obtain(t, t + 2100, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(View.VISIBLE, fullMap().getVisibility());
        return fullMap();
    }

    /** Draws the full map at 1200x600 and notes where each text was drawn. */
    private static Map<String, float[]> texts(View v) {
        Map<String, float[]> out = new HashMap<>();
        // A Canvas subclass records where each drawText call put its text. A text drawn twice
        // keeps only its last position.
        v.draw(new Canvas(Bitmap.createBitmap(1200, 600, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                out.put(text, new float[] {x, y});
                super.drawText(text, x, y, paint);
            }
        });
        return out;
    }

    private static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
        Ui.idle();
    }

    /** Taps the drawn text: a button's word or a card's line. */
    private static void tap(View v, String text) {
        float[] at = texts(v).get(text);
        assertNotNull("not drawn: " + text, at);
        // Touches 4 px right of and 4 px above the recorded origin, which is on the baseline, so
        // the tap lands just inside the start of the text.
        tap(v, at[0] + 4, at[1] - 4);
    }

    /**
     * Ten pixels a metre, with the player at column 600. With the player at 7.5, x(1) is (1 - 7.5)
     * * 10 + 600 = 535.
     */
    private int x(float worldX) { return Math.round((worldX - at) * 10 + 600); }

    @Test
    public void dialogSwitchesTheMapOnAndSetsOptions() throws Exception {
        Ui.tap(activity, "Map");
        View d = Ui.dialog();
        Ui.tap(d, "Map");
        // The first tap on Map inside the dialog alone stores the enabled preference.
        assertTrue(prefs.getBoolean(AtlasScreen.PREF_ENABLED, false));
        Ui.tap(d, "Floating mini map");
        Ui.tap(d, "Remaining pickups");
        Ui.tap(d, "Boss fog");
        List<SeekBar> bars = new ArrayList<>();
        collect(d, bars);
        // The first seek bar is moved to 9 straight through its listener; the assert below expects
        // progress 9 to be stored as an alpha of 65.
        shadowOf(bars.get(0)).getOnSeekBarChangeListener().onProgressChanged(bars.get(0), 9, true);
        // refresh rebuilds the main screen's texts, so the map status shows the new mode.
        activity.refresh();
        assertTrue(Ui.texts(activity).contains("On · mini map"));
        // The defaults given to getBoolean are the opposite of the expected values, so each assert
        // passes only if the option was stored.
        assertEquals(false, prefs.getBoolean(AtlasScreen.PREF_PICKUPS, true));
        assertEquals(true, prefs.getBoolean(AtlasScreen.PREF_FOG, false));
        assertEquals(65, prefs.getInt(AtlasScreen.PREF_ALPHA, 0));
    }

    private static void collect(View v, List<SeekBar> out) {
        if (v instanceof SeekBar) out.add((SeekBar) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    @Test
    public void miniMapShowsThePlayersArea() throws Exception {
        play(2.5f, (byte) 1, (byte) 0, (byte) 0, (byte) 1);
        AtlasView mini = maps(activity.getWindow().getDecorView(), new ArrayList<>()).get(0);
        assertEquals(View.VISIBLE, mini.getVisibility());
        assertNotNull(mini.model());
        Bitmap b = settled(mini, 300, 300);
        // 60 m across 300 px: the player at the centre, the floor 1 m beyond it
        assertEquals(PLAYER, b.getPixel(150, 150));
        // 300 px for 60 m is 5 px a metre, so (155, 145) is 1 m from the player on each axis,
        // still inside the corridor around x 2.5.
        assertEquals(FLOOR, b.getPixel(155, 145));
        // Five pixels from the top is (150 - 5) / 5 = 29 m from the player, far outside the
        // corridor's 2 m half width.
        assertEquals(BACKGROUND, b.getPixel(150, 5));
        String log = new String(Files.readAllBytes(new File(base, "game.log").toPath()));
        // The game log records the environment it was started with, including the paths of both
        // atlas files.
        assertTrue(log, log.contains("Env: BB_ATLAS_FILE=" + new File(base, "atlas.shm")));
        assertTrue(log, log.contains("Env: BB_ATLAS_FLAGS_FILE=" + new File(base, "atlas.flags")));
    }

    @Test
    public void lampCardNavigatesThereWithARoute() throws Exception {
        play(7.5f, (byte) 1, (byte) 0, (byte) 0, (byte) 1);
        AtlasView full = openFull();
        settled(full, 1200, 600);
        // The lamp is at world x 1 and z 1. With the player at 7.5, that is pixel 535, and 10 px
        // below the centre row gives 310.
        tap(full, x(1), 310);
        assertTrue(texts(full).containsKey("Ward Lamp"));
        tap(full, "Navigate");
        // The stored destination ends with a '|' and the lamp's name.
        assertTrue(prefs.getString(AtlasNav.PREF_DEST, "").endsWith("|Ward Lamp"));
        boolean route = false;
        // Up to 40 rounds of 500 ms looper time and a 100 ms sleep, since the route is computed
        // off the main thread.
        for (int tries = 0; tries < 40 && !route; tries++) {
            idle(500);
            Thread.sleep(100);
            Bitmap b = draw(full, 1200, 600);
            // Searches x(3) to x(7), pixels 555 to 594, within 10 px of the centre row: the
            // stretch of corridor between the player and the lamp.
            for (int px = x(3); px < x(7); px++) for (int py = 290; py < 310; py++) route |= b.getPixel(px, py) == ROUTE;
        }
        assertTrue("no footprints drawn", route);
    }

    @Test
    public void browsedAreaTakesADestinationAndCloseReturns() throws Exception {
        play(0.5f, (byte) 1, (byte) 0, (byte) 0, (byte) 1);
        AtlasView full = openFull();
        settled(full, 1200, 600);
        // Areas opens a dialog listing the pack's areas by name.
        tap(full, "Areas");
        Ui.tap(Ui.dialog(), "Second Ward");
        waitFor(() -> texts(full).containsKey("Second Ward"));
        // The tap is placed as if the view still centres on x 0.5: x(6.5) = (6.5 - 0.5) * 10 + 600
        // = 660.
        tap(full, x(6.5f), 300);
        waitFor(() -> texts(full).containsKey("Marked point"));
        tap(full, "Navigate");
        // A destination in another area shows as a card naming that area.
        waitFor(() -> texts(full).containsKey("Go to Second Ward"));
        tap(full, "Close");
        // Close hides the full map entirely rather than only dismissing the card.
        assertEquals(View.GONE, full.getVisibility());
    }

    @Test
    public void presentationMapBrowsesAreasAndFollowsAgain() throws Exception {
        // Adds a 1200 by 600 dp second display flagged as a presentation display, so with
        // MODE_BOTH the map also opens there as a Presentation dialog.
        int id = ShadowDisplayManager.addDisplay("w1200dp-h600dp");
        shadowOf(activity.getSystemService(DisplayManager.class).getDisplay(id)).setFlags(Display.FLAG_PRESENTATION);
        prefs.edit().putString(AtlasScreen.PREF_MODE, AtlasScreen.MODE_BOTH).apply();
        play(0.5f, (byte) 1, (byte) 0, (byte) 0, (byte) 1);
        Dialog presentation = ShadowDialog.getLatestDialog();
        // The latest dialog after play must be the map's presentation.
        assertTrue(presentation instanceof AtlasScreen.AtlasPresentation);
        AtlasView screen = maps(presentation.getWindow().getDecorView(), new ArrayList<>()).get(0);
        settled(screen, 1200, 600);
        tap(screen, "Areas");
        Ui.tap(Ui.dialog(), "Second Ward");
        waitFor(() -> texts(screen).containsKey("Second Ward"));
        tap(screen, "Areas");
        Ui.tap(Ui.dialog(), "Follow the player");
        // Following the player switches back to the player's own area, whose name replaces the
        // browsed one.
        waitFor(() -> texts(screen).containsKey("Test Ward") && !texts(screen).containsKey("Second Ward"));
    }

    @Test
    public void fogHidesWhatIsNotRevealedAndPickupsCanBeHidden() throws Exception {
        play(4.5f, (byte) 1, (byte) 0, (byte) 0, (byte) 1);
        openFull();
        Bitmap b = full();
        // With fog still off, x 7.5 is drawn as floor; row 292 is 8 px, 0.8 m, from the centre and
        // inside the corridor.
        assertEquals(FLOOR, b.getPixel(x(7.5f), 292));
        // The pickup's pixel is kept rather than compared with a fixed colour, so only its change
        // is asserted later.
        int pickup = b.getPixel(x(2), 305);
        prefs.edit().putBoolean(AtlasScreen.PREF_FOG, true).putBoolean(AtlasScreen.PREF_PICKUPS, false).apply();
        // Gives the map 1.2 s of looper time to pick up the changed options.
        idle(1200);
        b = full();
        // With fog on, x 7.5 lies in the x 4..8 region that is shown only on REVEAL_FLAG and is
        // expected hidden here. x 1.5 lies in the region with no condition.
        assertEquals(BACKGROUND, b.getPixel(x(7.5f), 292));
        assertEquals(FLOOR, b.getPixel(x(1.5f), 292));
        assertNotEquals(pickup, b.getPixel(x(2), 305));
    }

    @Test
    public void packDownloadIsRefusedAsDamaged() throws Exception {
        // The server is given a zip with only pack.json, and the installed pack is deleted, so
        // switching the map on must fetch this incomplete pack.
        StandInServer server = StandInServer.get();
        StandInServer.routeHttps();
        File zip = new File(base, "pack.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("pack.json"));
            z.write("{\"pack_version\":2}".getBytes());
        }
        server.pack(zip);
        AtlasPack.delete(base);
        Ui.tap(activity, "Map");
        Ui.tap(Ui.dialog(), "Map");
        // The refusal may show on the main screen or in the dialog, so both are searched for the
        // word damaged.
        Ui.until(() -> Ui.texts(activity).stream().anyMatch(s -> s.contains("damaged"))
                || Ui.texts(Ui.dialog()).stream().anyMatch(s -> s.contains("damaged")));
    }
}
