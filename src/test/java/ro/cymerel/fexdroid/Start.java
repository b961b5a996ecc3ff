/*
 * Everything the launcher may reach is wired before MainActivity is built: first the shared server
 * and the https routing, then the app's native library folder, pointed at a PKG tool made under
 * target/start-lib. Only after that is the activity created, idled, read and drawn.
 */
package ro.cymerel.fexdroid;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): runs the launcher in its host, Robolectric, with the stand-ins wired,
 * prints what the screen shows and saves a screenshot as target/launcher.png.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
public class Start {
    @Test
    public void start() throws Exception {
        // get() must come before any routed request, because the https handler reads the port from
        // the standin.port property that get() sets; without it Integer.parseInt is given null and
        // throws.
        StandInServer server = StandInServer.get();
        StandInServer.routeHttps();
        System.out.println("Stand-in servers: https addresses and " + server.base()
                + "; shadNet " + server.shadNet());
        // The host's part: the PKG tool where an app's executables are.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                PkgFixture.tool(new File("target/start-lib")).getAbsolutePath();
        // setup() runs create, start and resume and makes the window visible, so the decor view
        // already has the laid-out size that the bitmap below copies.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the main-looper work the first screen posted, so the texts read next are the
        // settled ones.
        Ui.idle();
        System.out.println("The launcher shows:");
        for (String text : Ui.texts(activity)) System.out.println("  " + text);
        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/launcher.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
