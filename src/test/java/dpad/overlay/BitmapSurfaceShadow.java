/*
 * Gives Robolectric tests a SurfaceView holder whose canvas draws into a Bitmap, so drawn frames
 * can be read as pixels. Until attachSurface runs, lockCanvas gives null and drawing is skipped.
 * attachSurface then creates the bitmap and fires surfaceCreated and surfaceChanged to the
 * registered callbacks.
 */
package dpad.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

// Robolectric's SurfaceView hands out no canvas; this one's holder draws into a Bitmap.
@Implements(SurfaceView.class)
public class BitmapSurfaceShadow extends ShadowSurfaceView {

    public Bitmap frame;

    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public Canvas lockCanvas() {
            return frame == null ? null : new Canvas(frame);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    // Gives the view a surface of this size and tells it so, as the window system does.
    public Bitmap attachSurface(int width, int height) {
        frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.TRANSLUCENT, width, height);
        return frame;
    }
}
