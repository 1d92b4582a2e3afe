/*
 * Resizes an ImageView so its box follows the drawable's aspect ratio on the axes chosen by the
 * fitAspect attribute, and can cap the space it uses to a fraction of a named ancestor's size. The
 * constructor reads the styled attributes once into final fields. Each onMeasure pass first works
 * out content-area limits from the measure specs and the optional ancestor. It then picks a fit
 * branch and hands EXACTLY specs to ImageView.onMeasure, or passes the original specs through when
 * nothing can be computed.
 */
package com.tordenor.djsnakemagentariddimsong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean fitWidth;
    private final boolean fitHeight;
    private final double widthRatio;
    private final double heightRatio;
    private final int ratioParentId;

    public AspectRatioImageView(final Context context, final AttributeSet attrs){
        this(context, attrs, 0);
    }
    
    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle){
        super (context, attrs, defStyle);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        int fit = a.getInt(R.styleable.AspectRatioImageView_fitAspect, 0);
        // fitAspect is read as bit flags: 1 sets fitWidth, 2 sets fitHeight, 3 sets both, and the
        // default 0 sets neither, so onMeasure keeps ImageView's own sizing.
        this.fitWidth = ((fit & 1) == 1);
        this.fitHeight = ((fit & 2) == 2);
        // NO_ID means no ancestor is named, so the ancestor limit is skipped.
        this.ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
        // Both ratios default to 1, and the ancestor limit is only applied when at least one of
        // them differs from 1.
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec){
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int horizPadding = getPaddingLeft()+getPaddingRight();
        final int vertPadding = getPaddingTop()+getPaddingBottom();
        // Limits are content sizes with padding taken off, and are kept as doubles so the scale
        // math below does not truncate early.
        double widthLimit = MeasureSpec.getSize(widthMeasureSpec)-horizPadding;
        double heightLimit = MeasureSpec.getSize(heightMeasureSpec)-vertPadding;
        // Limit the available space to a fraction of the chosen ancestor's size
        if (this.ratioParentId != View.NO_ID && (this.widthRatio != 1 || this.heightRatio != 1)){
            // Walks up the view tree to the first ancestor whose id matches; the search ends
            // without effect if a parent is not a View.
            View parent = (getParent() instanceof View) ? (View) getParent() : null;
            while (parent != null){
                if (parent.getId() == this.ratioParentId){
                    ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null) {
                        // A positive fixed layout width is used directly, otherwise the ancestor's
                        // last measured width; e.g. params.width 800, widthRatio 0.5, padding 20
                        // gives pw = 380.
                        double pw = (params.width > 0)
                                ? (params.width*this.widthRatio)-horizPadding
                                : (parent.getMeasuredWidth()*this.widthRatio)-horizPadding;
                        double ph = (params.height > 0)
                                ? (params.height*this.heightRatio)-vertPadding
                                : (parent.getMeasuredHeight()*this.heightRatio)-vertPadding;
                        // These limits only ever shrink; a non-positive result, such as from an
                        // ancestor not yet measured, keeps the spec-derived limit.
                        heightLimit = (ph > 0 && heightLimit > ph) ? ph : heightLimit;
                        widthLimit = (pw > 0 && widthLimit > pw) ? pw : widthLimit;
                    }
                    break;
                }
                parent = (parent.getParent() instanceof View) ? (View) parent.getParent() : null;
            }
        }

        final Drawable d = getDrawable();
        if (d != null){
            double intrinsicWidth;
            double intrinsicHeight;
            if (this.fitWidth && this.fitHeight){
                intrinsicWidth = d.getIntrinsicWidth();
                intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicWidth > 0.0d && intrinsicHeight > 0.0d){
                    // Uniform scale by the smaller ratio keeps the image inside both limits; e.g.
                    // limits 400x300 and intrinsic 200x100 give scales 2 and 3, so 2 is used and
                    // the result is 400x200 plus padding. Math.abs keeps the scale positive when
                    // padding exceeds the spec size.
                    final double minScale = Math.min(Math.abs(widthLimit/intrinsicWidth),
                        Math.abs(heightLimit/intrinsicHeight));
                    // Adding .5 before the int cast rounds non-negative sizes to the nearest
                    // pixel.
                    final int newWidth = (int)((intrinsicWidth*minScale) + .5d)+horizPadding;
                    final int newHeight = (int) ((intrinsicHeight*minScale)+.5d)+vertPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
                } else {
                    // Drawables without an intrinsic size, such as a ColorDrawable reporting -1,
                    // fall back to default measuring.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.fitWidth) {
                intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth > 0){
                    intrinsicHeight = d.getIntrinsicHeight();
                    // Height follows the width limit; e.g. widthLimit 300 and intrinsic 600x400
                    // give 300*400/600 = 200, plus vertical padding.
                    final int newHeight = (int) ((widthLimit*intrinsicHeight/intrinsicWidth)+.5d)+vertPadding;
                    super.onMeasure(widthMeasureSpec,
                                    MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.fitHeight){
                intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0){
                    intrinsicWidth = d.getIntrinsicWidth();
                    // Mirrors the fitWidth case: width follows the height limit, and the height
                    // spec is kept.
                    final int newWidth = (int) ((intrinsicWidth*heightLimit/intrinsicHeight)+.5d)+horizPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
                                    heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec,  heightMeasureSpec);
            }
        } else {
            // With no drawable there is no ratio to keep, so default measuring applies.
            super.onMeasure(widthMeasureSpec,  heightMeasureSpec);
        }
    }

}
