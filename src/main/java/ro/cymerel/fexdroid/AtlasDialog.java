/*
 * Builds and runs the settings dialog for the live map. It holds a switch that turns the map on,
 * downloading the map data first when it is absent. It also holds the choice of where the map is
 * shown and on which second display, controls for the floating mini map, display options, a debug
 * log switch and a delete button. Every setting is read from and written straight to the
 * AtlasScreen, and the Host supplies the mini map size and the restart and editing hooks and hears
 * when the dialog closes. A running download is followed in a separate progress dialog tied to an
 * AtlasScreen.UpdateListener, and close() detaches it and the display listener.
 */
package ro.cymerel.fexdroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

/**
 * The "Hunter's Atlas" settings dialog: map data download with progress,
 * what is shown where (second screen, floating mini map, both), the live status
 * line, and the conversations/fog/footprint display options. Pure UI; all the
 * screen work happens in {@link AtlasScreen}.
 */
final class AtlasDialog {

    /** What the dialog needs from the scene screen. */
    interface Host {
        /**
         * Size of the floating mini map as a percentage; show() clamps it to 18..70 before using
         * it.
         */
        int miniPercent();
        void setMiniPercent(int percent);

        /** The game needs a restart for the map to take effect. */
        boolean needsRestart();

        /** The game is running. */
        default boolean gameRunning() { return false; }

        /** Relaunch the game. */
        void restart();

        /** Let the user drag/resize the floating map. */
        void editMiniMap();

        /** True once the host screen is gone. */
        boolean destroyed();

        /** The dialog was closed. */
        void closed();
    }

    /**
     * Owns every view and dialog built here; its finishing state also gates late display updates
     * through live().
     */
    private final Activity activity;
    /**
     * Source and sink of every map setting; the dialog keeps no setting of its own.
     */
    private final AtlasScreen screen;
    private final Host host;

    /**
     * Display callbacks are delivered on this main-thread handler and re-post onto it, so every
     * widget change runs on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The settings dialog; null until show() runs, which displaysChanged() and close() check.
     */
    private AlertDialog dialog;
    /**
     * The download progress dialog, created anew by each attachProgress() call that gets past its
     * guard.
     */
    private AlertDialog progress;

    /**
     * Widgets built by show() and repainted by refreshUi(), refreshWhere() and refreshUpdate();
     * before show() they are null, and those methods return early on a null status, whereBox or
     * updateBox.
     */
    private Switch enable;
    private TextView status;
    private LinearLayout updateBox, whereBox, floatBox;
    private Button editMini, delete;
    private TextView editNote;

    /**
     * The listener attached to the running download; while non-null a progress dialog is already
     * up, so attachProgress() does not stack a second one.
     */
    private AtlasScreen.UpdateListener following;

    /** Set around the widgets' own syncing so their listeners ignore the change. */
    private boolean setting;

    /** Watches the displays so the open dialog follows their changes. */
    private DisplayManager displayManager;
    /**
     * Keeps the listener from being registered twice, or unregistered when it was never
     * registered.
     */
    private boolean watching;
    /**
     * Added, removed and changed displays all lead to the same full repaint, posted so it runs
     * after the callback returns.
     */
    private final DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
        @Override public void onDisplayAdded(int id) {
            main.post(AtlasDialog.this::displaysChanged);
        }

        @Override public void onDisplayRemoved(int id) {
            main.post(AtlasDialog.this::displaysChanged);
        }

