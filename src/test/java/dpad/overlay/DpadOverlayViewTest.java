/*
 * Drives the overlay that PlayerActivity builds from its shipped layout with synthetic
 * MotionEvents, then checks the engine's heldKeys, the PlayerEngine log and, for drawing, the
 * Bitmap behind BitmapSurfaceShadow. Helpers place touches at fractions of a button's drawn
 * rectangle, so the tests follow the layout. Drawing tests must attach a surface and then idle the
 * main looper before reading pixels.
 */
package dpad.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

import rs.ruffle.PlayerActivity;

// Runs the overlay as the app starts it, with its shipped layout, on an 800x360 dp screen.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h360dp-land", shadows = BitmapSurfaceShadow.class)
public class DpadOverlayViewTest {

    /**
     * Colours of button a's image: GREEN at rest, YELLOW while pressed.
     */
    private static final int GREEN = Color.rgb(0x2e, 0x7d, 0x32);

    private static final int YELLOW = Color.rgb(0xf9, 0xa8, 0x25);

    private PlayerActivity activity;

    private DpadOverlayView view;

    /**
     * The engine's own set, not a copy, so assertions see its current state.
     */
    private Set<String> held;

    @Before
    public void start() {
        // setup() runs onCreate through resume, so the layout is loaded and shown before each
        // test.
        activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        view = activity.overlay;
        held = activity.engine.heldKeys;
    }

    private TouchButton button(String id) {
        for (Object touchButton : view.buttons) {
            if (((TouchButton) touchButton).id.equals(id)) {
                return (TouchButton) touchButton;
            }
        }
        throw new AssertionError(id);
    }

    // The screen point at fractions fx, fy of the button's drawn rectangle.
    private float[] at(TouchButton touchButton, float fx, float fy) {
        // Position goes through the dp-to-screen mappings and size is scaled by uiScale: at
        // uiScale 0.5, fx 0.15 on a 100-wide button lands 7.5 px in.
        return new float[]{view.toScreenX(touchButton.x) + (fx * touchButton.width * view.uiScale), view.toScreenY(touchButton.y) + (fy * touchButton.height * view.uiScale)};
    }

    // The screen point of a d-pad stick position, each axis from -1 to 1.
    private float[] stick(float stickX, float stickY) {
        // Maps -1..1 to 0..1: stick(-0.8, 0) is 0.1 across and halfway down, and stick(-1.04, 0)
        // is 0.02 of the width left of the visual.
        return at(button("__dpad_visual"), (stickX + 1) / 2, (stickY + 1) / 2);
    }

    // One pointer a point, with ids 0, 1, ... in order.
    private boolean touch(int action, float[]... points) {
        // Every call lists all pointers now down, as Android does for multi-touch; the result is
        // whether the view took the event.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        return view.onTouchEvent(MotionEvent.obtain(0, 0, action, points.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static int pointer(int action, int index) {
        // ACTION_POINTER_DOWN and ACTION_POINTER_UP carry the changing pointer's index in bits 8
        // and up: pointer(ACTION_POINTER_DOWN, 1) is 5 | 256 = 261.
        return action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    }

