/*
 * Builds and shows a debug-options dialog with on/off switches for write-fault tracking,
 * experimental memory and diagnostics settings, plus a radio picker for the GPU copy cap. Each
 * option row is a string array of key, label, help text and default, where "1" means on. show()
 * reads the saved settings once, lays out the rows, and keeps each switch in a map keyed by its
 * setting key. On Apply it compares every choice with the saved state; only if something differs
 * does it write the whole set through setAll and run the restart callback, or report a failed
 * write. Cancel discards all changes.
 */
package ro.cymerel.fexdroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

final class DebugDialog {
    /**
     * Rows are {key, label, help, default}; the same layout is used by EXPERIMENTAL and
     * DIAGNOSTICS, and isEnabled, add, find and the reset button index into it.
     */
    private static final String[][] FAULT = {
            {"debug_fault_prepare", "Announce copies before writing",
                    "The game tells the GPU side before it writes, so fewer writes are caught late.", "1"},
            {"debug_fault_smart_drain", "Wait for the GPU only when needed",
                    "Off: wait for the GPU on every caught write.", "1"},
            {"debug_fault_sleep_lock", "Sleeping lock in the fault handler", "Off: a spinning lock instead.", "1"},
    };

    private static final String[][] EXPERIMENTAL = {
            {"unified_memory", "Unified memory",
                    "The game's buffers (vertex and index data) are shared with the GPU in place instead "
                            + "of copied: less RAM; textures stay copies. Adreno only; other GPUs and drivers "
                            + "that fail the start-up checks keep copies (see the log). Turn off if you see "
                            + "crashes or glitches.", "1"},
            {"debug_vram_copy_queue", "Free old GPU memory (FIFO)",
                    "Keeps GPU copies of game memory under a cap: once it is reached, throws away the oldest "
                            + "copies not used for 20 s, so memory stops growing on long sessions. Turn off if "
                            + "you see missing geometry or stutter.", "1"},
    };

    private static final String CAP_TITLE = "GPU memory cap (FIFO)";
    private static final String CAP_KEY = "debug_vram_copy_cap_mb";
    /**
     * Must equal the key of an EXPERIMENTAL row, because show() fetches that row's switch by this
     * key to drive the cap picker.
     */
    private static final String CAP_SWITCH = "debug_vram_copy_queue";
    private static final String CAP_DEFAULT = "512";
    private static final String CAP_NOTE =
            "Only with Free old GPU memory on. Lower = less RAM but more re-copying (stutter).";
    /**
     * Order matters: the radio buttons are added in this order, and capChosen turns a checked
     * button's child index back into the value at the same index.
     */
    private static final String[] CAP_VALUES = {"512", "768", "1024", "1536", "2048", "3072"};

    private static final String[][] DIAGNOSTICS = {
            {"debug_frame_stats", "Frame statistics in the log", "Timing and counters per second.", "0"},
            {"debug_gpu_profile", "GPU time per pass in the log (costs FPS)",
                    "Each pass is timed: the game runs slower.", "0"},
    };

    private final Activity activity;
    private final SettingsDialog settings;
    private final Runnable restart;

    DebugDialog(Activity activity, SettingsDialog settings, Runnable restart) {
        this.activity = activity;
        this.settings = settings;
        this.restart = restart;
    }

    /**
     * Converts density-independent units to pixels, e.g. dp(6) at density 2.75 is round(16.5) =
     * 17.
     */
    private int dp(float dp) {
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * A missing or empty saved value falls back to the row's default; any stored value other than
     * exactly "1" reads as off.
     */
    private static boolean isEnabled(Map<String, String> saved, String[] option) {
        String value = saved.get(option[0]);
        return (value == null || value.isEmpty() ? option[3] : value).equals("1");
    }

    /**
     * Only an exact match from CAP_VALUES is accepted, so a missing, empty or unlisted value such
     * as "600" yields "512".
     */
    private static String capValue(Map<String, String> saved) {
        String value = saved.get(CAP_KEY);
        for (String allowed : CAP_VALUES) if (allowed.equals(value)) return value;
        return CAP_DEFAULT;
    }

    /**
     * Callers pass either capValue output or CAP_DEFAULT, both taken from CAP_VALUES, so the loop
     * finds a match for them.
     */
    private static int capIndex(String mb) {
        for (int i = 0; i < CAP_VALUES.length; i++) if (CAP_VALUES[i].equals(mb)) return i;
        return 2;
    }

    // The FIFO cap as a radio picker, enabled only while the Free old GPU memory switch is on;
    // returns the group so the dialog can read and reset the choice.
    private RadioGroup addCap(LinearLayout layout, Map<String, String> saved, Switch fifo) {
        TextView caption = new TextView(activity);
        caption.setText(CAP_TITLE);
        caption.setTextSize(15);
        caption.setPadding(0, dp(6), 0, dp(2));
        layout.addView(caption);
        RadioGroup group = new RadioGroup(activity);
        for (int i = 0; i < CAP_VALUES.length; i++) {
            RadioButton button = new RadioButton(activity);
            // RadioGroup.check selects by view id, and buttons created in code have none until one
            // is assigned.
            button.setId(View.generateViewId());
            button.setText(CAP_VALUES[i] + " MB");
            button.setTextSize(15);
            group.addView(button);
            if (i == capIndex(capValue(saved))) group.check(button.getId());
        }
        layout.addView(group);
        TextView help = note(layout, CAP_NOTE);
        // Buttons are disabled and dimmed rather than hidden, so the saved choice stays visible
        // while the switch is off.
        Runnable sync = () -> {
            boolean on = fifo.isChecked();
            for (int i = 0; i < group.getChildCount(); i++) group.getChildAt(i).setEnabled(on);
            group.setAlpha(on ? 1f : 0.4f);
            help.setAlpha(on ? 0.7f : 0.4f);
        };
        // Fires on any change to the switch, including one made by the reset button, so the picker
        // follows it at once.
        fifo.setOnCheckedChangeListener((b, c) -> sync.run());
        // The listener only reacts to later changes, so the initial state is applied here.
        sync.run();
        return group;
    }

    /**
     * The group holds only the buttons from addCap, so child index i corresponds to CAP_VALUES[i].
     */
    private static String capChosen(RadioGroup group) {
        for (int i = 0; i < group.getChildCount(); i++)
            if (((RadioButton) group.getChildAt(i)).isChecked()) return CAP_VALUES[i];
        return CAP_DEFAULT;
    }

    private TextView heading(LinearLayout layout, String text) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(15);
        view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setPadding(0, dp(14), 0, dp(2));
        layout.addView(view);
        return view;
    }

