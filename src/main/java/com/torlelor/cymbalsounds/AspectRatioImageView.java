package com.torlelor.cymbalsounds;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Image view that sizes itself to keep the drawable's aspect ratio, optionally capped by a
 * fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean scaleHeightFromWidth;
    private final boolean scaleWidthFromHeight;
    private final int parentId;

    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // Bit 1 of the flags attribute derives height from width, and bit 2 derives width from
        // height. A value of 3 sets both, which fits the drawable inside the box.
        this.scaleHeightFromWidth =
            (a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 1) == 1;
        this.scaleWidthFromHeight =
            (a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 2) == 2;

        // NO_ID means no ancestor cap. Both ratios default to 1.0.
        this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_aspectParent, View.NO_ID);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1.0f);

        // The TypedArray must be recycled once all values are read; it is not read again.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Get the spec's mode and size
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Get the view's padding
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();

        // Calculate the measured dimensions (these will be modified)
        double measuredWidth = widthSize - horizontalPadding;
        // Sizes here exclude padding, and padding is added back when the exact specs are built.
        double measuredHeight = heightSize - verticalPadding;

        // Check to see if parentId and a ratio have been set - if so, use the parent's dimensions to
        // limit the width and/or height
        if (this.parentId != View.NO_ID && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
            View parentView = (View)getParent();
            // Walks up the ancestors and stops at the first one whose id matches. If none matches,
            // nothing is capped.
            while (parentView != null) {
                if (parentView.getId() == this.parentId) {
                    ViewGroup.LayoutParams parentLp = parentView.getLayoutParams();
                    if (parentLp != null) {
                        double widthCap;
                        // A fixed layout width (> 0) is preferred. MATCH_PARENT and WRAP_CONTENT
                        // are negative, so the last measured width is used instead, which is 0
                        // before that ancestor is measured. Example: width 400, ratio 0.5, padding
                        // 20 gives a cap of 180.
                        if (parentLp.width > 0) {
                            widthCap = parentLp.width * this.widthRatio - horizontalPadding;
                        } else {
                            widthCap = parentView.getMeasuredWidth() * this.widthRatio - horizontalPadding;
                        }
                        double heightCap;
                        if (parentLp.height > 0) {
                            heightCap = parentLp.height * this.heightRatio - verticalPadding;
                        } else {
                            heightCap = parentView.getMeasuredHeight() * this.heightRatio - verticalPadding;
                        }

                        // A non-positive cap, such as one from an unmeasured ancestor, is ignored.
                        // The cap only shrinks a size and never enlarges it.
                        if (widthCap > 0) {
                            if (measuredWidth > widthCap) {
                                measuredWidth = widthCap;
                            }
                        }

                        if (heightCap > 0) {
                            if (measuredHeight > heightCap) {
                                measuredHeight = heightCap;
                            }
                        }
                    }
                    break;
                }
                parentView = (View)parentView.getParent();
            }
        }

        // Retrieve the view's drawable
        Drawable d = getDrawable();

        // If the view has no drawable, then use the default measurement handling
        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // At this point, we know that a drawable is present

        if (this.scaleHeightFromWidth && this.scaleWidthFromHeight) {
            double dw = d.getIntrinsicWidth();
            double dh = d.getIntrinsicHeight();

            // Drawables without an intrinsic size report -1, so default measuring is used.
            if (dw <= 0.0 || dh <= 0.0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            // Work out the scaling factors
            double scale_factor_w = Math.abs(measuredWidth / dw);
            double scale_factor_h = Math.abs(measuredHeight / dh);

            // Choose the smallest scale factor
            double scale_factor = Math.min(scale_factor_w, scale_factor_h);

            // Scale the intrinsic (actual) image size by the scaling factor
            double scaledWidth = dw * scale_factor;
            // Adding 0.5 before the int cast rounds non-negative sizes to the nearest pixel.
            double scaledHeight = dh * scale_factor;

            // Measure the view, adding padding back
            super.onMeasure(
                MeasureSpec.makeMeasureSpec(
                    (int)(scaledWidth + 0.5) + horizontalPadding,
                    MeasureSpec.EXACTLY
                ),
                MeasureSpec.makeMeasureSpec(
                    (int)(scaledHeight + 0.5) + verticalPadding,
                    MeasureSpec.EXACTLY
                )
            );
            return;
        }

        if (this.scaleHeightFromWidth) {

            // Get the intrinsic size of the actual image
            double dw = d.getIntrinsicWidth();

            // Only the width is checked because it is the divisor. A zero intrinsic height yields
            // height 0.
            if (dw <= 0.0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            double dh = d.getIntrinsicHeight();

            // Calculate the scaled height from the aspect ratio and the
            // width available to the view
            double scaledHeight = measuredWidth * dh / dw;

            // Measure the view to these dimensions, adding the padding back
            // (this allows padded views to honour the aspect ratio too)
            super.onMeasure(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(
                    (int)(scaledHeight + 0.5) + verticalPadding,
                    MeasureSpec.EXACTLY
                )
            );

            return;
        }

        if (this.scaleWidthFromHeight) {

            // Get the intrinsic size of the actual image
            double dh = d.getIntrinsicHeight();

            if (dh <= 0.0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            double dw = d.getIntrinsicWidth();

            // Calculate the scaled width from the aspect ratio and the
            // height available to the view
            double scaledWidth = measuredHeight * dw / dh;

            // Measure the view to these dimensions, adding the padding back
            // (this allows padded views to honour the aspect ratio too)
            super.onMeasure(
                MeasureSpec.makeMeasureSpec(
                    (int)(scaledWidth + 0.5) + horizontalPadding,
                    MeasureSpec.EXACTLY
                ),
                heightMeasureSpec
            );

            return;
        }

        // No scale mode has been set, so use the default behaviour
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
