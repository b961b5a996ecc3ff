/*
 * Shows a dialog that lists the GPU driver builds in a catalog and installs the one the user picks
 * through the driver manager. show() builds the views and then starts three kinds of background
 * work: the catalog refresh, which uses the cached copy before a network fetch, the GPU variant
 * lookup, and, per pick, a download. Each worker hands its result to the main thread through the
 * handler. render() rebuilds every row from the shared fields shown, error, refreshing and gpu, so
 * any change to those fields is followed by a render. Closing the dialog cancels a running
 * download and dismisses both dialogs, and the Host hears of the outcome through closed() and
 * use().
 */
package ro.cymerel.fexdroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CancellationException;

/** Lists the drivers published in the catalog and downloads the one the user
 *  picks into the driver manager. */
final class DriverDownloadDialog {

    /** What the host activity has to offer. */
    interface Host {
        /** Called once the dialog has been dismissed. */
        void closed();

        /** Switch to this driver. */
        void use(DriverManager.Driver driver);

        /**
         * True once the host is gone; live() checks it so late results from worker threads are
         * dropped.
         */
        boolean destroyed();

        /** The device's GPU variant; may be null when unknown. */
        String gpuVariant();
    }

    private final Activity activity;
    private final DriverManager drivers;
    private final DriverCatalog catalog;
    private final Host host;
    private final File zip;
    /**
     * Worker threads post here, so every view change runs on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * The list dialog and the download progress dialog; close() dismisses whichever exists.
     */
    private AlertDialog dialog;
    private AlertDialog progress;
    private LinearLayout list;
    private TextView note;

    /**
     * The catalog result on screen, which stays null until the cache or the network supplies one;
     * a failed fetch leaves it unchanged.
     */
    private DriverCatalog.Result shown;
    private String error;
    /**
     * Starts true so the first render, before refresh() runs, already says the list is loading.
     */
    private boolean refreshing = true;
    private volatile boolean closed;
    /**
     * The running download task, kept so close() can cancel it; the worker clears it only if no
     * newer task replaced it.
     */
    private volatile DriverCatalog.Download download;

    /**
     * Null until the lookup answers; it then decides which rows say "Recommended for this GPU".
     */
    private String gpu;

    /**
     * Only stores collaborators; no view exists until show() runs.
     */
    DriverDownloadDialog(Activity activity, DriverManager drivers, File dir, Host host) {
        this.activity = activity;
        this.drivers = drivers;
        this.host = host;
        this.catalog = new DriverCatalog(dir);
        // Each download writes its own archive, named after this path inside the drivers folder,
        // and the archive is deleted after each attempt, whether it succeeds or not.
        this.zip = new File(new File(dir, "drivers"), ".download.zip");
    }

    /**
     * Converts dp to pixels by screen density, e.g. at density 2.75, dp(24) = round(66.0) = 66.
     */
    private int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Every posted result from the catalog and GPU threads checks this first, so nothing updates a
     * dismissed dialog or a finishing activity.
     */
    private boolean live() {
        return !closed && !host.destroyed() && !activity.isFinishing();
    }

    void show() {
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(24), dp(8), dp(24), dp(8));

        TextView about = new TextView(activity);
        about.setTextSize(13);
        about.setAlpha(0.8f);
        about.setText("Turnip (Adreno) and PanVK (Mali) builds for Android from this app's GitHub releases."
                + " A driver you pick here replaces the automatic choice and the phone's own driver;"
                + " choose Automatic or the phone's own driver again to go back.");
        page.addView(about);

        note = new TextView(activity);
        note.setTextSize(13);
        note.setTextColor(0xFFC6AD76);
        note.setPadding(0, dp(8), 0, dp(4));
        page.addView(note);

