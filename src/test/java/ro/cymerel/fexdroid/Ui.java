/*
 * Every helper walks the view tree depth-first from a root, either an activity's decor view or the
 * newest dialog's. texts and find skip hidden subtrees, while type sees every view. tap climbs
 * from the matched text to a clickable ancestor or list row, then idles the main looper so the
 * click's posted work has run before the test looks again.
 */
package ro.cymerel.fexdroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helpers: the texts a screen shows, a tap on a row or button by its text, waiting. */
final class Ui {
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work that ends on another thread. */
    static void until(BooleanSupplier done) throws InterruptedException {
        // Gives up after 1000 rounds of an idle plus a 10 ms sleep, about ten seconds of sleeping,
        // which leaves a worker thread time to post its result.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        // One last idle and check, so work that ended during the final sleep still counts before
        // the timeout is thrown.
        idle();
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    static View find(View root, String text) {
        List<View> hits = new ArrayList<>();
        // Matches the whole text exactly. The visitor's boolean is ignored, and hits arrive in
        // depth-first order, so the first match in tree order wins.
        collect(root, new ArrayList<>(), v -> v instanceof TextView
                && text.equals(((TextView) v).getText().toString()) ? hits.add(v) : false);
        if (hits.isEmpty()) throw new AssertionError("no view shows " + text);
        return hits.get(0);
    }

    /** Taps the view that shows the text, or the row that holds it. */
    static void tap(Activity activity, String text) {
        tap(activity.getWindow().getDecorView(), text);
    }

    static void tap(View root, String text) {
        View v = find(root, text);
        // Climbs to the nearest view with a click listener or a CompoundButton, stopping at the
        // root or at a direct child of an AdapterView; a label inside a ListView row, for example,
        // rises to the row, which the list then clicks.
        while (!v.hasOnClickListeners() && !(v instanceof android.widget.CompoundButton)
                && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        if (v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            list.performItemClick(v, list.getPositionForView(v), 0);
        } else v.performClick();
        idle();
    }

    /** The newest dialog's views. */
    static View dialog() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        // When no dialog has been shown, a fresh empty View is returned, so texts() gives an empty
        // list and find() fails with its own assertion.
        return d == null ? new View(org.robolectric.RuntimeEnvironment.getApplication()) : d.getWindow().getDecorView();
    }

    /** Types into the field with the hint. */
    static void type(View root, String hint, String text) {
        List<View> hits = new ArrayList<>();
        // Hidden fields count here too; a field without a hint compares as "null", and no match
        // ends in an IndexOutOfBoundsException from get(0).
        collectAll(root, v -> v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint()))
                ? hits.add(v) : false);
        ((EditText) hits.get(0)).setText(text);
    }

    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out, null);
        return out;
    }

    private static void collectAll(View v, Visit visit) {
        visit.visit(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collectAll(((ViewGroup) v).getChildAt(i), visit);
    }

    private interface Visit { boolean visit(View v); }

    private static void collect(View v, List<String> out, Visit visit) {
        // A view that is not VISIBLE hides its whole subtree, so texts inside a gone container are
        // neither listed nor findable.
        if (v.getVisibility() != View.VISIBLE) return;
        if (visit != null) visit.visit(v);
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out, visit);
    }
}
