/*
 * Shows a notice only; the callback runs however the dialog is dismissed.
 */
package ro.cymerel.fexdroid;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * STAND-IN for the "Sign in with Steam" service that would fetch the user's own Lossless.dll.
 * The sign-in service can't be had here: this downloads nothing, says so, and runs the caller's
 * callback once the notice is closed.
 */
final class SteamSignIn {
    private SteamSignIn() {}

    static void signIn(Activity activity, Runnable after) {
        new AlertDialog.Builder(activity)
                .setTitle("Sign in with Steam")
                .setMessage("Sign-in with Steam is not available in this build. Choose a copy of "
                        + "Lossless.dll instead.")
                .setPositiveButton("OK", null)
                .setOnDismissListener(d -> after.run())
                .show();
    }
}