    private TextView note(LinearLayout layout, String text) {
        TextView view = new TextView(activity);
        view.setTextSize(13);
        view.setAlpha(0.7f);
        view.setText(text);
        view.setPadding(0, 0, 0, dp(4));
        layout.addView(view);
        return view;
    }

    /**
     * Registering each switch under its key lets Apply and Reset reach it later; the LinkedHashMap
     * keeps layout order.
     */
    private void add(LinearLayout layout, String[][] options,
                     Map<String, String> saved, Map<String, Switch> switches) {
        for (String[] option : options) {
            Switch view = new Switch(activity);
            view.setText(option[1]);
            view.setTextSize(15);
            view.setChecked(isEnabled(saved, option));
            view.setPadding(0, dp(6), 0, dp(2));
            layout.addView(view);
            switches.put(option[0], view);
            note(layout, option[2]);
        }
    }

    void show() {
        // This snapshot serves both to set the initial widget states and, at Apply, to detect
        // whether anything changed.
        Map<String, String> saved = settings.read();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(24), dp(4), dp(24), dp(8));
        Map<String, Switch> switches = new LinkedHashMap<>();

        note(layout, "For testing. Changes apply after a restart.");
        heading(layout, "Write-fault tracking");
        note(layout, "How the game's writes to GPU memory are tracked.");
        add(layout, FAULT, saved, switches);
        heading(layout, "Experimental");
        add(layout, EXPERIMENTAL, saved, switches);
        // Must follow the EXPERIMENTAL rows, since the switch map has to contain CAP_SWITCH by
        // now.
        RadioGroup cap = addCap(layout, saved, switches.get(CAP_SWITCH));
        heading(layout, "Diagnostics");
        add(layout, DIAGNOSTICS, saved, switches);

        Button reset = new Button(activity);
        reset.setText("Reset to defaults");
        reset.setAllCaps(false);
        reset.setOnClickListener(v -> {
            // Reset only moves the widgets to each row's default and the cap to 512 MB; nothing is
            // stored until Apply.
            for (String[][] group : new String[][][]{FAULT, EXPERIMENTAL, DIAGNOSTICS})
                for (String[] option : group)
                    switches.get(option[0]).setChecked(option[3].equals("1"));
            ((RadioButton) cap.getChildAt(capIndex(CAP_DEFAULT))).setChecked(true);
        });
        LinearLayout.LayoutParams resetParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        resetParams.topMargin = dp(16);
        layout.addView(reset, resetParams);

        ScrollView scroll = new ScrollView(activity);
        scroll.addView(layout);
        new AlertDialog.Builder(activity)
                .setTitle("Debug options")
                .setView(scroll)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Apply & restart", (d, w) -> {
                    // Every switch key and the cap key are written together, not just the changed
                    // ones.
                    Map<String, String> chosen = new LinkedHashMap<>();
                    boolean unchanged = true;
                    for (Map.Entry<String, Switch> entry : switches.entrySet()) {
                        boolean on = entry.getValue().isChecked();
                        chosen.put(entry.getKey(), on ? "1" : "0");
                        // Comparison uses the effective saved value, so a key never saved whose
                        // switch still shows its default counts as unchanged.
                        if (on != isEnabled(saved, find(entry.getKey()))) unchanged = false;
                    }
                    String capMb = capChosen(cap);
                    chosen.put(CAP_KEY, capMb);
                    if (!capValue(saved).equals(capMb)) unchanged = false;
                    // With nothing different, the dialog just closes, with no write and no
                    // restart.
                    if (unchanged) return;
                    // setAll reports success; restart runs only after a successful write.
                    if (settings.setAll(chosen)) {
                        restart.run();
                    } else {
                        new AlertDialog.Builder(activity)
                                .setMessage("The settings could not be saved.")
                                .setPositiveButton("OK", null)
                                .show();
                    }
                })
                .show();
    }

    /**
     * Looks up a row by key across all three tables; keys reaching it come from the switch map,
     * which was filled from these same tables.
     */
    private static String[] find(String key) {
        for (String[][] group : new String[][][]{FAULT, EXPERIMENTAL, DIAGNOSTICS})
            for (String[] option : group)
                if (option[0].equals(key)) return option;
        throw new IllegalArgumentException(key);
    }
}
