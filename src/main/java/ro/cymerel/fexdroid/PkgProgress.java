/*
 * Tracks one PKG step's byte counts and the moment its current rate window began. update is fed
 * every report, and permille and detail read the latest values. The rate is an average taken from
 * the window's start, which resets when the label changes or the count goes back.
 */
package ro.cymerel.fexdroid;

import java.util.Locale;

/** The rate and time left of a PKG step, from the progress reports it makes. */
final class PkgProgress {
    /** The current step's label. */
    String label = "";
    /**
     * startAt and startDone mark the window's start; the rate is the bytes since then over the
     * time since then.
     */
    private long done, total, startAt, startDone;

    void update(long done, long total, String label, long nowMillis) {
        String next = label == null ? "" : label;
        // A new step, or a count that went back, restarts the rate.
        if (!next.equals(this.label) || done < this.done) {
            startAt = nowMillis;
            startDone = done;
        }
        this.label = next;
        this.done = done;
        this.total = total;
    }

    /** Thousandths done, or -1 when the total is unknown. */
    int permille() {
        // Clamped so a count above the total still shows 1000; for example, 250 of 1000 bytes
        // gives 250.
        return total > 0 ? (int) Math.min(1000, done * 1000 / total) : -1;
    }

    /** "1.2 of 3.4 GB · 56 MB/s · 1:02 left", with what is known. */
    String detail(long nowMillis) {
        if (total <= 0) return "";
        StringBuilder s = new StringBuilder(size(done) + " of " + size(total));
        long ms = nowMillis - startAt;
        // Waits for at least a second of window and some progress, so the rate is never zero.
        // Example: 100 MB in 2 s is 50 MB/s, and with 400 MB left that is 8 s, shown as "0:08
        // left".
        if (ms >= 1000 && done > startDone) {
            double rate = (done - startDone) * 1000.0 / ms;
            long left = Math.round((total - done) / rate);
            s.append(" · ").append(size((long) rate)).append("/s · ")
                    .append(String.format(Locale.ROOT, "%d:%02d left", left / 60, left % 60));
        }
        return s.toString();
    }

    private static String size(long bytes) {
        // At or above one GiB it shows one decimal in GB; below that it shows whole MB, rounded
        // down by integer division.
        return bytes >= PkgInstaller.GIB
                ? String.format(Locale.ROOT, "%.1f GB", bytes / (double) PkgInstaller.GIB)
                : String.format(Locale.ROOT, "%d MB", bytes / PkgInstaller.MIB);
    }
}
