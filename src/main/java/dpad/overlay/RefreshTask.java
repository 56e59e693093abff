/*
 * Draws one frame of a DpadOverlayView on its surface and re-posts itself while a press animation
 * runs. It reads the view's overlayVisible flag, buttons list, pressTimes and releaseTimes maps
 * and handler, and passes each button with its pressed state and scale to drawButton.
 */
package dpad.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.SystemClock;

import java.util.Iterator;

// A task of the given kind on its target. Kind 7, the only one, draws one frame of a
// DpadOverlayView.
public final class RefreshTask implements Runnable {

    public final int kind;

    public final Object target;

    public RefreshTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        DpadOverlayView view = (DpadOverlayView) this.target;
        Canvas canvas = view.getHolder().lockCanvas();
        // No surface to draw on yet, so nothing is drawn or re-posted.
        if (canvas == null) {
            return;
        }
        // Clears first, so a hidden overlay posts a fully transparent frame.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        boolean animating = false;
        if (view.overlayVisible) {
            long now = SystemClock.uptimeMillis();
            // In list order, so later buttons draw on top.
            Iterator it = view.buttons.iterator();
            while (it.hasNext()) {
                TouchButton touchButton = (TouchButton) it.next();
                boolean pressed = view.pressTimes.containsKey(touchButton.id);
                // A button that has no release time, because it was never released, keeps its
                // resting scale.
                Long changeTime = (Long) (pressed ? view.pressTimes.get(touchButton.id) : view.releaseTimes.get(touchButton.id));
                // Eases to 0.9 over the 100 ms after a press, and back to 1.0 over the 100 ms
                // after a release.
                float pressScale = pressed ? 0.9f : 1.0f;
                if (changeTime != null && now - changeTime < 100) {
                    float progress = (now - changeTime) / 100.0f;
                    // 50 ms after a press, progress 0.5 gives 0.95; 50 ms after a release gives
                    // 0.95 too.
                    pressScale = pressed ? 1.0f - (0.1f * progress) : 0.9f + (0.1f * progress);
                    animating = true;
                }
                view.drawButton(canvas, touchButton, pressed, pressScale);
            }
        }
        view.getHolder().unlockCanvasAndPost(canvas);
        if (animating) {
            // One frame later, until the change has finished.
            view.handler.postDelayed(this, 16);
        }
    }
}
