/*
 * Hosts the map on a second display as an ordinary activity. It reads the launching AtlasScreen
 * from the static owner, asks it to attach this window and build the view, and reports top-resumed
 * changes and destruction back to it. The window finishes at once when there is no owner or when
 * attach refuses it.
 */
package ro.cymerel.fexdroid;

import android.app.Activity;
import android.os.Bundle;

/** The map window on a second display, for displays that refuse a presentation. */
public final class AtlasActivity extends Activity {
    /** The screen that launched this window; set before the launch. */
    static AtlasScreen owner;
    /** Whether this window holds the top-resumed position. */
    static volatile boolean topResumed;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Read once into a local, so the null check and every later use in this call see the same
        // screen.
        AtlasScreen screen = owner;
        if (screen == null || !screen.attach(this)) {
            finish();
            return;
        }
        setContentView(screen.makeView(this));
        refreshMode();
    }

    /** The display's best mode for the map. */
    void refreshMode() {
        AtlasScreen.AtlasPresentation.applyNativeMode(getDisplay(), getWindow());
    }

    @Override
    public void onTopResumedActivityChanged(boolean top) {
        super.onTopResumedActivityChanged(top);
        topResumed = top;
        AtlasScreen screen = owner;
        if (screen == null) return;
        if (top) screen.atlasGotTop();
        else screen.atlasLostTop();
    }

    @Override
    protected void onDestroy() {
        // Cleared before detaching, so a destroyed window is never reported as top-resumed.
        topResumed = false;
        AtlasScreen screen = owner;
        if (screen != null) screen.detached(this);
        super.onDestroy();
    }
}