        list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        page.addView(list, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        ScrollView scroll = new ScrollView(activity);
        scroll.addView(page);

        dialog = new AlertDialog.Builder(activity)
                .setTitle("Download a GPU driver")
                .setView(scroll)
                .setNegativeButton("Close", null)
                .create();
        dialog.setOnKeyListener((d, keyCode, event) -> {
            // B by key code or scan code 305 closes on key up; the key down is consumed as well so
            // nothing else acts on it.
            if (keyCode != KeyEvent.KEYCODE_BUTTON_B && event.getScanCode() != 305) {
                return false;
            }
            if (event.getAction() == KeyEvent.ACTION_UP) {
                dialog.dismiss();
            }
            return true;
        });
        // Every way out, including the Close button, B, back and the "Use" buttons, ends here, so
        // close() and host.closed() run once per dismissal.
        dialog.setOnDismissListener(d -> {
            close();
            host.closed();
        });
        // render() must follow the creation of note, list and dialog, since it uses all three.
        render();
        dialog.show();

        refresh();

        // The GPU variant is looked up off the main thread; the list is shown
        // meanwhile and rendered again once the variant is known.
        Thread gpuLookup = new Thread(() -> {
            String variant = host.gpuVariant();
            main.post(() -> {
                if (!live()) {
                    return;
                }
                gpu = variant;
                render();
            });
        }, "Driver-gpu");
        gpuLookup.setDaemon(true);
        gpuLookup.start();
    }