    // What the player stand-in logged, in order.
    private static List<String> keyLog() {
        // ShadowLog keeps entries for the whole test, so the list grows across steps until
        // ShadowLog.reset().
        List<String> log = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PlayerEngine")) {
            log.add(item.msg);
        }
        return log;
    }

    private Bitmap attachSurface(int width, int height) {
        BitmapSurfaceShadow surface = Shadow.extract(view);
        return surface.attachSurface(width, height);
    }

    private static void idle() {
        // Runs the tasks due now, such as frame draws; delayed re-posts wait for idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int pixel(Bitmap frame, float[] point) {
        return frame.getPixel((int) point[0], (int) point[1]);
    }

    @Test
    public void startShowsTheShippedControls() {
        assertSame(view, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertTrue(view.overlayVisible);
        // The d-pad visual comes first, so the buttons draw above it.
        List<String> ids = new ArrayList<>();
        for (Object touchButton : view.buttons) {
            ids.add(((TouchButton) touchButton).id);
        }
        assertEquals(Arrays.asList("__dpad_visual", "a", "b", "toggle"), ids);
        assertEquals(1, view.dpadAreas.size());
        assertTrue(button("__dpad_visual").shadowImage != null && button("a").pressedImage != null);
    }

    @Test
    public void aFrameDrawsTheButtonsAndNothingWhileHidden() {
        // 800x360 pixels, one per dp at this default density, so the surface fills the screen.
        Bitmap frame = attachSurface(800, 360);
        idle();
        assertEquals(GREEN, pixel(frame, at(button("a"), 0.15f, 0.5f)));
        view.setOverlayVisible(false);
        idle();
        assertEquals(0, pixel(frame, at(button("a"), 0.15f, 0.5f)));
    }

    @Test
    public void buttonsPressAndReleaseKeys() {
        float[] a = at(button("a"), 0.5f, 0.5f);
        float[] b = at(button("b"), 0.5f, 0.5f);
        assertTrue(touch(MotionEvent.ACTION_DOWN, a));
        assertEquals(Set.of("Space"), held);
        touch(MotionEvent.ACTION_UP, a);
        assertEquals(Arrays.asList("Space down", "Space up"), keyLog());

        // Two buttons that share a key: one press, one release.
        button("b").keys = Arrays.asList("Space");
        touch(MotionEvent.ACTION_DOWN, a);
        touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), a, b);
        touch(pointer(MotionEvent.ACTION_POINTER_UP, 1), a, b);
        assertEquals(Set.of("Space"), held);
        touch(MotionEvent.ACTION_UP, a);
        assertEquals(Arrays.asList("Space down", "Space up", "Space down", "Space up"), keyLog());

        // A finger sliding off releases; sliding back does not press again.
        touch(MotionEvent.ACTION_DOWN, a);
        touch(MotionEvent.ACTION_MOVE, new float[]{a[0], 5});
        assertTrue(held.isEmpty());
        touch(MotionEvent.ACTION_MOVE, a);
        assertTrue(held.isEmpty());
        touch(MotionEvent.ACTION_UP, a);

        // A cancelled gesture releases buttons and d-pad alike.
        touch(MotionEvent.ACTION_DOWN, a);
        // A stick x of -0.8 is past the dead zone on the left, giving ArrowLeft.
        touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), a, stick(-0.8f, 0));
        assertEquals(Set.of("Space", "ArrowLeft"), held);
        touch(MotionEvent.ACTION_CANCEL, a, stick(-0.8f, 0));
        assertTrue(held.isEmpty());
        assertFalse(touch(MotionEvent.ACTION_DOWN, new float[]{400, 5}));
    }

    @Test
    public void dpadMapsTheStickToKeys() {
        // The shipped d-pad is diagonal: a corner holds two keys, the dead zone none.
        touch(MotionEvent.ACTION_DOWN, stick(-0.8f, -0.8f));
        assertEquals(Set.of("ArrowUp", "ArrowLeft"), held);
        // The point 0.1, -0.1 is inside the dead zone, so both keys release.
        touch(MotionEvent.ACTION_MOVE, stick(0.1f, -0.1f));
        assertTrue(held.isEmpty());
        touch(MotionEvent.ACTION_UP, stick(0.1f, -0.1f));

        // 4-way takes the dominant axis, and a drag releases the old key before the new one.
        ((DpadArea) view.dpadAreas.get(0)).diagonal = false;
        ShadowLog.reset();
        // At -0.8, -0.4 the x axis dominates, giving ArrowLeft; at 0.3, 0.7 the y axis dominates,
        // giving ArrowDown.
        touch(MotionEvent.ACTION_DOWN, stick(-0.8f, -0.4f));
        assertEquals(Set.of("ArrowLeft"), held);
        touch(MotionEvent.ACTION_MOVE, stick(0.3f, 0.7f));
        assertEquals(Set.of("ArrowDown"), held);
        touch(MotionEvent.ACTION_UP, stick(0.3f, 0.7f));
        assertEquals(Arrays.asList("ArrowLeft down", "ArrowLeft up", "ArrowDown down", "ArrowDown up"), keyLog());
    }

    @Test
    public void toggleAndHidingStopTheControls() {
        float[] a = at(button("a"), 0.5f, 0.5f);
        float[] toggle = at(button("toggle"), 0.5f, 0.5f);
        touch(MotionEvent.ACTION_DOWN, a);
        // Touching toggle while a is held leaves the controls inactive and releases a's Space.
        touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), a, toggle);
        assertFalse(view.interactive);
        assertTrue(held.isEmpty());
        touch(pointer(MotionEvent.ACTION_POINTER_UP, 1), a, toggle);
        touch(MotionEvent.ACTION_UP, a);
        // While inactive, buttons and d-pad ignore touches; only the toggle is still consumed,
        // turning the controls back on.
        assertFalse(touch(MotionEvent.ACTION_DOWN, a));
        assertFalse(touch(MotionEvent.ACTION_DOWN, stick(0.8f, 0)));
        assertTrue(held.isEmpty());
        assertTrue(touch(MotionEvent.ACTION_DOWN, toggle));
        assertTrue(view.interactive);

        touch(MotionEvent.ACTION_DOWN, a);
        // Hiding with a key held releases it, and once hidden the view takes no touches.
        view.setOverlayVisible(false);
        assertTrue(held.isEmpty());
        assertFalse(touch(MotionEvent.ACTION_DOWN, a));
    }

    @Test
    public void pressedControlsDrawTheirPressedState() {
        Bitmap frame = attachSurface(800, 360);
        // Just left of the d-pad visual, so it is transparent at rest.
        float[] beyondLeft = stick(-1.04f, 0);
        // Near a's left edge, so it falls outside a once a has shrunk.
        float[] aEdge = at(button("a"), 0.03f, 0.5f);
        idle();
        assertEquals(0, pixel(frame, beyondLeft));
        assertEquals(GREEN, pixel(frame, aEdge));

        // Holding right tilts the d-pad: its pressed side shrinks, its far side grows past the edge.
        touch(MotionEvent.ACTION_DOWN, stick(0.8f, 0));
        touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), stick(0.8f, 0), at(button("a"), 0.5f, 0.5f));
        // This frame comes before the press ease moves a, so aEdge is still on a, now in its
        // pressed colour.
        idle();
        assertTrue(Color.alpha(pixel(frame, beyondLeft)) > 0);
        assertEquals(YELLOW, pixel(frame, aEdge));

        // The pressed button then shrinks to 0.9 of its size.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
        assertEquals(0, pixel(frame, aEdge));
    }

    @Test
    public void aSmallerSurfaceScalesAndCentresTheControls() {
        // At half the 800 dp width, controls scale by 400 / 800 = 0.5, and the 360 dp height
        // becomes 180 px, centred with (360 - 180) / 2 = 90 px above and below.
        Bitmap frame = attachSurface(400, 360);
        idle();
        assertEquals(0.5f, view.uiScale, 0.001f);
        assertEquals(0, view.toScreenX(0), 0.5f);
        assertEquals(400, view.toScreenX(view.widthDp), 0.5f);
        assertEquals(90, view.toScreenY(0), 0.5f);
        assertEquals(270, view.toScreenY(view.heightDp), 0.5f);
        float[] a = at(button("a"), 0.15f, 0.5f);
        assertEquals(GREEN, pixel(frame, a));
        touch(MotionEvent.ACTION_DOWN, a);
        assertEquals(Set.of("Space"), held);
    }

    @Test
    public void layoutRules() throws Exception {
        // vmin is taken of the smaller of the 800 and 360 dp sides, so 10vmin is 36 whatever the
        // second argument is; % is taken of the second argument, with spaces trimmed: 50% of 2160
        // is 1080.
        assertEquals(36, view.parseDimension("10vmin", 972, -1), 0.001f);
        assertEquals(1080, view.parseDimension(" 50% ", 2160, -1), 0.001f);
        // Units ignore case; dp, px and bare numbers give the number unchanged here.
        assertEquals(12, view.parseDimension("12DP", 972, -1), 0.001f);
        assertEquals(7, view.parseDimension("7px", 972, -1), 0.001f);
        assertEquals(42, view.parseDimension("42", 972, -1), 0.001f);
        // Unknown units, blanks, null and bad numbers give the fallback, the third argument.
        for (String fallback : new String[]{"auto", " ", null, "wide", "xdp"}) {
            assertEquals(-1, view.parseDimension(fallback, 972, -1), 0.001f);
        }

        DpadOverlayView loaded = new DpadOverlayView(activity, activity.engine::setKey);
        loaded.loadLayout(new JSONObject("{\"dpads\": [{\"keys\": {\"up\": \"KeyW\", \"left\": \"KeyA\"}}, {\"keys\": [\"KeyI\", \"KeyJ\"]}, {}],"
                + " \"buttons\": [{\"id\": \"x\", \"x\": \"50%\", \"y\": \"50%\", \"width\": \"10%\", \"image\": \"overlay/none.png\"}]}"));
        // Directions missing from a keys object or list take the defaults, in up, left, down,
        // right order; no keys at all gives the four arrows.
        assertEquals(Arrays.asList("KeyW", "KeyA", "ArrowDown", "ArrowRight"), ((DpadArea) loaded.dpadAreas.get(0)).keys);
        assertEquals(Arrays.asList("KeyI", "KeyJ", "ArrowDown", "ArrowRight"), ((DpadArea) loaded.dpadAreas.get(1)).keys);
        assertEquals(Arrays.asList("ArrowUp", "ArrowLeft", "ArrowDown", "ArrowRight"), ((DpadArea) loaded.dpadAreas.get(2)).keys);
        // Only one entry comes before x, though three d-pads are declared.
        assertEquals(2, loaded.buttons.size());
        TouchButton x = (TouchButton) loaded.buttons.get(1);
        assertEquals("x", x.name);
        // 50% of the 800 by 360 dp view gives 400 and 180; a width of 10% of 800 is 80, and the
        // missing height copies it.
        assertEquals(400, x.x, 0.01f);
        assertEquals(180, x.y, 0.01f);
        assertEquals(80, x.width, 0.01f);
        assertEquals(80, x.height, 0.01f);
        // The image at overlay/none.png gives null, and loading still finishes.
        assertNull(x.image);
    }
}
