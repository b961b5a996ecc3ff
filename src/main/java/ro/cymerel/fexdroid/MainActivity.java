/*
 * Runs the launcher screen. onCreate builds two panes: a stage holding status text plus the mini
 * and full map views, and a scrolling menu of rows. Each row registers a summary filler that
 * refresh() runs again, and a one-second tick keeps those summaries and the online dialog current.
 * Launches, DLL copies, update checks and report building all run on the single worker thread and
 * post their results back through the main handler. The destroyed flag, set first in onDestroy,
 * makes tick, refresh and late callbacks stop. Settings are read from disk through SettingsDialog
 * on every call, so each launch sees the latest values.
 */
package ro.cymerel.fexdroid;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * The launcher: the game's place on the left, the menu on the right. One app folder,
 * getFilesDir(), is the base that every part shares.
 */
public final class MainActivity extends Activity implements GameInstaller.Host {
    private static final int BACKGROUND = 0xFF15120E;
    private static final int GOLD = 0xFFC6AD76;
    private static final int TEXT = 0xFFE8DFC9;
    /** The Lossless.dll picker's request code. */
    static final int REQUEST_DLL = 9;
    /** The gpu_driver value for the phone's own Vulkan driver, passed on to the game as is. */
    static final String SYSTEM_DRIVER = "system";

