/*
 * Base screen that fills its content through the subclass's setContentView in onCreate, then
 * either hides the action bar or shows it with an Up arrow when a parent screen is reachable.
 * After creation it passes the theme colour to onToolbarSwatchReady. Pressing Up starts the first
 * class named by getParentClassNamesArray that is not the screen itself, clears the screens above
 * it and finishes this one. Subclasses supply the content and the parent list, and the other hooks
 * default to off or empty.
 */
package com.tordenor.djsnakemagentariddimsong;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens: sets their content and action bar, and hands the bar's colours to the
 * screen once its views exist.
 */
public abstract class AndromoActivity extends FragmentActivity {

  /**
   * Tells whether a screen has a parent screen to go up to.
   */
  public static class ActivityHelper {
    public boolean isReachable(final AndromoActivity activity, final String theme) {
      // The result depends only on whether a parent name is found; for example, a parent array
      // holding just this screen's own class gives false.
      return getParentClassName(activity) != null;
    }
  }

  /**
   * The first of the parent class names that is not the screen itself, or null.
   */
  static String getParentClassName(final AndromoActivity activity) {
    // Names are compared with the runtime class name, so a subclass listing itself is skipped; an
    // empty array gives null.
    for (final String name : activity.getParentClassNamesArray()) {
      if (!name.equals(activity.getClass().getName())) {
        return name;
      }
    }
    return null;
  }

  protected abstract void setContentView();

  public abstract String[] getParentClassNamesArray();

  protected boolean isToolbarEnabled() {
    return true;
  }

  protected boolean isDetailActivity() {
    return false;
  }

  protected boolean isParentReachable() {
    return false;
  }

  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  protected String getActivityTypeForAnalytics() {
    return "";
  }

  protected String getActivityTitleForAnalytics() {
    return "";
  }

  /**
   * Called once the screen's views exist, with the action bar's colour and its text colour (-1
   * for the toolbar theme's own).
   */
  protected void onToolbarSwatchReady(final int swatchRgb, final int swatchTextRgb) {
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView();
    final ActionBar actionBar = getActionBar();
    if (actionBar != null) {
      if (isToolbarEnabled()) {
        // The Up arrow follows isParentReachable, which is false unless a subclass overrides it.
        actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
      } else {
        actionBar.hide();
      }
    }
  }

  @Override
  protected void onPostCreate(final Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    onToolbarSwatchReady(ThemeHelper.getThemeColor(this), -1);
  }

  protected void setToolbarTitle(final int titleResId) {
    setTitle(titleResId);
  }

  protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu,
                                        final boolean searchEnabled) {
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Up goes to the parent screen.
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    // Checking isParentReachable first keeps setClassName from getting a null name for subclasses
    // whose reachability comes from ActivityHelper, which is true only when getParentClassName
    // finds a name.
    if ((item.getItemId() == android.R.id.home) && isParentReachable()) {
      final Intent intent = new Intent();
      intent.setClassName(this, getParentClassName(this));
      // CLEAR_TOP brings a running parent forward and drops the screens above it, and finish()
      // removes this screen as well.
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
