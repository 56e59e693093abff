/*
 * Runs PlayerActivity's start-up at xhdpi, gives the overlay a surface of its own pixel size, lets
 * the main looper draw, and saves that frame. It asserts nothing, so it fails only if start-up or
 * writing throws.
 */
package dpad.overlay;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

import rs.ruffle.PlayerActivity;

// Starts the app on a landscape phone, with Robolectric as its host, and writes the overlay's
// first frame to target/overlay.png. Run it with: mvn -q test -Dtest=PlayerLaunch
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w780dp-h360dp-land-xhdpi", shadows = BitmapSurfaceShadow.class)
public class PlayerLaunch {

    @Test
    public void launch() throws Exception {
        DpadOverlayView overlay = Robolectric.buildActivity(PlayerActivity.class).setup().get().overlay;
        BitmapSurfaceShadow surface = Shadow.extract(overlay);
        Bitmap frame = surface.attachSurface(overlay.getWidth(), overlay.getHeight());
        shadowOf(Looper.getMainLooper()).idle();
        // The path is relative to the working directory, and a missing target folder makes
        // FileOutputStream throw.
        try (FileOutputStream out = new FileOutputStream("target/overlay.png")) {
            // PNG is lossless, so the quality of 100 is ignored.
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("overlay " + overlay.getWidth() + "x" + overlay.getHeight() + " written to target/overlay.png");
    }
}
