/*
 * Two static lookups: the primary colour from the context's theme and the application's label from
 * the package manager.
 */
package com.tordenor.djsnakemagentariddimsong;

import android.content.Context;

final class ThemeHelper {
  private ThemeHelper() {
  }

  /**
   * The app theme's colorPrimary, or -1.
   */
  static int getThemeColor(final Context context) {
    return ThemeAttributes.getColor(context, R.attr.colorPrimary);
  }

  static String getAppName(final Context context, final int themeColor) {
    return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
  }
}
