package com.cynelor.laguelvisukaesihoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that resizes itself to its drawable's aspect ratio along width, height or both. The
 * available space can first be capped by a scaled size of a chosen ancestor.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean adjustHeight;
    private final boolean adjustWidth;
    private final double heightRatio;
    private final double widthRatio;
    private final int targetViewId;

    public AspectRatioImageView(final Context context, final AttributeSet set) {
        this(context, set, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet set, final int n) {
        super(context, set, n);
        final TypedArray obtainStyledAttributes = context.obtainStyledAttributes(set, R.styleable.AspectRatioImageView, n, 0);
        // Attribute 0 is a bit set: 0x1 adjusts width and 0x2 adjusts height. A value of 3 adjusts
        // both and sizes the view to fit the drawable.
        this.adjustWidth = ((obtainStyledAttributes.getInt(0, 0) & 0x1) == 0x1);
        this.adjustHeight = ((obtainStyledAttributes.getInt(0, 0) & 0x2) == 0x2);
        // -1 means no target ancestor, and the ancestor cap below is skipped.
        this.targetViewId = obtainStyledAttributes.getResourceId(2, -1);
        this.widthRatio = obtainStyledAttributes.getFloat(3, 1.0f);
        this.heightRatio = obtainStyledAttributes.getFloat(1, 1.0f);
        obtainStyledAttributes.recycle();
    }

    protected void onMeasure(final int n, final int n2) {
        View.MeasureSpec.getMode(n);
        View.MeasureSpec.getMode(n2);
        View.MeasureSpec.getSize(n);
        View.MeasureSpec.getSize(n2);
        final int n4 = this.getPaddingLeft() + this.getPaddingRight();
        final int n5 = this.getPaddingTop() + this.getPaddingBottom();
        // Space for content is the spec size minus padding on that axis.
        double n6 = View.MeasureSpec.getSize(n) - n4;
        double n7 = View.MeasureSpec.getSize(n2) - n5;
        // Limit the available size by the scaled size of the target ancestor view
        if (this.targetViewId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
            View view;
            // Walks up the parents until one has the target id or the root, which is no View, is
            // reached.
            for (ViewParent viewParent = this.getParent(); viewParent instanceof View && (view = (View) viewParent) != null; ) {
                if (view.getId() == this.targetViewId) {
                    final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams != null) {
                        double n8;
                        // A positive layout width is a fixed pixel size. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so they fall back to the measured width.
                        if (layoutParams.width > 0) {
                            n8 = layoutParams.width;
                        } else {
                            n8 = view.getMeasuredWidth();
                        }
                        // Example: a target 400 px wide with ratio 0.5 and 20 px horizontal
                        // padding caps the content width at 180.
                        double n9 = n8 * this.widthRatio - n4;
                        double n10;
                        if (layoutParams.height > 0) {
                            n10 = layoutParams.height * this.heightRatio - n5;
                        } else {
                            n10 = view.getMeasuredHeight() * this.heightRatio - n5;
                        }
                        // The cap only shrinks the available size, never grows it. A cap of zero
                        // or less is ignored.
                        if (n9 > 0.0 && n6 > n9) {
                            n6 = n9;
                        }
                        if (n10 > 0.0 && n7 > n10) {
                            n7 = n10;
                        }
                        break;
                    }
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
                final double n11 = drawable.getIntrinsicWidth();
                final double n12 = drawable.getIntrinsicHeight();
                // A drawable with no intrinsic size reports zero or less, so it gets default
                // measuring.
                if (n11 > 0.0 && n12 > 0.0) {
                    // The smaller scale keeps the drawable inside both limits. Example: a 200x100
                    // drawable in 300x300 gives min(1.5, 3) = 1.5, so the view is 300x150.
                    final double min = Math.min(Math.abs(n6 / n11), Math.abs(n7 / n12));
                    // 1073741824 is MeasureSpec.EXACTLY. Adding 0.5 before the int cast rounds to
                    // the nearest pixel.
                    super.onMeasure(View.MeasureSpec.makeMeasureSpec((int)(n11 * min + 0.5) + n4, 1073741824), View.MeasureSpec.makeMeasureSpec((int)(n12 * min + 0.5) + n5, 1073741824));
                }
                else {
                    super.onMeasure(n, n2);
                }
            }
            else if (this.adjustWidth) {
                final double n13 = drawable.getIntrinsicWidth();
                if (n13 > 0.0) {
                    // Width keeps the incoming spec. Height is the available width times the
                    // drawable's height-to-width ratio, plus padding.
                    super.onMeasure(n, View.MeasureSpec.makeMeasureSpec((int)(0.5 + n6 * drawable.getIntrinsicHeight() / n13) + n5, 1073741824));
                }
                else {
                    super.onMeasure(n, n2);
                }
            }
            else if (this.adjustHeight) {
                final double n14 = drawable.getIntrinsicHeight();
                if (n14 > 0.0) {
                    // Height keeps the incoming spec. Width is the available height times the
                    // drawable's width-to-height ratio, plus padding.
                    super.onMeasure(View.MeasureSpec.makeMeasureSpec((int)(n7 * drawable.getIntrinsicWidth() / n14 + 0.5) + n4, 1073741824), n2);
                }
                else {
                    super.onMeasure(n, n2);
                }
            }
            else {
                super.onMeasure(n, n2);
            }
        }
        else {
            super.onMeasure(n, n2);
        }
    }
}
