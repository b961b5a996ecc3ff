/*
 * Checks the main screen's launch cycle under Robolectric: once game_dir points into the app's
 * files folder, Play starts the game, game.log records that folder as the game root, the screen
 * text reports the game running, and a second Play stops it.
 */
package ro.cymerel.fexdroid;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void playsAndStopsTheGame() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File game = new File(activity.getFilesDir(), "game");
        activity.set("game_dir", game.getPath());

        Ui.tap(activity, "Play");
        Ui.until(activity::gameRunning);
        String log = new String(Files.readAllBytes(new File(activity.getFilesDir(), "game.log").toPath()));
        assertTrue(log, log.contains("Game root: " + game.getPath()));
        Ui.idle();
        assertTrue(Ui.texts(activity).contains("The game is running"));

        // No wait follows this second Play, so gameRunning must already be false when the tap
        // returns.
        Ui.tap(activity, "Play");
        assertFalse(activity.gameRunning());
    }
}
