package ro.cymerel.fexdroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** The mod manager dialog.
 *
 * Mods are plain folders in the mods folder, one per mod. The dialog lists them, lets the
 * user switch them on and off, order, install and delete them, and writes the arrangement
 * to mods.json before restarting the game.
 *
 * Disk work runs off the main thread. Each listing is taken whole, so the screen is redrawn
 * the same way after every operation. */
final class ModsDialog {

  /** What the dialog needs from the activity that shows it. */
  interface Host {
    /** The manager that reads and checks the mods folder. */
    ModManager manager();

    /** A stored setting, or null. */
    String setting(String name);

    /** Save one setting. Returns false when it could not be written. */
    boolean set(String name, String value);

    /** The folder mods.json is written into. */
    File baseDir();

    /** The game's folder, or null or empty when there is none. */
    String gameDir();

    /** Whether storage access has been granted. */
    boolean hasStorage();

    /** Ask for storage access. The answer comes back through storageResult(). */
    void requestStorage();

    /** Open a picker. The activity delivers the result to onResult(). */
    void pick(Intent intent, int requestCode);

    /** The real folder behind a picked tree, or null. */
    File folderOf(Uri tree);

    /** The real file behind a picked document, or null. */
    File pathOf(Uri uri);

    /** The PKG support. */
    PkgInstaller pkgInstaller() throws IOException;

    /** Called once the dialog has been dismissed. */
    void closed();

    /** Whether the host has been destroyed. */
    boolean destroyed();

    void toast(String message);

    void restart();
  }

  /**
   * Used when mods_dir is missing or empty.
   */
  static final String DEFAULT_DIR = "/storage/emulated/0/Bloodborne/mods";
  static final int REQUEST_FOLDER = 4;
  static final int REQUEST_ARCHIVE = 5;
  static final int REQUEST_STORAGE = 6;

  // One mod reported by the manager, with its per-file overlaps as the dialog tracks them.
  private static final class Mod {
    String name;
    boolean enabled;
    boolean valid;
    String problem;
    int files;
    long bytes;
    /**
     * Keyed by the other mod's name; the value is the number of files both mods touch.
     */
    final Map<String, Integer> shared = new HashMap<>();
  }

  // The result of one listing. Swapped whole when it arrives, never edited in place.
  private static final class Listing {
    String dir;
    boolean exists;
    String error;
    final List<Mod> mods = new ArrayList<>();
  }

  private final Activity activity;
  private final Host host;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Shared with the progress dialog and the installer. It is set by close() and by the user
   * cancelling.
   */
  private final AtomicBoolean cancel = new AtomicBoolean();

  // Set when the dialog closes, so work finishing afterwards draws nothing.
  private volatile boolean closed = true;

  private AlertDialog dialog;
  private PkgProgressDialog progress;
  /**
   * Set while a delete or an install runs. It blocks B, Apply, Install and delete.
   */
  private boolean busy;
  private boolean loading;

  // The master switch as it was when the dialog opened.
  private boolean masterWas;
  /**
   * Set by a folder change, a delete or a finished install, which change the disk even when the
   * arrangement does not.
   */
  private boolean dirty;

  // The order and the enabled mods as first listed, before any toggle or move, to tell
  // whether anything changed. A reload keeps it; a new mods folder drops it.
  private List<String> baselineOrder;
  private Set<String> baselineOn;

  // Cached, so the summary follows the mods with no disk access on the UI thread.
  private volatile Listing last;
  private volatile long lastAt;

  /**
   * Null until the first listing of this session arrives.
   */
  private Listing shown;
  /**
   * The arrangement as shown: the order written to mods.json and each mod's switch.
   */
  private List<Mod> mods = new ArrayList<>();

  private Switch master;
  private TextView folderText;
  private Button useDefault;
  private TextView status;
  private LinearLayout rows;

  // Colours for text on the dialog.
  private static final int GOLD = 0xFFC6AD76;
  private static final int TEXT = 0xFFE8DFC9;
  private static final int WARN = 0xFFE5A04B;

  ModsDialog(Activity activity, Host host) {
    this.activity = activity;
    this.host = host;
  }

  /**
   * Example: at a density of 2.75, dp(24) is 66 pixels.
   */
  private int dp(float v) {
    return Math.round(v * activity.getResources().getDisplayMetrics().density);
  }

  private boolean alive() {
    return !closed && !host.destroyed() && !activity.isFinishing();
  }

  /**
   * Daemon threads do not keep the process alive.
   */
  private void worker(Runnable job, String name) {
    Thread t = new Thread(job, name);
    t.setDaemon(true);
    t.start();
  }

  // --- Data ------------------------------------------------------------------------------------

