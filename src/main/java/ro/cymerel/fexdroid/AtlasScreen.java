package ro.cymerel.fexdroid;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.Presentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Owns the map's Android surfaces: the second-display Presentation (with an AtlasActivity
 * fallback for displays that refuse presentations) and the mini and full maps on the game
 * screen. State changes run on the main looper; loading runs on the jobs executor.
 */
final class AtlasScreen implements DisplayManager.DisplayListener
{
    static final String PREF_ENABLED = "atlas_enabled";
    static final String PREF_NPC = "atlas_npc";
    static final String PREF_PICKUPS = "atlas_pickups";
    static final String PREF_FOG = "atlas_fog";
    static final String PREF_DOOR_LOG = "atlas_door_log";
    static final String PREF_DISPLAY = "atlas_display";
    static final String PREF_MODE = "atlas_mode";
    static final String PREF_ALPHA = "atlas_float_alpha";
    static final String PREF_PRINT_SIZE = "atlas_print_size";

    static final String MODE_SCREEN = "screen2";
    static final String MODE_FLOAT = "float";
    static final String MODE_BOTH = "both";

    /** Mini map opacity ramp, percent. */
    static final int ALPHA_MIN = 20;
    /** Top of the ramp: fully opaque. */
    static final int ALPHA_MAX = 100;
    static final int ALPHA_DEFAULT = 50;
    static final int ALPHA_STEP = 5;

    /**
     * At 66 ms the mini redraws about 15 times per second at most, even when state changes on
     * every tick.
     */
    private static final long MINI_INTERVAL_MS = 66;
    /** How long after a launch our own window is treated as holding the top. */
    private static final long TOP_WINDOW_MS = 4000;
    /** How long a map window launch may stay in flight before it counts as failed. */
    private static final long LAUNCH_TIMEOUT_MS = 3500;
    /** Minimum gap between two map window launches. */
    private static final long LAUNCH_GUARD_MS = 1000;

    /**
     * Automatic pack updates never download on a metered connection; this records that the
     * person was told about the pending update.
     */
    static final String PREF_METERED_NOTICE = "atlas_update_notice";
    private static final int NET_NONE = 0;
    private static final int NET_METERED = 1;
    private static final int NET_FREE = 2;

