/*
 * Sizes an ImageView from its drawable's proportions. The constructor reads the adjust flags, an
 * optional ancestor id and two ratios once into final fields. onMeasure turns the parent's offered
 * size into the space left inside the padding and may cap that space by a fraction of the
 * ancestor's size. It then rewrites one or both measure specs as EXACTLY from the drawable's
 * intrinsic width and height before ImageView's own measuring runs.
 */
package com.cynelor.laguelvisukaesihoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean adjustHeight;
    private final boolean adjustWidth;
    /**
     * Fractions of the target ancestor's width and height. Both default to 1.0, and while both are
     * 1.0 no ancestor cap is applied.
     */
    private final double heightRatio;
    private final double widthRatio;
    /**
     * Resource id of the ancestor to size against, or -1 when the attribute is absent, which turns
     * the cap off.
     */
    private final int targetViewId;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Read with defStyleAttr so a theme style can supply these attributes. The TypedArray is
        // recycled only after every value has been copied into the fields.
        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
        // adjust is a bit set: 0x1 adjusts width and 0x2 adjusts height. A value of 3 adjusts
        // both and sizes the view to fit the drawable.
        this.adjustWidth = ((attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x1) == 0x1);
        this.adjustHeight = ((attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x2) == 0x2);
        this.targetViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_targetView, -1);
        this.widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        attributes.recycle();
    }

    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
        final int verticalPadding = this.getPaddingTop() + this.getPaddingBottom();
        // The available size leaves out the padding, and padding is added back to every size this
        // method passes to super.
        double availableWidth = View.MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double availableHeight = View.MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        // Limit the available size by the scaled size of the target ancestor view
        if (this.targetViewId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
            View view;
            // Walks up the parents until one has the target id or the root, which is no View, is
            // reached.
            for (ViewParent viewParent = this.getParent(); viewParent instanceof View && (view = (View) viewParent) != null; ) {
                if (view.getId() == this.targetViewId) {
                    final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams != null) {
                        double targetWidth;
                        // A positive layout width is a fixed pixel size. MATCH_PARENT and
                        // WRAP_CONTENT are negative constants, so they fall back to the ancestor's
                        // measured width, which holds whatever its last measure pass produced.
                        if (layoutParams.width > 0) {
                            targetWidth = layoutParams.width;
                        } else {
                            targetWidth = view.getMeasuredWidth();
                        }
                        // Example: a target 400 px wide with widthRatio 0.5 and 20 px of
                        // horizontal padding gives maxWidth 400 * 0.5 - 20 = 180.
                        double maxWidth = targetWidth * this.widthRatio - horizontalPadding;
                        double maxHeight;
                        if (layoutParams.height > 0) {
                            maxHeight = layoutParams.height * this.heightRatio - verticalPadding;
                        } else {
                            maxHeight = view.getMeasuredHeight() * this.heightRatio - verticalPadding;
                        }
                        // A cap can only shrink the available space. A cap of zero or less, as
                        // from a target not yet measured, is ignored.
                        if (maxWidth > 0.0 && availableWidth > maxWidth) {
                            availableWidth = maxWidth;
                        }
                        if (maxHeight > 0.0 && availableHeight > maxHeight) {
                            availableHeight = maxHeight;
                        }
                        break;
                    }
                    // The search stops at the first ancestor with the id, even when that ancestor
                    // has no layout params.
                    break;
                }
                else {
                    viewParent = view.getParent();
                }
            }
        }
        final Drawable drawable = this.getDrawable();
        if (drawable != null) {
            if (this.adjustWidth && this.adjustHeight) {
                final double drawableWidth = drawable.getIntrinsicWidth();
                final double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableWidth > 0.0 && drawableHeight > 0.0) {
                    // The smaller of the two scale factors makes the drawable fit both ways.
                    // Example: 300 by 300 available and a 600 by 400 drawable give factors 0.5 and
                    // 0.75, so 0.5 wins and the content becomes 300 by 200.
                    final double min = Math.min(Math.abs(availableWidth / drawableWidth), Math.abs(availableHeight / drawableHeight));
                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    super.onMeasure(View.MeasureSpec.makeMeasureSpec((int)(drawableWidth * min + 0.5) + horizontalPadding, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec((int)(drawableHeight * min + 0.5) + verticalPadding, View.MeasureSpec.EXACTLY));
                }
                else {
                    // Intrinsic sizes of zero or less, as from drawables with no natural size,
                    // leave the parent's specs unchanged.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (this.adjustWidth) {
                final double drawableWidth = drawable.getIntrinsicWidth();
                if (drawableWidth > 0.0) {
                    // Width stays as given and height follows the drawable's ratio. For example,
                    // 300 px available with a 600 by 400 drawable gives a height of 200 plus
                    // vertical padding.
                    super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec((int)(0.5 + availableWidth * drawable.getIntrinsicHeight() / drawableWidth) + verticalPadding, View.MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (this.adjustHeight) {
                final double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableHeight > 0.0) {
                    // This is the mirror case: height stays as given and width follows. For
                    // example, 300 px of height with a 600 by 400 drawable gives a width of 450
                    // plus horizontal padding.
                    super.onMeasure(View.MeasureSpec.makeMeasureSpec((int)(availableHeight * drawable.getIntrinsicWidth() / drawableHeight + 0.5) + horizontalPadding, View.MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            // Without a drawable the view measures as a plain ImageView.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
