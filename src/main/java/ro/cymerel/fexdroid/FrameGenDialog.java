/*
 * Builds and shows a dialog that edits four frame generation settings: a multiplier, a flow scale
 * and two switches. show() reads the settings map and uses fsrOn to decide the mode. If FSR frame
 * generation is active, every control is disabled and only Close is offered. Otherwise Apply saves
 * the values through settings.setAll, then writes the same values to the state file, and runs the
 * applied callback only when both writes succeed. The LosslessHost supplies the DLL location and
 * the sign-in and choose actions; the dialog passes each action its status refresh as the
 * callback.
 */
package ro.cymerel.fexdroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Settings dialog for Lossless Scaling (LSFG 3.1) frame generation. It is
 * read-only while FSR 3.1 frame generation from the Graphics settings is on.
 */
final class FrameGenDialog {

    /**
     * dll() returning null is read as the DLL not being found, both in the status line and in the
     * Apply toast.
     */
    interface LosslessHost
    {
        File dll();

        void signIn(Runnable after);

        void choose(Runnable after);
    }

    /**
     * VALUES and NAMES are parallel arrays, so radio button i stands for VALUES[i]; index 0 with
     * value "0" is Off.
     */
    private static final String[] VALUES = {"0", "2", "3", "4"};
    private static final String[] NAMES = {
        "Off", "2\u00d7 frames", "3\u00d7 frames", "4\u00d7 frames"
    };

    private final Activity activity;
    private final SettingsDialog settings;
    /**
     * Receives the key=value lines built by writeState after a successful settings save.
     */
    private final File state;
    private final LosslessHost lossless;
    /**
     * May be null; it is run only after both the settings save and the state file write succeed.
     */
    private final Runnable applied;

    FrameGenDialog(Activity activity, SettingsDialog settings, File state,
                   LosslessHost lossless, Runnable applied)
    {
        this.activity = activity;
        this.settings = settings;
        this.state = state;
        this.lossless = lossless;
        this.applied = applied;
    }

    private int dp(float value)
    {
        // Converts dp to pixels and rounds; for example, 24 dp at density 2.75 gives 66 px.
        return Math.round(value * activity.getResources()
                                          .getDisplayMetrics().density);
    }

    private static String get(Map<String, String> m, String key, String dflt)
    {
        String v = m.get(key);
        // An empty value counts as missing, so the default is used for both null and "".
        return v == null || v.isEmpty() ? dflt : v;
    }

    /// FSR 3.1 frame generation is on and no Lossless Scaling multiplier is set.
    private static boolean fsrOn(String fg, String up, String mult)
    {
        // True only when fg is "1", the upscaler is neither "off" nor "gsr2", and the multiplier
        // is not exactly 2, 3 or 4. matches() needs the whole string to match, so "22" counts as
        // unset. For example, fg "1", up "fsr3", mult "2" gives false, so the Lossless multiplier
        // wins; mult "0" gives true.
        return "1".equals(fg) && !"off".equals(up) && !"gsr2".equals(up)
               && (mult == null || !mult.matches("[234]"));
    }

    /// Adds a plain note line to the layout.
    private TextView note(LinearLayout layout, String text, float alpha)
    {
        TextView t = new TextView(activity);
        t.setTextSize(13);
        t.setAlpha(alpha);
        t.setText(text);
        t.setPadding(0, dp(4), 0, dp(4));
        layout.addView(t);
        return t;
    }

    /// One-line summary of the frame generation state.
    static String summary(String fg, String up, String mult, boolean dllFound)
    {
        // The FSR check runs first, so dllFound only changes the text when a 2–4 multiplier is
        // set.
        if (fsrOn(fg, up, mult)) return "FSR 3.1 (Graphics settings)";
        if (mult != null && mult.matches("[234]"))
            return dllFound
                   ? "Frame generation " + mult + "\u00d7"
                   : "Frame generation: needs Lossless.dll";
        return "Frame generation off";
    }

    void show()
    {
        // The defaults ("0" for frame_generation, "gsr2" for upscaler) make missing keys read as
        // FSR off, so the controls stay editable.
        Map<String, String> s = settings.read();
        boolean fsr = fsrOn(get(s, "frame_generation", "0"),
                            get(s, "upscaler", "gsr2"),
                            get(s, "lsfg_multiplier", "0"));
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(24), dp(4), dp(24), dp(8));

        if (fsr) {
            TextView warn = note(col, "FSR 3.1 frame generation is on (Graphics settings): " +
                    "turn it off to use Lossless Scaling", 1f);
            warn.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            warn.setTextSize(14);
        }

        note(col, "Bloodframe is this app's frame generation engine. " +
                "It runs Lossless Scaling's frame generation (LSFG 3.1) " +
                "with the shaders from your own Lossless.dll and adds " +
                "generated frames between the game's own, for smoother " +
                "motion. It adds a little input lag and works best when " +
                "the game already runs at 30 FPS or more.", 0.8f);

