/*
 * showContentAd hides a non-null ad layout; refresh does nothing.
 */
package com.tordenor.djsnakemagentariddimsong;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad, so the ad slot stays
 * hidden.
 */
final class AdManager {
    private AdManager() {
    }

    static void showContentAd(final Activity activity, final LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    static void refresh() {
    }
}
