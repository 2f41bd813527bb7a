/*
 * An ImageView that sizes itself from its drawable's aspect ratio. The constructor reads the
 * styled attributes once into final fields. Measuring first may shrink the available width and
 * height to a chosen ancestor's size times a ratio. It then forces one or both dimensions to
 * EXACTLY values computed from the drawable's intrinsic size. With no drawable, no dominant flag
 * or a non-positive intrinsic size, it falls back to the normal ImageView measure.
 */
package com.mivorio.dev540217.app691273;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Index 0 is a bit set: bit 1 makes width dominant and bit 2 height, so a value of 3 sets
        // both.
        dominantWidth = (array.getInt(0, 0) & 1) == 1;
        dominantHeight = (array.getInt(0, 0) & 2) == 2;
        // -1 means no ancestor is consulted; both ratios default to 1.
        ratioParentId = array.getResourceId(1, -1);
        widthRatio = array.getFloat(2, 1);
        heightRatio = array.getFloat(3, 1);
        array.recycle();
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int padLeftRight = getPaddingLeft() + getPaddingRight();
		int padTopBottom = getPaddingTop() + getPaddingBottom();
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - padLeftRight;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - padTopBottom;
		
		// With both ratios at 1 the ancestor is skipped entirely, even if an id is set.
		if(ratioParentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			// If parent with id of ratioParentId is found and maxWidth is larger than result, then set maxWidth to this result... same for maxHeight
			for(ViewParent p = getParent(); p instanceof View; p = p.getParent()) {
				View vp = (View) p;
				if(vp.getId() == ratioParentId) {
					// if the dimension is wrap_content (-2) or match_parent (-1), the parent's measured size is used instead
					ViewGroup.LayoutParams lpp = vp.getLayoutParams();
					if(lpp != null) {
						double tw;
						// A positive layout width is a fixed pixel size; wrap_content and
						// match_parent are negative and fall back to the measured width.
						if(lpp.width > 0)
							tw = lpp.width * widthRatio - padLeftRight;
						else
							tw = vp.getMeasuredWidth() * widthRatio - padLeftRight;
	
						double th;
						if(lpp.height > 0)
							th = lpp.height * heightRatio - padTopBottom;
						else
							th = vp.getMeasuredHeight() * heightRatio - padTopBottom;
						
						// Caps only ever lower the limits and ignore non-positive results; e.g.
						// parent width 400, widthRatio 0.5, padding 20 gives 180, so a maxWidth of
						// 300 becomes 180.
						if(th > 0 && maxHeight > th)
							maxHeight = th;
						if(tw > 0 && maxWidth > tw)
							maxWidth = tw;
					}
					// Only the nearest ancestor with the matching id is used.
					break;
				}
			}
		}

		Drawable d = getDrawable();

        if (d != null) {
            if(dominantWidth && dominantHeight) {
        		// scale to fit within both limits
            	double dw = d.getIntrinsicWidth();
            	double dh = d.getIntrinsicHeight();
                if(dw > 0 && dh > 0) {
                	// The smaller scale keeps both sides within the limits; e.g. a 200x100
                	// drawable in 300x300 gives s = min(1.5, 3) = 1.5, so 300x150 plus padding,
                	// with +0.5 rounding to nearest.
                	double s = Math.min(Math.abs(maxWidth / dw), Math.abs(maxHeight / dh));
	                super.onMeasure(MeasureSpec.makeMeasureSpec((int)((dw * s) + 0.5) + padLeftRight, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)((dh * s) + 0.5) + padTopBottom, MeasureSpec.EXACTLY));
                } else {
                	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else { 
            	if(dominantWidth) {
                	double dw = d.getIntrinsicWidth();
                	double dh = d.getIntrinsicHeight();
                    if(dw > 0) {
        				// The width spec is passed through unchanged and the height follows it;
        				// e.g. maxWidth 300 with a 200x100 drawable gives a height of 150 plus
        				// padding.
        				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)((maxWidth * dh / dw) + 0.5) + padTopBottom, MeasureSpec.EXACTLY));
                    } else {
                    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
            	} else if(dominantHeight) {
                	double dw = d.getIntrinsicWidth();
                	double dh = d.getIntrinsicHeight();
                    if(dh > 0) {
        				// Mirror of the width case: the height spec is kept and the width is
        				// derived from maxHeight.
        				super.onMeasure(MeasureSpec.makeMeasureSpec((int)((dw * maxHeight / dh) + 0.5) + padLeftRight, MeasureSpec.EXACTLY), heightMeasureSpec);
                    } else {
                    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
            	} else {
            		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            	}
            }
        } else {
    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
	}

    private final boolean dominantWidth;
    private final boolean dominantHeight;
    private final int ratioParentId;
    private final double widthRatio;
    private final double heightRatio;
}
