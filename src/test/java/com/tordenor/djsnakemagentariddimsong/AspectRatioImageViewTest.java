/*
 * Builds AspectRatioImageViews from attribute sets holding fitAspect, widthRatio and ratioParent
 * and gives each a drawable with a 2:1 intrinsic size. Each view is measured against an exact 300
 * by 200 space. The tests check the measured size for each fit mode, and for a ratio parent that
 * is present or absent.
 */
package com.tordenor.djsnakemagentariddimsong;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  /** A view fitting a 200x100 drawable, measured in a 300x200 space. */
  private AspectRatioImageView measure(final String fit, final String widthRatio,
                                       final View parent) {
    final AspectRatioImageView view = new AspectRatioImageView(activity,
        Robolectric.buildAttributeSet().addAttribute(R.attr.fitAspect, fit)
            .addAttribute(R.attr.widthRatio, widthRatio)
            .addAttribute(R.attr.ratioParent, "@+id/recycler").build());
    final ShapeDrawable drawable = new ShapeDrawable();
    drawable.setIntrinsicWidth(200);
    drawable.setIntrinsicHeight(100);
    view.setImageDrawable(drawable);
    if (parent != null) {
      ((FrameLayout) parent).addView(view);
    }
    view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
    return view;
  }

  @Test
  public void sizesItselfToItsDrawable() {
    // Fit width keeps 300 and derives a height of 300 / 2 = 150.
    final AspectRatioImageView width = measure("width", "1", null);
    assertEquals(300, width.getMeasuredWidth());
    assertEquals(150, width.getMeasuredHeight());

    // Fit height keeps 200 and derives a width of 200 × 2 = 400, beyond the given 300.
    final AspectRatioImageView height = measure("height", "1", null);
    assertEquals(400, height.getMeasuredWidth());
    assertEquals(200, height.getMeasuredHeight());

    // Fit both takes the largest size within both limits: 300 by 150, since 400 by 200 would be
    // too wide.
    final AspectRatioImageView both = measure("both", "1", null);
    assertEquals(300, both.getMeasuredWidth());
    assertEquals(150, both.getMeasuredHeight());
  }

  @Test
  public void ratioParentLimitsTheSpace() {
    final FrameLayout parent = new FrameLayout(activity);
    parent.setId(R.id.recycler);
    parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
    // The parent is 400 wide: a ratio of 0.5 gives 200, and the 2:1 drawable then gives a height
    // of 100.
    final AspectRatioImageView view = measure("width", "0.5", parent);
    assertEquals(100, view.getMeasuredHeight());

    // No ancestor up to the window's root has the id: the space stays as given.
    final FrameLayout shown = new FrameLayout(activity);
    activity.setContentView(shown);
    assertEquals(150, measure("width", "0.5", shown).getMeasuredHeight());
  }
}
