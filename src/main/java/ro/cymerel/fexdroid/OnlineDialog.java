/*
 * Builds the online-play settings dialog in code and keeps it in step with OnlineSettings. show()
 * creates every view from the stored settings, and listeners write changes back through commit()
 * and the settings setters. refreshUi() then works out visibility and status text from the
 * settings, not from the views. The sign-in and the connection test each run on their own thread
 * and post results through the main-looper Handler, and those posts touch views only while live()
 * holds. Dismissing sets closed, cancels any sign-in and commits the fields, then either offers a
 * restart or calls host.closed(); refreshLive() and close() return early until show() has run.
 */
package ro.cymerel.fexdroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Online play settings: the Seamless Hunt and The Hunter's Dream pools share one screen.
 * Fields are committed when the dialog closes and before a setting changes (including
 * when the other pool is chosen, so nothing half-typed is lost).
 */
final class OnlineDialog {
    /**
     * What the dialog needs from its owner: whether a session runs, whether a restart is due, the
     * live status, and the restart, cheat and close notices. liveStatus() may return null while a
     * session starts; refreshLive() shows that case as starting.
     */
    interface Host {
        boolean runningOnline();
        boolean needsRestart();
        void cheatsChanged();
        void restart();
        boolean destroyed();
        OnlineStatus liveStatus();
        void closed();
    }

    private final Activity activity;
    private final OnlineSettings settings;
    private final File base;
    private final Host host;
    /**
     * Background threads post their results here so that views are only changed on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private Button advancedToggle;
    private LinearLayout advancedBox, seamlessAdvanced, thdAdvanced;
    // Shown while online runs
    private TextView liveLine;
    private Switch enable, upnp, bbsc, detailedLog;
    private RadioGroup pools, relays;
    private LinearLayout seamlessBox, thdBox;
    private EditText npid, password, server, community, webapi, p2pPort, thdServer;
    private TextView status, moduleNote, code, codeNote, thdStatus, testResult;
    private Button openPage, test, thdButton;
    /**
     * Only refreshUi() sets this, and only around enable.setChecked, so loading the saved state
     * does not run the listener's commit-and-save path.
     */
    private boolean setting; // suppresses the listeners while the views are filled in
    // The running sign-in's cancel flag
    private final AtomicBoolean cancelSignIn = new AtomicBoolean();
    /**
     * signing and testing stop a second sign-in or test from starting while a thread runs; closed
     * makes live() false so posts that arrive after dismissal are dropped.
     */
    private volatile boolean signing, testing, closed;

    // The page the last sign-in code is entered at
    private String codePage = "";

    /**
     * ARGB text colours for a passed check, a note or neutral status, and a failure or missing
     * module.
     */
    private static final int GOOD = 0xFF7FBF7F, GOLD = 0xFFC6AD76, BAD = 0xFFE07A6A;

    OnlineDialog(Activity activity, OnlineSettings settings, File base, Host host) {
        this.activity = activity;
        this.settings = settings;
        this.base = base;
        this.host = host;
    }

    /**
     * Converts density-independent units to pixels, rounded; at density 2.75, dp(24) is 66 px.
     */
    private int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    // Callbacks from background threads only touch the views while this holds
    private boolean live() {
        // Each condition is needed: the dialog may be dismissed, or the activity destroyed or
        // finishing, while a thread is still working.
        return !closed && !host.destroyed() && !activity.isFinishing();
    }

    /**
     * Adds a 13sp text to the parent and returns it, so callers can keep the view and change its
     * text or colour later.
     */
    private TextView note(LinearLayout parent, String text, float alpha) {
        TextView view = new TextView(activity);
        view.setTextSize(13f);
        view.setAlpha(alpha);
        view.setText(text);
        view.setPadding(0, dp(4), 0, dp(4));
        parent.addView(view);
        return view;
    }

