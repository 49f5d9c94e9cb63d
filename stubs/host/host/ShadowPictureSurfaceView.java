/*
 * The host's part: a SurfaceView's holder gives a Canvas over a picture of the view's size, as a
 * phone's surface would, so what PanelsView and MjpegView draw can be seen (Robolectric's own
 * holder gives none). The last posted frame is kept for screenshots.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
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

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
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

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            synchronized (this) {
                front = back.copy(Bitmap.Config.ARGB_8888, false);
            }
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, view.getWidth(), view.getHeight());
        }
    }
}
