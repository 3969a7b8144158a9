/*
 * Sizes an image view so its drawable keeps its proportions, with a flags attribute choosing
 * whether the height, the width or both are derived from the drawable's intrinsic size. The
 * constructor reads the flags, an optional ancestor id and two ratios once, and onMeasure uses
 * them on every pass. onMeasure first may shrink the available box to a fraction of the named
 * ancestor's size, then turns the intrinsic size into exact specs for ImageView's own measuring.
 * With no drawable, no flag or no usable intrinsic size it passes the incoming specs through
 * unchanged.
 */
package com.mivorio.dev24957.app175583;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean adjustHeight ;
    private final boolean adjustWidth ;
    /**
     * An id of -1 means no ancestor cap. The ratios default to 1.0, and when both are 1.0 the
     * ancestor lookup is skipped even if an id is set.
     */
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context
                .obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // the adjust attribute holds flags: bit 1 adjusts the height, bit 2 adjusts the width
        adjustHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1) ;
        adjustWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2) ;
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int horizontalPaddings = getPaddingLeft() + getPaddingRight();
        int verticalPaddings = getPaddingTop() + getPaddingBottom();

        // The spec size is used whatever the spec's mode, and the result goes below zero when the
        // paddings exceed it.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPaddings;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPaddings;
        double maxWidthModified = maxWidth;
        double maxHeightModified = maxHeight;

        if (parentId != -1) {

            if (widthRatio != 1.0 || heightRatio != 1.0) {
                // The walk ends at the window root, whose parent is not a View.
                View parent = (getParent() instanceof View) ? (View)getParent() : null;

                while (parent != null) {
                    if (parent.getId() == parentId) {

                        ViewGroup.LayoutParams params = parent.getLayoutParams();

                        if (params != null) {

                            // A fixed layout size is positive, while MATCH_PARENT and WRAP_CONTENT
                            // are negative and fall back to the parent's last measured size.
                            // Example: parent measured 400 wide, widthRatio 0.5, paddings 20 gives
                            // 400 * 0.5 - 20 = 180.
                            if (params.width > 0) {
                                maxWidthModified = params.width * widthRatio - horizontalPaddings;
                            }
                            else {
                                maxWidthModified = parent.getMeasuredWidth() * widthRatio - horizontalPaddings;
                            }
                            if (params.height > 0) {
                                maxHeightModified = params.height * heightRatio - verticalPaddings;
                            }
                            else {
                                maxHeightModified = parent.getMeasuredHeight() * heightRatio - verticalPaddings;
                            }
                            // The cap may only tighten the bound. With maxHeight 300, a modified
                            // value of 180 is kept, while -10 or 350 falls back to 300.
                            if (!(maxHeightModified > 0.0 && maxHeight > maxHeightModified)) {
                                maxHeightModified = maxHeight;
                            }
                            if (!(maxWidthModified > 0.0 && maxWidth > maxWidthModified)) {
                                maxWidthModified = maxWidth;
                            }
                        }
                        // The walk stops at the first ancestor with the id, even when it has no
                        // layout params.
                        break;
                    }

                    parent = (parent.getParent() instanceof View) ? (View)parent.getParent() : null;
                }
            }
        }

        Drawable d = getDrawable();

        if (d != null) {

            if (adjustHeight && adjustWidth) {

                double origW = d.getIntrinsicWidth();
                double origH = d.getIntrinsicHeight();

                if (origW > 0.0 && origH > 0.0) {

                    // Scaling by the smaller factor fits the drawable inside the box. Example: a
                    // 200x100 drawable in a 300x300 box gives xscale 1.5, yscale 3 and scale 1.5,
                    // so the view is 300x150 plus paddings. The +0.5 rounds to the nearest pixel.
                    double xscale = Math.abs(maxWidthModified / origW);
                    double yscale = Math.abs(maxHeightModified / origH);
                    double scale = Math.min(xscale, yscale);

                    int newW = (int)(scale * origW + 0.5) + horizontalPaddings;
                    int newH = (int)(scale * origH + 0.5) + verticalPaddings;

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(newW, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(newH, MeasureSpec.EXACTLY)
                    );
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (adjustHeight) {

                double origW = d.getIntrinsicWidth();
                double origH = d.getIntrinsicHeight();

                if (origW > 0.0) {

                    // The height follows from the bounded width and the width spec is kept.
                    // Example: width 300 with a 200x100 drawable gives 300 * 100 / 200 = 150 plus
                    // vertical paddings.
                    int newH = (int)(maxWidthModified * origH / origW + 0.5) + verticalPaddings;

                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(newH, MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (adjustWidth) {

                double origW = d.getIntrinsicWidth();
                double origH = d.getIntrinsicHeight();

                if (origH > 0.0) {

                    // The width follows from the bounded height the same way. Example: height 150
                    // with a 200x100 drawable gives 300 plus horizontal paddings.
                    int newW = (int)(maxHeightModified * origW / origH + 0.5) + horizontalPaddings;

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(newW, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                // With no flag set, the view measures as a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