  private static Mod convert(ModManager.Mod m) {
    Mod out = new Mod();
    out.name = m.name;
    out.enabled = m.enabled;
    out.valid = m.valid;
    out.problem = m.problem;
    out.files = m.files;
    out.bytes = m.bytes;
    if (!out.valid && out.problem == null) out.problem = "Not a usable mod";
    // An invalid mod cannot be enabled, whatever was saved for it.
    if (!out.valid) out.enabled = false;
    // When both lists name the same mod, the overriddenBy count replaces the overrides count.
    for (ModManager.Shared s : m.overrides) out.shared.put(s.mod, s.files);
    for (ModManager.Shared s : m.overriddenBy) out.shared.put(s.mod, s.files);
    return out;
  }

  /** Read the mods folder into one listing. Runs on a worker thread; never on the UI
   * thread. */
  private Listing fetch() {
    Listing out = new Listing();
    // The summary's cache has its own mods, since the dialog's switches edit the returned ones.
    Listing cached = new Listing();
    try {
      ModManager.Listing l = host.manager().list();
      out.dir = l.modsDir;
      out.exists = l.exists;
      out.error = l.error;
      for (ModManager.Mod m : l.mods) {
        out.mods.add(convert(m));
        cached.mods.add(convert(m));
      }
    } catch (Exception e) {
      Log.w("Bloodborne", "mods list: " + e);
      out.error = "The mods could not be read (" + e.getMessage() + ").";
    }
    // The cache is updated even when the read failed, so the summary can report the error.
    cached.error = out.error;
    last = cached;
    lastAt = SystemClock.elapsedRealtime();
    return out;
  }

  private Mod validate(String name) throws Exception {
    return convert(host.manager().validate(name));
  }

  /** A one-line summary: "3 of 4 on · 1 not usable" and the like. */
  private static String summary(Listing l) {
    // Example: three usable mods with two on, plus one unusable mod, give "2 of 3 on · 1 not
    // usable". An error takes precedence over the counts.
    if (l == null) return "";
    if (l.error != null) return "Could not read the mods";
    int on = 0;
    int usable = 0;
    int bad = 0;
    for (Mod m : l.mods) {
      if (m.valid) {
        usable++;
        if (m.enabled) on++;
      } else {
        bad++;
      }
    }
    if (l.mods.isEmpty()) return "No mods";
    String s = usable > 0 ? on + " of " + usable + " on" : "None usable";
    if (bad > 0) s += " · " + bad + " not usable";
    return s;
  }

  /** Shows the cached summary at once, or "Off" when mods are switched off, and refreshes
   * it in the background when the cache is missing or older than two seconds. */
  void summary(Consumer<String> result) {
    // Only "0" means off; a missing setting counts as on.
    if ("0".equals(host.setting("mods_enabled"))) {
      result.accept("Off");
      return;
    }
    Listing cached = last;
    result.accept(summary(cached));
    // The callback can run twice, first with the cached text and then with the fresh one. The
    // fresh text is delivered while the host lives, even after the dialog has closed.
    boolean stale = cached == null || SystemClock.elapsedRealtime() - lastAt >= 2000;
    if (!stale) return;
    worker(() -> {
      String label = summary(fetch());
      main.post(() -> { if (!host.destroyed()) result.accept(label); });
    }, "Mods-summary");
  }

  // --- The dialog --------------------------------------------------------------------------------

  /** Open the mod manager, asking for storage access first when it is missing. */
  void show() {
    if (!host.hasStorage()) {
      pendingShow = true;
      host.requestStorage();
      return;
    }
    // Any earlier dialog and its work are ended before the fields are reset for this one.
    close();
    closed = false;
    // close() left cancel set, so it is cleared for the new session.
    cancel.set(false);
    shown = null;
    mods = new ArrayList<>();
    baselineOrder = null;
    baselineOn = null;
    dirty = false;
    busy = false;

    masterWas = !"0".equals(host.setting("mods_enabled"));

    LinearLayout page = new LinearLayout(activity);
    page.setOrientation(LinearLayout.VERTICAL);
    page.setPadding(dp(24), dp(8), dp(24), dp(8));

    master = new Switch(activity);
    master.setText("Use mods");
    master.setTextSize(15);
    master.setChecked(masterWas);
    master.setPadding(0, dp(6), 0, dp(6));
    page.addView(master);

    TextView sub = new TextView(activity);
    sub.setTextSize(13);
    sub.setAlpha(.8f);
    sub.setText("Mods must be made for Bloodborne 1.09. Mods that change the"
        + " game's files take effect when the game restarts.");
    page.addView(sub);

    folderText = new TextView(activity);
    folderText.setTextSize(13);
    folderText.setTextColor(TEXT);
    folderText.setPadding(0, dp(10), 0, 0);
    page.addView(folderText);

    LinearLayout folderRow = new LinearLayout(activity);
    folderRow.setOrientation(LinearLayout.HORIZONTAL);
    Button pick = new Button(activity);
    pick.setAllCaps(false);
    pick.setText("Change folder…");
    pick.setOnClickListener(v -> pickFolder());
    useDefault = new Button(activity);
    useDefault.setAllCaps(false);
    useDefault.setText("Use default");
    useDefault.setOnClickListener(v -> resetFolder());
    folderRow.addView(pick);
    folderRow.addView(useDefault);
    page.addView(folderRow);

    status = new TextView(activity);
    status.setTextSize(13);
    status.setTextColor(GOLD);
    status.setPadding(0, dp(8), 0, dp(4));
    page.addView(status);

    rows = new LinearLayout(activity);
    rows.setOrientation(LinearLayout.VERTICAL);
    page.addView(rows, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    ScrollView scroll = new ScrollView(activity);
    scroll.addView(page);

    dialog = new AlertDialog.Builder(activity)
        .setTitle("Mods")
        .setView(scroll)
        .setPositiveButton("Apply & restart", null)
        .setNeutralButton("Install mod…", null)
        .setNegativeButton("Close", null)
        .create();

    // B closes the dialog and A clicks the focused control, both on release. 305 and 304
    // are the scan codes BTN_EAST and BTN_SOUTH.
    dialog.setOnKeyListener((d, code, e) -> {
      // Both keys are consumed on press and on release, but act only on release, so one press does
      // not fire twice. B is ignored while an operation runs.
      if (code == KeyEvent.KEYCODE_BUTTON_B || e.getScanCode() == 305) {
        if (e.getAction() == KeyEvent.ACTION_UP && !busy) dialog.dismiss();
        return true;
      }
      if (code == KeyEvent.KEYCODE_BUTTON_A || e.getScanCode() == 304) {
        if (e.getAction() == KeyEvent.ACTION_UP) {
          View f = dialog.getCurrentFocus();
          if (f != null) f.performClick();
        }
        return true;
      }
      return false;
    });
    // B, Close, and a touch outside the dialog all end the dialog the same way.
    dialog.setOnDismissListener(d -> { close(); host.closed(); });
    dialog.show();

    // These replace the auto-dismiss, so Apply and Install can keep the dialog open.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> apply());
    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> pickArchive());
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> dialog.dismiss());

