/*
 * Reads the default display's metrics once, when constructed, and answers width and height in
 * pixels from that copy; a later rotation or resize is not reflected.
 */
package com.miravel.camera;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * The activity's display size in pixels.
 */
public class ScreenMetrics {

    private final DisplayMetrics metrics = new DisplayMetrics();

    public ScreenMetrics(Activity activity) {
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    }

    public int getWidth() {
        return metrics.widthPixels;
    }

    public int getHeight() {
        return metrics.heightPixels;
    }
}