    /**
     * Safe to reach from the dismiss listener itself: the isShowing check skips a dialog that is
     * already going, and any dismiss exception is ignored.
     */
    void close() {
        closed = true;
        DriverCatalog.Download download = this.download;
        if (download != null) {
            download.cancel();
        }
        for (AlertDialog d : new AlertDialog[]{progress, dialog}) {
            if (d != null) {
                try {
                    if (d.isShowing()) {
                        d.dismiss();
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Resets the flags and renders the loading note before the worker starts, so Retry gives
     * immediate feedback.
     */
    private void refresh() {
        refreshing = true;
        error = null;
        render();
        Thread t = new Thread(() -> {
            DriverCatalog.Result cached = catalog.cached();
            if (cached != null) {
                // The cache is only shown if nothing is on screen yet, and because both posts go
                // through the same handler it always lands before the network result.
                main.post(() -> {
                    if (!live() || shown != null) {
                        return;
                    }
                    shown = cached;
                    render();
                });
            }
            DriverCatalog.Result fresh = null;
            String failure = null;
            try {
                // The cached result is passed in; on any exception fresh stays null and the
                // message becomes the error note.
                fresh = catalog.refresh(cached);
            } catch (Exception e) {
                failure = DriverCatalog.message(e);
                Log.w("Bloodborne", "driver list: " + e);
            }
            DriverCatalog.Result result = fresh;
            String problem = failure;
            // refreshing and error are updated even when the fetch failed, but shown is only
            // replaced by a real result, so a cached list stays visible after a failure.
            main.post(() -> {
                if (!live()) {
                    return;
                }
                refreshing = false;
                error = problem;
                if (result != null) {
                    shown = result;
                }
                render();
            });
        }, "Driver-catalog");
        t.setDaemon(true);
        t.start();
    }

    private void render() {
        // Rebuilding the rows drops the focused one, so remember its position and
        // put the focus back by hand for D-pad and gamepad use.
        int keep = -1;
        // Remembers the index of the focused row; the rows are about to be thrown away.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).hasFocus()) {
                keep = i;
            }
        }
        list.removeAllViews();

        if (error != null) {
            // With a list on screen the error names the day of that list, e.g. "Offline — showing
            // the list from <day>."; with none it says loading failed.
            note.setText(shown != null
                    ? error + " — showing the list from " + DriverCatalog.day(shown.fetched) + "."
                    : error + " — the driver list could not be loaded.");
        } else {
            // "Checking for new drivers…" means a cached list is shown while the fetch runs.
            note.setText(refreshing
                    ? (shown == null ? "Loading the list…" : "Checking for new drivers…")
                    : shown != null && shown.entries.isEmpty()
                    ? "No driver builds have been published yet."
                    : "");
        }
        // Hidden when empty so no blank gap sits above the rows.
        note.setVisibility(note.getText().length() == 0 ? View.GONE : View.VISIBLE);

        // Read on every render so the "Installed" marks follow a finished install.
        List<DriverManager.Driver> installed = drivers.list();
        if (shown != null) {
            for (DriverCatalog.Entry entry : shown.entries) {
                list.addView(row(entry, installed));
            }
        }
        // Retry appears only when there is nothing to show; with a cached list the error note is
        // enough.
        if (error != null && shown == null) {
            Button retry = new Button(activity);
            retry.setAllCaps(false);
            retry.setText("Retry");
            retry.setOnClickListener(v -> refresh());
            list.addView(retry, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        // If the remembered index no longer exists, e.g. row 3 was focused and only 2 rows remain,
        // focus goes to the first row, and only when nothing in the dialog holds focus.
        if (keep >= 0 && keep < list.getChildCount()) {
            list.getChildAt(keep).requestFocus();
        } else if (list.getChildCount() > 0 && dialog.getCurrentFocus() == null) {
            list.getChildAt(0).requestFocus();
        }
    }

    private View row(DriverCatalog.Entry entry, List<DriverManager.Driver> installed) {
        // With an empty date the detail line starts with the size and no leading separator.
        StringBuilder detail = new StringBuilder(entry.date());
        if (detail.length() > 0) {
            detail.append(" · ");
        }
        detail.append(DriverCatalog.megabytes(entry.size));
        // The card says when this phone's Android is too old for a build, rather than
        // letting the download find out; Mali builds are marked as such.
        boolean runs = Build.VERSION.SDK_INT >= entry.minApi();
        detail.append(" · ").append(entry.family().equals("mali") ? "Mali only" : entry.gpu());
        // "Needs …" and "Recommended" exclude each other; a build that cannot run is never
        // recommended.
        if (!runs) {
            detail.append(" · Needs ").append(androidName(entry.minApi()));
        } else if (gpu != null && entry.family().equals(DriverCatalog.family(gpu))) {
            detail.append(" · Recommended for this GPU");
        }
        if (installedFor(entry, installed) != null) {
            detail.append(" · Installed");
        }

        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(dp(12), dp(10), dp(12), dp(10));
        TextView title = new TextView(activity);
        title.setTextSize(16);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(0xFFE8DFC9);
        title.setText(entry.title);
        TextView description = new TextView(activity);
        description.setTextSize(13);
        description.setAlpha(0.75f);
        description.setTextColor(0xFFE8DFC9);
        description.setText(detail);
        row.addView(title);
        row.addView(description);

        GradientDrawable background = new GradientDrawable();
        background.setColor(0x33C6AD76);
        background.setCornerRadius(dp(6));
        // Focused and pressed share one highlight; with no default state the row is otherwise
        // transparent.
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{android.R.attr.state_focused}, background);
        selector.addState(new int[]{android.R.attr.state_pressed}, background);
        row.setBackground(selector);
        row.setFocusable(true);
        row.setClickable(true);
        row.setOnClickListener(v -> choose(entry));
        row.setOnKeyListener((v, keyCode, event) -> {
            // A by key code or scan code 304 acts as a tap on key up, so a gamepad picks a row
            // like a touch does.
            if (keyCode != KeyEvent.KEYCODE_BUTTON_A && event.getScanCode() != 304) {
                return false;
            }
            if (event.getAction() == KeyEvent.ACTION_UP) {
                v.performClick();
            }
            return true;
        });
        return row;
    }

    /** The installed driver whose archive name matches this release asset, if any. */
    private static DriverManager.Driver installedFor(DriverCatalog.Entry entry,
            List<DriverManager.Driver> installed) {
        // Matches by archive file name only; with several copies of one build installed, the first
        // in the list is returned.
        for (DriverManager.Driver driver : installed) {
            if (driver.zip.equals(entry.asset)) {
                return driver;
            }
        }
        return null;
    }

    /** A readable minimum version for an API level, such as "Android 13 or newer". */
    private static String androidName(int api) {
        String[] names = {"Android 11", "Android 12", "Android 12L", "Android 13",
                "Android 14", "Android 15", "Android 16"};
        // Levels 30 to 36 map by index, e.g. 33 − 30 = 3 → "Android 13 or newer"; 29 or 37 fall
        // back to "Android API 29 or newer".
        int at = api - 30;
        return (at >= 0 && at < names.length ? names[at] : "Android API " + api) + " or newer";
    }

    private void choose(DriverCatalog.Entry entry) {
        // Checked again here because a row for a too-new build is still clickable.
        if (Build.VERSION.SDK_INT < entry.minApi()) {
            new AlertDialog.Builder(activity)
                    .setTitle("Not for this phone")
                    .setMessage(entry.title + " needs " + androidName(entry.minApi())
                            + ". This phone runs Android API " + Build.VERSION.SDK_INT + ".")
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }
        DriverManager.Driver installed = installedFor(entry, drivers.list());
        if (installed == null) {
            start(entry);
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Already installed")
                .setMessage(installed.title() + " is already installed from this build."
                        + " Install it again as a second copy?")
                .setPositiveButton("Use it", (d, w) -> {
                    // Dismissing first runs close() and host.closed() before the host switches
                    // drivers.
                    dialog.dismiss();
                    host.use(installed);
                })
                .setNeutralButton("Install again", (d, w) -> start(entry))
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Shows a progress dialog, registers the task in download so close() can cancel it, and
     * downloads and installs on a worker thread.
     */
    private void start(DriverCatalog.Entry entry) {
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(24), dp(12), dp(24), dp(8));

        TextView status = new TextView(activity);
        status.setTextSize(15);
        status.setText("Starting the download…");
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(1000);
        page.addView(status);
        page.addView(bar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        DriverCatalog.Download task = new DriverCatalog.Download();
        download = task;
        progress = new AlertDialog.Builder(activity)
                .setTitle(entry.title)
                .setView(page)
                .setCancelable(false)
                .setNegativeButton("Cancel", (d, w) -> task.cancel())
                .create();
        progress.show();
        // Captured so the worker dismisses its own dialog even if a later download has replaced
        // progress.
        AlertDialog shownProgress = progress;
        // A cancelled download may still be unwinding, so this one does not share its archive.
        File archive = new File(zip.getPath() + "." + System.nanoTime());

        Thread t = new Thread(() -> {
            DriverManager.Driver installed = null;
            String failure = null;
            boolean cancelled = false;
            try {
                File dir = archive.getParentFile();
                // Creates the drivers folder on first use; a failure to do so surfaces as an
                // ordinary download error.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + dir);
                }
                // Progress is shown as a percent and in thousandths for the bar, e.g. 3 MB done of
                // 12 MB gives 25% and bar 250 of 1000.
                task.run(entry, archive, (done, total) -> main.post(() -> {
                    status.setText((done * 100 / total) + "% · "
                            + DriverCatalog.megabytes(done) + " of "
                            + DriverCatalog.megabytes(total));
                    bar.setProgress((int) (done * 1000 / total));
                }));
                main.post(() -> {
                    status.setText("Installing…");
                    bar.setIndeterminate(true);
                });
                // The stream is closed by try-with-resources before the finally block deletes the
                // archive.
                try (FileInputStream in = new FileInputStream(archive)) {
                    installed = drivers.install(in, entry.asset);
                }
            } catch (CancellationException e) {
                // A cancel produces no message; the stopped flag below suppresses both result
                // dialogs.
                cancelled = true;
            } catch (Exception e) {
                failure = DriverCatalog.message(e);
                // The bare "Offline" message is widened so the user knows the download, not the
                // list, failed.
                if (failure.equals("Offline")) {
                    failure = "Offline — the download could not be completed.";
                }
                Log.e("Bloodborne", "driver download: " + e);
            } finally {
                // Whatever the outcome, the downloaded archive is no longer needed.
                archive.delete();
            }
            // Copied into final locals so the posted lambda can read them.
            DriverManager.Driver result = installed;
            String problem = failure;
            boolean stopped = cancelled;
            main.post(() -> {
                try {
                    shownProgress.dismiss();
                } catch (Exception ignored) {
                }
                // Cleared before the live() check, so a closed dialog still drops the finished
                // task; a newer download started after a cancel stays.
                if (download == task) {
                    download = null;
                }
                // The progress dialog is dismissed and the task cleared even when the list dialog
                // is gone or the user cancelled.
                if (!live() || stopped) {
                    return;
                }
                // Re-rendered so the new build's row shows "Installed".
                render();
                if (result == null) {
                    new AlertDialog.Builder(activity)
                            .setTitle("Driver not installed")
                            .setMessage(problem)
                            .setPositiveButton("OK", null)
                            .show();
                } else {
                    new AlertDialog.Builder(activity)
                            .setTitle("Driver installed")
                            .setMessage(result.title() + " is installed. Use it now?")
                            .setNegativeButton("Later", null)
                            .setPositiveButton("Use", (d, w) -> {
                                // Same order as "Use it": dismiss, which closes and notifies the
                                // host, then switch.
                                dialog.dismiss();
                                host.use(result);
                            })
                            .show();
                }
            });
        }, "Driver-download");
        t.setDaemon(true);
        t.start();
    }
}
