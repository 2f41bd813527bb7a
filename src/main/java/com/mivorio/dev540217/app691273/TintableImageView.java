/*
 * Draws an ImageView whose drawable is tinted through a color filter taken from a ColorStateList.
 * When the view is inflated, the list comes from its first styled attribute; setTint can replace
 * it later. The color chosen for the current drawable state is applied with the blend mode, which
 * is SRC_IN unless changed. When the drawable state changes and the list is stateful, the filter
 * is recomputed so that, for example, pressed and normal states get different colors.
 */
package com.mivorio.dev540217.app691273;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    private ColorStateList tintList;

    public TintableImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs, defStyle);
    }

    private void applyTint() {
        if (tintList != null) {
            // The color is 0 when no state in the list matches the current drawable state.
            final int color = tintList.getColorForState(getDrawableState(), 0);
            setColorFilter(color, tintMode);
        }
    }

    private void loadAttributes(final Context context, final AttributeSet attrs, final int style) {
        try {
            if (context != null) {
                // Index 0 is first read as a resource reference and resolved through
                // AppCompatResources; otherwise it is read as an inline color list. A missing
                // resource raises NotFoundException, which is swallowed and leaves the view
                // untinted.
                final TintTypedArray array = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, style, 0);
        final int resourceId = array.getResourceId(0, 0);
        if (resourceId != 0) {
            tintList = android.support.v7.content.res.AppCompatResources.getColorStateList(context, resourceId);
        } else {
                tintList = array.getColorStateList(0);
        }

        array.recycle();

        applyTint();
            }
        } catch (final Resources.NotFoundException ignored) {
        }
    }

    /**
     * Sets a tint on the drawable
     *
     * @param tintList The color tint to apply
     * @param mode     The blending mode
     */
    public final void setTint(final ColorStateList tintList, PorterDuff.Mode mode) {
        // A null list clears the filter. Later state changes then do nothing, because applyTint
        // skips a null list.
        this.tintList = tintList;
        this.tintMode = mode;
        if (tintList != null) {
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), mode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {

        super.drawableStateChanged();

        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
