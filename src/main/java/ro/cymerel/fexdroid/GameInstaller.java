package ro.cymerel.fexdroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Installs the game from a PS4 .pkg. The flow: pick the PKG, copy it into the cache when it cannot
 * be read in place, choose the destination folder, stop a running game that lives there, install,
 * then hand the game folder to the host.
 */
final class GameInstaller {
  interface Host extends ModsDialog.Host {
    /** Whether the native side is ready; when it isn't, {@link #finished} reports the install with
     *  a toast. */
    boolean nativeReady();
    /** Whether the game is currently running. */
    boolean gameRunning();
    /** Stop the running game. */
    void stopGame();
    /** The flow ended. {@code stopped} says whether the game was stopped for it. */
    void installEnded(boolean stopped);
    /** The install is done: use {@code dir} as the game folder. */
    void useGame(File dir);
  }

  /** Request code of the PKG picker. */
  static final int REQUEST_PKG = 7;
  /** Request code of the destination folder picker. */
  static final int REQUEST_DEST = 8;
  /** Default destination folder. */
  static final String DEFAULT_DEST = "/storage/emulated/0/Bloodborne";
  /** Largest PKG copied into the cache when it cannot be read in place. */
  static final long COPY_LIMIT = 1024L << 20;

  private final Activity activity;
  private final Host host;
  private final Handler main = new Handler(Looper.getMainLooper());
  /** Cancels the work in flight; shared with the progress dialogs. */
  private final AtomicBoolean cancel = new AtomicBoolean();

  /** Whether no flow is in progress. Workers check it through {@link #live()} before touching the
   *  dialogs. */
  private volatile boolean closed = true;

  /** The destination folder. */
  private String dest = DEFAULT_DEST;
  /** Whether a destination was picked in this flow, so a later PKG does not ask for it again. */
  private boolean destChosen;

  /** Whether the game was stopped for this install; the host is told when the flow ends. */
  private boolean stopped;

  /** The picked PKG waiting for its destination, and whether it is a temporary copy. */
  private File pending;
  private boolean pendingTemp;
  /** Name of the pending PKG, shown in the dialogs. */
  private String pendingName = "";

  /** The progress dialog of the current step. */
  private PkgProgressDialog progress;

  GameInstaller(Activity activity, Host host) {
    this.activity = activity;
    this.host = host;
  }

  /**
   * Workers post back to the main looper after the flow may have ended. Every posted callback
   * checks this before touching the dialogs or the pending file.
   */
  private boolean live() {
    return !closed && !host.destroyed() && !activity.isFinishing();
  }

  /** Run off the main looper on a daemon thread. */
  private void background(Runnable task, String name) {
    Thread t = new Thread(task, name);
    t.setDaemon(true);
    t.start();
  }

  /** Report the end of the flow once, however it ends. */
  private void end() {
    // Guards against a second report. Cancel buttons, pickers and workers can each reach this, and
    // installEnded must fire once per flow.
    if (closed) return;
    closed = true;
    host.installEnded(stopped);
  }

  /** A non-cancelable dialog: either "Pick again"/"Cancel", or "OK" that ends the flow. */
  private void alert(String title, String message, boolean pickAgain) {
    var b = new AlertDialog.Builder(activity)
          .setTitle(title).setMessage(message).setCancelable(false);
    if (pickAgain)
      b.setPositiveButton("Pick again", (x, y) -> pickPkg())
            .setNegativeButton("Cancel", (x, y) -> end());
    else
      b.setPositiveButton("OK", (x, y) -> end());
    b.show();
  }

  /** The menu entry point: starts a new flow unless work is still running. */
  void start() {
    // A worker from a closed flow can still be running, because close() does not clear busy.
    // Starting now would let its late callbacks share progress and cancel with the new flow.
    if (busy) return;
    closed = false;
    cancel.set(false);
    // Every flow starts with the default destination and no pending PKG, so an earlier flow's
    // choices never carry over.
    dest = DEFAULT_DEST; destChosen = false; stopped = false;
    pending = null; skipCheck = false;
    if (!host.hasStorage()) { host.toast("Installing needs storage access."); end(); return; }
    pickPkg();
  }

  /** Whether a flow is in progress. */
  boolean active() { return !closed; }

  /** Leave: the work in flight is cancelled and its dialog dismissed. */
  void close() {
    // Closing sets closed directly, so a later end() returns early and installEnded is not called
    // from here. Setting cancel makes the running copy or install stop, and a PKG copy waiting for
    // its dialog is dropped.
    closed = true;
    cancel.set(true);
    discard();
    if (progress != null) progress.dismiss();
  }