    private final Activity activity;
    private final File base;
    private final SharedPreferences prefs;
    private final AtlasState state;
    private final AtlasNav nav;
    private final AtlasDoorLog doorLog;
    private final DisplayManager displays;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One daemon thread runs all loads in submission order and never keeps the process alive.
     * destroy() interrupts it with shutdownNow().
     */
    private final ExecutorService jobs = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Atlas-jobs");
        t.setDaemon(true);
        return t;
    });

    private AtlasPresentation presentation;
    private AtlasActivity atlasActivity; // fallback host when presentations are unavailable
    private AtlasView view, mini;
    /**
     * Written from the jobs thread in model() and read on the main looper.
     */
    private volatile AtlasModel model;
    private boolean modelLoading, destroyed;
    private Typeface titleFace, bodyFace;
    private Bitmap background, parchment, icons;
    private boolean artLoaded, artLoading;

    private boolean resumed;
    private boolean listening;
    private boolean gamePaused;
    private boolean suppressed, miniFed;
    private boolean ticking;

    private boolean fullOpen;
    private AtlasView full;
    private Runnable configListener;
    private Consumer<String> statusListener;
    private String statusText;
    private int statusToken;

    // Map pack download.
    private AtlasPack.Install install;
    interface UpdateListener { void progress(long done, long total, boolean unpacking);
        void finished(String error, boolean cancelled); }
    private final List<UpdateListener> updateListeners = new ArrayList<>();
    private long updateDone, updateTotal;
    private boolean updateUnpacking;
    private long lastPrefs;

    private BooleanSupplier mainHasTop;
    private Runnable topChanged;

    private BooleanSupplier gameRunning;

    AtlasScreen(Activity activity, File base)
    {
        this.activity = activity;
        this.base = base;
        prefs = activity.getSharedPreferences("bloodborne", Context.MODE_PRIVATE);
        state = new AtlasState(new File(base, "atlas.shm"));
        nav = new AtlasNav(base, prefs, main);
        doorLog = new AtlasDoorLog(base, jobs);
        // Any navigation change marks the mini dirty, so it redraws on the next tick even when the
        // player has not moved.
        nav.setListener(() -> {
            miniDirty = true;
            if (view != null)
                view.invalidate();
            if (mini != null)
                mini.invalidate();
            if (full != null && fullOpen)
                full.invalidate();
        });
        displays = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        // getIdentifier() returns 0 when the font is absent, and getFont() then throws, so the
        // serif default is used.
        try {
            titleFace = activity.getResources().getFont(
                    activity.getResources().getIdentifier("im_fell_english", "font",
                            activity.getPackageName()));
        } catch (Exception e) {
            titleFace = Typeface.SERIF;
        }
        // The cached mode flags must be valid before the first sync().
        updateModes();
    }

    // ------------------------------------------------------------------ config (from the menu)

    boolean enabled()
    {
        return prefs.getBoolean(PREF_ENABLED, false);
    }

    boolean installed()
    {
        return AtlasPack.installed(base);
    }

    /** The one question the whole atlas asks: is there anything to draw right now. */
    private boolean wanted()
    {
        return enabled() && installed();
    }

    void setEnabled(boolean on)
    {
        prefs.edit().putBoolean(PREF_ENABLED, on).apply();
        notifyConfig();
    }

    /**
     * The mode that is actually in effect. Without a second display it is the float; a second
     * screen that failed for the current display setup also falls back to the float, while the
     * saved preference is left alone.
     */
    String mode()
    {
        if (secondDisplay() == null) // no screen to promise
            return MODE_FLOAT;
        String saved = savedMode();
        if (MODE_FLOAT.equals(saved))
            return saved;
        return screenFailed() ? MODE_FLOAT : saved;
    }

    /**
     * A failure only holds for the display setup that caused it, so it is keyed by the main
     * display, the candidate's key and its flags, and is ignored as soon as any of them changes.
     */
    private String pairKey()
    {
        Display d = secondDisplay();
        if (d == null)
            return null;
        // The key joins the main display id, displayKey() and the flags in hex. For example, main
        // id 0, key "Name|3" and flags 2 give "0/Name|3/0x2".
        return mainDisplayId() + "/" + displayKey(d) + "/0x" + Integer.toHexString(d.getFlags());
    }

    private boolean screenFailed()
    {
        // With no second display, pairKey() is null, so no failure applies.
        return failureKey != null && failureKey.equals(pairKey());
    }

    private String failureKey, failureReason;

    private void failScreen(String reason)
    {
        // The key is taken at the time of failure; any later change of display setup makes
        // screenFailed() false again.
        failureKey = pairKey();
        failureReason = reason;
        Log.w("Bloodborne", "atlas second screen: " + reason);
        // Re-evaluate so the fallback is shown without waiting for the next settings change.
        main.post(this::displaysChanged);
    }

    private void clearFailure()
    {
        failureKey = failureReason = null;
    }

    String savedMode()
    {
        // Anything unknown becomes the default for the current display setup.
        String m = prefs.getString(PREF_MODE, null);
        if (!MODE_SCREEN.equals(m) && !MODE_FLOAT.equals(m) && !MODE_BOTH.equals(m))
            m = secondDisplay() != null ? MODE_SCREEN : MODE_FLOAT;
        return m;
    }

    void setMode(String mode)
    {
        prefs.edit().putString(PREF_MODE, mode).apply();
        // A deliberate choice is a retry: the next show() tries the second screen again.
        clearFailure();
        displaysChanged();
    }

    // Mode is decoded once, here, rather than on every tick; every change of it goes through
    // displaysChanged().
    private boolean screenModeOn, floatModeOn;

    private void updateModes()
    {
        String m = mode();
        screenModeOn = m.equals(MODE_SCREEN) || m.equals(MODE_BOTH);
        floatModeOn = m.equals(MODE_FLOAT) || m.equals(MODE_BOTH);
    }

    private boolean screenMode()
    {
        return screenModeOn;
    }

    private boolean floatMode()
    {
        return floatModeOn;
    }

    // ------------------------------------------------------------------ float mode (the mini map)

    boolean floatOn()
    {
        return enabled() && floatMode();
    }

    int floatAlpha()
    {
        // Out-of-range values are clamped to 20..100 and then rounded to the nearest 5 from 20.
        // For example, 47 becomes 20 + round(5.4) * 5 = 45, and 48 becomes 50.
        int a = Math.max(ALPHA_MIN, Math.min(ALPHA_MAX, prefs.getInt(PREF_ALPHA, ALPHA_DEFAULT)));
        // Snap to the 5% ramp.
        return ALPHA_MIN + Math.round((a - ALPHA_MIN) / (float) ALPHA_STEP) * ALPHA_STEP;
    }

    void setFloatAlpha(int alpha)
    {
        // Only the clamped value is stored; snapping happens when it is read.
        prefs.edit().putInt(PREF_ALPHA, Math.max(ALPHA_MIN, Math.min(ALPHA_MAX, alpha))).apply();
        applyFloat();
    }

    private void applyFloat()
    {
        if (mini != null)
            mini.setAlpha(floatAlpha() / 100f);
    }

    /** One listener for the surface that shows the map options. */
    void setConfigListener(Runnable listener)
    {
        configListener = listener;
    }

    private void notifyConfig()
    {
        Runnable l = configListener;
        if (l != null)
            l.run();
    }

    // ------------------------------------------------------------------ pause / suppression

    /** The game is paused; the mini must not float over it. */
    void setGamePaused(boolean paused)
    {
        if (gamePaused == paused)
            return;
        gamePaused = paused;
        if (mini != null)
            mini.setFootAnimation(!paused);
        if (full != null)
            full.setFootAnimation(!paused);
        updateMini();
    }

    /** Something on our own screen covers the game; hide the mini beneath it. */
    void setSuppressed(boolean on)
    {
        if (suppressed == on)
            return;
        suppressed = on;
        updateMini();
    }

    // ------------------------------------------------------------------ the rest of the config

    boolean pickups()
    {
        return prefs.getBoolean(PREF_PICKUPS, true);
    }

    String npcMode()
    {
        String m = prefs.getString(PREF_NPC, "all");
        // Any other stored value reads as "all".
        return m.equals("new") || m.equals("hidden") ? m : "all";
    }

    boolean fog()
    {
        return prefs.getBoolean(PREF_FOG, false);
    }

    void setOption(String key, boolean value)
    {
        prefs.edit().putBoolean(key, value).apply();
        applyOptions();
    }

    void setNpcMode(String mode)
    {
        prefs.edit().putString(PREF_NPC, mode).apply();
        applyOptions();
    }

    /** Drawn print size: 0 small, 1 medium, 2 large. */
    int printSize()
    {
        // Out-of-range stored values are clamped, so a caller always gets 0, 1 or 2.
        return Math.max(0, Math.min(2, prefs.getInt(PREF_PRINT_SIZE, 1)));
    }

    void setPrintSize(int size)
    {
        prefs.edit().putInt(PREF_PRINT_SIZE, Math.max(0, Math.min(2, size))).apply();
        applyPrintSize();
    }

    private void applyPrintSize()
    {
        if (view != null)
            view.setPrintSize(printSize());
        if (mini != null)
            mini.setPrintSize(printSize());
        if (full != null)
            full.setPrintSize(printSize());
    }

    private void applyOptions()
    {
        if (view != null)
            view.setOptions(pickups(), npcMode(), fog());
        if (mini != null)
            mini.setOptions(pickups(), npcMode(), fog());
        if (full != null)
            full.setOptions(pickups(), npcMode(), fog());
    }

    File base()
    {
        return base;
    }

    AtlasNav nav()
    {
        return nav;
    }

    // ------------------------------------------------------------------ door/transition logger

    boolean doorLog()
    {
        return prefs.getBoolean(PREF_DOOR_LOG, false);
    }

    void setDoorLog(boolean on)
    {
        prefs.edit().putBoolean(PREF_DOOR_LOG, on).apply();
        doorLog.reset(); // baseline fresh at the current area, nothing carried across toggles
    }

    /**
     * True once the pack carries navigation flags the running game wasn't asked for; those need
     * the game restarted.
     */
    boolean flagsStale()
    {
        AtlasModel m = model;
        // A game launched without the atlas, or a pack without navigation flags, is never stale.
        if (m == null || !launchedWithAtlas || m.navFlagIds.isEmpty())
            return false;
        for (int f : m.navFlagIds)
            if (!requestedFlags.contains(f))
                return true;
        return false;
    }

    // ------------------------------------------------------------------ displays

    /** The main display this process is showing on (so the map window can target anything else). */
    private Display mainDisplay()
    {
        Display d = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            // getDisplay() can throw instead of returning null; fall back below.
            try
            {
                d = activity.getDisplay();
            }
            catch (RuntimeException ignored)
            {
            }
        }
        if (d == null)
        {
            try
            {
                d = activity.getWindowManager().getDefaultDisplay();
            }
            catch (RuntimeException ignored)
            {
            }
        }
        return d;
    }

    private int mainDisplayId()
    {
        Display d = mainDisplay();
        // When neither lookup works, the default display id stands in as the main display.
        return d != null ? d.getDisplayId() : Display.DEFAULT_DISPLAY;
    }

    /** A display's saved identity: its name and its numeric id. */
    static String displayKey(Display display)
    {
        return display.getName() + "|" + display.getDisplayId();
    }

    /** All displays we could draw the map on (every valid, non-private one besides our own). */
    List<Display> secondDisplays()
    {
        ArrayList<Display> out = new ArrayList<>();
        if (displays == null)
            return out;
        int main = mainDisplayId();
        for (Display d : displays.getDisplays())
            // Private displays cannot host the map.
            if (d.getDisplayId() != main && d.isValid() && (d.getFlags() & Display.FLAG_PRIVATE) == 0)
            {
                // Displays first seen here, not through onDisplayAdded, are also numbered, in the
                // order getDisplays() returns them.
                if (!addedOrder.containsKey(d.getDisplayId()))
                    addedOrder.put(d.getDisplayId(), ++addedCounter);
                out.add(d);
            }
        return out;
    }

    /**
     * Where the map goes: the saved display by its full key, then by its name alone (the numeric
     * id can change when a display reconnects), otherwise the most recently added presentation
     * display, otherwise the first candidate.
     */
    Display secondDisplay()
    {
        List<Display> ds = secondDisplays();
        if (ds.isEmpty())
            return null;
        String named = prefs.getString(PREF_DISPLAY, null);
        if (named != null)
        {
            for (Display d : ds)
                if (named.equals(displayKey(d)))
                    return d;
            String legacy = named;
            // The split is at the last '|', so a name that itself contains '|' survives. A value
            // with no '|' at all is compared as a whole name.
            int sep = named.lastIndexOf('|');
            if (sep > 0)
                legacy = named.substring(0, sep);
            for (Display d : ds)
                if (legacy.equals(d.getName()))
                    return d;
        }
        Display newest = null;
        int newestOrder = -1;
        for (Display d : ds)
        {
            Integer order = addedOrder.get(d.getDisplayId());
            // Only presentation displays compete to be the newest; if none has an order, the first
            // candidate is used.
            if ((d.getFlags() & Display.FLAG_PRESENTATION) != 0 && order != null && order > newestOrder)
            {
                newestOrder = order;
                newest = d;
            }
        }
        return newest != null ? newest : ds.get(0);
    }

    void setDisplay(Display display)
    {
        prefs.edit().putString(PREF_DISPLAY, displayKey(display)).apply();
        clearFailure();
        displaysChanged();
    }

    void displaysChanged()
    {
        // The cached mode flags are refreshed before sync(), which reads them. The panel is
        // notified last so it sees the converged state.
        updateModes();
        sync();
        notifyConfig();
    }

    /** A short text for the options panel saying where the map is shown. */
    String describe()
    {
        StringBuilder sb = new StringBuilder();
        if (screenMode())
        {
            Display d = secondDisplay();
            sb.append(d == null ? "No second display connected."
                    : "Second display: " + d.getName() + " (id " + d.getDisplayId()
                    + (presentation == null && atlasActivity == null ? "" : ", showing the map") + ")");
        }
        if (floatMode())
        {
            sb.append(sb.length() > 0 ? "\n" : "");
            sb.append("Mini map on the game screen (shown once the game is in a mapped place).");
        }
        // The failure is described only when the saved choice still asks for the second screen.
        if (screenFailed() && !MODE_FLOAT.equals(savedMode()))
        {
            sb.append(sb.length() > 0 ? "\n" : "");
            sb.append("The other screen can't show the map: ");
            sb.append(failureReason);
            sb.append(". The mini map is shown instead.");
        }
        return sb.toString();
    }

    // Launches that have not finished yet; a second launch while one is in flight would open two
    // map windows.
    private int pendingDisplay = -1;
    private long pendingSince;
    private int pendingWant = -1;
    // Second displays in arrival order, used to pick the newest one.
    private int addedCounter;
    private final java.util.Map<Integer, Integer> addedOrder = new java.util.HashMap<>();
    private long lastFocusRequest;
    private long launchUntil;
    private boolean windowCheckPosted;
    private boolean fallbackTried;

    private long lastMainCheck;
    private int lastMainId = -2;

    private long lastLaunch;
    private boolean retryPosted;
    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            // The tick chain ends itself by clearing ticking, which lets ensureTick() start
            // exactly one new chain later.
            if (!needTick())
            {
                ticking = false;
                return;
            }
            long now = SystemClock.uptimeMillis();
            boolean fresh = state.poll();
            // state.poll() always runs; nav and the door log follow it only while the atlas is
            // wanted.
            if (wanted())
            {
                if (model != null)
                    nav.useModel(model);
                nav.onState(state);
                if (doorLog())
                    doorLog.poll(model, state, nav.playerArea());
            }
            // secondUp() guarantees view is not null here.
            if (fresh && secondUp())
                view.onState();
            if (fresh && fullOpen && full != null)
                full.onState();

            // The main display can change without a display callback; check twice a second.
            if (now - lastMainCheck > 500)
            {
                lastMainCheck = now;
                int nowId = mainDisplayId();
                // -2 means the id has not been read yet. The first read only records it; later
                // differences trigger displaysChanged().
                if (lastMainId != -2 && nowId != lastMainId)
                {
                    lastMainId = nowId;
                    displaysChanged();
                }
                else
                    lastMainId = nowId;
            }

            // The mini follows state at a lower rate (see driveMini).
            if (mini != null && resumed && wanted() && floatMode() && !fullOpen)
                driveMini(now);

            // Options have no change callback; polling once a second applies them live.
            if (now - lastPrefs > 1000)
            {
                lastPrefs = now;
                applyOptions();
                applyFloat();
            }

            // A tick about every 33 ms is roughly 30 per second. The mini redraws at most every
            // other tick (MINI_INTERVAL_MS).
            main.postDelayed(this, 33);
        }
    };

    // ------------------------------------------------------------------ lifecycle

    boolean launchedWithAtlas()
    {
        return launchedWithAtlas;
    }

    void resume()
    {
        resumed = true;
        if (!listening && displays != null)
        {
            // Listener callbacks arrive on the main handler. The flag prevents a second
            // registration.
            displays.registerDisplayListener(this, main);
            listening = true;
        }
        displaysChanged();
    }

    void stop()
    {
        resumed = false;
        if (listening)
        {
            displays.unregisterDisplayListener(this);
            listening = false;
        }
        // With resumed false, sync() hides any map window and the mini.
        sync();
    }

    void destroy()
    {
        // This is set first, so posted callbacks and loads that finish later return without
        // touching views. sync() then hides everything before the state is closed.
        destroyed = true;
        cancelUpdate();
        nav.destroy();
        sync();
        state.close();
        jobs.shutdownNow();
        main.removeCallbacks(tick);
        ticking = false;
    }

    /** Config changed on another surface - converge everything. */
    void refresh()
    {
        sync();
        notifyConfig();
    }

    /** The installed pack changed: drop every in-memory copy so the next build reloads it. */
    void packChanged()
    {
        model = null;
        modelLoading = false;
        artLoaded = false;
        nav.setModel(null);
        if (presentation != null)
            hide();
        if (atlasActivity != null)
            hide();
        if (mini != null)
            mini.setModel(null, null);
        if (full != null)
            full.setModel(null, null);
        sync();
    }

    // ------------------------------------------------------------------ presentation

    private void sync()
    {
        // "Wanted" decides whether the map exists at all; "mode" only chooses where it goes.
        if (!destroyed && resumed && wanted())
        {
            // Drop a host that is no longer on the display the map should be on.
            if (presentation != null || atlasActivity != null)
            {
                // A presentation reports its own display. For the activity, the display is read
                // from its window manager, and that read may fail and give null, which also drops
                // the host.
                Display current = presentation != null
                        ? presentation.getDisplay() : displayOf(atlasActivity);
                Display want = secondDisplay();
                if (!screenMode() || want == null || current == null || !current.isValid()
                        || current.getDisplayId() != want.getDisplayId())
                    hide();
            }
            // Once a host was dropped above, show() launches a new one on the wanted display in
            // the same pass.
            if (screenMode())
                show();
            else
                hide();
            if (mini != null && floatMode())
                ensureData(mini);
            if (full != null && fullOpen)
                ensureData(full);
            ensureTick();
        }
        else
            hide();
        // These run in both branches, so stopping, destroying or disabling hides the mini as well.
        applyFloat();
        updateMini();
    }

    @Override
    public void onDisplayAdded(int displayId)
    {
        // Work is posted, so each display event runs after the callback returns, in order with
        // other main-looper work.
        main.post(() ->
        {
            addedOrder.put(displayId, ++addedCounter);
            clearFailure(); // a (re)connect is an invitation to try again
            displaysChanged();
        });
    }

    @Override
    public void onDisplayChanged(int displayId)
    {
        main.post(() ->
        {
            if (presentation != null && presentation.getDisplay() != null
                    && presentation.getDisplay().getDisplayId() == displayId)
                presentation.refreshMode();
            AtlasActivity a = atlasActivity;
            Display d = displayOf(a);
            if (a != null && d != null && d.getDisplayId() == displayId)
                a.refreshMode();
            displaysChanged();
        });
    }

    @Override
    public void onDisplayRemoved(int displayId)
    {
        main.post(() ->
        {
            addedOrder.remove(displayId);
            clearFailure();

            Display target = displayOf(atlasActivity);
            if ((presentation != null && presentation.getDisplay() != null
                    && presentation.getDisplay().getDisplayId() == displayId)
                    || (target != null && target.getDisplayId() == displayId))
                hide();
            displaysChanged();
        });
    }

    private void hide()
    {
        // Both fields are cleared before dismiss() and finishAndRemoveTask() run. The dismiss
        // listener (presentation == p) and detached() (atlasActivity == a) then do nothing for a
        // host that is already gone.
        AtlasPresentation p = presentation;
        presentation = null;
        view = null;
        AtlasActivity a = atlasActivity;
        atlasActivity = null;
        if (p != null)
            try
            {
                p.dismiss();
            }
            catch (Exception ignored)
            {
            }
        if (a != null)
            try
            {
                a.finishAndRemoveTask();
            }
            catch (RuntimeException ignored)
            {
            }
    }

    private static Display displayOf(AtlasActivity a)
    {
        if (a == null)
            return null;
        try
        {
            // An activity's default display is the display it is showing on.
            return a.getWindowManager().getDefaultDisplay();
        }
        catch (RuntimeException e)
        {
            return null;
        }
    }

    private void show()
    {
        if (presentation != null || atlasActivity != null)
            return;
        Display d = secondDisplay();
        if (d == null)
            return;

        // A presentation display gets a Presentation first; a refusal falls through to the
        // activity route, with its reason kept.
        String presentationFailure = null;
        // A display without FLAG_PRESENTATION goes straight to the activity route.
        if ((d.getFlags() & Display.FLAG_PRESENTATION) != 0)
        {
            AtlasPresentation p = new AtlasPresentation(activity, d, this);
            boolean shown = false;
            try
            {
                // Presentation.show() throws a RuntimeException
                // (WindowManager.InvalidDisplayException) when the display cannot host it. That is
                // caught so the activity route can still be tried.
                p.show();
                shown = true;
            }
            catch (RuntimeException e)
            {
                presentationFailure = "a presentation was refused (" + e.getMessage() + ")";
                Log.w("Bloodborne", "atlas presentation: " + e
                        + " (display " + d.getName() + " flags 0x"
                        + Integer.toHexString(d.getFlags()) + ")");
            }
            if (shown)
            {
                presentation = p;
                // Only this presentation may clear the fields; a dismiss arriving after hide() or
                // after a newer show() leaves them alone.
                presentation.setOnDismissListener(ignored ->
                {
                    if (presentation == p)
                    {
                        presentation = null;
                        view = null;
                    }
                });
                ensureTick();
                return;
            }
        }

        showActivity(d, presentationFailure);
    }

    /**
     * Launches AtlasActivity on the given display. A launch that fails, or does not arrive in
     * time, is reported through {@link #failScreen(String)} together with any earlier
     * presentation failure.
     */
    private void showActivity(Display d, String presentationFailure)
    {
        long now = SystemClock.uptimeMillis();
        // pendingDisplay >= 0 means a launch is in flight; -1 means none. pendingWant keeps the
        // launch target after pendingDisplay is cleared, for attach().
        if (pendingDisplay >= 0 && now - pendingSince < LAUNCH_TIMEOUT_MS)
            return; // a launch is still in flight; it will arrive or time out

        // Hard rate limit: a launch outliving the timeout looks like one that never launched, and
        // every sync() in between would otherwise open another map window.
        if (now - lastLaunch < LAUNCH_GUARD_MS)
        {
            if (!retryPosted)
            {
                retryPosted = true;
                main.postDelayed(() ->
                {
                    retryPosted = false;
                    sync();
                }, LAUNCH_GUARD_MS + 20 - (now - lastLaunch));
            }
            return;
        }
        lastLaunch = now;

        pendingDisplay = d.getDisplayId();
        pendingWant = d.getDisplayId();
        pendingSince = now;
        // fallbackTried is reset per launch, so atlasGotTop() relaunches the game at most once for
        // each map window launch.
        fallbackTried = false;
        // This static is set before the launch so the new AtlasActivity instance can reach this
        // screen.
        AtlasActivity.owner = this;
        Intent i = new Intent(activity, AtlasActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);

        ActivityOptions opts = ActivityOptions.makeBasic();
        opts.setLaunchDisplayId(d.getDisplayId());

        // Our own window counts as holding the top while the launch lands.
        launchUntil = now + TOP_WINDOW_MS;
        try
        {
            activity.startActivity(i, opts.toBundle());
        }
        catch (RuntimeException e)
        {
            pendingDisplay = -1;
            launchUntil = 0;
            failScreen((presentationFailure != null ? presentationFailure + "; " : "")
                    + "the map window could not start on " + d.getName() + ": " + e.getMessage());
            return;
        }

        // A launch that never reaches attach() counts as failed.
        main.postDelayed(() ->
        {
            // pendingSince identifies the launch. A newer launch replaces it, so this timer then
            // returns early, and so it does when attach() has already cleared pendingDisplay.
            if (destroyed || pendingDisplay < 0 || pendingSince != now)
                return;
            pendingDisplay = -1;
            if (atlasActivity == null)
                failScreen((presentationFailure != null ? presentationFailure + "; " : "")
                        + "Android did not open the map window on " + d.getName());
        }, LAUNCH_TIMEOUT_MS + 100);
    }

    /** Called from AtlasActivity; accepts exactly the display we launched onto. */
    boolean attach(AtlasActivity a)
    {
        Display actual = displayOf(a);
        Display target = secondDisplay();
        int wanted = pendingWant;

        // This launch is accounted for whether it was accepted or not.
        pendingDisplay = -1;

        if (destroyed || !resumed || !wanted() || !screenMode() || target == null
                || actual == null || atlasActivity != null)
            return false;

        if (actual.getDisplayId() == mainDisplayId())
        {
            failScreen("the system opened the map on the game's screen instead");
            return false;
        }

        // If the launch went to the current target and landed elsewhere, that is a failure for
        // this display setup. If the target moved since the launch, only a new sync() is needed.
        if (actual.getDisplayId() != target.getDisplayId())
        {
            if (wanted == target.getDisplayId())
                failScreen("the system opened the map on " + actual.getName() + " instead of "
                        + target.getName());
            else
                // The target changed after this launch; throw the stray away and try again.
                main.post(this::sync);
            return false;
        }

        atlasActivity = a;
        return true;
    }

    void detached(AtlasActivity a)
    {
        if (atlasActivity == a)
        {
            atlasActivity = null;
            view = null;
        }
    }

    // ------------------------------------------------------------------ visibility

    /**
     * AtlasActivity took the top: move the game's task back to the front, and if the game still
     * lacks the top shortly after, relaunch it once onto the main display.
     */
    void atlasGotTop()
    {
        // Once the map window has reported the top, the launch grace period is over.
        launchUntil = 0;
        long now = SystemClock.uptimeMillis();
        // Calls within 400 ms of the last accepted one are ignored, so bursts of top-resumed
        // changes cause one reorder.
        if (now - lastFocusRequest < 400)
            return;
        lastFocusRequest = now;
        main.post(() ->
        {
            if (destroyed)
                return;

            try
            {
                ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                am.moveTaskToFront(activity.getTaskId(), 0);
            }
            catch (RuntimeException e)
            {
                Log.w("Bloodborne", "atlas: moveTaskToFront: " + e);
            }

            // If the game still lacks the top 700 ms after moveTaskToFront, it is reordered to the
            // front on the main display. This never happens without a mainHasTop hook, or when no
            // map window is attached.
            main.postDelayed(() ->
            {
                if (destroyed || mainHasTop == null || mainHasTop.getAsBoolean()
                        || fallbackTried || atlasActivity == null)
                    return;
                fallbackTried = true;
                try
                {
                    Intent reorder = new Intent(activity, activity.getClass())
                            .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    ActivityOptions reorderOptions = ActivityOptions.makeBasic();
                    reorderOptions.setLaunchDisplayId(mainDisplayId());
                    activity.startActivity(reorder, reorderOptions.toBundle());
                }
                catch (RuntimeException e)
                {
                    Log.w("Bloodborne", "atlas: reorder to front: " + e);
                }
            }, 700);
        });
    }

    void atlasLostTop()
    {
        if (topChanged != null)
            main.post(topChanged);
    }

    /** Whether the map window holds the top, or a launch of it is still within its grace period. */
    boolean ownWindowHasTop()
    {
        if (AtlasActivity.topResumed)
            return true;
        // launchUntil is 0 when no launch is pending, which makes remain negative.
        long remain = launchUntil - SystemClock.uptimeMillis();
        if (remain <= 0)
            return false;
        // Nothing else may report a change when the grace period runs out, so schedule one.
        if (!windowCheckPosted)
        {
            // At most one check is queued; it runs 50 ms after the grace period ends, so
            // topChanged sees ownWindowHasTop() already false.
            windowCheckPosted = true;
            main.postDelayed(() ->
            {
                windowCheckPosted = false;
                if (topChanged != null)
                    topChanged.run();
            }, remain + 50);
        }
        return true;
    }

    void setTopHooks(BooleanSupplier mainHasTop, Runnable topChanged)
    {
        this.mainHasTop = mainHasTop;
        this.topChanged = topChanged;
    }

    AtlasView makeView(Context ctx)
    {
        // Before the art loads, bodyFace is null and sans serif is used; giveArt() supplies the
        // pack font later.
        view = new AtlasView(ctx, jobs, titleFace, bodyFace != null ? bodyFace : Typeface.SANS_SERIF);
        view.setState(state);
        view.setNav(nav);
        view.setPrintSize(printSize());
        view.setOptions(pickups(), npcMode(), fog());
        view.setBanner(statusText);
        ensureData(view);
        return view;
    }

    /** The floating mini map. It is created hidden; updateMini() decides when it shows. */
    AtlasView createMini(Context ctx)
    {
        mini = new AtlasView(ctx, jobs, titleFace, bodyFace != null ? bodyFace : Typeface.SANS_SERIF, true);
        mini.setState(state);
        mini.setNav(nav);
        mini.setPrintSize(printSize());
        mini.setOptions(pickups(), npcMode(), fog());
        // One hardware layer for the whole mini, since its alpha is applied as a whole.
        mini.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mini.setAlpha(floatAlpha() / 100f);
        // The mini starts GONE and only updateMini() makes it visible.
        mini.setVisibility(View.GONE);
        return mini;
    }

    /** The full-screen map over the game screen, hidden until setFullOpen(true). */
    AtlasView createFull(Context ctx)
    {
        full = new AtlasView(ctx, jobs, titleFace, bodyFace != null ? bodyFace : Typeface.SANS_SERIF, false);
        full.setState(state);
        full.setNav(nav);
        full.setPrintSize(printSize());
        full.setOptions(pickups(), npcMode(), fog());
        full.setBanner(statusText);
        full.setFootAnimation(!gamePaused);
        full.setVisibility(View.GONE);
        return full;
    }

    boolean fullOpen()
    {
        return fullOpen;
    }

    void setFullOpen(boolean open)
    {
        // Closing is always allowed; opening needs the full view and a live, wanted atlas.
        if (full == null || fullOpen == open)
            return;
        // Opening is refused once the atlas is gone.
        if (open && (destroyed || !resumed || !wanted()))
            return;
        fullOpen = open;
        if (open)
        {
            ensureData(full);
            full.setVisibility(View.VISIBLE);
            full.resetView();
            full.requestApplyInsets();
            // Open the full map with data first, then reset its view and apply insets, then make
            // sure the tick runs.
            ensureTick(); // in case no map window exists to own the poll
        }
        else
        {
            full.setVisibility(View.GONE);
            // The mini catches up on the next tick with whatever it missed.
            miniDirty = true;
        }
        updateMini();
    }

    /** Feed whatever we already hold; otherwise start one asynchronous load. */
    private void ensureData(AtlasView target)
    {
        if (model != null)
        {
            // The model is compared by identity, so a view that already holds this model is not
            // reset.
            if (target.model() != model)
                target.setModel(model, model.error);
        }
        else
            loadModel();
        if (artLoaded)
        {
            if (!target.artSet())
                giveArt(target);
        }
        else
            loadArt();
    }

    private void giveArt(AtlasView target)
    {
        target.setBodyFace(bodyFace);
        target.setArt(background, parchment, icons);
    }

    private void loadModel()
    {
        // At most one model load is queued at a time; packChanged() clears the guard so the next
        // build can start another.
        if (modelLoading)
            return;
        modelLoading = true;
        jobs.execute(() ->
        {
            AtlasModel m = model();
            main.post(() ->
            {
                modelLoading = false;
                if (destroyed)
                    return;
                nav.setModel(m);
                if (view != null)
                    view.setModel(m, m.error);
                if (mini != null)
                    mini.setModel(m, m.error);
                if (full != null)
                    full.setModel(m, m.error);
            });
        });
    }

    /**
     * This is synchronized so the jobs thread and prepareLaunch() load the pack at most once
     * between resets. The result is never null, since a failed load still returns a model that
     * carries its error.
     */
    synchronized AtlasModel model()
    {
        if (model == null)
        {
            // A broken/missing pack is still a model: one that carries the error.
            model = AtlasModel.load(AtlasPack.dir(base));
        }
        return model;
    }

    private void loadArt()
    {
        // There is one art load at a time. Missing or undecodable files give null bitmaps, and art
        // still counts as loaded, so nothing is retried until the pack changes.
        if (artLoading)
            return;
        artLoading = true;
        jobs.execute(() ->
        {
            File dir = new File(AtlasPack.dir(base), "art");
            Bitmap bg = decode(new File(dir, "background.png"));
            Bitmap paper = decode(new File(dir, "parchment.png"));
            Bitmap icon = decode(new File(dir, "icons.png"));
            File f = new File(dir, "fallback.ttf");
            Typeface face = null;
            if (f.isFile())
                try
                {
                    face = Typeface.createFromFile(f);
                }
                catch (RuntimeException e)
                {
                    Log.w("Bloodborne", "atlas font: " + e);
                }
            final Typeface loadedFace = face;
            main.post(() ->
            {
                artLoading = false;
                if (destroyed)
                    return;
                background = bg;
                parchment = paper;
                icons = icon;
                if (loadedFace != null)
                    bodyFace = loadedFace;
                artLoaded = true;
                if (view != null)
                    giveArt(view);
                if (mini != null)
                    giveArt(mini);
                if (full != null)
                    giveArt(full);
            });
        });
    }

    private static Bitmap decode(File f)
    {
        try
        {
            return f.isFile() ? BitmapFactory.decodeFile(f.getPath()) : null;
        }
        catch (Throwable t)
        {
            Log.w("Bloodborne", "atlas art " + f.getName() + ": " + t);
            return null;
        }
    }

    // ------------------------------------------------------------------ the tick

    private boolean needTick()
    {
        // && binds tighter than ||. A tick is needed for a second window, for a resumed, wanted
        // float mini, or for an open full map.
        return !destroyed && (secondUp() || mini != null && resumed && wanted() && floatMode()
                || fullOpen && resumed && wanted());
    }

    /** Whether a SECOND map window (not the mini) currently exists. */
    private boolean secondUp()
    {
        return (presentation != null || atlasActivity != null) && view != null;
    }

    private void ensureTick()
    {
        if (!ticking && needTick())
        {
            ticking = true;
            main.post(tick);
        }
    }

    private long lastMini;
    private boolean miniDirty;
    private boolean lastMapped;
    private float lastX, lastY, lastZ, lastYaw;
    private int lastBlock, lastFlags, lastNav;
    private boolean lastValid;
    private boolean everValid;

    private void driveMini(long now)
    {
        boolean valid = state.mapped && state.valid;
        if (valid)
            everValid = true;
        if (miniChanged())
            miniDirty = true;
        // With continuous movement and a 33 ms tick this redraws on every second tick. Changes in
        // between stay in miniDirty, so the last position is always drawn.
        if (miniDirty && now - lastMini >= MINI_INTERVAL_MS)
        {
            lastMini = now;
            miniDirty = false;
            lastMapped = state.mapped;
            lastValid = state.valid;
            lastX = state.x;
            lastY = state.y;
            lastZ = state.z;
            lastYaw = state.yaw;
            lastBlock = state.block;
            lastFlags = state.flagsVersion;
            lastNav = nav.version;
            mini.onState();
            if (valid)
                miniFed = true;
        }
        updateMini();
    }

    private boolean miniChanged()
    {
        // Movements up to 0.1 on an axis and yaw changes up to 0.01 are not treated as changes;
        // version counters and flags compare exactly.
        return nav.version != lastNav || state.mapped != lastMapped || state.valid != lastValid
                || state.block != lastBlock || state.flagsVersion != lastFlags
                || Math.abs(state.x - lastX) > 0.1f || Math.abs(state.y - lastY) > 0.1f
                || Math.abs(state.z - lastZ) > 0.1f || Math.abs(state.yaw - lastYaw) > 0.01f;
    }

    /**
     * The mini appears once the player has been valid and the mini has been fed a frame.
     */
    private void updateMini()
    {
        if (mini == null)
            return;
        // The full map takes the screen: the mini stays GONE under it.
        boolean show = !destroyed && resumed && wanted() && floatMode() && !gamePaused
                && !suppressed && everValid && miniFed && !fullOpen;
        int v = show ? View.VISIBLE : View.GONE;
        if (mini.getVisibility() != v)
        {
            mini.setVisibility(v);
        }
    }

    // ------------------------------------------------------------------ launch wiring

    private int lastGen;
    private Set<Integer> requestedFlags = new HashSet<>();
    private boolean launchedWithAtlas;

    private static final class FlagRequest
    {
        final int gen;
        final List<Integer> ids;
        final Set<Integer> requested;

        FlagRequest(int gen, List<Integer> ids)
        {
            this.gen = gen;
            this.ids = ids;
            requested = new HashSet<>(ids);
        }
    }

    /**
     * This is synchronized because it runs from prepareLaunch() and from the jobs thread in
     * reloadPack(); lastGen has to stay strictly increasing across both.
     */
    private synchronized FlagRequest writeRequest(AtlasModel model, File file) throws IOException
    {
        // The generation is based on whole seconds since the epoch. Two requests within the same
        // second get t and t+1, so the reader of the flags file always sees a newer gen.
        int gen = (int) (System.currentTimeMillis() / 1000);
        if (gen <= lastGen)
            gen = lastGen + 1; // a second request can happen inside the same second
        lastGen = gen;

        // Feature flags come first and navigation flags follow; the LinkedHashSet drops duplicates
        // while keeping that order.
        java.util.LinkedHashSet<Integer> ids = new java.util.LinkedHashSet<>(model.features.flagIds);
        ids.addAll(model.navFlagIds);
        // req.ids is what was actually written to the file after AtlasState.limited(), and
        // requestedFlags is built from that same list. So flagsStale() compares against what the
        // game was asked for, not against the whole model.
        FlagRequest req = new FlagRequest(gen, AtlasState.limited(ids));
        AtlasState.writeFlags(file, gen, req.ids);
        return req;
    }

    private void applyRequest(FlagRequest req, boolean rebaseline)
    {
        requestedFlags = req.requested;
        doorLog.reset();
        if (rebaseline)
        {
            // After a reload the game keeps running with its old segment, so the request is
            // applied live. A fresh launch uses expect() instead.
            state.expectLive(req.gen, new ArrayList<>(req.ids));
            return;
        }
        state.expect(req.gen, new ArrayList<>(req.ids));
    }

    /** Which flags the launching game needs, and where its shared segment will appear. */
    void prepareLaunch(List<String> launchOpts)
    {
        // This is cleared before anything can fail, so a launch whose request could not be written
        // never counts as launched with the atlas.
        launchedWithAtlas = false;
        main.post(() ->
        {
            // Forget the previous launch's segment and mini state.
            state.reset();
            everValid = false;
            miniFed = false;
            miniDirty = false;
            lastMapped = true;
            updateMini();
        });
        if (!wanted())
            return;
        try
        {
            AtlasModel m = model();
            File seg = new File(base, "atlas.shm");
            File flags = new File(base, "atlas.flags");
            // A previous game's segment must not be picked up by the new one.
            //noinspection ResultOfMethodCallIgnored
            seg.delete();
            FlagRequest req = writeRequest(m, flags);
            // The paths are added only after the request was written successfully; if anything
            // throws, the game gets neither entry.
            launchOpts.add("BB_ATLAS_FILE=" + seg.getPath());
            launchOpts.add("BB_ATLAS_FLAGS_FILE=" + flags.getPath());
            launchedWithAtlas = true;
            main.post(() -> applyRequest(req, false));
        }
        catch (Exception e)
        {
            Log.w("Bloodborne", "atlas launch: " + e);
        }
    }

    // ------------------------------------------------------------------ pack download
    //
    // Progress and results go to the status line and to the registered UpdateListeners.

    boolean updating()
    {
        return install != null;
    }

    long updateDone()
    {
        return updateDone;
    }

    long updateTotal()
    {
        return updateTotal;
    }

    boolean updateUnpacking()
    {
        return updateUnpacking;
    }

    void addUpdateListener(UpdateListener l)
    {
        if (!updateListeners.contains(l))
            updateListeners.add(l);
    }

    void removeUpdateListener(UpdateListener l)
    {
        updateListeners.remove(l);
    }

    /** Stops a running update. */
    void cancelUpdate()
    {
        AtlasPack.Install i = install;
        if (i != null)
            i.cancel();
    }

    void setStatusListener(Consumer<String> listener)
    {
        statusListener = listener;
        if (listener != null)
            listener.accept(statusText);
    }

    String statusLine()
    {
        return statusText;
    }

    private void setStatus(String text, long ttlMillis)
    {
        statusText = text;
        // Each status gets a token, so only the newest status's timer clears it. A ttl of 0 keeps
        // the text until it is replaced.
        final int token = ++statusToken;
        Consumer<String> l = statusListener;
        if (l != null)
            l.accept(text);
        if (view != null)
            view.setBanner(text);
        if (full != null)
            full.setBanner(text);
        if (text != null && ttlMillis > 0)
            main.postDelayed(() ->
            {
                if (token == statusToken && !destroyed)
                    setStatus(null, 0);
            }, ttlMillis);
    }

    // ---------- update

    /**
     * Starts a pack update in the background when one is needed and the network is not metered;
     * on a metered network it only says so, once.
     */
    void autoUpdate()
    {
        // Enabled is required but installed is not, so a missing pack is downloaded too.
        if (destroyed || !enabled() || install != null || !AtlasPack.needsUpdate(base))
            return;
        int net = networkMode();
        if (net == NET_NONE)
            return;
        if (net == NET_METERED)
        {
            // A stored value of 2 means the notice was already shown; it is written before the
            // status appears.
            if (prefs.getInt(PREF_METERED_NOTICE, 0) >= 2)
                return; // already told once
            prefs.edit().putInt(PREF_METERED_NOTICE, 2).apply();
            setStatus(AtlasPack.installed(base)
                    ? "Map update available (" + AtlasPack.APPROX_MB + " MB) — Hunter's Atlas menu → Update"
                    : "Map data needs a download (" + AtlasPack.APPROX_MB + " MB) — Hunter's Atlas menu → turn the Map off and on",
                    9000);
            return;
        }
        startUpdate();
    }

    private int networkMode()
    {
        try
        {
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            // When the network cannot be read, it counts as metered, so nothing is downloaded
            // automatically.
            if (cm == null)
                return NET_METERED; // cannot tell -> play safe
            NetworkInfo n = cm.getActiveNetworkInfo();
            if (n == null || !n.isConnected())
                return NET_NONE;
            return cm.isActiveNetworkMetered() ? NET_METERED : NET_FREE;
        }
        catch (RuntimeException e)
        {
            return NET_METERED;
        }
    }

    boolean startUpdate()
    {
        if (destroyed || install != null)
            return false;
        final AtlasPack.Install task = new AtlasPack.Install();
        install = task;
        updateDone = updateTotal = 0;
        updateUnpacking = false;
        setStatus("Updating map data…", 0);
        // The download runs on its own thread so that it never occupies the single jobs thread
        // that model and art loads share.
        Thread worker = new Thread(() ->
        {
            String error = null;
            boolean cancelled = false;
            try
            {
                task.run(base,
                        (done, total) -> main.post(() ->
                        {
                            // A progress post from a replaced task is ignored.
                            if (install != task)
                                return;
                            updateDone = done;
                            updateTotal = total;
                            updateUnpacking = false;
                            setStatus(total > 0
                                    ? "Updating map data… " + (100 * done / total) + "%" : "Updating map data…", 0);
                            // The list is copied so a listener may remove itself while being
                            // called.
                            for (UpdateListener l : new ArrayList<>(updateListeners))
                                l.progress(done, total, false);
                        }),
                        () -> main.post(() ->
                        {
                            if (install != task)
                                return;
                            updateUnpacking = true;
                            setStatus("Updating map data… unpacking", 0);
                            for (UpdateListener l : new ArrayList<>(updateListeners))
                                l.progress(updateDone, updateTotal, true);
                        }));
            }
            catch (CancellationException e)
            {
                cancelled = true;
            }
            catch (Exception e)
            {
                error = AtlasPack.message(e);
                Log.e("Bloodborne", "map pack: " + e);
            }
            final String errorText = error;
            final boolean wasCancelled = cancelled;
            main.post(() -> finishUpdate(task, errorText, wasCancelled));
        }, "Atlas-download");
        worker.setDaemon(true);
        worker.start();
        return true;
    }

    private void finishUpdate(AtlasPack.Install task, String error, boolean cancelled)
    {
        // Results from a task that is no longer current are dropped. install is cleared before the
        // destroyed check, so updating() turns false either way.
        if (install != task)
            return;
        install = null;
        if (destroyed)
            return;
        if (error == null && !cancelled)
        {
            // With a listener waiting, it reports the result; without one, the status line does.
            final boolean noDialog = updateListeners.isEmpty();
            reloadPack(() ->
            {
                // A game running without the atlas has to restart to use it.
                setStatus(noDialog
                        ? (launchedWithAtlas || !gameRunningHint()
                        ? "Map data updated" : "Map data updated — restart the game to use the map") : null, 3500);
                for (UpdateListener l : new ArrayList<>(updateListeners))
                    l.finished(null, false);
            });
            return;
        }
        // If nobody is listening (auto-update), surface the failure on the status line.
        setStatus(error != null && updateListeners.isEmpty()
                ? "Map update failed — will retry next launch" : null, 5000);
        for (UpdateListener l : new ArrayList<>(updateListeners))
            l.finished(error, cancelled);
    }

    void setGameRunning(BooleanSupplier g)
    {
        gameRunning = g;
    }

    private boolean gameRunningHint()
    {
        BooleanSupplier g = gameRunning;
        return g != null && g.getAsBoolean();
    }

    // ---------- reload after an install (always runs, listener or not)

    private int reloadToken;

    /** Re-read the pack, give every view the fresh model and art, and, for a game launched with
     *  the atlas, write and apply a new flag request. */
    private void reloadPack(Runnable afterReload)
    {
        // Only the newest reload applies its result; older ones still run their afterReload so no
        // caller is left waiting.
        final int token = ++reloadToken;
        if (!wanted())
        {
            // When the atlas is not wanted, nothing is loaded; the in-memory copies are dropped
            // and the next build reads the new pack.
            packChanged(); // not wanted: drop everything
            if (afterReload != null)
                afterReload.run();
            return;
        }
        jobs.execute(() ->
        {
            AtlasModel fresh = AtlasModel.load(AtlasPack.dir(base));
            File dir = new File(AtlasPack.dir(base), "art");
            Bitmap bg = decode(new File(dir, "background.png"));
            Bitmap paper = decode(new File(dir, "parchment.png"));
            Bitmap icon = decode(new File(dir, "icons.png"));
            File f = new File(dir, "fallback.ttf");
            Typeface face = null;
            if (f.isFile())
                try
                {
                    face = Typeface.createFromFile(f);
                }
                catch (RuntimeException e)
                {
                    Log.w("Bloodborne", "atlas font: " + e);
                }
            final Typeface loadedFace = face;
            // Ask for the updated pack's flags.
            FlagRequest req = null;
            // A new flag request is only written for a game that was launched with the atlas;
            // other games have no flags file being read.
            if (launchedWithAtlas)
                try
                {
                    req = writeRequest(fresh, new File(base, "atlas.flags"));
                }
                catch (Exception e)
                {
                    Log.w("Bloodborne", "atlas flags after the update: " + e);
                }
            final FlagRequest flagRequest = req;
            main.post(() ->
            {
                if (destroyed)
                    return;
                if (token == reloadToken)
                {
                    model = fresh;
                    modelLoading = false;
                    nav.setModel(fresh);
                    if (loadedFace != null)
                        bodyFace = loadedFace;
                    background = bg;
                    parchment = paper;
                    icons = icon;
                    artLoaded = true;
                    if (view != null)
                    {
                        view.setModel(fresh, fresh.error);
                        giveArt(view);
                    }
                    if (mini != null)
                    {
                        mini.setModel(fresh, fresh.error);
                        giveArt(mini);
                    }
                    if (full != null)
                    {
                        full.setModel(fresh, fresh.error);
                        giveArt(full);
                    }
                    // Re-baseline against the new request while the game keeps running.
                    if (flagRequest != null)
                        applyRequest(flagRequest, true);
                    miniDirty = true;
                    sync();
                }
                if (afterReload != null)
                    afterReload.run();
            });
        });
    }

    // ------------------------------------------------------------------ the presentation

    static final class AtlasPresentation extends Presentation
    {
        private final AtlasScreen owner;

        AtlasPresentation(Activity activity, Display display, AtlasScreen owner)
        {
            super(activity, display);
            this.owner = owner;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            Window w = getWindow();
            // Because the window is not focusable and not touch modal, key and touch input stays
            // with the game's window on the main display.
            w.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            w.setBackgroundDrawable(new ColorDrawable(Color.rgb(24, 22, 19)));
            setCanceledOnTouchOutside(false);
            // makeView() sets the owner's view field here, during show(). That is why show() can
            // call ensureTick() right after p.show() returns and find secondUp() true.
            setContentView(owner.makeView(getContext()));
            // Fill the whole second display.
            w.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            // The display mode is chosen only after the content and layout are in place, and again
            // on every onDisplayChanged for this display.
            refreshMode();
        }

        void refreshMode()
        {
            applyNativeMode(getDisplay(), getWindow());
        }

        /**
         * Ask for the display's largest mode, preferring the current refresh rate, then refresh
         * rates up to 60 Hz, then the highest; the window is only changed when the mode differs.
         */
        static void applyNativeMode(Display display, Window window)
        {
            if (display == null || window == null)
                return;
            try
            {
                Display.Mode best = bestMode(display);
                if (best == null)
                    return;
                WindowManager.LayoutParams attributes = window.getAttributes();
                // The attributes are only rewritten when the mode id differs, so repeated
                // refreshMode() calls from onDisplayChanged do not force a new window layout.
                if (attributes.preferredDisplayModeId != best.getModeId())
                {
                    attributes.preferredDisplayModeId = best.getModeId();
                    window.setAttributes(attributes);
                }
            }
            catch (RuntimeException e)
            {
                Log.w("Bloodborne", "atlas display mode: " + e);
            }
        }

        /**
         * Picks the mode with the largest physical pixel area; among equal areas the higher rank()
         * wins, then the higher refresh rate. For example, with 1920x1080 at 60 and 120 Hz and
         * 3840x2160 at 30 Hz, the 3840x2160 mode wins on area alone. Returns null only when the
         * display reports no mode list.
         */
        static Display.Mode bestMode(Display display)
        {
            Display.Mode[] modes = display.getSupportedModes();
            Display.Mode current = display.getMode();
            if (modes == null)
                return null;
            Display.Mode best = null;
            for (Display.Mode mode : modes)
            {
                // The first mode is taken as it is; each later mode has to beat it on area, rank
                // or refresh rate.
                if (best == null)
                    best = mode;
                else
                {
                    // The area is computed in long so that a large width times height cannot
                    // overflow int.
                    long area = (long) mode.getPhysicalWidth() * mode.getPhysicalHeight();
                    long bestArea = (long) best.getPhysicalWidth() * best.getPhysicalHeight();
                    if (area != bestArea)
                    {
                        if (area > bestArea)
                            best = mode;
                    }
                    else if (rank(mode, current) > rank(best, current)
                            || rank(mode, current) == rank(best, current)
                            && mode.getRefreshRate() > best.getRefreshRate())
                        best = mode;
                }
            }
            return best;
        }

        /**
         * Rank 2 means the refresh rate matches the current one within 1 Hz, so 59.94 counts as
         * 60. Rank 1 means at most 60 Hz, with a 0.5 Hz margin so that 60.0 qualifies. Anything
         * faster gets rank 0.
         */
        private static int rank(Display.Mode mode, Display.Mode current)
        {
            if (current != null && Math.abs(mode.getRefreshRate() - current.getRefreshRate()) < 1f)
                return 2; // keeping the current refresh rate avoids a refresh change
            return mode.getRefreshRate() <= 60.5f ? 1 : 0;
        }
    }
}
