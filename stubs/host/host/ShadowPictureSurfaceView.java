/*
 * The host's part: a SurfaceView's holder gives a Canvas over a picture of the view's size, as a
 * phone's surface would, so what PanelsView and MjpegView draw can be seen (Robolectric's own
 * holder gives none). The last posted frame is kept for screenshots. Once the view is laid out
 * with a size, the holder's callbacks hear that the surface was created and of its size.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowPictureSurfaceView extends ShadowSurfaceView {

    @RealObject
    private SurfaceView view;
    private final PictureHolder holder = new PictureHolder();
    private boolean created;

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int width = right - left, height = bottom - top;
            if (width > 0 && height > 0 && (!created || width != oldRight - oldLeft || height != oldBottom - oldTop)) {
                for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                    if (!created)
                        callback.surfaceCreated(holder);
                    callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
                }
                created = true;
            }
        });
    }

    /** The last frame posted, or null before the first. */
    public Bitmap getFrame() {
        synchronized (holder) {
            return holder.front == null ? null : holder.front.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    private class PictureHolder extends FakeSurfaceHolder {
        private Bitmap back;
        private Bitmap front;
        private int[] pixels;

        @Override
        public Canvas lockCanvas() {
            int width = view.getWidth(), height = view.getHeight();
            if (width <= 0 || height <= 0)
                return null;
            if (back == null || back.getWidth() != width || back.getHeight() != height)
                back = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            return new Canvas(back);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        /** Copies into the same front picture each time: bitmaps' native memory is freed only at a GC. */
        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            synchronized (this) {
                int width = back.getWidth(), height = back.getHeight();
                if (front == null || front.getWidth() != width || front.getHeight() != height) {
                    front = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    pixels = new int[width * height];
                }
                back.getPixels(pixels, 0, width, 0, 0, width, height);
                front.setPixels(pixels, 0, width, 0, 0, width, height);
            }
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, view.getWidth(), view.getHeight());
        }
    }
}
