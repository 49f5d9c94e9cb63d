/*
 * Builds a PageControl on a plain activity, draws it once on a 320 x 379 bitmap and probes its tap
 * handling with ACTION_UP events at chosen points. Three pages with the second current and full
 * visibility make the control shown; the end of the test changes visibility and page count to see
 * taps stop counting.
 */
package eu.evlavan.homer.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The page control's touch area on a 320 x 379 surface: the middle 60 % of the width, the bottom
 * 45 px, its left half going back and its right half forward.
 */
@RunWith(RobolectricTestRunner.class)
public class PageControlTest {

    @Test
    public void tapsCountOnTheBottomMiddleAreaWhileShownWithSeveralPages() {
        PageControl pageControl = new PageControl(Robolectric.buildActivity(Activity.class).setup().get());
        pageControl.setPanelsCount(3);
        pageControl.setCurrentPanel(1);
        pageControl.setVisibility(100);
        pageControl.draw(new Canvas(Bitmap.createBitmap(320, 379, Bitmap.Config.ARGB_8888)));

        // Worked area: 60 % of 320 is 192 px, from x 64 to 256, the bottom 45 of 379 px start at y
        // 334, and the halves meet at x 160; so (70, 340) lies in the left half and (250, 375) in
        // the right.
        assertTrue(pageControl.clickedOnPageControl(at(70, 340)) && pageControl.isMovingLeft(at(70, 340)));
        assertTrue(pageControl.clickedOnPageControl(at(250, 375)) && pageControl.isMovingRight(at(250, 375)));
        // x 150 lies in the left half and 170 in the right, so neither counts as the other
        // direction.
        assertFalse(pageControl.isMovingRight(at(150, 360)) || pageControl.isMovingLeft(at(170, 360)));
        // x 60 and 260 fall outside 64 to 256, and y 330 is above 334.
        assertFalse(pageControl.clickedOnPageControl(at(60, 360)) || pageControl.clickedOnPageControl(at(260, 360)));
        assertFalse(pageControl.clickedOnPageControl(at(160, 330)));

        // At visibility 5 a tap in the middle of the area no longer counts, nor with a single
        // page.
        pageControl.setVisibility(5);
        assertFalse(pageControl.clickedOnPageControl(at(160, 360)));
        pageControl.setVisibility(100);
        pageControl.setPanelsCount(1);
        assertFalse(pageControl.clickedOnPageControl(at(160, 360)));
    }

    private static MotionEvent at(float x, float y) {
        // An ACTION_UP at the point with zero times and meta state, as the end of a tap.
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0);
    }
}
