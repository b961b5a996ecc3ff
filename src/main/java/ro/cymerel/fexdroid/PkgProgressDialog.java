/*
 * Builds and shows at once a dialog holding a message line, a 1000-step horizontal bar and a
 * dimmed detail line. fraction and indeterminate both funnel into pkg, which updates all three
 * views; locked also disables Cancel. The dismissed flag turns every update into a no-op once
 * dismiss has run. Cancel only sets the shared AtomicBoolean, and the dialog itself stops no work.
 */
package ro.cymerel.fexdroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

/** A progress dialog for PKG and archive work, shown at once, with a Cancel button that sets
 *  the shared flag. Every call is safe after dismiss(). */
final class PkgProgressDialog {
    private final AlertDialog dialog;
    private final TextView text, detail;
    private final ProgressBar bar;
    private boolean dismissed;

    PkgProgressDialog(Activity activity, String title, String message, AtomicBoolean cancel) {
        float density = activity.getResources().getDisplayMetrics().density;
        // 24 dp of padding in pixels, halved at the top.
        int pad = Math.round(24 * density);
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(pad, pad / 2, pad, 0);
        text = new TextView(activity);
        text.setText(message);
        // Needs the horizontal style for setMax/setProgress to draw a bar. It spins until the
        // first known fraction arrives.
        bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(1000);
        bar.setIndeterminate(true);
        detail = new TextView(activity);
        detail.setAlpha(0.7f);
        page.addView(text);
        page.addView(bar);
        page.addView(detail);
        // Not cancelable, so the back key and outside taps can't close it; only the Cancel button
        // acts.
        dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(page)
                .setCancelable(false)
                .setNegativeButton("Cancel", (d, w) -> cancel.set(true))
                .create();
        dialog.show();
    }

    /** A fraction of bytes done; a total of 0 or -1 is unknown. */
    void fraction(String message, long done, long total) {
        // Example: 512 MiB of 2048 MiB gives 250 thousandths and "512 of 2048 MB". An unknown
        // total leaves the bar spinning and shows just "512 MB".
        pkg(message, null, total > 0 ? (int) Math.min(1000, done * 1000 / total) : -1,
                total > 0 ? done / PkgInstaller.MIB + " of " + total / PkgInstaller.MIB + " MB"
                        : done / PkgInstaller.MIB + " MB");
    }

    /** A PKG step: its phase, a heading (the title when not null), thousandths (-1 unknown) and
     *  the detail line. */
    void pkg(String phase, String heading, int permille, String line) {
        if (dismissed) return;
        if (heading != null) dialog.setTitle(heading);
        text.setText(phase);
        // A negative value switches to spinning; only a known value moves the bar.
        bar.setIndeterminate(permille < 0);
        if (permille >= 0) bar.setProgress(permille);
        detail.setText(line == null ? "" : line);
    }

    void indeterminate(String message) {
        pkg(message, null, -1, "");
    }

    /** A step that can't be cancelled. */
    void locked(String message) {
        // indeterminate already checks dismissed, but the check is repeated before touching the
        // button; getButton can return null, hence the guard.
        indeterminate(message);
        if (dismissed) return;
        Button cancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (cancel != null) cancel.setEnabled(false);
    }

    void dismiss() {
        if (dismissed) return;
        dismissed = true;
        if (dialog.isShowing()) dialog.dismiss();
    }
}
