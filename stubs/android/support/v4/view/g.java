package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for a support-library class that reaches this project only under a shrunk name (no
 * registry serves it). It hands on to the framework: b starts a menu item's action view (the
 * refresh spinner) by expanding it, a stops it by collapsing it.
 */
public final class g {
    private g() {
    }

    public static boolean a(final MenuItem item) {
        return item.collapseActionView();
    }

    public static boolean b(final MenuItem item) {
        return item.expandActionView();
    }
}
