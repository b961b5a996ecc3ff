package ro.cymerel.fexdroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out, null);
        return out;
    }

    static View find(View root, String text) {
        List<View> hits = new ArrayList<>();
        collect(root, new ArrayList<>(), v -> v instanceof TextView
                && text.equals(((TextView) v).getText().toString()) ? hits.add(v) : false);
        if (hits.isEmpty()) throw new AssertionError("no view shows " + text);
        return hits.get(0);
    }

    /** Taps the view that shows the text, or the row that holds it. */
    static void tap(Activity activity, String text) {
        View v = find(activity.getWindow().getDecorView(), text);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    private interface Visit { boolean visit(View v); }

    private static void collect(View v, List<String> out, Visit visit) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (visit != null) visit.visit(v);
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out, visit);
    }
}