    /**
     * Work done on the worker thread posts its UI changes through this handler, because views may
     * only be touched on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /** One daemon thread for launches and other disk or network work off the UI thread. */
    private final ExecutorService work = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Launcher-work");
        t.setDaemon(true);
        return t;
    });

    private File base;
    private SettingsDialog settings;
    private GameRuntime game;
    private OnlineSettings online;
    private OnlineDialog onlineDialog;
    private ModsDialog modsDialog;
    private GameInstaller installer;
    private DriverManager drivers;
    private AtlasScreen atlas;
    private AtlasDialog atlasDialog;
    private AtlasView mini;
    /** While editing the mini map: pinching resizes it, and the − / + buttons do. */
    private ScaleGestureDetector pinch;
    private LinearLayout miniSize;
    /** Touching and holding the mini map for 2 seconds opens the full map. */
    private final Runnable openFull = () -> atlas.setFullOpen(true);
    private SharedPreferences prefs;
    /**
     * mainTop tracks onTopResumedActivityChanged and is read by the map's top hooks. editingMini
     * is set by the Map dialog's editMiniMap and cleared when the finger lifts in touchMini.
     */
    private boolean mainTop = true, editingMini;
    /** The latest GPU driver download dialog; each opening makes a new one. */
    private DriverDownloadDialog driverDialog;
    /** Runs once a picked Lossless.dll has been copied. */
    private Runnable dllChosen;
    /**
     * Set first thing in onDestroy. Dialog hosts, tick and posted results check it so they stop
     * acting on a finished activity.
     */
    private boolean destroyed;

    private FrameLayout stage;
    private TextView stageText;
    private LinearLayout menu;
    /** Each row's summary and how to fill it. */
    private final List<Runnable> summaries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        base = getFilesDir();
        settings = new SettingsDialog(base);
        game = new GameRuntime(new File(base, "game.log"));
        online = new OnlineSettings(this);
        onlineDialog = new OnlineDialog(this, online, base, new OnlineDialog.Host() {
            // Counts as online only when the running game was started with online on, not merely
            // when online is switched on now.
            public boolean runningOnline() { return game.running() && online.launchedOnline(); }
            // True when the online settings saved now differ from those the running game was
            // launched with.
            public boolean needsRestart() { return game.running() && online.differsFromLaunch(base); }
            public void cheatsChanged() { online.syncCheatState(base); }
            public void restart() { MainActivity.this.restart(); }
            public boolean destroyed() { return destroyed; }
            public OnlineStatus liveStatus() {
                // The live status file is read only while the game runs; otherwise the dialog gets
                // null.
                return game.running() ? OnlineStatus.read(OnlineStatus.file(base)) : null;
            }
            public void closed() { refresh(); }
        });

        LinearLayout root = new LinearLayout(this);
        root.setBackgroundColor(BACKGROUND);
        stage = new FrameLayout(this);
        stageText = new TextView(this);
        stageText.setTextColor(TEXT);
        stageText.setGravity(Gravity.CENTER);
        stage.addView(stageText, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Weight 1 with zero width lets the stage take all the width that the fixed 300dp menu
        // leaves.
        root.addView(stage, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

        menu = new LinearLayout(this);
        menu.setOrientation(LinearLayout.VERTICAL);
        menu.setPadding(dp(12), dp(12), dp(12), dp(12));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(menu);
        root.addView(scroll, new LinearLayout.LayoutParams(dp(300), LinearLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        prefs = getSharedPreferences("bloodborne", MODE_PRIVATE);
        atlas = new AtlasScreen(this, base);
        mini = atlas.createMini(this);
        // Starts at 0 × 0; sizeMini gives it its real size once the stage has been laid out and
        // its width is known.
        stage.addView(mini, new FrameLayout.LayoutParams(0, 0));
        AtlasView full = atlas.createFull(this);
        full.setCloser(() -> atlas.setFullOpen(false));
        stage.addView(full, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // This fires on every layout pass, including rotation; sizeMini returns early when the
        // side is unchanged.
        stage.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> sizeMini());
        mini.setOnTouchListener(this::touchMini);
        pinch = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            // Captured from the saved size when a pinch starts, then multiplied by each step's
            // factor. Starting at 30 with factors 1.1 and 1.1 gives 36.3, which is saved as 36.
            private float percent;

            @Override
            public boolean onScaleBegin(ScaleGestureDetector d) {
                percent = miniPercent();
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector d) {
                percent *= d.getScaleFactor();
                resizeMini(Math.round(percent));
                return true;
            }
        });
        miniSize = new LinearLayout(this);
        // Each button moves the saved size by 5 points, so 30 becomes 25 or 35, still clamped by
        // resizeMini.
        for (int step : new int[] {-5, 5}) {
            Button b = new Button(this);
            b.setText(step < 0 ? "\u2212" : "+");
            b.setOnClickListener(v -> resizeMini(miniPercent() + step));
            miniSize.addView(b);
        }
        miniSize.setVisibility(View.GONE);
        stage.addView(miniSize, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        // Gives the map live access to launcher state through callbacks, and makes any map config
        // or status change refresh the menu.
        atlas.setGameRunning(game::running);
        atlas.setTopHooks(() -> mainTop, atlas::refresh);
        atlas.setConfigListener(this::refresh);
        atlas.setStatusListener(text -> refresh());
        atlasDialog = new AtlasDialog(this, atlas, new AtlasDialog.Host() {
            public int miniPercent() { return MainActivity.this.miniPercent(); }
            public void setMiniPercent(int percent) { resizeMini(percent); }
            public boolean needsRestart() {
                // A restart is needed only when the map state the game was launched with differs
                // from what is enabled and installed now.
                return game.running() && atlas.launchedWithAtlas() != (atlas.enabled() && atlas.installed());
            }
            public boolean gameRunning() { return game.running(); }
            public void restart() { MainActivity.this.restart(); }
            public void editMiniMap() {
                editingMini = true;
                miniSize.setVisibility(View.VISIBLE);
                toast("Drag the mini map where you want it (pinch or \u2212 / + to resize it), then lift your finger.");
            }
            public boolean destroyed() { return destroyed; }
            public void closed() { MainActivity.this.closed(); }
        });

        // The same row both starts and stops the game, choosing by the running state at the moment
        // of the tap.
        row("Play", s -> s.accept(game.running() ? "Running · tap to stop" : "Stopped · tap to play"),
                () -> { if (game.running()) stopGame(); else play(); });
        row("Map", s -> {
            String status = atlas.statusLine();
            s.accept(status != null ? status : AtlasDialog.summary(atlas));
        }, this::openDialog);
        row("Online", s -> {
            // Live status is shown only for a game started online; otherwise the row shows the
            // saved online settings.
            OnlineStatus live = game.running() && online.launchedOnline()
                    ? OnlineStatus.read(OnlineStatus.file(base)) : null;
            if (live == null) s.accept(online.summary());
            else s.accept(live.menuLine(), live.color());
        }, onlineDialog::show);
        modsDialog = new ModsDialog(this, this);
        installer = new GameInstaller(this, this);
        row("Install game", s -> {
            String dir = gameDir();
            s.accept(dir == null || dir.isEmpty() ? "No game installed" : dir);
        }, installer::start);
        row("Mods", s -> modsDialog.summary(s::accept), modsDialog::show);
        drivers = new DriverManager(base);
        row("GPU driver", s -> s.accept(driverName()), this::chooseDriver);
        row("Frame generation", s -> {
            Map<String, String> m = settings.read();
            s.accept(FrameGenDialog.summary(m.get("frame_generation"), m.get("upscaler"),
                    m.get("lsfg_multiplier"), dll() != null));
        }, () -> new FrameGenDialog(this, settings, new File(base, "framegen.state"),
                new FrameGenDialog.LosslessHost() {
                    public File dll() { return MainActivity.this.dll(); }
                    public void signIn(Runnable after) { SteamSignIn.signIn(MainActivity.this, after); }
                    public void choose(Runnable after) {
                        // Kept until the picker answers; copyDll runs it after the copy, whether
                        // or not the copy worked.
                        dllChosen = after;
                        pick(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                                .setType("*/*"), REQUEST_DLL);
                    }
                }, this::refresh).show());
        row("Debug options", s -> s.accept("For testing"),
                () -> new DebugDialog(this, settings, this::restart).show());
        ReportDialog report = new ReportDialog(this, new ReportDialog.Host() {
            public File base() { return base; }
            public LogReport.Facts facts() { return MainActivity.this.facts(); }
            public File downloads() {
                // The public Downloads directory, where LogReport copies the zip.
                return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            }
            public Executor worker() { return work; }
            public void post(Runnable r) { main.post(r); }
            public boolean destroyed() { return destroyed; }
            public void closed() { refresh(); }
        });
        row("Report a problem", s -> s.accept("Save, share or upload the logs"), report::show);
        row("Check for update", s -> s.accept("Version " + version()), this::checkUpdate);
        // Fills every row once, since the first tick runs only after onCreate returns.
        refresh();
        atlas.autoUpdate();
        // Posted rather than called directly, so the first tick runs after onCreate has finished.
        main.post(this::tick);
    }

    /** Once a second: the live parts of the menu and the open dialogs follow the game. */
    private void tick() {
        // Stops the one-second loop for good once the activity is destroyed, because no further
        // post is made.
        if (destroyed) return;
        refresh();
        onlineDialog.refreshLive();
        main.postDelayed(this::tick, 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        atlas.resume();
        // The map is told the game is paused whenever this screen is in the background, and
        // resumed when it comes back.
        atlas.setGamePaused(false);
        refresh();
    }

    @Override
    protected void onPause() {
        atlas.setGamePaused(true);
        super.onPause();
    }

    @Override
    protected void onStop() {
        atlas.stop();
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The map brings the game's screen back to the front this way.
        super.onNewIntent(intent);
        // Makes later getIntent calls return this latest intent instead of the one that first
        // started the activity.
        setIntent(intent);
        atlas.refresh();
    }

    @Override
    public void onTopResumedActivityChanged(boolean top) {
        super.onTopResumedActivityChanged(top);
        mainTop = top;
        atlas.refresh();
    }

    @Override
    public void onBackPressed() {
        // Back closes the full map first, and only leaves the activity when the full map is not
        // open.
        if (atlas.fullOpen()) atlas.setFullOpen(false);
        else super.onBackPressed();
    }

    /** The Map row: the map settings, with the mini map kept under the dialog. */
    private void openDialog() {
        // The mini map stays suppressed until the dialog's host calls closed(), which lifts it
        // again.
        atlas.setSuppressed(true);
        atlasDialog.show();
    }

    private void sizeMini() {
        // For example, a stage 1600 px wide at 30 % gives a 480 px side.
        int side = stage.getWidth() * miniPercent() / 100;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mini.getLayoutParams();
        // Margins are reloaded from prefs only when the size changes, so layout passes at the same
        // size leave the current place alone.
        if (lp.width == side) return;
        lp.width = lp.height = side;
        // With no saved place it sits at the top right of the game's place.
        lp.leftMargin = prefs.getInt("atlas_mini_x", stage.getWidth() - side - dp(12));
        lp.topMargin = prefs.getInt("atlas_mini_y", dp(12));
        mini.setLayoutParams(lp);
    }

    /** The mini map's size, in percent of the game's place's width. */
    private int miniPercent() {
        return prefs.getInt("atlas_mini_percent", 30);
    }

    /** The mini map's size, as the Map dialog's bar sets it: 18 to 70 % of the game's place. */
    private void resizeMini(int percent) {
        // The saved value is clamped, so 75 is stored as 70 and 10 as 18.
        prefs.edit().putInt("atlas_mini_percent", Math.max(18, Math.min(70, percent))).apply();
        sizeMini();
    }

    /**
     * Touching and holding the mini map for 2 seconds opens the full map. While editing, dragging
     * moves it and pinching resizes it; lifting the last finger keeps the place and ends editing.
     */
    private boolean touchMini(View v, MotionEvent e) {
        int action = e.getActionMasked();
        if (!editingMini) {
            // Outside editing, a hold that lasts 2 s fires openFull; lifting or cancelling sooner
            // removes it.
            if (action == MotionEvent.ACTION_DOWN) main.postDelayed(openFull, 2000);
            else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                main.removeCallbacks(openFull);
            return true;
        }
        // The pinch detector sees every event, so a second finger can start a resize at any point
        // during the edit.
        pinch.onTouchEvent(e);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
        // Dragging happens only with one finger and no pinch in progress, and it centres the map
        // under the finger. Left and top are clamped at zero.
        if (e.getPointerCount() == 1 && !pinch.isInProgress()) {
            lp.leftMargin = Math.max(0, (int) (e.getRawX() - v.getWidth() / 2f));
            lp.topMargin = Math.max(0, (int) (e.getRawY() - v.getHeight() / 2f));
            v.setLayoutParams(lp);
        }
        // Lifting the last finger ends editing and saves the place, and sizeMini reads it back
        // when the size changes later.
        if (action == MotionEvent.ACTION_UP) {
            editingMini = false;
            miniSize.setVisibility(View.GONE);
            prefs.edit().putInt("atlas_mini_x", lp.leftMargin).putInt("atlas_mini_y", lp.topMargin).apply();
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Set before anything is closed, so callbacks already posted see it and do nothing.
        destroyed = true;
        onlineDialog.close();
        atlasDialog.close();
        atlas.destroy();
        modsDialog.close();
        installer.close();
        if (driverDialog != null) driverDialog.close();
        // Interrupts any running worker task and drops the queued ones.
        work.shutdownNow();
        super.onDestroy();
    }

    // --- The menu -------------------------------------------------------------------------------

    private int dp(float v) {
        // Scales by screen density: at density 2.75, dp(12) is 33 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /** A row's summary text, in the usual colour or one given. */
    interface Summary {
        void accept(String text);

        void accept(String text, int color);
    }

    /** Adds a menu row: a title, a summary that refresh() fills, and what a tap does. */
    private void row(String title, Consumer<Summary> summary, Runnable tap) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(dp(8), dp(10), dp(8), dp(10));
        TextView name = new TextView(this);
        name.setText(title);
        name.setTextSize(17);
        name.setTextColor(GOLD);
        name.setTypeface(Typeface.SERIF, Typeface.BOLD);
        TextView line = new TextView(this);
        line.setTextSize(13);
        line.setTextColor(TEXT);
        row.addView(name);
        row.addView(line);
        row.setOnClickListener(v -> tap.run());
        menu.addView(row);
        // Stored as a Runnable bound to this row's line view, so refresh() reruns the filler and
        // rows are filled in the order they were added.
        summaries.add(() -> summary.accept(new Summary() {
            public void accept(String text) { accept(text, TEXT); }

            public void accept(String text, int color) {
                line.setText(text);
                line.setTextColor(color);
            }
        }));
    }

    /** Fills every row's summary again. */
    void refresh() {
        if (destroyed) return;
        for (Runnable r : summaries) r.run();
        stageText.setText(game.running() ? "The game is running" : "The game is not running");
    }

    public void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Dispatches each result by its request code to the part that started the picker or
        // permission screen.
        if (request == ModsDialog.REQUEST_FOLDER || request == ModsDialog.REQUEST_ARCHIVE)
            modsDialog.onResult(request, result, data);
        else if (request == GameInstaller.REQUEST_PKG || request == GameInstaller.REQUEST_DEST)
            installer.onResult(request, result, data);
        else if (request == ModsDialog.REQUEST_STORAGE)
            modsDialog.storageResult(hasStorage());
        else if (request == REQUEST_DLL && result == RESULT_OK && data != null && data.getData() != null)
            copyDll(data.getData());
    }

    /** What the problem report needs from the launcher; runs on the worker. */
    private LogReport.Facts facts() {
        // Reads settings and the mod list from disk, which is why it runs on the worker.
        LogReport.Facts f = new LogReport.Facts();
        f.app = version();
        DriverManager.Driver d = driver();
        // An installed driver shows its title followed by its zip in brackets. The phone's own
        // driver shows that row's name, and the automatic choice leaves the field empty, which the
        // report shows as "automatic".
        f.driver = d != null ? d.title() + " (" + d.zip + ")"
                : SYSTEM_DRIVER.equals(setting("gpu_driver")) ? driverName() : "";
        f.gameDir = gameDir() == null ? "" : gameDir();
        f.online = online.summary();
        f.firstAccount = online.npid();
        f.secondAccount = online.thdOnlineId();
        // Only "0" means mods are off, and an unset value counts as on. Otherwise the count
        // includes only mods that are both valid and enabled, for example "3 of 5 on".
        if ("0".equals(setting("mods_enabled"))) f.mods = "off";
        else {
            int on = 0;
            ModManager.Listing l = manager().list();
            for (ModManager.Mod m : l.mods) if (m.valid && m.enabled) on++;
            f.mods = on + " of " + l.mods.size() + " on";
        }
        f.dll = dll() != null;
        f.doorLog = prefs.getBoolean(AtlasDoorLog.PREF, false);
        return f;
    }

    // --- Drivers, frame generation, updates -----------------------------------------------------

    /** The driver chosen in the GPU driver dialog, or null for the automatic choice or the phone's own. */
    private DriverManager.Driver driver() {
        String name = setting("gpu_driver");
        // An empty, missing or "system" setting means there is no installed driver to read from
        // the drivers folder.
        return name == null || name.isEmpty() || SYSTEM_DRIVER.equals(name) ? null
                : DriverManager.read(new File(new File(base, "drivers"), name));
    }

    /** The driver in use, as the GPU driver row names it. */
    private String driverName() {
        DriverManager.Driver d = driver();
        return d != null ? d.title() : SYSTEM_DRIVER.equals(setting("gpu_driver")) ? "The phone's own driver"
                : "Automatic";
    }

    /** The GPU driver row: Automatic, the phone's own driver, an installed driver, or a download. */
    private void chooseDriver() {
        List<DriverManager.Driver> installed = drivers.list();
        List<String> names = new ArrayList<>(Arrays.asList("Automatic", "The phone's own driver"));
        for (DriverManager.Driver d : installed) names.add(d.title());
        names.add("Download a driver…");
        String current = setting("gpu_driver");
        // List positions: 0 is Automatic, 1 is the phone's own driver, 2 to n+1 are the n
        // installed drivers, and the last is the download. A setting that names no installed
        // driver leaves checked at −1, so nothing is ticked.
        int checked = current == null || current.isEmpty() ? 0 : SYSTEM_DRIVER.equals(current) ? 1 : -1;
        for (int i = 0; i < installed.size(); i++)
            if (installed.get(i).dir.getName().equals(current)) checked = i + 2;
        new AlertDialog.Builder(this)
                .setTitle("GPU driver")
                .setSingleChoiceItems(names.toArray(new String[0]), checked, (dialog, which) -> {
                    dialog.dismiss();
                    // With two installed drivers the list has 5 items, so a tap on item 4 opens
                    // the download and a tap on item 3 picks installed.get(1).
                    if (which == names.size() - 1) downloadDriver();
                    else {
                        set("gpu_driver", which == 0 ? "" : which == 1 ? SYSTEM_DRIVER
                                : installed.get(which - 2).dir.getName());
                        refresh();
                    }
                })
                .setNegativeButton("Close", null)
                .show();
    }

    /** A new download dialog each time: one that has been closed drops its results. */
    private void downloadDriver() {
        // driverDialog holds only the latest instance, which onDestroy closes.
        driverDialog = new DriverDownloadDialog(this, drivers, base, new DriverDownloadDialog.Host() {
            public void closed() { refresh(); }
            public void use(DriverManager.Driver driver) {
                set("gpu_driver", driver.dir.getName());
                refresh();
            }
            public boolean destroyed() { return destroyed; }
            public String gpuVariant() {
                // Each call reads the family from the current game log.
                return GpuFamily.detect(new File(base, "game.log").getPath()).family;
            }
        });
        driverDialog.show();
    }

    private File dll() {
        File dll = new File(base, "Lossless.dll");
        return dll.isFile() ? dll : null;
    }

    private void copyDll(Uri uri) {
        // Taken and cleared before the copy starts, so each pick runs its callback at most once.
        Runnable after = dllChosen;
        dllChosen = null;
        work.execute(() -> {
            String problem = null;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                if (in == null) throw new IOException("the file can't be opened");
                // Overwrites any DLL already in place.
                Files.copy(in, new File(base, "Lossless.dll").toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException | RuntimeException e) {
                problem = "Lossless.dll could not be copied: " + e.getMessage();
            }
            // Copied into a final local so the posted lambda can use it.
            String shown = problem;
            main.post(() -> {
                if (shown != null) toast(shown);
                if (after != null) after.run();
                refresh();
            });
        });
    }

    private String version() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Asks the release list for a newer version, off the UI thread. */
    private void checkUpdate() {
        toast("Checking for an update…");
        work.execute(() -> {
            UpdateCatalog.Release r = UpdateCatalog.latest();
            String sha = "";
            // The checksum is fetched only for a newer release, and only when the catalog gives
            // none. A failure leaves the digest empty, and the dialog then leaves out the SHA-256
            // line.
            if (r != null && UpdateCatalog.compare(r.version, version()) > 0) {
                try {
                    sha = r.sha256.isEmpty() ? UpdateCatalog.checksum(r) : r.sha256;
                } catch (IOException ignored) {
                }
            }
            String digest = sha;
            main.post(() -> {
                if (destroyed) return;
                if (r == null) {
                    toast("No release found: the release list could not be read, or it has none.");
                    return;
                }
                // A release that is not newer than the installed version counts as up to date.
                if (UpdateCatalog.compare(r.version, version()) <= 0) {
                    toast("The app is up to date (version " + version() + ").");
                    return;
                }
                new AlertDialog.Builder(this)
                        .setTitle("Version " + r.version + " is available")
                        .setMessage(r.notes + "\n\n" + r.asset + (digest.isEmpty() ? "" : "\nSHA-256: " + digest))
                        .setNegativeButton("Later", null)
                        .setPositiveButton("Download", (d, w) -> {
                            try {
                                // A missing browser throws ActivityNotFoundException, a
                                // RuntimeException, which is caught here and shown as a toast.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(r.url)));
                            } catch (RuntimeException e) {
                                toast("No browser to open " + r.url);
                            }
                        })
                        .show();
            });
        });
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        // Only the storage request is handled here, and it goes to the mods dialog, the same as
        // the all-files settings screen's result.
        if (request == ModsDialog.REQUEST_STORAGE) modsDialog.storageResult(hasStorage());
    }

    // --- Storage, pickers and installs (GameInstaller.Host) -------------------------------------

    public ModManager manager() {
        // Built fresh from the current setting on every call, falling back to the mods dialog's
        // default folder.
        String dir = setting("mods_dir");
        return new ModManager(new File(dir == null || dir.isEmpty() ? ModsDialog.DEFAULT_DIR : dir),
                new File(base, "mods.json"));
    }

    public File baseDir() {
        return base;
    }

    public boolean hasStorage() {
        // From API 30 this asks about all-files access; before that it checks the write
        // permission.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? Environment.isExternalStorageManager()
                : checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;
    }

    public void requestStorage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + getPackageName())), ModsDialog.REQUEST_STORAGE);
        else requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, ModsDialog.REQUEST_STORAGE);
    }

    public void pick(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    public File folderOf(Uri tree) {
        // Maps a picked folder tree to a path under external storage through DocPath.
        return DocPath.document(tree.getAuthority(), DocumentsContract.getTreeDocumentId(tree),
                Environment.getExternalStorageDirectory());
    }

    public File pathOf(Uri uri) {
        // A file URI gives its path directly, a document URI is mapped through DocPath, and any
        // other URI gives null.
        if ("file".equals(uri.getScheme())) return new File(uri.getPath());
        return DocumentsContract.isDocumentUri(this, uri) ? DocPath.document(uri.getAuthority(),
                DocumentsContract.getDocumentId(uri), Environment.getExternalStorageDirectory()) : null;
    }

    /** The PKG tool ships where an app's executables go, as lib&lt;name&gt;.so. */
    public PkgInstaller pkgInstaller() {
        // When the app has no native library folder, PkgInstaller receives a null tool file. Every
        // line the tool prints goes to the system log.
        String dir = getApplicationInfo().nativeLibraryDir;
        return new PkgInstaller(dir == null ? null : new File(dir, "libps4pkgtool.so"),
                line -> Log.i("Bloodborne", "pkg: " + line));
    }

    public void closed() {
        // Lifts the suppression set in openDialog.
        atlas.setSuppressed(false);
        refresh();
    }

    public boolean destroyed() {
        return destroyed;
    }

    public boolean nativeReady() {
        return game.ready();
    }

    public void installEnded(boolean stopped) {
        // When stopped is true the game is started again.
        if (stopped) play();
        refresh();
    }

    public void useGame(File dir) {
        set("game_dir", dir.getPath());
        toast("Game ready in " + dir + ".");
        refresh();
    }

    // --- The game -------------------------------------------------------------------------------

    public String setting(String name) {
        return settings.read().get(name);
    }

    public boolean set(String name, String value) {
        // Writes a single setting and returns whatever setAll reports.
        return settings.setAll(Collections.singletonMap(name, value));
    }

    public String gameDir() {
        return setting("game_dir");
    }

    public boolean gameRunning() {
        return game.running();
    }

    /** Starts the game with the environment that the parts prepare, off the UI thread. */
    void play() {
        // Checked on the UI thread, so a missing game gets a toast straight away and nothing is
        // queued.
        String dir = gameDir();
        if (dir == null || dir.isEmpty()) {
            toast("Install the game first (Install game).");
            return;
        }
        work.execute(() -> {
            List<String> env = new ArrayList<>();
            List<String> log = new ArrayList<>();
            // The online step runs first, and its message is what the toast shows unless the start
            // fails. The other steps then add their own environment entries to the same list.
            String message = online.prepareLaunch(env, base, log);
            atlas.prepareLaunch(env);
            online.syncCheatState(base);
            DriverManager.Driver driver = driver();
            // An installed driver passes its folder path to the game, and the phone's own driver
            // passes "system". The automatic choice adds nothing.
            if (driver != null) env.add("BB_GPU_DRIVER=" + driver.dir.getPath());
            else if (SYSTEM_DRIVER.equals(setting("gpu_driver"))) env.add("BB_GPU_DRIVER=" + SYSTEM_DRIVER);
            File root = new File(dir);
            // With mods on, the game starts from the folder that apply returns, built with the
            // overlay folder in the app's base folder.
            if (!"0".equals(setting("mods_enabled")))
                root = new File(manager().apply(root, new File(base, "overlay"), log::add));
            try {
                game.start(root, env);
            } catch (IOException e) {
                // A failed start replaces any online message, so the toast shows the start error.
                message = "The game could not start: " + e.getMessage();
            }
            // The collected lines are written to the system log only after the start has been
            // tried.
            for (String line : log) Log.i("Bloodborne", line);
            String shown = message;
            main.post(() -> {
                if (shown != null) toast(shown);
                refresh();
            });
        });
    }

    public void stopGame() {
        game.stop();
        // The refresh is posted, so stopGame can be called from any thread.
        main.post(this::refresh);
    }

    public void restart() {
        // play() queues its launch on the worker, so it begins after the stop call has returned.
        stopGame();
        play();
    }
}
