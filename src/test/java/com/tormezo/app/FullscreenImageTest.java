/*
 * Opens the first lot of the main screen's first row, taps the slide shown in its image slider,
 * and checks the full-screen image that opens. A double tap in the middle doubles the image
 * matrix's x scale, and a second double tap brings it back to the fitted scale. The helpers find
 * the slide in view, read the scale from the matrix, and send the touch events for a double tap.
 */
package com.tormezo.app;

import android.graphics.Matrix;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.daimajia.slider.library.SliderLayout;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 16: full-screen image. */
public class FullscreenImageTest extends ShopTest {

    @Test
    public void lotImageOpensFullScreenAndZoomsOnDoubleTap() {
        start();
        RecyclerView row = (RecyclerView) activity.findViewById(R.id.recyclerView_1);
        waitFor("the first row", () -> row.getChildCount() > 0);
        fragment_lot_details details = main.fragmentLotDetails;
        row.getChildAt(0).findViewById(R.id.item_LL).performClick();
        // Waits for a new details screen object, not the one held before the click, and for it to
        // be added.
        waitFor("the lot's details", () -> main.fragmentLotDetails != details && main.fragmentLotDetails.isAdded());

        fragment_fullscreen_image before = main.fragmentFullscreenImage;
        SliderLayout slider = (SliderLayout) main.fragmentLotDetails.getView().findViewById(R.id.lotSlider);
        slideInView(slider).performClick();
        waitFor("the full-screen image", () -> main.fragmentFullscreenImage != before && main.fragmentFullscreenImage.isAdded());
        TouchImageView image = (TouchImageView) main.fragmentFullscreenImage.getView().findViewById(R.id.zoomedImage);
        waitFor("the picture", () -> image.getDrawable() != null && image.getWidth() > 0);
        // The full-screen screen is given the thumbnail's URL.
        assertTrue(main.fragmentFullscreenImage.imgURL.endsWith("_thumb.png"));

        // For example, a fitted scale of 0.5 becomes 1.0 after the first double tap and returns to
        // 0.5 after the second.
        float fitted = scale(image);
        doubleTap(image);
        assertEquals(2 * fitted, scale(image), 0.001f);
        doubleTap(image);
        assertEquals(fitted, scale(image), 0.001f);
    }

    private static View slideInView(SliderLayout slider) {
        ViewGroup pager = (ViewGroup) slider.findViewById(R.id.daimajia_slider_viewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The child whose left edge equals the pager's scroll offset is the page now shown.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
        }
        throw new AssertionError("no slide in view");
    }

    private static float scale(TouchImageView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        // MSCALE_X holds the horizontal scale factor of the image matrix.
        return values[Matrix.MSCALE_X];
    }

    /** Two taps in the middle of the view, 100 ms apart. */
    private static void doubleTap(View view) {
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The second gesture has its own down time, t + 150, so the view sees two separate taps
        // rather than one long press.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, x, y, 0));
    }
}
