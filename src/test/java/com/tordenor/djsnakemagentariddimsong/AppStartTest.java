/*
 * Each test builds a fresh AppHost and launches one screen through its launcher entry. It prints
 * the screen's title and row titles and checks the rows in display order. The rows are read only
 * after launch has run every request the screen started.
 */
package com.tordenor.djsnakemagentariddimsong;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Starts each screen as Android would and prints what it shows; the README's start command runs
 * this.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

  /**
   * Only prints to the console; it asserts nothing.
   */
  private static void show(final Activity screen) {
    System.out.println("== " + screen.getTitle());
    for (final String title : AppHost.rowTitles(screen)) {
      System.out.println("   " + title);
    }
  }

  @Test
  public void audio314561ListsItsTracksThroughItsManager() {
    final Activity screen = new AppHost().launch(Audio314561.class).get();
    show(screen);
    // assertEquals on lists compares element by element, so the order of the rows matters as well
    // as their titles.
    assertEquals(Arrays.asList("Magenta Opening", "Magenta Beat", "Magenta Drop",
        "Magenta Remote Mix", "Magenta Radio"), AppHost.rowTitles(screen));
  }

  @Test
  public void audio314546ListsItsTracksThroughItsManager() {
    final Activity screen = new AppHost().launch(Audio314546.class).get();
    show(screen);
    assertEquals(Arrays.asList("Riddim Intro", "Riddim Groove", "Riddim Radio"),
        AppHost.rowTitles(screen));
  }

  @Test
  public void audio314571ListsItsTracksThroughItsManager() {
    final Activity screen = new AppHost().launch(Audio314571.class).get();
    show(screen);
    assertEquals(Arrays.asList("Snake Warm-up", "Snake Bassline", "Snake Radio"),
        AppHost.rowTitles(screen));
  }
}