        @Override public void onDisplayChanged(int id) {
            main.post(AtlasDialog.this::displaysChanged);
        }
    };

    /**
     * Only stores its collaborators; nothing is built until show().
     */
    AtlasDialog(Activity activity, AtlasScreen screen, Host host) {
        this.activity = activity;
        this.screen = screen;
        this.host = host;
    }

    /**
     * Converts density-independent pixels to pixels, e.g. 24 dp at density 2.0 gives 48 px.
     */
    private int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * False once the host screen is gone or the activity is finishing, so late display callbacks
     * leave dead views alone.
     */
    private boolean live() {
        return !host.destroyed() && !activity.isFinishing();
    }

    /** A dimmed wrapped note added to the layout. */
    private TextView note(LinearLayout into, String text, float alpha) {
        TextView view = new TextView(activity);
        view.setTextSize(13);
        view.setAlpha(alpha);
        view.setText(text);
        view.setPadding(0, dp(4), 0, dp(4));
        // Appended at the end of the container, so the order of calls sets the on-screen order.
        into.addView(view);
        return view;
    }

    /** The settings-menu subtitle: "Off", "On · mini map", ... */
    static String summary(AtlasScreen screen) {
        // Checked in order: off beats not-installed, which beats the mode; e.g. enabled,
        // installed, mode both and a second display present gives "On · second screen + mini map".
        if (!screen.enabled()) {
            return "Off";
        }
        if (!screen.installed()) {
            return "On \u00b7 map data not downloaded";
        }
        String mode = screen.mode();
        if (mode.equals(AtlasScreen.MODE_FLOAT)) {
            return "On \u00b7 mini map";
        }
        // Any mode other than float reaches here, screen and both alike; only both adds the mini
        // map part.
        String where = screen.secondDisplay() != null ? "second screen" : "no second display";
        return mode.equals(AtlasScreen.MODE_BOTH) ? "On \u00b7 " + where + " + mini map" : "On \u00b7 " + where;
    }

    /**
     * Builds the whole dialog from the current AtlasScreen state and shows it; each call replaces
     * the widget fields with new views.
     */
    void show() {
        Context ctx = activity;
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(4), dp(24), dp(8));

        note(root, "Hunter's Atlas shows a live map: on the second screen (the bottom one of a dual-screen handheld), as a small floating map over the game, or both. It shows where you are and which way you face, the floor you are on, lamps you have lit, and, if you choose, remaining pickups and conversations. Touch the second-screen map to pan, zoom and browse the areas; tap a lamp, pickup, conversation or any spot and choose Navigate for a route. It needs the map data (a download) and a restart of the game the first time.", 0.8f);

        enable = new Switch(ctx);
        enable.setText("Map");
        enable.setTextSize(16);
        enable.setPadding(0, dp(8), 0, dp(8));
        setting = true;
        // Reads on only when the map is enabled and its data installed, so an enabled map without
        // data starts off.
        enable.setChecked(screen.enabled() && screen.installed());
        setting = false;
        // Only user changes reach toggled(); switchTo() raises setting so programmatic changes are
        // ignored.
        enable.setOnCheckedChangeListener((b, on) -> {
            if (!setting) {
                toggled(on);
            }
        });
        root.addView(enable);

        // Starts empty; refreshUi() fills in the status text.
        status = note(root, "", 0.9f);
        status.setTextColor(0xFFC6AD76);

        // Left empty here; refreshUpdate() fills it only when an update is offered.
        updateBox = new LinearLayout(ctx);
        updateBox.setOrientation(LinearLayout.VERTICAL);
        root.addView(updateBox);

        whereBox = new LinearLayout(ctx);
        whereBox.setOrientation(LinearLayout.VERTICAL);
        root.addView(whereBox);
        // Called now so the mode picker sits between the update offer and the floating controls
        // added next.
        refreshWhere();

        // The floating map's own controls, off unless it is shown.
        floatBox = new LinearLayout(ctx);
        floatBox.setOrientation(LinearLayout.VERTICAL);
        TextView alphaLabel = new TextView(ctx);
        alphaLabel.setTextSize(15);
        alphaLabel.setPadding(0, dp(6), 0, 0);
        alphaLabel.setText("Mini map opacity: " + screen.floatAlpha() + " %");
        floatBox.addView(alphaLabel);
        SeekBar alphaBar = new SeekBar(ctx);
        // The bar counts steps, not percent: its maximum is the number of ALPHA_STEP steps from
        // ALPHA_MIN to ALPHA_MAX, and progress p maps back to ALPHA_MIN + p * ALPHA_STEP.
        alphaBar.setMax((AtlasScreen.ALPHA_MAX - AtlasScreen.ALPHA_MIN) / AtlasScreen.ALPHA_STEP);
        alphaBar.setProgress((screen.floatAlpha() - AtlasScreen.ALPHA_MIN) / AtlasScreen.ALPHA_STEP);
        alphaBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean user) {
                int percent = AtlasScreen.ALPHA_MIN + progress * AtlasScreen.ALPHA_STEP;
                alphaLabel.setText("Mini map opacity: " + percent + " %");
                // The label follows every change, but only a user drag is saved to the screen.
                if (user) {
                    screen.setFloatAlpha(percent);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        floatBox.addView(alphaBar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView sizeLabel = new TextView(ctx);
        sizeLabel.setTextSize(15);
        sizeLabel.setPadding(0, dp(8), 0, 0);
        // Clamped to 18..70 to fit the bar's 0..52 range; e.g. a stored 80 shows as 70 with
        // progress 52, and progress 0 means 18 %.
        int miniNow = Math.max(18, Math.min(70, host.miniPercent()));
        sizeLabel.setText("Mini map size: " + miniNow + " %");
        floatBox.addView(sizeLabel);
        SeekBar sizeBar = new SeekBar(ctx);
        sizeBar.setMax(52);
        sizeBar.setProgress(miniNow - 18);
        sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int p, boolean user) {
                int percent = 18 + p;
                sizeLabel.setText("Mini map size: " + percent + " %");
                if (user) {
                    host.setMiniPercent(percent);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        floatBox.addView(sizeBar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        editMini = new Button(ctx);
        editMini.setAllCaps(false);
        editMini.setText("Edit mini map position");
        // Whether this button is enabled depends on floatOn(), which refreshUi() checks.
        editMini.setOnClickListener(c -> host.editMiniMap());
        floatBox.addView(editMini, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        editNote = note(floatBox, "Drag the map to move it, pinch (or \u2212 / +) to resize it. It is top right by default; the on-screen controller and the camera work through it. Touch and hold it for 2 seconds to open the full map (set a destination there; Close returns here). It appears once the game is in a mapped place and hides while the game is paused.", 0.65f);
        root.addView(floatBox);

        TextView hShow = new TextView(ctx);
        hShow.setText("Show on the map");
        hShow.setTextSize(15);
        hShow.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        hShow.setPadding(0, dp(10), 0, dp(2));
        root.addView(hShow);

        Switch pickups = new Switch(ctx);
        pickups.setText("Remaining pickups");
        pickups.setTextSize(15);
        pickups.setPadding(0, dp(6), 0, dp(6));
        pickups.setChecked(screen.pickups());
        // Saved on every change; there is no separate apply step.
        pickups.setOnCheckedChangeListener((b, on) -> screen.setOption(AtlasScreen.PREF_PICKUPS, on));
        root.addView(pickups);
        note(root, "Blood vials red, Insight purple, equipment blue, Coldblood gold. A pickup disappears once you have it.", 0.65f);

        TextView hNpc = new TextView(ctx);
        hNpc.setText("Conversations");
        hNpc.setTextSize(15);
        hNpc.setPadding(0, dp(6), 0, dp(2));
        root.addView(hNpc);
        // Parallel arrays indexed by each button's position in the group.
        String[] npcModes = {"all", "new", "hidden"};
        String[] npcLabels = {"All conversation sites", "New dialogue only", "Hidden"};
        RadioGroup npcGroup = new RadioGroup(ctx);
        for (int i = 0; i < 3; i++) {
            RadioButton rb = new RadioButton(ctx);
            rb.setId(View.generateViewId());
            rb.setText(npcLabels[i]);
            rb.setTextSize(15);
            npcGroup.addView(rb);
            // If the stored mode matches none of the three, no button starts checked.
            if (npcModes[i].equals(screen.npcMode())) {
                npcGroup.check(rb.getId());
            }
        }
        // Maps the checked id back to its child index to find the mode; the index lines up because
        // the group holds only these three buttons, in order.
        npcGroup.setOnCheckedChangeListener((g, id) -> {
            for (int i = 0; i < g.getChildCount(); i++) {
                if (g.getChildAt(i).getId() == id) {
                    screen.setNpcMode(npcModes[i]);
                }
            }
        });
        root.addView(npcGroup);

        Switch fogSwitch = new Switch(ctx);
        fogSwitch.setText("Boss fog");
        fogSwitch.setTextSize(15);
        fogSwitch.setPadding(0, dp(6), 0, dp(6));
        fogSwitch.setChecked(screen.fog());
        fogSwitch.setOnCheckedChangeListener((b, on) -> screen.setOption(AtlasScreen.PREF_FOG, on));
        root.addView(fogSwitch);
        note(root, "Hides an area's map until its boss is beaten (as in Hunter's Atlas), to avoid spoilers. Off by default.", 0.65f);

        TextView hSize = new TextView(ctx);
        hSize.setText("Footprint size");
        hSize.setTextSize(15);
        hSize.setPadding(0, dp(8), 0, dp(2));
        root.addView(hSize);
        String[] sizeLabels = {"Small", "Medium", "Large"};
        RadioGroup sizeGroup = new RadioGroup(ctx);
        sizeGroup.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < 3; i++) {
            RadioButton rb = new RadioButton(ctx);
            rb.setId(View.generateViewId());
            rb.setText(sizeLabels[i]);
            rb.setTextSize(15);
            rb.setPadding(0, 0, dp(14), 0);
            sizeGroup.addView(rb);
            // printSize() is used directly as the button index 0..2.
            if (i == screen.printSize()) {
                sizeGroup.check(rb.getId());
            }
        }
        sizeGroup.setOnCheckedChangeListener((g, id) -> {
            for (int i = 0; i < g.getChildCount(); i++) {
                if (g.getChildAt(i).getId() == id) {
                    // Stores the index: 0 for small, 1 for medium, 2 for large.
                    screen.setPrintSize(i);
                }
            }
        });
        root.addView(sizeGroup);
        note(root, "The size of the route's footprints on the maps.", 0.65f);

        // --- Debug -------------------------------------------------------------
        TextView hDebug = new TextView(ctx);
        hDebug.setText("Debug");
        hDebug.setTextSize(15);
        hDebug.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        hDebug.setPadding(0, dp(12), 0, dp(2));
        root.addView(hDebug);
        Switch doorLog = new Switch(ctx);
        doorLog.setText("Log door flags");
        doorLog.setTextSize(15);
        doorLog.setPadding(0, dp(6), 0, dp(6));
        doorLog.setChecked(screen.doorLog());
        // Saved through setDoorLog() rather than the generic setOption().
        doorLog.setOnCheckedChangeListener((b, on) -> screen.setDoorLog(on));
        root.addView(doorLog);
        note(root, "While on, every change of a door, lever or lift state flag is written to atlas-doors.log (time, area, door, flag, old and new value, your position) and included in Report a problem. Open a door in the game to see which flag flips. Needs the map data with route finding.", 0.65f);

        // Text and visibility come from refreshUi(), which shows it only while data is installed.
        delete = new Button(ctx);
        delete.setAllCaps(false);
        delete.setOnClickListener(c -> askDelete());
        root.addView(delete, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        note(root, "Map and art are generated from Bloodborne's own data. Map renderer ported from Hunter's Atlas by AtlasAuthor (repo.example/atlas-author/atlas), GPL-2.0-or-later.", 0.6f);

        // Wrapped in a scroll view so the long content can scroll inside the dialog.
        ScrollView scroll = new ScrollView(ctx);
        scroll.addView(root);
        // Close has no handler of its own; every way of closing runs the dismiss listener set
        // below.
        dialog = new AlertDialog.Builder(ctx)
                .setTitle("Hunter's Atlas")
                .setView(scroll)
                .setPositiveButton("Close", null)
                .create();
        // Any dismissal stops watching the displays and tells the host.
        dialog.setOnDismissListener(d -> {
            unwatchDisplays();
            host.closed();
        });

        // Paints the state-dependent parts before showing, then starts following display changes.
        refreshUi();
        watchDisplays();
        dialog.show();
        // Picks up a download already running from before; it is treated as a first install, which
        // turns the map on, only when the map is neither enabled nor installed.
        if (screen.updating()) {
            attachProgress(screen.enabled() || screen.installed());
        }
    }

    /** The displays changed under an open dialog: repaint what follows them. */
    private void displaysChanged() {
        // Posted callbacks can arrive after the dialog was dismissed or the host went away, so
        // they stop here.
        if (!live() || dialog == null || !dialog.isShowing()) {
            return;
        }
        // The screen updates its own display choice first, so the rebuilt picker and the status
        // show the new state.
        screen.displaysChanged();
        refreshWhere();
        refreshUi();
    }

    private void watchDisplays() {
        // Registered with the main handler, so callbacks arrive on the UI thread.
        displayManager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        if (displayManager != null && !watching) {
            displayManager.registerDisplayListener(displayListener, main);
            watching = true;
        }
    }

    private void unwatchDisplays() {
        if (displayManager != null && watching) {
            displayManager.unregisterDisplayListener(displayListener);
            watching = false;
        }
    }

    /** The "Where" picker, rebuilt when the display list changes. */
    private void refreshWhere() {
        // Null until show() has created the box.
        if (whereBox == null) {
            return;
        }
        // The section is rebuilt from scratch, new radio ids included, rather than patched.
        whereBox.removeAllViews();
        List<Display> seconds = screen.secondDisplays();
        boolean any = !seconds.isEmpty();
        TextView hW = new TextView(activity);
        hW.setText("Where");
        hW.setTextSize(15);
        hW.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        hW.setPadding(0, dp(10), 0, dp(2));
        whereBox.addView(hW);
        String[] modes = {AtlasScreen.MODE_SCREEN, AtlasScreen.MODE_FLOAT, AtlasScreen.MODE_BOTH};
        String[] labels = {"Second screen", "Floating mini map", "Both"};
        RadioGroup modeGroup = new RadioGroup(activity);
        String mode = screen.mode();
        // Raised while the initial button is checked; both listeners below return early while it
        // is set.
        setting = true;
        for (int i = 0; i < 3; i++) {
            RadioButton rb = new RadioButton(activity);
            rb.setId(View.generateViewId());
            rb.setText(labels[i]);
            rb.setTextSize(15);
            modeGroup.addView(rb);
            // Modes that need a second screen are disabled when none is connected; the floating
            // map stays selectable.
            if (!modes[i].equals(AtlasScreen.MODE_FLOAT)) {
                rb.setEnabled(any);
            }
            // A stored screen or both mode stays checked even when its button is disabled.
            if (modes[i].equals(mode)) {
                modeGroup.check(rb.getId());
            }
        }
        setting = false;
        modeGroup.setOnCheckedChangeListener((g, id) -> {
            if (setting) {
                return;
            }
            for (int i = 0; i < g.getChildCount(); i++) {
                // A disabled button is skipped and setMode() runs only on a real change, but
                // refreshUi() repaints either way.
                if (g.getChildAt(i).getId() == id && g.getChildAt(i).isEnabled()) {
                    if (!modes[i].equals(screen.mode())) {
                        screen.setMode(modes[i]);
                    }
                }
            }
            refreshUi();
        });
        whereBox.addView(modeGroup);
        // With no display a note replaces the picker; with exactly one there is nothing to choose,
        // so no display list is built.
        if (!any) {
            TextView none = note(whereBox, "No second display connected", 0.8f);
            none.setTextColor(0xFFC6AD76);
        } else if (seconds.size() > 1) {
            // Several candidate displays: the user picks which one holds the map.
            TextView hD = new TextView(activity);
            hD.setText("Display");
            hD.setTextSize(15);
            hD.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            hD.setPadding(0, dp(10), 0, dp(2));
            whereBox.addView(hD);
            RadioGroup displayGroup = new RadioGroup(activity);
            Display current = screen.secondDisplay();
            setting = true;
            // One button per candidate display, labelled with its name, pixel size and id; the
            // Display itself is kept as the tag for the listener.
            for (Display d : seconds) {
                RadioButton rb = new RadioButton(activity);
                rb.setId(View.generateViewId());
                rb.setTextSize(15);
                Point size = new Point();
                try {
                    // If reading the size throws, the label shows 0×0 instead of failing the whole
                    // picker.
                    d.getRealSize(size);
                } catch (RuntimeException ignored) {
                }
                rb.setText(d.getName() + " (" + size.x + "\u00d7" + size.y + ", id " + d.getDisplayId() + ")");
                rb.setTag(d);
                displayGroup.addView(rb);
                // Matched by display id rather than object identity.
                if (current != null && current.getDisplayId() == d.getDisplayId()) {
                    displayGroup.check(rb.getId());
                }
            }
            setting = false;
            displayGroup.setOnCheckedChangeListener((g, id) -> {
                if (setting) {
                    return;
                }
                // The tag, not the index, identifies the display, so the choice holds however the
                // buttons are ordered.
                View sel = g.findViewById(id);
                if (sel != null && sel.getTag() instanceof Display) {
                    screen.setDisplay((Display) sel.getTag());
                }
                refreshUi();
            });
            whereBox.addView(displayGroup);
            note(whereBox, "The map is shown on this display at its own resolution.", 0.65f);
        }
    }

    /**
     * Repaints everything that depends on state: status text, floating controls, update offer and
     * delete button.
     */
    private void refreshUi() {
        if (status == null) {
            return;
        }
        // Adds a second status line when the map is on but its data is missing.
        status.setText(screen.describe() + (screen.enabled() && !screen.installed() ? "\nMap data is not downloaded yet." : ""));
        boolean installed = screen.installed();
        if (floatBox != null) {
            String mode = screen.mode();
            // The controls show in float and both modes, but the edit button also needs floatOn(),
            // so it can be visible yet disabled.
            boolean floating = mode.equals(AtlasScreen.MODE_FLOAT) || mode.equals(AtlasScreen.MODE_BOTH);
            floatBox.setVisibility(floating ? View.VISIBLE : View.GONE);
            editMini.setEnabled(screen.floatOn());
            editNote.setText(screen.floatOn() ? "Drag the map to move it, pinch (or \u2212 / +) to resize it. It is top right by default; the on-screen controller and the camera work through it. Touch and hold it for 2 seconds to open the full map (set a destination there; Close returns here). It appears once the game is in a mapped place and hides while the game is paused." : "Turn the map on to place the mini map.");
        }
        refreshUpdate();
        delete.setVisibility(installed ? View.VISIBLE : View.GONE);
        if (installed) {
            // The size comes from AtlasPack for the install folder; e.g. 52,428,800 bytes reads
            // "50.0 MB".
            delete.setText("Delete map data (" + megabytes(AtlasPack.size(screen.base())) + ")");
        }
    }

    /** The offer to update the installed map data to the one with route finding. */
    private void refreshUpdate() {
        if (updateBox == null) {
            return;
        }
        updateBox.removeAllViews();
        // The box stays empty unless AtlasPack reports an update for the installed data.
        if (!AtlasPack.updateAvailable(screen.base())) {
            return;
        }
        TextView hU = note(updateBox, "Map update available (route finding)", 1);
        hU.setTextColor(0xFFC6AD76);
        hU.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        note(updateBox, "Adds routes to lamps, pickups and any spot you tap, and shows doors and whether you can open them from where you are. Until you update, the map works as before.", 0.7f);
        Button b = new Button(activity);
        b.setAllCaps(false);
        b.setText("Update");
        // Runs download() in update mode, so success leaves the enabled setting alone and failure
        // leaves the switch alone.
        b.setOnClickListener(c -> download(true));
        updateBox.addView(b, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private static String megabytes(long size) {
        // Binary megabytes with one decimal and a dot in any locale, e.g. 1,572,864 bytes gives
        // 1.5 MB.
        return String.format(Locale.ROOT, "%.1f MB", size / 1_048_576.0);
    }

    /** Sets the switch without running its listener (programmatic alignment). */
    private void switchTo(boolean on) {
        setting = true;
        enable.setChecked(on);
        setting = false;
    }

    /**
     * Off disables and repaints at once. On with data enables, then follows a running download,
     * starts a pending update, or offers a restart, in that order. On without data starts a
     * first-install download, which enables the map only if it succeeds.
     */
    private void toggled(boolean on) {
        if (!on) {
            screen.setEnabled(false);
            screen.refresh();
            refreshUi();
            return;
        }
        if (screen.installed()) {
            screen.setEnabled(true);
            screen.refresh();
            refreshUi();
            if (screen.updating()) {
                attachProgress(true);
            } else if (AtlasPack.needsUpdate(screen.base())) {
                // A pending update goes first.
                screen.autoUpdate();
            } else {
                offerRestart();
            }
            return;
        }
        download(false);
    }

    /** The game starts sharing its state after a restart, so one is offered when needed. */
    private void offerRestart() {
        // Shown when the host needs a restart, or when the game is running and the screen reports
        // its flags stale; otherwise nothing appears.
        if (!host.needsRestart() && !(host.gameRunning() && screen.flagsStale())) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Restart Bloodborne?")
                .setMessage("The map reads the game's state: the game starts sharing it after a restart. Any unsaved progress will be lost.")
                .setNegativeButton("Later", null)
                .setPositiveButton("Restart", (d, w) -> host.restart())
                .show();
    }

    private void download(boolean updateOnly) {
        // Joins a download already running; otherwise startUpdate() must succeed, and if it does
        // not, nothing more happens here.
        if (!screen.updating() && !screen.startUpdate()) {
            return;
        }
        attachProgress(updateOnly);
    }

    private void attachProgress(boolean updateOnly) {
        // At most one watcher: a call while one is attached, or with no download running, does
        // nothing.
        if (following != null || !screen.updating()) {
            return;
        }
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(24), dp(12), dp(24), dp(8));
        TextView label = new TextView(activity);
        label.setTextSize(15);
        label.setText("Starting the download\u2026");
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // A scale of 1000 gives tenths of a percent; e.g. 3 MB of 12 MB done sets progress 250 and
        // a label of 25 %.
        bar.setMax(1000);
        box.addView(label);
        box.addView(bar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Cannot be dismissed with Back; it closes through Cancel, which asks the screen to stop,
        // or through finished().
        progress = new AlertDialog.Builder(activity)
                .setTitle("Map data")
                .setView(box)
                .setCancelable(false)
                .setNegativeButton("Cancel", (d, w) -> screen.cancelUpdate())
                .create();
        following = new AtlasScreen.UpdateListener() {
            @Override
            public void progress(long done, long total, boolean unpacking) {
                // Unpacking and an unknown total (zero or less) both show an indeterminate bar.
                if (unpacking) {
                    label.setText("Unpacking\u2026");
                    bar.setIndeterminate(true);
                } else if (total > 0) {
                    // Integer division truncates, so 999 of 1000 bytes shows 99 %.
                    label.setText(100 * done / total + "% \u00b7 " + megabytes(done) + " of " + megabytes(total));
                    bar.setIndeterminate(false);
                    bar.setProgress((int) (1000 * done / total));
                } else {
                    label.setText(megabytes(done));
                    bar.setIndeterminate(true);
                }
            }

            @Override
            public void finished(String error, boolean cancelled) {
                // Detaches first and clears following so a later download can attach a new
                // watcher.
                screen.removeUpdateListener(this);
                following = null;
                // Dismissing can throw once the window is gone; that is ignored.
                try {
                    progress.dismiss();
                } catch (Exception ignored) {
                }
                // No UI work once the host screen is destroyed.
                if (host.destroyed()) {
                    return;
                }
                if (error == null && !cancelled) {
                    if (!updateOnly) {
                        // Only a first install turns the map on.
                        screen.setEnabled(true);
                    }
                    screen.refresh();
                    refreshUi();
                    offerRestart();
                    return;
                }
                // On failure or cancel, a first install turns the switch and the map back off,
                // while an update leaves the enabled setting as it was.
                if (!updateOnly) {
                    switchTo(false);
                    screen.setEnabled(false);
                    screen.refresh();
                }
                refreshUi();
                // Cancelling shows no message; only an error string is reported.
                if (error != null) {
                    new AlertDialog.Builder(activity)
                            .setTitle(updateOnly ? "Map update failed" : "Map data not installed")
                            .setMessage(error)
                            .setPositiveButton("OK", null)
                            .show();
                }
            }
        };
        screen.addUpdateListener(following);
        // Primes the label with the current progress so a rejoined download does not keep showing
        // the starting text.
        following.progress(screen.updateDone(), screen.updateTotal(), screen.updateUnpacking());
        progress.show();
    }

    /**
     * Asks first; on Delete it cancels any download and turns the map off before the files go, and
     * tells the screen the pack changed before AtlasPack removes it.
     */
    private void askDelete() {
        new AlertDialog.Builder(activity)
                .setTitle("Delete the map data?")
                .setMessage("The map is turned off. It is downloaded again when you turn it on.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Delete", (d, w) -> {
                    screen.cancelUpdate();
                    screen.setEnabled(false);
                    switchTo(false);
                    screen.packChanged();
                    AtlasPack.delete(screen.base());
                    screen.refresh();
                    refreshUi();
                })
                .show();
    }

    /** The progress watcher must not outlive the dialog (or the activity). */
    void close() {
        // Detaching the listener keeps a later finished() from touching this dialog's views.
        if (following != null) {
            screen.removeUpdateListener(following);
            following = null;
        }
        unwatchDisplays();
        // Each dialog is dismissed only if showing, and errors from a dead window are ignored;
        // dismissing the main dialog also runs its dismiss listener, which calls host.closed().
        if (progress != null) {
            try {
                if (progress.isShowing()) {
                    progress.dismiss();
                }
            } catch (Exception ignored) {
            }
        }
        if (dialog != null) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception ignored) {
            }
        }
    }
}
