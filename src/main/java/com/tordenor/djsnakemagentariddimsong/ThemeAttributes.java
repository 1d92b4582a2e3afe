/*
 * Static helpers that read attributes from a context's theme. They return 0 or -1 when an
 * attribute is absent, and the secondary text colour has a fallback.
 */
package com.tordenor.djsnakemagentariddimsong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Looks up theme attributes.
 */
final class ThemeAttributes {
  private ThemeAttributes() {
  }

  /**
   * The resource an attribute of the context's theme points at, or 0.
   */
  static int getResourceId(final Context context, final int attr) {
    final TypedValue value = new TypedValue();
    // resolveRefs is false, so a reference attribute leaves the referenced resource id in data
    // rather than the resolved value.
    return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
  }

  /**
   * The colour of an attribute of the context's theme, or -1 when it has none.
   */
  static int getColor(final Context context, final int attr) {
    final TypedArray array = context.obtainStyledAttributes(new int[]{ attr });
    final int color = array.getColor(0, -1);
    // The TypedArray must be recycled after reading, so the colour is copied out first.
    array.recycle();
    return color;
  }

  static Context getThemedContext(final Context context, final int theme) {
    return new ContextThemeWrapper(context, theme);
  }

  static int getTextColor(final Context themedContext) {
    return getColor(themedContext, android.R.attr.textColorPrimary);
  }

  /**
   * The theme's secondary text colour, or the active colour at half strength.
   */
  static int getSecondaryColor(final Context themedContext, final int activeColor) {
    final int color = getColor(themedContext, android.R.attr.textColorSecondary);
    // Only alpha is halved: an activeColor of 0xFF2196F3 gives 0x7F2196F3, since 255 / 2 is 127.
    return (color != -1) ? color :
        Color.argb(Color.alpha(activeColor) / 2, Color.red(activeColor), Color.green(activeColor),
            Color.blue(activeColor));
  }
}
