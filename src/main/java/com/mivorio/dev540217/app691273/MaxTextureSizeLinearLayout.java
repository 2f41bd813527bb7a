/*
 * Records the hardware canvas's maximum bitmap dimensions into TextureLimits on the first draw,
 * then disables further drawing of this layout.
 */
package com.mivorio.dev540217.app691273;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// LinearLayout skips onDraw by default, so drawing is enabled to receive that first call.
		setWillNotDraw(false);
	}
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}
	
    @SuppressLint("NewApi")
    @Override
    public void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
        	TextureLimits.maxBitmapWidth = canvas.getMaximumBitmapWidth();
        	TextureLimits.maxBitmapHeight = canvas.getMaximumBitmapHeight();
    	}
        // Turned off after one pass even when no limits were recorded, because the limits do not
        // change between draws.
        setWillNotDraw(true);
    }
}
