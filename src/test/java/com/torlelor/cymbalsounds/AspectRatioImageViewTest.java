/*
 * Checks how AspectRatioImageView measures. With an exact width of 300 and an open height, a 200
 * by 100 image gets height 150. Naming an ancestor together with a width ratio caps the width
 * before the height is derived.
 */
package com.torlelor.cymbalsounds;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private AspectRatioImageView view(Activity activity, AttributeSet attrs) {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), bitmap);
        // Matching the target density to the bitmap's keeps the intrinsic size at 200 by 100, so
        // the expected heights follow the 2:1 shape.
        drawable.setTargetDensity(bitmap.getDensity());
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(AspectRatioImageView view) {
        // EXACTLY 300 fixes the width, and UNSPECIFIED leaves the height for the view to choose.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    @Test
    public void heightFollowsWidthAndAncestorCapShrinksIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView free = view(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFlags, "1").build());
        measure(free);
        assertEquals(300, free.getMeasuredWidth());
        // 300 * 100 / 200 = 150.
        assertEquals(150, free.getMeasuredHeight());

        FrameLayout outer = new FrameLayout(activity);
        outer.setLayoutParams(new FrameLayout.LayoutParams(400, 1000));
        FrameLayout inner = new FrameLayout(activity);
        outer.addView(inner);
        AspectRatioImageView capped = view(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectFlags, "1")
                .addAttribute(R.attr.aspectParent, "@android:id/content")
                .addAttribute(R.attr.aspectWidthRatio, "0.5").build());
        inner.addView(capped);
        // outer gets the id only after the tree is built and before measuring; its layout width
        // 400 is what the 0.5 ratio applies to.
        outer.setId(android.R.id.content);
        measure(capped);
        // Width cap 400 * 0.5 = 200 gives height 200 * 100 / 200.
        assertEquals(100, capped.getMeasuredHeight());
    }
}
