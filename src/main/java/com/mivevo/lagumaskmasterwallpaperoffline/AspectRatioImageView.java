package com.mivevo.lagumaskmasterwallpaperoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to its drawable's aspect ratio, optionally capped by a scaled
 * ancestor's size. Flag bit 0x01 fits the height to the width, bit 0x02 fits the width to the
 * height, and both bits fit the image inside the box.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean adjustWidth;	// true => derive the height from the available width
    private final boolean adjustHeight;	// true => derive the width from the available height
    private final int referenceViewId;	// the view ID of the ancestor view whose size limits this view's size
    private final double widthRatio;	// the ratio between this view's width and its reference view's width
    private final double heightRatio;	// the ratio between this view's height and its reference view's height

    public AspectRatioImageView (Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // try to get adjust flag and ID of reference view from XML attributes
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Both flags are read from the same integer attribute, so one value of 3 turns on both
        // adjustments.
        adjustWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x01) == 0x01);
        adjustHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x02) == 0x02);
        // A value of -1 means no reference view, which skips the ancestor search in onMeasure.
        referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        double mediaWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        // Sizes are worked out without padding, and the padding is added back when the final
        // measure specs are built.
        double mediaHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // check for reference view ID; if found, use that view's size to limit this image view's size
        if (referenceViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {

            // try to find reference view in a parent of this view
            ViewParent viewParent = getParent();
            // The search walks up the parent chain of views and stops at the first ancestor whose
            // ID matches; if none matches, the spec sizes stay as they are.
            while (viewParent instanceof View) {
                View parentView = (View) viewParent;
                if (parentView.getId() == referenceViewId) {

                    // found reference view => keep width and height within the reference view's scaled size
                    ViewGroup.LayoutParams params = parentView.getLayoutParams();
                    if (params != null) {
                        // A fixed layout width wins over the measured width, since the measured
                        // width may not be set yet during this pass. For example, 400 px with
                        // widthRatio 0.5 and 20 px of padding gives 180 px.
                        double width = (params.width > 0 ? params.width : parentView.getMeasuredWidth());
                        width = (widthRatio * width) - horizontalPadding;
                        double height = (params.height > 0 ? params.height : parentView.getMeasuredHeight());
                        height = (heightRatio * height) - verticalPadding;
                        // A limit of zero or less is ignored, and the limit only ever lowers the
                        // size.
                        if (width > 0 && mediaWidth > width) {
                            mediaWidth = width;
                        }
                        if (height > 0 && mediaHeight > height) {
                            mediaHeight = height;
                        }
                    }
                    break;
                }
                viewParent = parentView.getParent();
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            if (adjustWidth && adjustHeight) {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();
                if (w > 0 && h > 0) {
                    // The smaller scale keeps the image inside both bounds. For example, a 200x100
                    // drawable in a 300x300 box gives min(1.5, 3) = 1.5, so 300x150.
                    double ratio = Math.min(Math.abs(mediaWidth / w), Math.abs(mediaHeight / h));
                    w = ratio * w;
                    h = ratio * h;
                    // Adding 0.5 before the int cast rounds to the nearest pixel rather than
                    // truncating.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(w+0.5)+horizontalPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(h+0.5)+verticalPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                // set height from the width using aspect ratio
                double h = d.getIntrinsicWidth();
                // A drawable with no intrinsic size (-1) or a zero width would divide by zero, so
                // the incoming specs are used instead.
                if (h > 0) {
                    double w = d.getIntrinsicHeight();
                    // Here h holds the intrinsic width and w the intrinsic height. For example,
                    // width 300 with a 200x100 drawable gives 300*100/200 = 150.
                    w = mediaWidth * w / h;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(w+0.5)+verticalPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                // set width from the height using aspect ratio
                double h = d.getIntrinsicHeight();
                if (h > 0) {
                    double w = d.getIntrinsicWidth();
                    // For example, height 150 with a 200x100 drawable gives a width of 150*200/100
                    // = 300.
                    w = mediaHeight * w / h;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(w+0.5)+horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