    private TextView heading(LinearLayout parent, String text) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(15f);
        view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setPadding(0, dp(12), 0, dp(2));
        parent.addView(view);
        return view;
    }

    /**
     * The button is not added to any parent; callers add it with their own layout params.
     */
    private Button button(String label, View.OnClickListener action) {
        Button button = new Button(activity);
        button.setAllCaps(false);
        button.setText(label);
        button.setOnClickListener(action);
        return button;
    }

    /**
     * The URI variation suits server addresses; the ID, password and port fields replace this
     * input type after creation.
     */
    private EditText field(LinearLayout parent, String hint, String value) {
        EditText view = new EditText(activity);
        view.setHint(hint);
        view.setText(value);
        view.setSingleLine(true);
        view.setTextSize(15f);
        view.setInputType(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                        | InputType.TYPE_TEXT_VARIATION_URI);
        parent.addView(view, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return view;
    }

    private Switch toggle(LinearLayout parent, String label, boolean checked) {
        Switch view = new Switch(activity);
        view.setText(label);
        view.setChecked(checked);
        view.setTextSize(15f);
        view.setPadding(0, dp(6), 0, dp(6));
        parent.addView(view);
        return view;
    }

    /**
     * Rebuilds every view on each call and resets closed, so a reopened dialog accepts callbacks
     * again. cancelSignIn is not cleared here; onThdButton clears it when a sign-in starts.
     */
    void show() {
        closed = false;
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(24), dp(4), dp(24), dp(8));

        note(page, "Play with other hunters: bells, summons, messages, bloodstains "
                        + "and ghosts through a community server. Everyone in a session needs "
                        + "the same pool and Bloodborne 1.09. It needs the game restarted "
                        + "to apply.", 0.8f);

        enable = toggle(page, "Play online", settings.enabled());
        enable.setTextSize(16f);
        // The fields are committed before the flag is saved, and changed() then recomputes the
        // status and lets the host re-check cheats.
        enable.setOnCheckedChangeListener((view, checked) -> {
            if (setting) return;
            commit();
            settings.setEnabled(checked);
            changed();
        });

        status = note(page, "", 0.9f);
        status.setTextColor(GOLD);

        // Fills in only while a session runs
        liveLine = note(page, "", 1.0f);
        liveLine.setTextSize(14f);
        liveLine.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        liveLine.setVisibility(View.GONE);

        note(page, "Cheats are switched off while you play online: they would change the "
                + "game for the other hunters too.", 0.65f);

        moduleNote = note(page, "", 0.9f);
        moduleNote.setTextColor(BAD);
        // Only a note: the switch still works without the module file, and the status text does
        // not depend on it.
        if (!new File(base, "bionic/lib/libbbnet20.so").isFile()) {
            moduleNote.setText("This runtime has no online module (libbbnet20.so): "
                            + "the game starts offline until it is installed.");
        } else {
            moduleNote.setVisibility(View.GONE);
        }

        heading(page, "Pool");
        pools = new RadioGroup(activity);
        // The value array, the label array and the order of the radio children share one index;
        // the listener maps the checked id back to a value by that index. If the saved pool
        // matches neither value, no button starts checked.
        final String[] poolValues = {OnlineSettings.POOL_SEAMLESS, OnlineSettings.POOL_THD};
        final String[] poolLabels = {"Seamless Hunt (seamlesshunt.com)",
                "The Hunter's Dream (thehuntersdream.com)"};
        for (int i = 0; i < poolLabels.length; i++) {
            RadioButton choice = new RadioButton(activity);
            choice.setId(View.generateViewId());
            choice.setText(poolLabels[i]);
            choice.setTextSize(15f);
            pools.addView(choice);
            if (poolValues[i].equals(settings.pool())) pools.check(choice.getId());
        }
        // A group that is cleared passes -1 as the id; no child matches it, so only changed()
        // runs.
        pools.setOnCheckedChangeListener((group, id) -> {
            if (setting) return;
            // Commit under the pool being left, then show the other pool's fields
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i).getId() == id) {
                    commit();
                    settings.setPool(poolValues[i]);
                }
            }
            changed();
        });
        page.addView(pools);

        // Seamless Hunt pool
        seamlessBox = new LinearLayout(activity);
        seamlessBox.setOrientation(LinearLayout.VERTICAL);
        note(seamlessBox, "Bells, summons, messages and bloodstains on Seamless Hunt's "
                + "servers, with optional seamless co-op. Everyone must use Seamless Hunt.", 0.7f);
        heading(seamlessBox, "Seamless Hunt account");
        npid = field(seamlessBox, "Online ID (the account name, not an email)", settings.npid());
        // Replacing the input type drops the URI variation, and suggestions stay off for the ID.
        npid.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        password = field(seamlessBox, "Password", settings.password());
        // The password variation masks the text as it is typed.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        npid.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        seamlessBox.addView(button("Create an account (seamlesshunt.com)",
                v -> openUrl("https://seamlesshunt.com")),
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        note(seamlessBox, "The account is made on the Seamless Hunt website. Its server "
                + "protocol sends the password unencrypted, so use one you use nowhere else. "
                + "The password is kept only in this app's private storage and is never "
                + "written to the log or the problem report.", 0.65f);
        page.addView(seamlessBox);

        // The Hunter's Dream pool
        thdBox = new LinearLayout(activity);
        thdBox.setOrientation(LinearLayout.VERTICAL);
        note(thdBox, "Co-op with players of bbhost through The Hunter's Dream (no seamless "
                        + "co-op there). Everyone must use The Hunter's Dream.", 0.7f);
        heading(thdBox, "The Hunter's Dream account");
        thdStatus = note(thdBox, "", 0.95f);
        // The link code is shown in big monospace so it reads clearly
        code = new TextView(activity);
        code.setTextSize(34f);
        code.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        code.setTextColor(GOLD);
        code.setTextIsSelectable(true); // long-press and copy, too
        code.setPadding(0, dp(6), 0, dp(2));
        code.setVisibility(View.GONE);
        thdBox.addView(code);
        codeNote = note(thdBox, "", 0.8f);
        codeNote.setVisibility(View.GONE);
        LinearLayout thdButtons = new LinearLayout(activity);
        thdButtons.setOrientation(LinearLayout.HORIZONTAL);
        // One button serves three actions: sign in, sign out, and cancel while signing.
        // refreshUi() sets its label for each state.
        thdButton = button("Sign in with Discord", v -> onThdButton());
        thdButtons.addView(thdButton, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Stays hidden until showCode() has a page to open.
        openPage = button("Open the page", v -> {
            if (!codePage.isEmpty()) openUrl(codePage);
        });
        openPage.setVisibility(View.GONE);
        thdButtons.addView(openPage, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        thdBox.addView(thdButtons);
        note(thdBox, "A code appears here and is copied to the clipboard; the sign-in page "
                + "opens in your browser. On it: 1) press \"Sign in with Discord to link\" "
                + "and sign in; 2) back on the page, enter the code in the code field (not "
                + "in \"Sign in with a code from the game\"). No password is needed: the "
                + "app keeps a token in its private storage, never in the log or the "
                + "problem report.", 0.65f);
        page.addView(thdBox);

        // Flips the advanced section open or shut. show() recreates that section hidden, so it
        // opens closed every time.
        advancedToggle = button("Advanced ▸", v -> {
            boolean open = advancedBox.getVisibility() != View.VISIBLE;
            advancedBox.setVisibility(open ? View.VISIBLE : View.GONE);
            advancedToggle.setText(open ? "Advanced ▾" : "Advanced ▸");
        });
        page.addView(advancedToggle, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        advancedBox = new LinearLayout(activity);
        advancedBox.setOrientation(LinearLayout.VERTICAL);
        advancedBox.setVisibility(View.GONE);

        seamlessAdvanced = new LinearLayout(activity);
        seamlessAdvanced.setOrientation(LinearLayout.VERTICAL);
        heading(seamlessAdvanced, "Servers (empty: Seamless Hunt's)");
        // Hints show the default addresses; as the heading says, an empty field means the default.
        server = field(seamlessAdvanced, "shadNet server, play.seamlesshunt.com:31313",
                settings.server());
        webapi = field(seamlessAdvanced, "WebAPI, http://play.seamlesshunt.com:31315",
                settings.webapi());
        community = field(seamlessAdvanced, "Game server, http://play.seamlesshunt.com",
                settings.community());
        note(seamlessAdvanced, "For a private server: the shadNet address as host:port. "
                + "The WebAPI defaults to that host on port 31315.", 0.6f);
        bbsc = toggle(seamlessAdvanced, "Seamless co-op (BBSC), experimental",
                settings.bbsc());
        note(seamlessAdvanced, "The session survives deaths, lamps, area changes and "
                + "bosses, up to five hunters. Every player needs it on and the same "
                + "server. Experimental on Android.", 0.65f);
        advancedBox.addView(seamlessAdvanced);

        thdAdvanced = new LinearLayout(activity);
        thdAdvanced.setOrientation(LinearLayout.VERTICAL);
        heading(thdAdvanced, "Server (empty: https://thehuntersdream.com)");
        thdServer = field(thdAdvanced, "https://thehuntersdream.com", settings.thdServer());
        advancedBox.addView(thdAdvanced);

        heading(advancedBox, "Connection");
        p2pPort = field(advancedBox, "P2P port (empty: 3658, 0: any free port)",
                settings.p2pPort());
        // Digits only, so the field holds empty, 0 or a port number as the hint describes.
        p2pPort.setInputType(InputType.TYPE_CLASS_NUMBER);
        upnp = toggle(advancedBox, "UPnP (open the port on the router)", settings.upnp());
        note(advancedBox, "Off by default on Android. Turn it on if direct connections "
                + "to other hunters fail on your Wi-Fi.", 0.65f);

        detailedLog = toggle(advancedBox, "Detailed online log", settings.detailedLog());
        note(advancedBox, "Logs the online module's messages at info level, for a "
                + "problem report. Off: warnings and errors only.", 0.65f);

        TextView relayHeading = new TextView(activity);
        relayHeading.setText("Relay through the server");
        relayHeading.setTextSize(15f);
        relayHeading.setPadding(0, dp(6), 0, dp(2));
        advancedBox.addView(relayHeading);
        relays = new RadioGroup(activity);
        // Must stay in the same order as the copy in commit(), which maps the checked child index
        // back to a value. A saved relay that matches no value leaves every button unchecked.
        final String[] relayValues = {OnlineSettings.RELAY_SERVER, OnlineSettings.RELAY_AUTO, OnlineSettings.RELAY_OFF};
        final String[] relayLabels = {
                "Always through the server (default, works behind mobile networks)",
                "Direct first, then the server",
                "Off (direct only)"};
        for (int i = 0; i < relayLabels.length; i++) {
            RadioButton choice = new RadioButton(activity);
            choice.setId(View.generateViewId());
            choice.setText(relayLabels[i]);
            choice.setTextSize(14f);
            relays.addView(choice);
            if (relayValues[i].equals(settings.relay())) relays.check(choice.getId());
        }
        advancedBox.addView(relays);
        page.addView(advancedBox);

        heading(page, "Connection test");
        test = button("Test connection", v -> runTest());
        page.addView(test, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        testResult = note(page, "", 0.95f);
        note(page, "Online code from bloodborne_pc and shadPS4 (GPL-2.0-or-later); "
                        + "seamless co-op from BBSC (GPL-2.0-or-later); The Hunter's Dream "
                        + "backend from droogie/bbhost (GPL-3.0-or-later). The servers are "
                        + "run by Seamless Hunt and The Hunter's Dream, who are not "
                        + "affiliated with this app.", 0.55f);

        ScrollView scroller = new ScrollView(activity);
        scroller.addView(page);
        // A null listener on the positive button still dismisses the dialog, which runs
        // dismissed() through the dismiss listener.
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Online")
                .setView(scroller)
                .setPositiveButton("Close", null)
                .create();
        // Resizing for the keyboard keeps the lower fields reachable inside the scroll view.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Close, back, a touch outside the dialog and close() all dismiss it, so each path commits
        // through dismissed().
        dialog.setOnDismissListener(ignored -> dismissed());
        // Sets the pool's visibility and the status lines before the first frame.
        refreshUi();
        dialog.show();
    }

    private AlertDialog dialog;

    /**
     * Does nothing if show() has not run or the dialog is already gone; dismissal then runs
     * dismissed().
     */
    void close() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    /** Updates the live status line of an open dialog as online play comes and goes. */
    void refreshLive() {
        // liveLine is null before show(), and closed is set after dismissal.
        if (liveLine == null || closed) return;
        OnlineStatus s = host.liveStatus();
        // No status and no session hides the line. No status while a session runs shows an amber
        // dot and "Starting online play…".
        if (s == null && !host.runningOnline()) {
            liveLine.setVisibility(View.GONE);
            return;
        }
        SpannableStringBuilder text = new SpannableStringBuilder("● ");
        // Only the dot, characters 0 to 1, takes the colour; the text after it keeps the default.
        text.setSpan(new ForegroundColorSpan(s == null ? OnlineStatus.AMBER : s.color()),
                0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Shows shortText alone when detail is empty, otherwise shortText, a colon and the detail.
        text.append(s == null ? "Starting online play…"
                : s.shortText() + (s.detail.isEmpty() ? "" : ": " + s.detail));
        liveLine.setText(text);
        liveLine.setVisibility(View.VISIBLE);
    }

    /**
     * The order matters. closed first, so late posts are dropped. Then the cancel flag, so a
     * polling sign-in stops. The commit saves the typed fields before the host re-checks cheats
     * and asks whether a restart is needed.
     */
    private void dismissed() {
        closed = true; // also stops a running sign-in's follow-up screens
        cancelSignIn.set(true); // a sign-in polling on another thread gives up
        commit();
        host.cheatsChanged();
        // If the activity is going away, no restart prompt is shown, but the host is still told
        // that the dialog closed.
        if (host.destroyed() || activity.isFinishing()) {
            host.closed();
            return;
        }
        // host.closed() runs from the prompt's dismiss listener, so it follows either button or a
        // back press.
        if (host.needsRestart()) {
            new AlertDialog.Builder(activity)
                    .setTitle("Restart Bloodborne?")
                    .setMessage("The online settings apply when the game starts. "
                            + "Restart now? Any unsaved progress will be lost.")
                    .setNegativeButton("Later", null)
                    .setPositiveButton("Restart", (d, w) -> host.restart())
                    .setOnDismissListener(d -> host.closed())
                    .show();
        } else {
            host.closed();
        }
    }

    /**
     * npid is null only before show(), and then there is nothing to save. Both pools' fields are
     * read every time: a hidden field still holds its text, so switching pools keeps what was
     * typed.
     */
    private void commit() {
        if (npid == null) return;
        settings.saveSeamless(npid.getText().toString(), password.getText().toString(),
                server.getText().toString(), webapi.getText().toString(),
                community.getText().toString());
        final String[] relayValues = {OnlineSettings.RELAY_SERVER, OnlineSettings.RELAY_AUTO, OnlineSettings.RELAY_OFF};
        String relay = "";
        // Maps the checked child's index to its value; with nothing checked, an empty relay is
        // saved.
        for (int i = 0; i < relays.getChildCount(); i++) {
            if (((RadioButton) relays.getChildAt(i)).isChecked()) relay = relayValues[i];
        }
        settings.setDetailedLog(detailedLog.isChecked());
        settings.saveCommon(thdServer.getText().toString(), p2pPort.getText().toString(),
                upnp.isChecked(), bbsc.isChecked(), relay);
    }

    /**
     * The enabled flag or pool may have changed, so the host re-checks cheats before the screen is
     * redrawn.
     */
    private void changed() {
        host.cheatsChanged();
        refreshUi();
    }

    /**
     * Everything shown here comes from settings, so calling this after any save brings the screen
     * in line with what was stored.
     */
    private void refreshUi() {
        boolean thd = settings.pool().equals(OnlineSettings.POOL_THD);
        seamlessBox.setVisibility(thd ? View.GONE : View.VISIBLE);
        thdBox.setVisibility(thd ? View.VISIBLE : View.GONE);
        seamlessAdvanced.setVisibility(thd ? View.GONE : View.VISIBLE);
        thdAdvanced.setVisibility(thd ? View.VISIBLE : View.GONE);

        setting = true;
        enable.setChecked(settings.enabled());
        setting = false;

        // The first match wins. For example, online on with the Seamless pool, no credentials and
        // an npid holding '@' gives the email warning instead of the generic prompt.
        if (!settings.enabled()) {
            status.setText("Off: the game plays offline.");
        } else if (settings.hasCredentials()) {
            status.setText("On: the game starts online with "
                    + (thd ? "The Hunter's Dream" : "Seamless Hunt") + ".");
        } else if (thd) {
            status.setText("On, but sign in to The Hunter's Dream below first: "
                    + "until then the game starts offline.");
        } else if (settings.npid().indexOf('@') >= 0) {
            status.setText("The Online ID is the account name, not an email address.");
        } else {
            status.setText("On, but enter the Online ID and password below first: "
                    + "until then the game starts offline.");
        }

        // A live sign-in owns the screen (the code must stay readable); the account
        // line and button only own it again once it is over
        if (signing) {
            thdStatus.setText("Waiting for you to approve the code on the website…");
            thdButton.setText("Cancel");
        } else {
            thdStatus.setText(settings.thdSignedIn()
                    ? "Signed in as " + settings.thdOnlineId()
                    : "Not signed in. A Discord account linked to The Hunter's Dream is needed.");
            thdButton.setText(settings.thdSignedIn() ? "Sign out" : "Sign in with Discord");
            code.setVisibility(View.GONE);
            codeNote.setVisibility(View.GONE);
            openPage.setVisibility(View.GONE);
        }
        // Disabled while a test thread runs, so runTest() cannot start a second one from this
        // button.
        test.setEnabled(!testing);
        refreshLive();
    }

    /**
     * While signing, a press only raises the cancel flag. signing stays true until signedIn() runs
     * from the thread's result post.
     */
    private void onThdButton() {
        if (signing) {
            cancelSignIn.set(true);
            return;
        }
        if (settings.thdSignedIn()) {
            settings.signOutThd();
            changed();
            return;
        }
        commit(); // the server field, if it was typed first
        // Cleared here because a dismissal or an earlier cancel leaves it set, which would end
        // this sign-in at once.
        cancelSignIn.set(false);
        signing = true;
        refreshUi();
        // Read after commit(), so a server address that was just typed is used.
        String baseUrl = settings.thdServer();
        Thread thread = new Thread(() -> {
            String[] account;
            String error;
            try {
                // Blocks this thread until the sign-in ends. The code callback is posted to the
                // main thread and shown only while live() holds, and cancelSignIn::get lets the
                // call see a cancel.
                account = OnlineNet.thdSignIn(baseUrl, "bbport on Android",
                        (verification, userCode) -> main.post(() -> {
                            if (live()) showCode(verification, userCode);
                        }), cancelSignIn::get);
                error = null;
            } catch (OnlineNet.NetException e) {
                account = null;
                error = e.getMessage();
            }
            // Copied into effectively final locals because the posted lambda cannot capture the
            // reassigned variables.
            String[] result = account;
            String message = error;
            main.post(() -> signedIn(result, message));
        }, "Online-signin");
        // A daemon thread does not keep the process alive if the app exits during a sign-in.
        thread.setDaemon(true);
        thread.start();
    }

    private void showCode(String verification, String userCode) {
        // A cancel or dismissal clears nothing here, but signedIn() has already set signing false
        // if the result came first.
        if (!signing) return; // the follow-up arrived after the sign-in was cancelled
        // The bare code goes to the clipboard too: what the field needs
        code.setText(userCode);
        code.setVisibility(View.VISIBLE);
        codeNote.setText("Enter this code at " + hostOf(verification)
                + ". It has been copied to the clipboard.");
        codeNote.setVisibility(View.VISIBLE);
        try {
            ClipboardManager clipboard =
                    (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText("The Hunter's Dream code", userCode));
            }
        } catch (RuntimeException e) {
            Log.w("Bloodborne", "clipboard: " + e.getClass().getSimpleName());
        }
        // Open the page the server gave when it is a web address, else the server's link page
        String page = (verification.startsWith("https://") || verification.startsWith("http://"))
                ? verification : OnlineAddr.thdBase(settings.thdServer()) + "/link";
        // Kept so the open-page button can reopen the same page after the browser is left.
        codePage = page;
        openPage.setVisibility(View.VISIBLE);
        openUrl(page);
    }

    private static String hostOf(String url) {
        int scheme = url.indexOf("://");
        if (scheme >= 0) url = url.substring(scheme + 3);
        int slash = url.indexOf('/');
        return slash >= 0 ? url.substring(0, slash) : url;
    }

    /**
     * signing is cleared before the live() check, so a later sign-in can start even when this
     * result arrived after dismissal.
     */
    private void signedIn(String[] account, String error) {
        signing = false;
        if (!live()) return;
        if (account != null) {
            // The two strings from the sign-in are stored as the account, then changed() updates
            // the status and the host.
            settings.saveThdAccount(account[0], account[1]);
            changed();
        } else {
            // refreshUi() resets the account line first, and the error text then replaces it; in
            // the other order the error would be lost.
            refreshUi();
            if (error != null && !error.equals("cancelled")) {
                thdStatus.setText("The Hunter's Dream sign-in: " + error);
            }
        }
    }

    /**
     * The fields are committed and then read back from settings, so the test checks what was
     * saved, not the raw text.
     */
    private void runTest() {
        if (testing) return;
        commit();
        testing = true;
        test.setEnabled(false);
        testResult.setText("Testing…");
        boolean thd = settings.pool().equals(OnlineSettings.POOL_THD);
        // Addresses are worked out on the main thread before the thread starts. An empty server
        // falls back to the default shadNet address, and the WebAPI address is then derived from
        // the server and the community address.
        String server = settings.server().isEmpty() ? "play.seamlesshunt.com:31313" : settings.server();
        String community = OnlineAddr.communityAddress(settings.community());
        String webapi = OnlineAddr.webapiSetting(settings.webapi(), server, community);
        String thdServer = settings.thdServer();
        Thread thread = new Thread(() -> {
            List<OnlineNet.Check> checks = thd
                    ? OnlineNet.checkThd(thdServer)
                    : OnlineNet.checkSeamless(server, webapi, community);
            main.post(() -> {
                // testing is cleared even when the dialog is gone, so a reopened dialog can start
                // a new test.
                testing = false;
                if (!live()) return;
                test.setEnabled(true);
                SpannableStringBuilder text = new SpannableStringBuilder();
                int failed = 0;
                for (OnlineNet.Check check : checks) {
                    int start = text.length();
                    // Each line opens with a coloured label: OK for a pass, No for a note, Not
                    // reachable for anything else.
                    text.append(check.ok ? "OK  " : check.note ? "No  " : "Not reachable  ");
                    text.setSpan(new ForegroundColorSpan(
                                    check.ok ? GOOD : check.note ? GOLD : BAD),
                            start, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    text.append(check.name).append(": ").append(check.address);
                    if (!check.detail.isEmpty()) text.append(" (").append(check.detail).append(')');
                    text.append('\n');
                    // Only failures that are not notes count, and the check named "Summon service"
                    // is left out. For example, one pass, one note and a failed Summon service
                    // leave failed at 0, so the result reads "The servers answer."
                    if (!check.ok && !check.note && !check.name.equals("Summon service")) failed++;
                }
                text.append(failed == 0 ? "The servers answer."
                        : "Some servers did not answer: check the network and the addresses.");
                testResult.setText(text);
            });
        }, "Online-test");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Any exception from starting the view intent, such as no app to handle it, becomes a toast
     * with the address.
     */
    private void openUrl(String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Toast.makeText(activity, "No browser to open " + url, Toast.LENGTH_LONG).show();
        }
    }
}