  /** The destination picker. */
  private void pickDest() {
    try {
      host.pick(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_DEST);
    } catch (Exception e) {
      host.toast("No folder picker: " + e);
      // The pending PKG may be a temporary cache copy, so it is dropped before the flow ends.
      discard();
      end();
    }
  }

  /** The PKG picker. */
  private void pickPkg() {
    try {
      host.pick(new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), REQUEST_PKG);
    } catch (Exception e) {
      host.toast("No file picker: " + e);
      end();
    }
  }

  /** Results forwarded from the activity while a flow is in progress. */
  void onResult(int request, int result, Intent data) {
    // A result that arrives after close() is ignored.
    if (closed) return;
    boolean picked = result == Activity.RESULT_OK && data != null && data.getData() != null;
    if (request == REQUEST_PKG) {
      if (picked) {
        resolve(data.getData());
        return;
      }
      end();  // cancelled
    } else if (request == REQUEST_DEST) {
      if (!picked) {
        // Cancelling the folder picker returns to the destination dialog. Its Cancel button is the
        // way out.
        askDestination();  // cancelled: ask again
        return;
      }
      File dir = host.folderOf(data.getData());
      if (dir == null) {
        host.toast("That folder cannot be used: choose one in the phone's storage or on the SD card.");
        askDestination();
        return;
      }
      dest = dir.getPath();
      destChosen = true;
      // The running game is checked only once the destination is known, since holdsGame() compares
      // against it.
      confirmStop();
    }
  }

  // --- the pkg: file in hand, then checks, destination, stop-confirm, run ---------------------

  /** Resolve the picked PKG to a readable file. A visible path is used in place; otherwise a PKG of
   *  known size up to {@link #COPY_LIMIT} is copied into the cache, when there is room for it. */
  private void resolve(Uri uri) {
    File direct = host.pathOf(uri);
    if (direct != null && direct.isFile() && direct.canRead()) {
      picked(direct, false, direct.getName()); // a visible file, used in place
      return;
    }
    String name = "game.pkg";
    long size = -1;
    // A failed or empty query leaves the defaults: name "game.pkg" and size -1.
    try (Cursor c = activity.getContentResolver().query(uri,
          new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
      if (c != null && c.moveToFirst()) {
        if (c.getString(0) != null) name = c.getString(0);
        if (!c.isNull(1)) size = c.getLong(1);
      }
    } catch (Exception ignored) {}
    // Size is -1 when the provider reports none. COPY_LIMIT is 1024 << 20 = 1,073,741,824 bytes (1
    // GiB).
    if (size < 0 || size > COPY_LIMIT) {
      // Unknown size or too large to copy: the user has to move the file.
      alert("Move the PKG first", "The app cannot read this file where it is, and it is too large"
            + " to copy. Move the PKG into the phone's storage (for example the Download folder),"
            + " then pick it again from there.",
            true);
      return;
    }
    File cache = activity.getCacheDir();
    long available = new StatFs(cache.getPath()).getAvailableBytes();
    // room for the copy plus a 64 MiB margin
    if (size + (64L << 20) > available) {
      alert("Not enough space", "There is not enough free space to copy " + name + "."
            + " Move the PKG into the phone's storage (for example the Download folder),"
            + " then pick it again from there.",
            true);
      return;
    }
    // Busy is set before the worker starts, so start() refuses to begin another flow until the
    // copy's final callback clears it.
    busy = true; cancel.set(false);
    progress = new PkgProgressDialog(activity, "Install from PKG", "Reading " + name + "…", cancel);
    final String shown = name;
    final long total = size;
    background(() -> {
      File staged = null;
      boolean cancelled = false;
      String error = null;
      try {
        staged = File.createTempFile("game-", ".pkg", cache);
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
          if (in == null) throw new IOException("Cannot open " + shown);
          ModArchive.copy(in, staged, total,
              (done, t) -> main.post(() -> {
                // Progress posts can outlive the flow, so late ones are dropped.
                if (!live() || cancel.get()) return;
                progress.fraction("Reading " + shown, done, t);
              }),
              cancel::get);
        }
      } catch (CancellationException c) {
        cancelled = true;
      } catch (Exception e) {
        error = e.getMessage() != null ? e.getMessage() : e.toString();
      }
      // The partial copy is deleted on the worker. The main-thread callback may still call delete
      // on it, which does nothing once the file is gone.
      if (cancelled || error != null) // drop a partial copy
        if (staged != null) staged.delete();
      File copy = staged;
      boolean wasCancelled = cancelled;
      String message = error;
      main.post(() -> {
        // Busy is cleared even when the flow was closed, so the next start() works again.
        progress.dismiss(); busy = false;
        // No one will use the copy after close, so it is removed here.
        if (!live()) { if (copy != null) copy.delete(); return; }
        if (wasCancelled) { if (copy != null) copy.delete(); end(); return; }
        if (message != null) { alert("Could not read the PKG", message, false); return; }
        picked(copy, true, shown);
      });
    }, "Game-copy");
  }

  /** A readable file from the PKG picker: reject anything that is not a PKG, then go on to the
   *  destination unless one was already chosen. */
  private void picked(File file, boolean temp, String name) {
      // A temporary copy that is not a PKG is deleted right away, since nothing else refers to it.
      if (!"pkg".equals(ModArchive.kind(file))) {
        if (temp) file.delete();
        alert("Not a PKG", "That file is not a PS4 .pkg package.", true);
        return;
      }
      pending = file;
      pendingTemp = temp;
    // A destination is already chosen, as when an update PKG follows an install. The dialog is
    // skipped and pendingName keeps its earlier value.
    if (destChosen) { confirmStop(); return; }
    pendingName = name;
    askDestination();
  }

  /** Ask for the destination folder of the pending PKG; the install creates the game folder inside
   *  it. Without a pending PKG the flow ends. */
  private void askDestination() {
      // Pending is null when the folder picker is cancelled after the PKG was already consumed or
      // discarded.
      if (pending == null) { end(); return; }
    new AlertDialog.Builder(activity)
          .setTitle("Install " + pendingName)
          .setCancelable(false)
          .setMessage("Choose the folder to install into. A folder named after the game's serial"
                + " (for example CUSA03173) is created inside it and becomes the game folder.\n\n"
                + "You need free space about the size of the PKG.")
          .setNegativeButton("Cancel", (x, y) -> { discard(); end(); })
          .setPositiveButton("Choose folder…", (x, y) -> pickDest()).show();
  }

  /** Drop the pending PKG, deleting it when it is a temporary copy. */
  private void discard() {
    if (pending != null && pendingTemp) pending.delete();
    pending = null;
  }

  /** Set by the "Install anyway" button of the damaged-PKG notice: the next install skips the
   *  checksum check. */
  private boolean skipCheck;

  /** The PKG failed its checksums: pick again, cancel, or install it without the check. */
  private void damaged(File pending, boolean temp, String report) {
    // run() cleared pending, so the damaged PKG is stored again. That way the buttons below can
    // discard it or install it.
    this.pending = pending;
    this.pendingTemp = temp;
    new AlertDialog.Builder(activity)
          .setTitle("This PKG is damaged")
          .setCancelable(false)
          .setMessage("The PKG doesn't match the checksums stored in it:\n\n" + report
                + "\n\nThe file is damaged or incomplete (a download or copy that went wrong). Download"
                + " or copy it again, then pick it. Installing it as it is may fail or leave a game"
                + " that crashes.")
          .setPositiveButton("Pick again", (x, y) -> { discard(); pickPkg(); })
          .setNegativeButton("Cancel", (x, y) -> { discard(); end(); })
          .setNeutralButton("Install anyway", (x, y) -> { skipCheck = true; run(); })
          .show();
  }

  /** Whether the running game lives in the destination (or inside it), so installing needs it
   *  stopped. */
  private boolean holdsGame() {
    String running = host.gameDir();
    // The trailing slash keeps a sibling folder from matching. A running game in "/x/Bloodborne2"
    // is not inside "/x/Bloodborne".
    return host.gameRunning() && running != null
          && (running.equals(dest)
              || running.startsWith(dest.endsWith("/") ? dest : dest + "/"));
  }

  /** Ask before stopping a running game that the install would touch. */
  private void confirmStop() {
    if (holdsGame()) {
      new AlertDialog.Builder(activity)
            .setTitle("Stop the game?")
            .setCancelable(false)
            .setMessage("The game will close while installing.")
            .setNegativeButton("Cancel", (x, y) -> { discard(); end(); })
            .setPositiveButton("Continue", (x, y) -> run()).show();
    } else run();
  }

  // --- install: the pkg to the game folder inside the destination ----------------------------

  /** Whether a copy or an install is running. */
  private boolean busy;

  /** Install the pending PKG into the game folder inside {@link #dest}. */
  private void run() {
    // Pending and skipCheck are consumed here. A skipped check applies to this one install only.
    File pkg = pending;
    boolean temp = pendingTemp;
    pending = null;
    boolean verify = !skipCheck;
    skipCheck = false;

    busy = true; cancel.set(false);
    progress = new PkgProgressDialog(activity, "Install game", "Preparing…", cancel);
    background(() -> {
          PkgInstaller.GameResult r = null;
          String error = null;
          boolean cancelled = false;
      try {
        // The game is stopped on the worker, and only if it is still running in the destination at
        // this point. The flag is reported to the host when the flow ends.
        if (holdsGame()) { stopped = true; host.stopGame(); }
        var tracker = new PkgProgress();
        r = host.pkgInstaller().installGame(pkg, new File(dest), false, (files, total, name) -> {
          long now = SystemClock.elapsedRealtime();
          tracker.update(files, total, name, now);
          // Values are computed on the worker and captured as locals, so the posted update does
          // not read the tracker while it changes.
          String text = tracker.label, speed = tracker.detail(now); int bar = tracker.permille();
          main.post(() -> {
            if (live() && !cancel.get())
              progress.pkg(text, "Installing the game…", bar, speed);
          });
        }, cancel::get, verify);
        // installGame may return normally after a cancel. This turns that into the cancelled path.
        if (cancel.get()) throw new CancellationException();
      } catch (CancellationException c) {
        cancelled = true;
      } catch (Exception e) {
        error = e.getMessage() != null ? e.getMessage() : e.toString();
        Log.e("Bloodborne", "game install: " + e);
      } finally {
        // A damaged PKG is kept for the damage notice, which disposes of it; a cancel shows none.
        if (temp && (r == null || r.damaged == null || cancelled)) pkg.delete();
      }

      boolean wasCancelled = cancelled;
      String message = error;
      PkgInstaller.GameResult result = r;
      main.post(() -> {
        progress.dismiss();
        busy = false;
        if (!live()) {
          // With the flow closed, no damage notice will show, so the kept temporary copy is
          // deleted here.
          if (temp && result != null && result.damaged != null) pkg.delete();
          return;
        }
        if (wasCancelled) { host.toast("Install cancelled."); end(); return; }
        // A damage report counts only when installGame returned without an error.
        if (message == null && result != null && result.damaged != null) {
          damaged(pkg, temp, result.damaged);
          return;
        }
        if (message != null) { alert("Not installed", message, false); return; }
        if (!result.ok) {
          alert("Not installed", result.problem != null ? result.problem
                : "The PKG could not be installed.", false);
          return;
        }
        finished(result);
      });
    }, "Game-install");
  }

  /** A ready game folder goes to the host; otherwise the installed version cannot run yet, so the
   *  user is asked for the update PKG. */
  private void finished(PkgInstaller.GameResult result) {
    String folder = result.gameDir != null ? result.gameDir : "";
    if (result.ready && !folder.isEmpty()) {
      if (!host.nativeReady())
        host.toast("Game installed in " + folder + ".");
      // The flow is closed without end(), so installEnded is not called. The host takes over with
      // useGame.
      closed = true;
      host.useGame(new File(folder));
      return;
    }
    // Show the version without its leading zero.
    String id = result.titleId != null ? result.titleId : "";
    // Only one leading zero before a digit is removed. "01.09" becomes "1.09", and "1.09" stays as
    // it is.
    String ver = result.appVer != null ? result.appVer.replaceFirst("^0(?=\\d)", "") : "";
    String where = folder.isEmpty() ? "" : "\nin " + folder;
    String what = "Installed: Bloodborne" + (id.isEmpty() ? "" : " " + id)
          + ", version " + (ver.isEmpty() ? "unknown" : ver) + where + ".";
    // After this dialog, destChosen and dest are still set from this flow. An update PKG picked
    // here installs into the same destination without asking again.
    new AlertDialog.Builder(activity)
          .setTitle("Update 1.09 needed")
          .setMessage(what + "\n\nThe game runs only with version 1.09: install the 1.09 update PKG"
                + " to play.")
          .setCancelable(false)
          .setNegativeButton("Later", (x, y) -> end())
          .setPositiveButton("Pick update PKG…", (x, y) -> pickPkg())
          .show();
  }
}
