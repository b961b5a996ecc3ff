/*
 * Runs the "report a problem" flow: an explanation dialog whose "Save logs" builds the report zip
 * through LogReport on the host's worker, then a result dialog that opens a prefilled new-issue
 * page or shares the zip. Opening the issue first uploads the zip through ReportUpload on its own
 * thread. The returned link is cached per zip path, so a later tap skips the upload. The busy flag
 * is set before a build or upload starts and cleared in the runnable handed to host.post, which
 * keeps a second one from starting meanwhile. issueUrl turns the report's "Key: value" summary
 * into query fields and drops fields from the end to keep the URL short.
 */
package ro.cymerel.fexdroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/** Report dialog: zip building behind it, upload behind that, and the GitHub issue URL at the end. */
final class ReportDialog {

    /**
     * Base of every issue link; issueUrl appends the query to it.
     */
    static final String ISSUES = "https://github.example/example-owner/Bloodborne-Android/issues/new";

    /** What the dialog reads from, writes to and closes through. */
    interface Host {
        File base();
        LogReport.Facts facts();
        /** The user's Download folder. */
        File downloads();

        /** Runs the zip building off the UI thread. */
        Executor worker();
        /**
         * Receives every step that follows a background build or upload: clearing busy, dismissing
         * the progress dialog and showing the next dialog.
         */
        void post(Runnable r);
        /**
         * Checked only after busy is cleared and the progress dialog dismissed, so those still
         * happen for a gone activity, but no new dialog opens.
         */
        boolean destroyed();

        /** Called when a report dialog is dismissed. */
        void closed();
    }

    private final Activity activity;
    private final Host host;
    /**
     * Zip path to upload link, kept for the life of this object, so pressing "Open GitHub issue"
     * again or on "Try again" after a success reuses the link instead of uploading again.
     */
    private final Map<String, String> uploaded = new HashMap<>();
    /**
     * True while a zip build or an upload runs; show() and the one-argument openIssue return early
     * while it is set.
     */
    private boolean busy;

    ReportDialog(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
    }

    void show() {
        // A second tap during a build would start a second report, so it is ignored.
        if (busy) return;
        new AlertDialog.Builder(activity)
                .setTitle("Report a problem")
                .setMessage(
                        "This saves a zip in your Download folder for a GitHub issue. It holds:\n"
                        + "• your device model, Android and app versions, GPU and the GPU driver\n"
                        + "• the app settings (bbport.ini, without anything that looks like a password or key)\n"
                        + "• whether online play is on and with which pool, and the online connection's last state "
                        + "(never the online account, password or token)\n"
                        + "• the game's log of this run and of the run before, and this app's system log\n"
                        + "• the log and statistics of building the native code on this phone, if you did\n"
                        + "• the shaders the driver rejected, if any\n"
                        + "• the map's door log (door flag changes with your position), if Log door flags was on\n\n"
                        + "It does not hold your saves, game files, Lossless.dll or Steam account data. "
                        + "The logs can show folder names on your phone; look through the zip first if that matters to you.\n\n"
                        + "\"Open GitHub issue\" uploads the zip to a public file host (gofile.io) and links it in the issue. "
                        + "Anyone with the link can open it. \"Share zip\" does not upload anything.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Save logs", (dd, w) -> build())
                .setOnDismissListener(x -> host.closed())
                .show();
    }

    private void build() {
        busy = true;
        AlertDialog prog = new AlertDialog.Builder(activity)
                .setTitle("Saving logs…").setMessage("Please wait.").setCancelable(false).show();
        // Any exception from the build becomes the failure text: its message, or toString() when
        // the message is null, e.g. "java.lang.NullPointerException".
        host.worker().execute(() -> {
            LogReport.Result r;
            String err;
            try {
                r = LogReport.build(activity, host.base(), host.facts(), host.downloads());
                err = null;
            } catch (Exception e) {
                r = null;
                err = e.getMessage() != null ? e.getMessage() : e.toString();
                Log.e("Bloodborne", "report: " + e);
            }
            // Copies into effectively final locals, since the posted lambda cannot capture r and
            // err, which are assigned in two branches.
            LogReport.Result result = r;
            String failure = err;
            host.post(() -> {
                busy = false;
                prog.dismiss();
                // Busy is cleared and the progress dialog dismissed before this check, so a
                // destroyed activity still leaves no stuck state behind.
                if (host.destroyed()) return;
                if (result == null) {
                    new AlertDialog.Builder(activity)
                            .setTitle("Could not save the logs")
                            .setMessage(failure).setPositiveButton("OK", null)
                            .setOnDismissListener(x -> host.closed())
                            .show();
                } else {
                    result(result);
                }
            });
        });
    }