        TextView lsTitle = new TextView(activity);
        lsTitle.setText("Lossless Scaling");
        lsTitle.setTextSize(15);
        lsTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        lsTitle.setPadding(0, dp(10), 0, dp(4));
        col.addView(lsTitle);

        String curMult = get(s, "lsfg_multiplier", "0");
        // Stays 0 (Off) when the stored multiplier is not in VALUES; for example, "5" selects Off.
        int checked = 0;
        for (int i = 0; i < VALUES.length; i++)
            if (VALUES[i].equals(curMult)) checked = i;
        RadioGroup group = new RadioGroup(activity);
        for (int i = 0; i < NAMES.length; i++) {
            RadioButton b = new RadioButton(activity);
            // RadioGroup.check works by view id, and views created in code have no id until one is
            // assigned here.
            b.setId(View.generateViewId());
            b.setText(NAMES[i]);
            b.setTextSize(15);
            group.addView(b);
            if (i == checked) group.check(b.getId());
        }
        col.addView(group);

        TextView flowLbl = new TextView(activity);
        flowLbl.setTextSize(14);
        col.addView(flowLbl);
        SeekBar flow = new SeekBar(activity);
        // Progress p maps to 0.25 + 0.05·p, so 15 steps reach 1.00.
        flow.setMax(15);   // 0.25..1.00 in steps of 0.05
        float curFlow;
        try { curFlow = Float.parseFloat(get(s, "lsfg_flow_scale", "0.75")); }
        catch (NumberFormatException e) { curFlow = 0.75f; }
        // The stored value is clamped before it is mapped to progress. For example, 1.5 becomes
        // 1.0, which gives progress 15, and 0.75 gives (0.75−0.25)/0.05 = 10. Text that cannot be
        // parsed falls back to 0.75.
        curFlow = Math.max(0.25f, Math.min(1.0f, curFlow));
        flow.setProgress(Math.round((curFlow - 0.25f) / 0.05f));
        SeekBar.OnSeekBarChangeListener flowListener = new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar b, int p, boolean u)
            {
                // Locale.ROOT keeps the decimal point as '.' whatever the device locale.
                flowLbl.setText(String.format(Locale.ROOT,
                                              "Flow scale: %.2f (lower is faster, the motion is coarser)",
                                              0.25f + p * 0.05f));
            }
            public void onStartTrackingTouch(SeekBar b) {}
            public void onStopTrackingTouch(SeekBar b) {}
        };
        flow.setOnSeekBarChangeListener(flowListener);
        // Called once by hand so the label has text before the user first moves the bar.
        flowListener.onProgressChanged(flow, flow.getProgress(), false);
        col.addView(flow);

        Switch perf = new Switch(activity);
        perf.setText("Performance mode (recommended)");
        perf.setTextSize(15);
        perf.setChecked("1".equals(get(s, "lsfg_performance", "1")));
        perf.setPadding(0, dp(6), 0, dp(6));
        col.addView(perf);

        Switch fp16 = new Switch(activity);
        fp16.setText("Half precision, FP16 (recommended)");
        fp16.setTextSize(15);
        fp16.setChecked("1".equals(get(s, "lsfg_fp16", "1")));
        fp16.setPadding(0, dp(6), 0, dp(6));
        col.addView(fp16);

        note(col, "Recommended: 2\u00d7 with performance mode and FP16 on. " +
                "FP16 is faster on most phones and falls back to " +
                "full precision if the GPU or driver can't. " +
                "A change restarts frame generation for a moment, " +
                "while you play.", 0.7f).setPadding(0, 0, 0, dp(4));

        TextView dllStatus = new TextView(activity);
        dllStatus.setTextSize(13);
        dllStatus.setPadding(0, dp(6), 0, dp(2));

        col.addView(dllStatus);
        // Calls lossless.dll() again on every run, so after signIn or choose the line shows the
        // current result.
        Runnable refreshStatus = () -> {
            File dll = lossless.dll();
            dllStatus.setText(dll == null
                                    ? "Lossless.dll: not found"
                                    : "Lossless.dll: found at " + dll.getPath());
        };
        refreshStatus.run();

        LinearLayout dllRow = new LinearLayout(activity);
        dllRow.setOrientation(LinearLayout.HORIZONTAL);
        Button signIn = new Button(activity);
        signIn.setText("Sign in with Steam");
        signIn.setAllCaps(false);
        signIn.setOnClickListener(v -> lossless.signIn(refreshStatus));
        Button choose = new Button(activity);
        choose.setText("Choose Lossless.dll\u2026");
        choose.setAllCaps(false);
        choose.setOnClickListener(v -> lossless.choose(refreshStatus));
        // A width of 0 with weight 1 on both buttons splits the row into two equal halves.
        dllRow.addView(signIn, new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        dllRow.addView(choose, new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        col.addView(dllRow);
        note(col, "Needs Lossless.dll from your own Lossless Scaling on " +
                "Steam: sign in to download just that file, or choose a " +
                "copy. Shows 2-4 frames per game frame and raises " +
                "the screen's refresh rate to the FPS limit times that " +
                "(every frame is shown for one refresh, as with VSync). " +
                "Replaces FSR 3.1 frame generation. " +
                "Performance mode is the lighter model. " +
                "The engine is Bloodframe, based on lsfg-vk 1.0 by " +
                "PancakeTAS (MIT).", 0.7f);
        note(col, "Changes apply at once while you play. At the 30 FPS " +
                "limit, the smoother frame timing for Lossless Scaling applies " +
                "after the next start of the game; until then the game keeps " +
                "its own timing.", 0.7f);

        // In FSR mode the group and each radio button are disabled one by one, and no change
        // listener is attached.
        if (fsr) {
            group.setEnabled(false);
            for (int i = 0; i < group.getChildCount(); i++)
                group.getChildAt(i).setEnabled(false);
            flow.setEnabled(false);
            perf.setEnabled(false);
            fp16.setEnabled(false);
        } else {
            // Flow, performance and FP16 are enabled only while a multiplier above Off is checked;
            // checked() returning -1 also disables them.
            Runnable updateEnabled = () -> {
                boolean on = checked(group) > 0;
                flow.setEnabled(on);
                perf.setEnabled(on);
                fp16.setEnabled(on);
            };
            group.setOnCheckedChangeListener((g, id) -> updateEnabled.run());
            updateEnabled.run();
        }

        ScrollView scroll = new ScrollView(activity);
        scroll.addView(col);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                                              .setTitle("Bloodframe")
                                              .setView(scroll);
        if (fsr) {
            // A null listener only dismisses the dialog, so nothing is saved in FSR mode.
            builder.setPositiveButton("Close", null);
        } else {
            builder.setNegativeButton("Cancel", null)
                    .setPositiveButton("Apply", (d, w) -> {
                        // Math.max maps -1 (no button checked) to index 0, so the saved multiplier
                        // falls back to Off.
                        int mult = Integer.parseInt(VALUES[Math.max(0, checked(group))]);
                        // Formats with the same mapping as the label; for example, progress 10
                        // gives "0.75".
                        String flowValue = String.format(Locale.ROOT, "%.2f",
                                                         0.25f + flow.getProgress() * 0.05f);
                        boolean perfOn = perf.isChecked();
                        boolean fp16On = fp16.isChecked();
                        Map<String, String> seed = new LinkedHashMap<>();
                        seed.put("lsfg_multiplier", String.valueOf(mult));
                        seed.put("lsfg_flow_scale", flowValue);
                        seed.put("lsfg_performance", perfOn ? "1" : "0");
                        seed.put("lsfg_fp16", fp16On ? "1" : "0");
                        // The && short-circuits, so the state file is not written when setAll
                        // fails; either failure leaves ok false.
                        boolean ok = settings.setAll(seed)
                                && writeState(state, mult, flowValue, perfOn, fp16On);
                        // The first matching case wins: save failure, then a multiplier with no
                        // DLL, then the applied multiplier, then Off. The settings are still saved
                        // when the DLL is missing.
                        Toast.makeText(activity, !ok ? "Frame generation could not be saved"
                                                   : mult > 0 && lossless.dll() == null
                                                   ? "Lossless Scaling stays off until Lossless.dll is found"
                                                   : mult > 0 ? "Lossless Scaling " + mult + "\u00d7 applied"
                                                   : "Frame generation off", Toast.LENGTH_SHORT).show();
                        // Skipped on failure, so callers are only told about values that were
                        // actually stored.
                        if (ok && applied != null) applied.run();
                    });
        }
        builder.show();
    }

    /**
     * Returns the index of the first checked child, or -1 if none is checked. The cast relies on
     * the group holding only the RadioButtons that show() adds.
     */
    private static int checked(RadioGroup group)
    {
        for (int i = 0; i < group.getChildCount(); i++)
            if (((RadioButton) group.getChildAt(i)).isChecked()) return i;
        return -1;
    }

    /// Writes the frame generation state file; false if it could not be written.
    private static boolean writeState(File file, int multiplier, String flow,
                                      boolean performance, boolean fp16)
    {
        try {
            // With multiplier 2, flow "0.75" and both switches on, the content is
            // "multiplier=2\nflow=0.75\nperformance=1\nfp16=1\n".
            SafeWrite.write(file, "multiplier=" + multiplier
                              + "\nflow=" + flow
                              + "\nperformance=" + (performance ? 1 : 0)
                              + "\nfp16=" + (fp16 ? 1 : 0) + "\n");
        } catch (Exception ex) {
            // Any exception from the write is logged and reported as false, which the Apply
            // handler turns into the failure toast.
            Log.e("Bloodborne", "lsfg state: " + ex);
            return false;
        }
        return true;
    }
}
