/*
 * start and stop share one lock: a restart appends Stopped to the old log before moving it aside,
 * and the volatile running lets running() skip the lock.
 */
package ro.cymerel.fexdroid;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * STAND-IN for the native game runtime (the emulator layer that runs the game), which is not part
 * of this repository. It runs nothing: each launch is recorded in the game log (the game root and
 * every environment entry), the previous run's log is kept as game.prev.log, and the game counts
 * as running until stop(). Like the real runtime it names the GPU's chip id in its log, as the
 * line "GPU chip id: 0x..." (the stand-in device reports one fixed Adreno id).
 */
final class GameRuntime {
    static final String CHIP_ID = "0x43050a01";

    private final File log;
    private volatile boolean running;

    GameRuntime(File log) {
        this.log = log;
    }

    /** Whether the runtime can start a game; the stand-in always can. */
    boolean ready() { return true; }

    boolean running() { return running; }

    synchronized void start(File root, List<String> env) throws IOException {
        if (running) stop();
        File prev = new File(log.getParentFile(), "game.prev.log");
        prev.delete();
        log.renameTo(prev);
        try (Writer out = new FileWriter(log)) {
            out.write("Game root: " + root + "\n");
            for (String entry : env) out.write("Env: " + entry + "\n");
            out.write("GPU chip id: " + CHIP_ID + "\n");
            out.write("Started\n");
        }
        running = true;
    }

    synchronized void stop() {
        if (!running) return;
        running = false;
        try (Writer out = new FileWriter(log, true)) {
            out.write("Stopped\n");
        } catch (IOException ignored) {
        }
    }
}
