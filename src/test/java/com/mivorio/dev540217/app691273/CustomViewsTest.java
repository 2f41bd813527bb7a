/*
 * Robolectric tests for two image views built from attribute sets. Each helper-made view gets a
 * 200 by 100 drawable and is measured under AT_MOST limits, so every case starts from a
 * width-to-height ratio of 2. The assertions check which side that ratio is driven from, that an
 * unmatched ratio parent leaves the limits as they are, and that a tint attribute becomes the
 * view's color filter. The activity supplies the context and, in one test, a window to attach the
 * view to.
 */
package com.mivorio.dev540217.app691273;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Sets only the dominantMeasurement attribute, so the intrinsic drawable size alone decides
     * the ratio.
     */
    private AspectRatioImageView aspectView(String dominant) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.dominantMeasurement, dominant)
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * Both specs are AT_MOST, so the view may come out smaller than the limits; the result is
     * [measured width, measured height].
     */
    private static int[] measure(AspectRatioImageView view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return new int[] { view.getMeasuredWidth(), view.getMeasuredHeight() };
    }

    @Test
    public void aspectRatioFollowsTheDominantSide() {
        // Width-dominant: width takes the 400 limit and height follows as 400 * 100 / 200 = 200.
        // Height-dominant: height takes 300 and width becomes 300 * 2 = 600, inside the 1000
        // limit. Both sides: the 300 square fits 300 by 150.
        int[] widthDominant = measure(aspectView("width"), 400, 1000);
        assertEquals(200, widthDominant[1]);
        int[] heightDominant = measure(aspectView("height"), 1000, 300);
        assertEquals(600, heightDominant[0]);
        int[] both = measure(aspectView("width|height"), 300, 300);
        assertEquals(300, both[0]);
        assertEquals(150, both[1]);
    }

    @Test
    public void aRatioParentThatNoAncestorCarriesLeavesTheLimits() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.dominantMeasurement, "width")
                .addAttribute(R.attr.ratioParent, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        // Attaching the view gives it a parent chain to search, but no ancestor has the id
        // recycler, so the expected height is the plain 200 of the width-dominant case, as if the
        // 0.5 width ratio were absent.
        activity.setContentView(view);
        assertEquals(200, measure(view, 400, 1000)[1]);
    }

    @Test
    public void tintComesFromTheAttribute() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "#ff00ff00")
                .build();
        TintableImageView view = new TintableImageView(activity, attrs);
        view.setImageDrawable(new ColorDrawable(Color.WHITE));
        // Expects the attribute's green to be applied with SRC_IN, which keeps the drawable's
        // shape and replaces its color.
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }
}