    private void result(LogReport.Result result) {
        // When the copy to Download failed, saved is null and saveProblem explains why; the zip
        // itself still exists, so sharing stays offered.
        String where = result.saved != null
                ? "Saved to\n" + result.saved.getPath()
                : "Could not copy it to the Download folder (" + result.saveProblem + "). \"Share zip\" still sends it.";
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Logs saved")
                .setMessage(where
                        + "\n\n\"Open GitHub issue\" uploads the zip to gofile.io (a public link anyone with it can open) and links it in the issue. "
                        + "\"Share zip\" sends it to another app instead, without uploading.")
                .setPositiveButton("Open GitHub issue", null)
                .setNeutralButton("Share zip", null)
                .setNegativeButton("Close", null)
                .setOnDismissListener(x -> host.closed())
                .create();
        // The button listeners are set after show(): getButton returns the buttons only once the
        // dialog is shown, and listeners set this way do not dismiss it, so the dialog stays open
        // after a share or an issue.
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> openIssue(result));
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> share(result));
    }

    private void openIssue(LogReport.Result result) {
        if (busy) return;
        // A link cached for this exact zip path skips the upload and opens the issue at once.
        String uploadedUrl = uploaded.get(result.zip.getPath());
        if (uploadedUrl != null) {
            openIssue(result, uploadedUrl);
            return;
        }
        busy = true;
        ReportUpload.Job job = new ReportUpload.Job();
        // Gives the total for the first progress text, e.g. a 3,145,728-byte zip shows "0.0 / 3.0
        // MB".
        long size = result.zip.length();
        AlertDialog progress = new AlertDialog.Builder(activity)
                .setTitle("Uploading the logs…")
                .setMessage("0.0 / " + ReportUpload.megabytes(size) + " MB")
                .setCancelable(false)
                .setNegativeButton("Cancel", (dd, w) -> job.cancel())
                .show();
        String agent = "Bloodborne-Android/" + version() + " (report upload)";
        // A one-element array, so the progress lambda can update the time of its last posted
        // update.
        long[] last = {0};
        new Thread(() -> {
            String url;
            String failure = null;
            boolean cancelled = false;
            try {
                url = ReportUpload.upload(result.zip, agent, job, (sent, total) -> {
                    long now = System.nanoTime();
                    // Updates closer than 200 ms (200,000,000 ns) to the last posted one are
                    // dropped, except the final one where sent equals total, so the text always
                    // ends on the full size.
                    if (sent < total && now - last[0] < 200_000_000) return;
                    last[0] = now;
                    host.post(() -> progress.setMessage(
                            ReportUpload.megabytes(sent) + " / " + ReportUpload.megabytes(total) + " MB"));
                });
            } catch (ReportUpload.Cancelled e) {
                url = null;
                cancelled = true;
            } catch (Exception e) {
                url = null;
                failure = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            String link = url;
            String failureMessage = failure;
            boolean wasCancelled = cancelled;
            host.post(() -> {
                busy = false;
                progress.dismiss();
                if (wasCancelled || host.destroyed()) return;
                if (link != null) {
                    // Only a successful link is cached; failures and cancels leave the map
                    // untouched, so a retry uploads again.
                    uploaded.put(result.zip.getPath(), link);
                    openIssue(result, link);
                } else {
                    uploadFailed(result, failureMessage);
                }
            });
        }, "report-upload").start();
    }

    private void uploadFailed(LogReport.Result result, String failure) {
        // "Try again" goes through openIssue(result), which re-checks busy and the cache; "Open
        // issue without upload" passes a null link, so the issue text asks the user to attach the
        // zip by hand.
        new AlertDialog.Builder(activity)
                .setTitle("Could not upload the logs")
                .setMessage(failure
                        + "\n\nYou can open the issue anyway and drag the zip into it from your Download folder, or try again.")
                .setPositiveButton("Open issue without upload", (dd, w) -> openIssue(result, null))
                .setNeutralButton("Try again", (dd, w) -> openIssue(result))
                .setNegativeButton("Close", null)
                .show();
    }

    private void openIssue(LogReport.Result result, String logUrl) {
        try {
            // Any exception, such as no app handling the view intent, becomes a toast instead of a
            // crash.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(issueUrl(result, logUrl))));
        } catch (Exception e) {
            Toast.makeText(activity, "No browser to open GitHub: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private String version() {
        try {
            // Only used in the upload's User-Agent; any lookup failure gives "unknown".
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "unknown";
        }
    }

    private void share(LogReport.Result result) {
        try {
            // The content URI names only the file, so ReportProvider resolves it inside its
            // reports directory.
            Uri uri = ReportProvider.uriOf(activity, result.zip);
            Intent share = new Intent(Intent.ACTION_SEND)
                    .setType("application/zip")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .putExtra(Intent.EXTRA_SUBJECT, "Bloodborne for Android logs")
                    .putExtra(Intent.EXTRA_TEXT, "Logs for a Bloodborne for Android issue: " + result.zip.getName())
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The URI also goes in as clip data, so the read grant reaches the chosen app
            share.setClipData(ClipData.newRawUri(result.zip.getName(), uri));
            // FLAG_GRANT_READ_URI_PERMISSION plus the clip data let the receiving app open the URI
            // without its own access to our files.
            activity.startActivity(Intent.createChooser(share, "Share the logs"));
        } catch (Exception e) {
            Toast.makeText(activity, "Cannot share: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /** "Key: value" lines back into a map.  Keys never contain ": "; values may. */
    private static Map<String, String> lines(String s) {
        // Splits each line at its first ": ", so "Device: Pixel: 7" gives key "Device" and value
        // "Pixel: 7"; lines without it, or starting with it, are skipped. A repeated key keeps its
        // first position but takes the later value.
        Map<String, String> m = new LinkedHashMap<>();
        for (String line : s.split("\n")) {
            int c = line.indexOf(": ");
            if (c > 0) m.put(line.substring(0, c), line.substring(c + 2));
        }
        return m;
    }

    /**
     * The new-issue URL with the report prefilled.  Fields are dropped from the end until the URL
     * fits in 6000 characters; if even the first three do not fit, only the template is chosen.
     */
    static String issueUrl(LogReport.Result result, String logUrl) {
        final int urlMax = 6_000;

        Map<String, String> facts = lines(result.summary);
        String gpu = facts.get("GPU");
        // The GPU id is added only when the summary has a GPU line whose value is not "unknown".
        String device = facts.get("Device") + (gpu != null && !gpu.equals("unknown") ? ", GPU id " + gpu : "");
        // With an upload link the issue links the logs; without one it tells the user to drag the
        // zip in by name.
        String logs = logUrl != null
                ? "Logs: " + logUrl + " (uploaded by the app)"
                : "Attach " + result.zip.getName() + " from your Download folder (drag it into this box).";

        // Every summary fact becomes a "- Key: value" bullet, in summary order, for the body
        // field.
        StringBuilder terms = new StringBuilder();
        for (Map.Entry<String, String> t : facts.entrySet()) {
            terms.append("- ").append(t.getKey()).append(": ").append(t.getValue()).append('\n');
        }

        // Order matters: fields are dropped from the end, so the body goes first and template,
        // title and device are the last three kept.
        String[][] full = new String[][]{
                {"template", "bug_report.yml"},
                {"title", "[Android] Short description of the problem"},
                {"device", device},
                {"android", facts.get("Android")},
                {"ram", facts.get("RAM")},
                {"app-version", facts.get("App")},
                {"game", facts.get("Game folder")},
                {"driver", facts.get("GPU driver")},
                {"settings", "Mods: " + facts.get("Mods") + "; Lossless.dll " + facts.get("Lossless.dll")
                        + ". Full settings: bbport.ini in the zip."},
                {"what", "What happened:\n\n\nSteps to reproduce:\n1. \n\nExpected:\n"},
                {"log", logs},
                {"body",
                        "### What happened\n\n\n### Steps\n1. \n\n### Expected\n\n\n### Environment\n"
                        + terms + "\n" + logs + "\n"},
        };
        // Each pass rebuilds the whole URL with the first n fields, from all 13 down to 3. E.g. if
        // all 13 encode to 7,000 characters, the body is dropped and the URL is retried with 12.
        for (int n = full.length; n >= 3; n--) {
            StringBuilder url = new StringBuilder(ISSUES);
            for (int i = 0; i < n; i++) {
                // A field whose fact is missing from the summary is left out rather than sent
                // empty.
                if (full[i][1] == null) continue;
                // Template is never null, so it always takes the '?' and every later field an '&'.
                url.append(i == 0 ? '?' : '&').append(full[i][0]).append('=').append(encode(full[i][1]));
            }
            if (url.length() <= urlMax) return url.toString();
        }
        // Reached only when even template, title and device exceed 6,000 characters, e.g. a very
        // long device line.
        return ISSUES + "?template=bug_report.yml";
    }

    private static String encode(String s) {
        try {
            // URLEncoder writes spaces as '+' and a literal plus as "%2B", so this replace only
            // changes spaces, into "%20".
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);  // UTF-8 is always supported
        }
    }

}