    reload();
  }

  /** Tear the dialog down. Called from every path out, and safe to call twice. */
  void close() {
    // closed is set first, so callbacks that workers have already posted see alive() as false.
    closed = true;
    cancel.set(true);
    if (progress != null) progress.dismiss();
    // Any failure while dismissing is ignored, so every path out can call this.
    try { if (dialog != null && dialog.isShowing()) dialog.dismiss(); } catch (Exception ignored) {}
  }

  // Set when show() had to ask for storage first, so the answer can continue the open.
  private boolean pendingShow;

  /** The storage request answer. Continues show() when it was asked from there. */
  void storageResult(boolean granted) {
    boolean was = pendingShow;
    // The flag is consumed either way, and an answer that show() did not ask for does nothing.
    pendingShow = false;
    if (!was) return;
    if (granted) show();
    else host.toast("Mods need storage access to read the mods folder.");
  }

  /** The answer of the folder or archive picker. */
  void onResult(int request, int result, Intent data) {
    // closed starts true, so a result that arrives with no dialog open is ignored.
    if (!alive()) return;
    if (result != Activity.RESULT_OK || data == null || data.getData() == null) return;
    Uri uri = data.getData();
    if (request == REQUEST_FOLDER) {
      File dir = host.folderOf(uri);
      if (dir == null) { host.toast("That folder cannot be used."); return; }
      // The default is stored as an empty setting rather than as its own path.
      setFolder(dir.getPath().equals(DEFAULT_DIR) ? "" : dir.getPath());
    } else if (request == REQUEST_ARCHIVE) {
      install(uri, true);
    }
  }

  // --- Actions --------------------------------------------------------------------------------

  private void pickFolder() {
    try {
      host.pick(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_FOLDER);
    } catch (Exception e) { host.toast("No folder picker: " + e); }
  }

  private void resetFolder() { setFolder(""); }

  private void setFolder(String path) {
    // A failed save leaves the old folder and the arrangement untouched.
    if (!host.set("mods_dir", path)) { host.toast("Could not save the mods folder."); return; }
    // A different folder is a different set of mods. Drop the old list and the settings
    // that applied to it, so they cannot be written against the new folder.
    mods = new ArrayList<>();
    baselineOrder = null;
    baselineOn = null;
    dirty = true;
    reload();
  }

  private void pickArchive() {
    // Installing unpacks into shown.dir, so it needs a listing that was read without error.
    if (busy || shown == null || shown.error != null) return;
    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    i.addCategory(Intent.CATEGORY_OPENABLE);
    i.setType("*/*");
    // ModArchive refuses whatever it cannot read.
    i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/zip",
        "application/x-zip-compressed", "application/x-7z-compressed",
        "application/octet-stream"});
    try { host.pick(i, REQUEST_ARCHIVE); } catch (Exception e) { host.toast("No file picker: " + e); }
  }

  /** Scan the mods folder off the UI thread. The listing that comes back replaces what is
   * shown whole. */
  private void reload() {
    // While a reload runs, the previous listing stays on screen. "Loading" shows only before the
    // first listing arrives.
    loading = true;
    render();
    worker(() -> {
      String custom = host.setting("mods_dir");
      File dir = new File(custom == null || custom.isEmpty() ? DEFAULT_DIR : custom);
      // The result of mkdirs() is not checked here; the listing's exists flag reports whether the
      // folder is there.
      if (!dir.isDirectory()) dir.mkdirs();
      Listing result = fetch();
      main.post(() -> {
        // A listing that comes back after the dialog has closed is not drawn, though fetch() has
        // already cached it.
        if (!alive()) return;
        loading = false;
        shown = result;
        // After a failed read the arrangement is kept as it was. The error is shown, and Apply and
        // Install are disabled.
        if (result.error == null) merge(result);
        render();
      });
    }, "Mods-list");
  }

  /** Take the listing in, keeping the order and switches the user has arranged. A mod that
   * is new is appended in the order it was listed. */
  private void merge(Listing result) {
    Map<String, Mod> byName = new HashMap<>();
    for (Mod m : result.mods) byName.put(m.name, m);
    List<Mod> merged = new ArrayList<>();
    for (Mod m : mods) {
      Mod found = byName.remove(m.name);
      if (found == null) continue; // deleted while the dialog was open
      // The user's switch survives a reload, but a mod that has become unusable is switched off.
      found.enabled = found.valid && m.enabled;
      merged.add(found);
    }
    // New mods follow the ones already arranged, in listing order. Example: arranged B, A and
    // listed A, B, C give B, A, C.
    for (Mod m : result.mods) if (byName.containsKey(m.name)) merged.add(m);
    mods = merged;

    // The baseline is taken once per folder, from the disk's own order and switches.
    if (baselineOrder == null) {
      baselineOrder = new ArrayList<>();
      baselineOn = new HashSet<>();
      for (Mod m : result.mods) {
        baselineOrder.add(m.name);
        if (m.enabled) baselineOn.add(m.name);
      }
    }
  }

  private boolean changed() {
    // A folder change, a delete or an install counts as a change, and so does a master switch that
    // differs from its state at opening.
    if (dirty || master.isChecked() != masterWas) return true;
    // No baseline means the original listing never arrived, so there is nothing to compare
    // with, and nothing to write either.
    if (baselineOrder == null) return false;
    List<String> order = new ArrayList<>();
    Set<String> on = new HashSet<>();
    for (Mod m : mods) { order.add(m.name); if (m.enabled) on.add(m.name); }
    return !order.equals(baselineOrder) || !on.equals(baselineOn);
  }

  // --- Rendering -------------------------------------------------------------------------------

  private static String plural(int n, String what) {
    return n + " " + what + (n == 1 ? "" : "s");
  }

  /**
   * Binary units are used. Examples: 1536 bytes gives "2 KB", 0 gives "1 KB", 5.5 MiB gives "6
   * MB", 1.5 GiB gives "1.5 GB". Locale.ROOT keeps the decimal point a dot.
   */
  private static String size(long bytes) {
    if (bytes >= 1024L * 1024 * 1024) return String.format(Locale.ROOT, "%.1f GB", bytes / (1024d * 1024 * 1024));
    if (bytes >= 1024L * 1024) return Math.round(bytes / (1024d * 1024)) + " MB";
    return Math.max(1, Math.round(bytes / 1024d)) + " KB";
  }

  /** The line under a mod's name: its size, or its problem, and the files it shares with
   * the other enabled mods. */
  private String detail(Mod m, int index) {
    // A mod with a problem shows only the problem, with no size or overlaps.
    if (m.problem != null) return m.problem;
    List<String> parts = new ArrayList<>();
    parts.add(plural(m.files, "file") + " · " + size(m.bytes));
    // Overlaps are listed only for an enabled mod, and only against other enabled mods.
    if (m.enabled) {
      List<String> replaced = new ArrayList<>();
      List<String> overridden = new ArrayList<>();
      for (int i = 0; i < mods.size(); i++) {
        if (i == index) continue;
        Mod o = mods.get(i);
        if (!o.enabled) continue;
        // Either side's count can be the larger.
        Integer fromUs = m.shared.get(o.name);
        Integer fromThem = o.shared.get(m.name);
        int n = Math.max(fromUs == null ? 0 : fromUs, fromThem == null ? 0 : fromThem);
        if (n == 0) continue;
        // A mod earlier in the list is replaced by this one; a later one replaces it.
        if (i < index) replaced.add(plural(n, "file") + " of " + o.name);
        else overridden.add(plural(n, "file") + " replaced by " + o.name);
      }
      // Example: enabled A then B sharing 3 files give B "replaces 3 files of A" and A "3 files
      // replaced by B".
      if (!replaced.isEmpty()) parts.add("replaces " + String.join(", ", replaced));
      parts.addAll(overridden);
    }
    return String.join(" · ", parts);
  }

  /** A square button a gamepad can stop on, drawn with a frame while focused or pressed. */
  private TextView iconButton(String glyph, String description, boolean enabled, Runnable action) {
    TextView b = new TextView(activity);
    b.setText(glyph);
    b.setTextSize(18);
    b.setGravity(Gravity.CENTER);
    b.setTextColor(TEXT);
    b.setContentDescription(description);
    b.setMinWidth(dp(40));
    b.setMinHeight(dp(40));
    GradientDrawable focused = new GradientDrawable();
    focused.setColor(0x33C6AD76);
    focused.setCornerRadius(dp(6));
    focused.setStroke(dp(1), 0x99C6AD76);
    StateListDrawable bg = new StateListDrawable();
    bg.addState(new int[]{android.R.attr.state_focused}, focused);
    bg.addState(new int[]{android.R.attr.state_pressed}, focused);
    b.setBackground(bg);
    b.setEnabled(enabled);
    b.setAlpha(enabled ? 1f : .3f);
    // A disabled button takes no focus, so the D-pad skips past it.
    b.setFocusable(enabled);
    b.setClickable(enabled);
    if (enabled) b.setOnClickListener(v -> action.run());
    return b;
  }

  /** Draw the list. Called on the UI thread, always, and never touches the disk. A focused
   * control keeps its focus where it still exists. */
  private void render() {
    // Rows are rebuilt whole on each call, so the focused control is remembered by tag and looked
    // up again.
    if (dialog == null || !dialog.isShowing()) return;

    View focused = dialog.getCurrentFocus();
    String focusedTag = focused == null ? null
        : (focused.getTag() instanceof String ? (String) focused.getTag() : null);

    rows.removeAllViews();

    String dir = shown == null ? null : shown.dir;
    String custom = host.setting("mods_dir");
    if (dir == null) dir = custom == null || custom.isEmpty() ? DEFAULT_DIR : custom;
    folderText.setText("Mods folder: " + dir);
    useDefault.setEnabled(custom != null && !custom.isEmpty());

    boolean ok = shown != null && shown.error == null;
    status.setTextColor(ok ? GOLD : WARN);
    // The first matching state wins: loading, read error, missing folder, then no mods.
    if (loading && shown == null) status.setText("Loading the mods…");
    else if (shown != null && shown.error != null) status.setText(shown.error);
    else if (shown != null && !shown.exists) status.setText("The mods folder does not exist and could not be created.");
    else if (mods.isEmpty()) status.setText("No mods yet. Install one, or put a mod's folder in the mods folder.");
    else status.setText("");
    status.setVisibility(status.getText().length() == 0 ? View.GONE : View.VISIBLE);

    for (int i = 0; i < mods.size(); i++) rows.addView(row(mods.get(i), i));

    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(ok && !busy);
    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(ok && !busy);

    if (focusedTag != null) {
      View f = rows.findViewWithTag(focusedTag);
      // When the focused control is gone or no longer focusable, fall back to the mod's
      // arrows, then to its switch.
      if (f == null || !f.isFocusable()) {
        // Tags set in row() have the form "<name>#<control>". lastIndexOf keeps any '#' inside a
        // mod name in the prefix.
        String prefix = focusedTag.substring(0, focusedTag.lastIndexOf('#'));
        f = rows.findViewWithTag(prefix + "#up");
        // Coming from the up arrow, as when a mod reaches the top, focus goes to its down arrow
        // instead.
        if (focusedTag.endsWith("#up") || f == null || !f.isFocusable())
          f = rows.findViewWithTag(prefix + "#down");
        if (f == null || !f.isFocusable()) f = rows.findViewWithTag(prefix + "#on");
      }
      if (f != null && f.isFocusable()) f.requestFocus();
    }
  }

  private View row(Mod m, int index) {
    LinearLayout r = new LinearLayout(activity);
    r.setOrientation(LinearLayout.HORIZONTAL);
    r.setGravity(Gravity.CENTER_VERTICAL);
    r.setPadding(dp(4), dp(8), dp(0), dp(8));

    LinearLayout text = new LinearLayout(activity);
    text.setOrientation(LinearLayout.VERTICAL);
    TextView name = new TextView(activity);
    name.setTextSize(16);
    name.setTypeface(Typeface.DEFAULT_BOLD);
    name.setTextColor(TEXT);
    name.setText(m.name);
    name.setAlpha(m.enabled ? 1f : .55f);
    TextView line = new TextView(activity);
    line.setTextSize(13);
    line.setText(detail(m, index));
    boolean warn = m.problem != null;
    line.setTextColor(warn ? WARN : TEXT);
    line.setAlpha(warn ? 1f : (m.enabled ? .75f : .45f));
    text.addView(name);
    text.addView(line);
    // A long press on the name offers to delete the mod.
    text.setLongClickable(true);
    text.setOnLongClickListener(v -> { askDelete(m); return true; });
    r.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

    Switch on = new Switch(activity);
    // The state is set before the listener is attached, so building the row does not count as a
    // toggle.
    on.setChecked(m.enabled);
    on.setEnabled(m.valid);
    on.setContentDescription("Use " + m.name);
    // Controls are tagged by the mod they belong to, so focus is restored by tag and
    // follows the mod when rows reorder.
    on.setTag(m.name + "#on");
    // Re-rendering also updates the overlap lines of the other mods.
    on.setOnCheckedChangeListener((b, v) -> { m.enabled = v; render(); });
    LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    tp.leftMargin = dp(8);
    tp.rightMargin = dp(4);
    r.addView(on, tp);

    // The order tells which mod wins when two touch the same file.
    TextView up = iconButton("▲", "Move " + m.name + " up", index > 0, () -> move(index, -1));
    up.setTag(m.name + "#up");
    // index is captured when the row is drawn. Every move re-renders, so the captured index stays
    // current.
    TextView down = iconButton("▼", "Move " + m.name + " down", index < mods.size() - 1, () -> move(index, +1));
    down.setTag(m.name + "#down");
    TextView more = iconButton("…", "More for " + m.name, true,
        () -> new AlertDialog.Builder(activity).setTitle(m.name)
            .setItems(new String[]{"Delete mod…"}, (d, w) -> askDelete(m))
            .setNegativeButton("Cancel", null).show());
    more.setTag(m.name + "#more");
    r.addView(up);
    r.addView(down);
    r.addView(more);
    return r;
  }

  private void move(int index, int delta) {
    int to = index + delta;
    if (to < 0 || to >= mods.size()) return;
    Mod m = mods.remove(index);
    mods.add(to, m);
    render();
  }

  private void askDelete(Mod m) {
    if (busy || shown == null || shown.dir == null) return;
    new AlertDialog.Builder(activity)
        .setTitle("Delete " + m.name + "?")
        .setMessage("This deletes the mod's folder and its files from " + shown.dir
            + ". It cannot be undone.")
        .setNegativeButton("Cancel", null)
        .setPositiveButton("Delete", (d, w) -> delete(m.name))
        .show();
  }

  /** The mod's folder is removed whole. Every mod lives in its own top-level folder, so a
   * folder that does not resolve to a direct child of the mods folder is refused. */
  private void delete(final String name) {
    // The folder shown when the delete began is used, whatever is shown later.
    final String dir = shown == null ? null : shown.dir;
    if (dir == null) return;
    busy = true;
    worker(() -> {
      String failure = null;
      try {
        File base = new File(dir).getCanonicalFile();
        File target = new File(base, name);
        // The name is checked before anything on disk is touched. An empty name, ".", ".." and any
        // name with a separator are refused, so the name alone cannot point outside the mods
        // folder.
        if (name.isEmpty() || name.equals(".") || name.equals("..")
            || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0)
          throw new IOException("Not a mod folder name: " + name);
        // A symbolic link is removed as a link, without being followed, so the files it points to
        // are left alone.
        if (Files.isSymbolicLink(target.toPath())) target.delete();
        else {
          // Canonical paths are compared, so only a folder that really resolves to a direct child
          // of the mods folder is deleted.
          if (!base.equals(target.getCanonicalFile().getParentFile()))
            throw new IOException(name + " is not inside the mods folder.");
          ModArchive.deleteTree(target);
        }
        // This check runs after either branch, so a partly deleted folder is reported as a
        // failure, not as done.
        if (target.exists()) throw new IOException("Some files could not be deleted.");
      } catch (IOException e) {
        failure = e.getMessage();
      }
      final String err = failure;
      main.post(() -> {
        // busy is cleared before the alive check, so it never stays set.
        busy = false;
        if (!alive()) return;
        if (err != null) host.toast("Could not delete " + name + ": " + err);
        else { dirty = true; last = null; }
        // Drop it from the page even if the disk refused; the reload shows what is left.
        mods.removeIf(x -> x.name.equals(name));
        reload();
      });
    }, "Mods-delete");
  }

  /** Unpack an archive into the mods folder, then check the result. The work runs off the
   * UI thread and reports its progress. */
  private void install(Uri uri, boolean askOverwrite) {
    if (busy || shown == null || shown.dir == null) return;

    String source = "mod.zip";
    long size = -1;
    try {
      Cursor c = activity.getContentResolver().query(uri,
          new String[]{android.provider.OpenableColumns.DISPLAY_NAME,
              android.provider.OpenableColumns.SIZE}, null, null, null);
      if (c != null) try {
        if (c.moveToFirst()) {
          if (c.getString(0) != null) source = c.getString(0);
          if (!c.isNull(1)) size = c.getLong(1);
        }
      } finally { c.close(); }
    } catch (Exception ignored) {}
    final String displayName = source;
    final long knownSize = size;

    final File modsDir = new File(shown.dir);
    busy = true;
    // close() leaves cancel set, so it is cleared for this install. The progress dialog gets the
    // same flag and sets it when the user cancels.
    cancel.set(false);
    render();
    progress = new PkgProgressDialog(activity, "Install mod", "Reading " + displayName + "…", cancel);

    worker(() -> {
      // Reports one phase of the work on the progress bar.
      class Phase implements ModArchive.Progress {
        final String text;
        Phase(String text) { this.text = text; }
        @Override public void update(long at, long total) {
          main.post(() -> {
            if (alive() && !cancel.get()) progress.fraction(text, at, total);
          });
        }
      }

      File tmp = null;
      String failure = null;
      boolean done = true;
      boolean cancelled = false;
      String damaged = null;
      Mod installed = null;
      String warn = null;
      int files = 0;
      File target = null;
      try {
        // A picked file that maps to a readable path is used in place; anything else is
        // copied into the cache first, when there is room for it and a 32 MB margin.
        File path = host.pathOf(uri);
        if (path == null || !path.isFile() || !path.canRead()) {
          File cacheDir = activity.getCacheDir();
          // Example: a 100 MB archive needs at least 132 MB free in the cache. An unknown size
          // (-1) or a zero size skips this check.
          if (knownSize > 0 && knownSize + 32L * 1024 * 1024
              > new StatFs(cacheDir.getPath()).getAvailableBytes())
            throw new IOException("Not enough free space on the phone to unpack "
                + displayName + ".");
          tmp = File.createTempFile("mod-", ".archive", cacheDir);
          try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("Cannot open " + displayName);
            ModArchive.copy(in, tmp, knownSize, new Phase("Reading " + displayName),
                cancel::get);
          }
          path = tmp;
        }
        String kind = ModArchive.kind(path);
        if (kind == null)
          throw new ModArchive.Rejected(ModArchive.UNSUPPORTED);
        if (!modsDir.isDirectory() && !modsDir.mkdirs())
          throw new IOException("Cannot create the mods folder " + modsDir);
        // target stays null until here, so a failure before this point leaves no folder to remove.
        target = ModArchive.uniqueDir(modsDir, ModArchive.modName(displayName));
        if ("pkg".equals(kind)) {
          main.post(() -> progress.indeterminate("Unpacking " + displayName + "…"));
          final PkgProgress rate = new PkgProgress();
          PkgInstaller installer = host.pkgInstaller();
          String gameDir = host.gameDir();
          PkgInstaller.ModResult r = installer.installMod(path, target.getName(),
              modsDir, gameDir != null && !gameDir.isEmpty()
                  ? new File(gameDir) : null,
              (at, total, text) -> {
                rate.update(at, total, text, SystemClock.elapsedRealtime());
                // Read the progress here, not when the UI thread gets to it.
                final String line = rate.detail(SystemClock.elapsedRealtime());
                final String label = rate.label;
                final int permille = rate.permille();
                main.post(() -> {
                  if (alive() && !cancel.get()) progress.pkg(label,
                      "Unpacking " + displayName + "…", permille, line);
                });
              }, cancel::get, askOverwrite);
          // A cancel that arrives while the installer is returning still counts as a cancel, and
          // the unpacked folder is removed below.
          if (cancel.get()) throw new CancellationException();
          if (r.damaged != null) {
            // Not installed: what was unpacked is removed below.
            damaged = r.damaged;
            // Setting done to false sends the unpacked folder to the removal below, while
            // damagedDialog() still offers to install it anyway.
            done = false;
          } else if (!r.ok)
            throw new ModArchive.Rejected(r.problem != null ? r.problem : "The .pkg could not be installed.");
          else {
            // The installer may name the mod's folder itself.
            if (r.name != null) target = new File(modsDir, r.name);
            // Use the installer's own description of the mod when it gave one.
            if (r.mod != null) installed = convert(r.mod);
            else try { installed = validate(target.getName()); }
              catch (Exception e) {
                warn = e.getMessage() != null ? e.getMessage() : e.toString();
              }
            files = installed != null ? installed.files : 0;
          }
        } else {
          main.post(() -> progress.indeterminate("Unpacking " + displayName + "…"));
          long free = new StatFs(modsDir.getPath()).getAvailableBytes();
          ModArchive.Result result = ModArchive.extract(path, target,
              free, new Phase("Unpacking"), cancel::get);
          files = result.files;
          main.post(() -> progress.locked("Checking the mod…"));
          try { installed = validate(target.getName()); } catch (Exception e) {
            warn = e.getMessage() != null ? e.getMessage() : e.toString();
          }
        }
      } catch (CancellationException e) {
        // CancellationException is a RuntimeException. This handler must stay ahead of the general
        // one, or a cancel would be reported as a failure.
        cancelled = true;
        done = false;
      } catch (ModArchive.Rejected e) {
        // A rejection is shown to the user as it is and not logged. Every other exception is also
        // logged.
        failure = e.getMessage() != null ? e.getMessage() : e.toString();
        done = false;
      } catch (Exception e) {
        failure = e.getMessage() != null ? e.getMessage() : e.toString();
        Log.e("Bloodborne", "mod install: " + e);
        done = false;
      } finally {
        // Whatever happens, the cached copy of the archive does not survive it.
        if (tmp != null) tmp.delete();
      }

      // Nothing half-unpacked is left behind.
      if (!done && target != null && target.isDirectory()) {
        // deleteTree() can throw a checked exception, and rethrow passes it out of the Runnable
        // unwrapped.
        try { ModArchive.deleteTree(target); } catch (Exception e) { throw rethrow(e); }
      }

      final boolean okFinal = done;
      final boolean cancelledFinal = cancelled;
      final String damagedFinal = damaged;
      final String failureFinal = failure;
      final Mod installedFinal = installed;
      final String warnFinal = warn;
      final int filesFinal = files;
      final File targetFinal = target;
      main.post(() -> {
        // The progress dialog is dismissed and busy is cleared before the alive check, so neither
        // outlives a dialog that closed during the install.
        progress.dismiss();
        busy = false;
        if (!alive()) return;
        // Only a finished install marks the arrangement changed and drops the cached summary. The
        // reload runs in every case, so the page shows what is on disk.
        if (okFinal) { dirty = true; last = null; }
        reload();
        // Outcomes are reported in this order: cancelled, damaged, failed, unpacked but unchecked,
        // unusable, installed. Each one returns early.
        if (cancelledFinal) { host.toast("Install cancelled."); return; }
        if (damagedFinal != null) {
          damagedDialog(uri, displayName, damagedFinal);
          return;
        }
        if (failureFinal != null) { alert("Mod not installed", failureFinal); return; }
        if (installedFinal == null) {
          // The files are on disk. Say so, rather than reporting this as if nothing
          // had been installed.
          alert("Mod installed",
              targetFinal.getName() + " was unpacked, but could not be checked: "
                  + warnFinal);
          return;
        }
        if (!installedFinal.valid || installedFinal.problem != null) {
          new AlertDialog.Builder(activity)
              .setTitle("Not a usable mod")
              .setMessage(targetFinal.getName() + " was unpacked, but cannot be used:\n\n"
                  + installedFinal.problem)
              .setPositiveButton("Delete it", (d, w) -> delete(targetFinal.getName()))
              .setNegativeButton("Keep it", null)
              .show();
        } else {
          new AlertDialog.Builder(activity)
              .setTitle("Mod installed")
              .setMessage(targetFinal.getName() + " (" + plural(filesFinal, "file")
                  + ") is on. It loads when the game restarts.")
              .setNegativeButton("Later", null)
              .setPositiveButton("Restart now", (d, w) -> apply())
              .show();
        }
      });
    }, "Mods-install");
  }

  /** Offered when a .pkg does not match the checksums stored in it. */
  private void damagedDialog(Uri uri, String what, String details) {
    // The dialog cannot be cancelled, so the user must choose. "Install anyway" passes false for
    // askOverwrite, where a freshly picked archive passes true.
    new AlertDialog.Builder(activity)
        .setTitle("This PKG is damaged")
        .setCancelable(false)
        .setMessage(what + " doesn't match the checksums stored in it:\n\n" + details
            + "\n\nThe file is damaged or incomplete (a download or copy that went"
            + " wrong). Download or copy it again, then pick it. Installing it as it is"
            + " may fail or give a broken mod.")
        .setPositiveButton("Pick again", (d, w) -> pickArchive())
        .setNegativeButton("Cancel", null)
        .setNeutralButton("Install anyway", (d, w) -> install(uri, false))
        .show();
  }

  private void alert(String title, String message) {
    new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
        .setPositiveButton("OK", null).show();
  }

  /** Save the master switch and the arrangement, then restart the game. Closes without
   * saving when nothing changed. */
  private void apply() {
    if (busy) return;
    if (!changed()) { dialog.dismiss(); return; }

    boolean ok = host.set("mods_enabled", master.isChecked() ? "1" : "0");
    // &= does not short-circuit, so mods.json is written even when the setting failed. It is
    // written only when the current listing was read without error. On any failure the dialog
    // stays open and the game is not restarted.
    if (shown != null && shown.error == null) ok &= writeConfig();
    if (!ok) { host.toast("Could not save the mod settings."); return; }
    last = null;
    lastAt = 0;
    dialog.dismiss();
    host.restart();
  }

  /** mods.json carries the order of the mods and the usable mods that are switched off.
   * It is written into the base directory. */
  private boolean writeConfig() {
    try {
      JSONArray order = new JSONArray();
      JSONArray disabled = new JSONArray();
      // Example: A on, B off and C unusable give {"order":["A","B","C"],"disabled":["B"]}.
      // Unusable mods appear in the order but never in disabled.
      for (Mod m : mods) {
        order.put(m.name);
        if (m.valid && !m.enabled) disabled.put(m.name);
      }
      JSONObject json = new JSONObject();
      json.put("order", order);
      json.put("disabled", disabled);
      SafeWrite.write(new File(host.baseDir(), "mods.json"), json.toString());
      return true;
    } catch (Exception e) {
      Log.e("Bloodborne", "mods.json: " + e);
      return false;
    }
  }

  // Rethrows any exception, checked or not, from inside a Runnable without wrapping it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The type parameter is inferred as an unchecked type at the call site, so a checked exception
    // passes out of a Runnable unwrapped. The RuntimeException return type only lets callers write
    // "throw rethrow(e)"; the method never returns normally.
    throw (T) thrown;
  }
}
