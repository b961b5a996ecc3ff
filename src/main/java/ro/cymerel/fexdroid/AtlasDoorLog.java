package ro.cymerel.fexdroid;

import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Logs every transition on the flags watched by the model's gates, so a fight can be replayed
 * afterwards: which gate's flag changed, its old and new raw value, and the player position at
 * that moment.
 *
 * <p>Raw values ride along in the line so the recording shows exactly what was read.
 *
 * <p>Bounded by {@link #MAX_BYTES}: once the file grows past it, it is restarted. Main-thread poll;
 * writes run on the given executor.
 */
final class AtlasDoorLog {

    static final String PREF = "atlas_door_log";

    /** Size past which the log file is restarted (1 MB). */
    private static final long MAX_BYTES = 1 << 20;

    private final File file;
    private final Executor io;
    /**
     * SimpleDateFormat is not thread-safe, so it is used only from poll.
     */
    private final SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT);

    /** Last seen value per watched flag (index = slot in ids), -1 = unseen/unknown. */
    private byte[] last;
    private int[] ids;
    /** flag id -> "areaId:entity(type model) kind/conf" labels for the log line. */
    private Map<Integer, List<String>> byFlag;
    private Map<Integer, String> areaOfFlag;
    private AtlasModel built;
    private int seenVersion = -1;
    /** False until some watched flag has read a real value; earlier polls only record values. */
    private boolean seeded;

    AtlasDoorLog(File dir, Executor io) {
        file = new File(dir, "atlas-doors.log");
        this.io = io;
    }

    /** Diffs any watched flag that changed since last seen and appends one line per gate label on
     * it. Cheap int compares while nothing changes (one read per watched flag). */
    void poll(AtlasModel model, AtlasState state, String source) {
        if (model == null || !state.mapped) return; // no model, or state not mapped
        // Compared by identity, so any new model instance rebuilds, and build drops seeding.
        if (built != model) build(model);
        // A flagsVersion equal to the last one handled means no flag moved, so the loop is
        // skipped. The empty check also guards ids[0] below.
        if (ids.length == 0 || seenVersion == state.flagsVersion) return;
        seenVersion = state.flagsVersion;
        List<String> lines = null;
        for (int i = 0; i < ids.length; i++) {
            int now = state.get(ids[i]);
            byte was = last[i];
            last[i] = (byte) now;
            // Only real changes are logged: both values must be known (>= 0) and seeding done. The
            // slot is updated even when nothing is logged, so the next poll compares against this
            // read.
            if (seeded && was >= 0 && now >= 0 && now != was) {
                if (lines == null) lines = new ArrayList<>();
                String stamp = time.format(new Date());
                for (String label : byFlag.get(ids[i])) {
                    lines.add(String.format(Locale.ROOT,
                            "%s uptime=%d area=%s gate=%s flag=%d %d->%d pos=(%.2f,%.2f,%.2f) block=0x%08x",
                            stamp, SystemClock.uptimeMillis(),
                            source.isEmpty() ? "?" : source, label,
                            ids[i], was, now, state.x, state.y, state.z, state.block));
                }
            }
        }
        // Seeding happens after the diff, so the poll that first sees a real value only records it
        // and logs nothing. ids is non-empty here because of the guard above.
        if (!seeded && (state.get(ids[0]) >= 0 || anyReadReal(state))) seeded = true;
        if (lines != null) write(lines);
    }

    void reset() {
        seeded = false;
        seenVersion = -1;
        if (last != null) Arrays.fill(last, (byte) -1);
    }

    private boolean anyReadReal(AtlasState state) {
        for (int id : ids) if (state.get(id) >= 0) return true;
        return false;
    }

    private void build(AtlasModel model) {
        built = model;
        byFlag = new HashMap<>();
        areaOfFlag = new HashMap<>();
        seeded = false;
        seenVersion = -1;
        List<Integer> all = new ArrayList<>();
        for (AtlasModel.Area area : model.areas) {
            if (area.gates == null) continue;
            for (NavGate gate : area.gates) {
                for (NavGate.Flag flag : gate.flags) {
                    List<String> labels = byFlag.get(flag.id);
                    if (labels == null) {
                        labels = new ArrayList<>();
                        byFlag.put(flag.id, labels);
                        // Each distinct flag id gets one slot, in first-seen order. A flag shared
                        // by several gates keeps one slot and gets several labels, so one change
                        // writes several lines.
                        all.add(flag.id);
                    }
                    labels.add(area.id + ":" + gate.entity
                            + "(" + gate.type + " " + gate.model + ") " + flag.kind + "/" + flag.conf);
                }
            }
        }
        ids = new int[all.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = all.get(i);
        last = new byte[ids.length];
        Arrays.fill(last, (byte) -1);
    }

    private void write(List<String> lines) {
        io.execute(() -> {
            try {
                // The size is checked before appending, so the file can end up one batch past 1
                // MB.
                if (file.length() > MAX_BYTES) {
                    try (FileWriter w = new FileWriter(file, false)) {
                        w.write("[log restarted: it passed 1 MB]\n");
                    }
                }
                try (FileWriter w = new FileWriter(file, true)) {
                    for (String line : lines) w.write(line + "\n");
                }
            } catch (IOException e) {
                Log.w("Bloodborne", "atlas door log: " + e);
            }
        });
    }

    /**
     * This must name the same file the constructor opens.
     */
    static File file(File dir) {
        return new File(dir, "atlas-doors.log");
    }
}
