/*
 * Draws an on-screen game controller of d-pads and buttons on a translucent surface above the
 * player, and turns touches on it into key press and release events for an OverlayStateSink.
 * loadLayout reads a JSON layout given in units of a 2160x972 reference layout and converts it to
 * display dp. When the surface changes, uiScale and the offsets are set, and toScreenX and
 * toScreenY use them to map dp to surface pixels. onTouchEvent binds each pointer to a d-pad area
 * or a button, and updateDpadPointer and setButtonPressed then press or release keys through
 * adjustKeyState, which counts holders per key across pointers. Redraws run on the main thread
 * through scheduleRedraw, and only while the surface exists.
 */
package dpad.overlay;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import input.OverlayStateSink;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptySet;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

import rs.ruffle.PlayerActivity;

import util.MathUtils;

public final class DpadOverlayView extends SurfaceView implements SurfaceHolder.Callback {

    public static final int FLAGS = 0;

    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; scheduleRedraw posts nothing while it
     * is false.
     */
    public boolean surfaceReady;

    /**
     * Horizontal shift in dp added after scaling in toScreenX; surfaceChanged sets it, and it
     * stays 0 until then.
     */
    public float offsetXDp;

    public float offsetYDp;

    /**
     * Factor, at most 1, set by surfaceChanged. It scales positions around the display center and
     * also scales button and d-pad sizes in hit tests and drawing.
     */
    public float uiScale;

    public final OverlayStateSink listener;

    /**
     * Pixels per dp of the display, used by dpToPx and to convert surface sizes to dp.
     */
    public final float density;

    /**
     * Display width in dp, not the surface width; layout coordinates and toScreenX are based on
     * it.
     */
    public final float widthDp;

    public final float heightDp;

    /**
     * Shorter display side in dp; parseDimension measures "vmin" values against it.
     */
    public final float minSideDp;

    /**
     * Fit factor from reference units to dp. For a display of 800x400 dp, 800/2160 ≈ 0.370 and
     * 400/972 ≈ 0.412, so scale is about 0.370. That gives paddingXDp 0 and paddingYDp (400 −
     * 360)/2 = 20.
     */
    public final float scale;

    public final float paddingXDp;

    public final float paddingYDp;

    /**
     * TouchButton entries in draw order. If the layout has d-pads, the shared d-pad visual comes
     * first, so later buttons draw over it and hit testing, which runs backwards, reaches it last.
     */
    public final ArrayList buttons;

    public final ArrayList dpadAreas;

    /**
     * Button id to the uptime in ms of its latest press; the entry is removed on release.
     */
    public final LinkedHashMap pressTimes;

    /**
     * Button id to the uptime in ms of its latest release.
     */
    public final LinkedHashMap releaseTimes;

    /**
     * Button id to the set of keys shown as pressed; only updateDpadVisual writes it, under the
     * shared d-pad visual id.
     */
    public final LinkedHashMap activeKeys;

    /**
     * Pointer id to the button that pointer is holding. Every put and remove is mirrored in
     * buttonsByPointer.
     */
    public final LinkedHashMap activeButtons;

    /**
     * Pointer id to the d-pad keys that pointer currently holds. An entry stays, possibly with an
     * empty set, until releasePointer removes it, and onTouchEvent relies on that to route the
     * pointer's release.
     */
    public final LinkedHashMap pointerKeys;

    /**
     * Pointer id to the d-pad area it went down on. The pointer stays bound to that area even
     * after the finger moves outside it.
     */
    public final LinkedHashMap pointerDpads;

    /**
     * Key to the number of pointers or buttons holding it; a missing entry means zero.
     */
    public final LinkedHashMap keyHoldCounts;

    /**
     * Starts true and is flipped by a toggle button. While it is false, d-pads and keyed buttons
     * ignore new touches, and only toggle buttons respond.
     */
    public boolean interactive;

    /**
     * Shared paint whose style, color, alpha and filter drawButton changes for each draw; bitmap
     * branches reset alpha to 255 afterwards.
     */
    public final Paint paint;

    public final Handler handler;

    /**
     * Posted to the handler by scheduleRedraw.
     */
    public final RefreshTask refreshTask;

    /**
     * Starts false, so onTouchEvent consumes nothing until setOverlayVisible(true).
     */
    public boolean overlayVisible;

    public final LinkedHashMap buttonsByPointer;

    public DpadOverlayView(PlayerActivity playerActivity, OverlayStateSink overlayStateSink) {
        super(playerActivity);
        this.listener = overlayStateSink;
        // Sizes come from the activity's display metrics, not from the surface, which
        // surfaceChanged measures later.
        float density = playerActivity.getResources().getDisplayMetrics().density;
        this.density = density;
        this.widthDp = playerActivity.getResources().getDisplayMetrics().widthPixels / density;
        this.heightDp = playerActivity.getResources().getDisplayMetrics().heightPixels / density;
        this.minSideDp = Math.min(this.widthDp, this.heightDp);
        // Fit a 2160x972 reference layout into the screen and center it.
        this.scale = Math.min(this.widthDp / 2160.0f, this.heightDp / 972.0f);
        this.paddingXDp = (this.widthDp - (2160.0f * this.scale)) / 2.0f;
        this.paddingYDp = (this.heightDp - (this.scale * 972.0f)) / 2.0f;
        this.buttons = new ArrayList();
        this.dpadAreas = new ArrayList();
        this.pressTimes = new LinkedHashMap();
        this.releaseTimes = new LinkedHashMap();
        this.activeKeys = new LinkedHashMap();
        this.activeButtons = new LinkedHashMap();
        this.pointerKeys = new LinkedHashMap();
        this.pointerDpads = new LinkedHashMap();
        this.keyHoldCounts = new LinkedHashMap();
        this.interactive = true;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.uiScale = 1.0f;
        this.handler = new Handler(Looper.getMainLooper());
        // Built once here; scheduleRedraw removes and reposts this same instance.
        this.refreshTask = new RefreshTask(7, this);
        getHolder().addCallback(this);
        // Translucent, so the player shows through the undrawn parts of the surface.
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        // Not focusable, so it never takes focus, either by key or in touch mode.
        setFocusable(false);
        setFocusableInTouchMode(false);
        setZOrderMediaOverlay(true);
        // Places the surface above the window so the controls are drawn over the player.
        setZOrderOnTop(true);
        this.buttonsByPointer = new LinkedHashMap();
    }

    // Reads the value by key from the object, else by index from the array, else the default.
    public static final String readConfigString(JSONObject jsonObject, JSONArray jsonArray, int index, String key, String defaultValue) {
        // A non-null object already returns the default for a missing key, so the array, read in
        // up, left, down, right order, is used only when the object is null.
        String value = jsonObject != null ? jsonObject.optString(key, defaultValue) : null;
        if (value == null) {
            if (jsonArray != null) {
                value = jsonArray.optString(index, defaultValue);
            }
            if (value == null) {
                return defaultValue;
            }
        }
        return value;
    }

    /**
     * Builds a perspective matrix that maps the bitmap's top-left, top-right, bottom-right and
     * bottom-left corners to the first four points in corners, in that order. Each point is a
     * float[2] of x and y.
     */
    public static void drawWarpedBitmap(Canvas canvas, Bitmap bitmap, ArrayList corners, Paint paint) {
        Matrix matrix = new Matrix();
        matrix.setPolyToPoly(new float[]{0.0f, 0.0f, bitmap.getWidth(), 0.0f, bitmap.getWidth(), bitmap.getHeight(), 0.0f, bitmap.getHeight()}, 0, new float[]{((float[]) corners.get(0))[0], ((float[]) corners.get(0))[1], ((float[]) corners.get(1))[0], ((float[]) corners.get(1))[1], ((float[]) corners.get(2))[0], ((float[]) corners.get(2))[1], ((float[]) corners.get(3))[0], ((float[]) corners.get(3))[1]}, 0, 4);
        canvas.drawBitmap(bitmap, matrix, paint);
    }

    /**
     * Edges count as hits. The origin is the layout position mapped through toScreenX and
     * toScreenY, and width and height are already pixels because readButton converted them, so
     * only uiScale is applied.
     */
    public final boolean hitTestButton(TouchButton touchButton, float x, float y) {
        float left = toScreenX(touchButton.x);
        float top = toScreenY(touchButton.y);
        return x >= left && x <= left + (touchButton.width * this.uiScale) && y <= top + (touchButton.height * this.uiScale) && y >= top;
    }

    /**
     * Adds 0.5 before truncating to round to the nearest pixel: 2.5 dp at density 2.75 is 6.875,
     * plus 0.5 gives 7.375, which becomes 7. A negative value such as −1.2 becomes −0.7, which
     * truncates to 0.
     */
    public final int dpToPx(Number number) {
        return (int) ((number.floatValue() * this.density) + 0.5f);
    }

    /**
     * Draws one button centered in its scaled rectangle. pressScale resizes every button except
     * the d-pad. When pressed, the pressed image is used if it exists, and otherwise the normal
     * image. With no image at all, a labeled oval is drawn. The d-pad is tilted toward the held
     * direction.
     */
    public final void drawButton(Canvas canvas, TouchButton touchButton, boolean pressed, float pressScale) {
        Bitmap bitmap;
        String id = touchButton.id;
        boolean isDpad = touchButton.isDpad;
        float opacity = touchButton.opacity;
        if (!touchButton.visible) {
            return;
        }
        float left = toScreenX(touchButton.x);
        float top = toScreenY(touchButton.y);
        float width = touchButton.width * this.uiScale;
        float height = touchButton.height * this.uiScale;
        float halfWidth = width / 2.0f;
        float centerX = left + halfWidth;
        float halfHeight = height / 2.0f;
        float centerY = top + halfHeight;
        float scaleFactor = isDpad ? 1.0f : pressScale;
        float scaledWidth = width * scaleFactor;
        float scaledHeight = height * scaleFactor;
        float halfScaledWidth = scaledWidth / 2.0f;
        float halfScaledHeight = scaledHeight / 2.0f;
        RectF rectF = new RectF(centerX - halfScaledWidth, centerY - halfScaledHeight, centerX + halfScaledWidth, centerY + halfScaledHeight);
        if (!pressed || (bitmap = touchButton.pressedImage) == null) {
            bitmap = touchButton.image;
        }
        // Bitmap alpha comes from opacity clamped to 0..1, so opacity 0.5 gives 127.
        int alpha = (int) (MathUtils.clamp(opacity, 0.0f, 1.0f) * 255);
        if (bitmap == null) {
            // No image: draw a plain round button with its label.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(pressed ? Color.argb((int) (230 * opacity), 60, 60, 110) : Color.argb((int) (200 * opacity), 25, 25, 50));
            canvas.drawOval(rectF, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.argb((int) (opacity * 170), 255, 255, 255));
            paint.setStrokeWidth(dpToPx(2));
            canvas.drawOval(rectF, paint);
            String text = touchButton.label;
            if (text == null) {
                text = touchButton.name;
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(dpToPx(22.0f));
            // The baseline moves down by a third of the text size so the label sits roughly
            // centered on the button.
            canvas.drawText(text, centerX, (paint.getTextSize() / 3.0f) + centerY, paint);
            return;
        }
        if (!isDpad) {
            paint.setAlpha(alpha);
            canvas.drawBitmap(bitmap, null, rectF, paint);
            paint.setAlpha(255);
            return;
        }
        // Keys currently shown as held for this button id; no entry means none are held.
        Set pressedKeys = (Set) this.activeKeys.get(id);
        if (pressedKeys == null) {
            pressedKeys = EmptySet.INSTANCE;
        }
        // Only the shared d-pad visual is linked to a d-pad area, the first one.
        DpadArea dpadArea = null;
        Iterator areaIterator = this.dpadAreas.iterator();
        while (areaIterator.hasNext()) {
            Object next = areaIterator.next();
            if ("__dpad_visual".equals(id)) {
                dpadArea = (DpadArea) next;
                break;
            }
        }
        // The tilt is drawn only when the button is pressed, a d-pad area is linked and at least
        // one key is held. In any other case the code falls through to the flat draw at the end.
        if (pressed && dpadArea != null) {
            List keys = dpadArea.keys;
            if (!pressedKeys.isEmpty()) {
                // Tilt the d-pad image towards the pressed direction.
                float directionX = pressedKeys.contains(keys.get(1)) ? -1.0f : pressedKeys.contains(keys.get(3)) ? 1.0f : 0.0f;
                float directionY = pressedKeys.contains(keys.get(0)) ? -1.0f : pressedKeys.contains(keys.get(2)) ? 1.0f : 0.0f;
                float length = (float) Math.sqrt((directionY * directionY) + (directionX * directionX));
                if (length < 1.0f) {
                    length = 1.0f;
                }
                float normX = directionX / length;
                float normY = directionY / length;
                float offsetPx = dpToPx(2.5f);
                float shiftX = normX * offsetPx;
                float shiftY = normY * offsetPx;
                // A larger perspective distance gives a flatter tilt; 2.25 and 0.16 times the
                // longer side set its strength.
                float perspective = Math.max(rectF.width(), rectF.height()) * 2.25f;
                float tilt = Math.max(rectF.width(), rectF.height()) * 0.16f;
                float rectCenterX = rectF.centerX();
                float rectCenterY = rectF.centerY();
                ArrayList projected = new ArrayList();
                Iterator cornerIterator = Arrays.asList(new float[][]{new float[]{rectF.left, rectF.top}, new float[]{rectF.right, rectF.top}, new float[]{rectF.right, rectF.bottom}, new float[]{rectF.left, rectF.bottom}}).iterator();
                while (cornerIterator.hasNext()) {
                    float[] corner = (float[]) cornerIterator.next();
                    float normalizedX = (corner[0] - rectCenterX) / (rectF.width() / 2.0f);
                    float normalizedY = (corner[1] - rectCenterY) / (rectF.height() / 2.0f);
                    // Corners on the pressed side have a positive dot product, so they move in
                    // toward the center, and corners on the opposite side move out. For a
                    // 100-pixel square with right held, perspective is 225 and tilt is 16, so the
                    // right corners scale by 225/241 ≈ 0.934 and the left corners by 225/209 ≈
                    // 1.077.
                    float factor = perspective / ((((normalizedY * normY) + (normalizedX * normX)) * tilt) + perspective);
                    projected.add(new float[]{((corner[0] - rectCenterX) * factor) + rectCenterX, ((corner[1] - rectCenterY) * factor) + rectCenterY});
                }
                // The shadow is drawn first, so the image covers it. SRC_IN tints it solid dark,
                // its alpha is 165 times opacity, and it is offset by 65% of the image's shift.
                Bitmap shadow = touchButton.shadowImage;
                if (shadow != null) {
                    paint.setColorFilter(new PorterDuffColorFilter(Color.rgb(10, 13, 18), PorterDuff.Mode.SRC_IN));
                    paint.setAlpha((int) (opacity * 165));
                    ArrayList shadowCorners = new ArrayList();
                    Iterator shadowIterator = projected.iterator();
                    while (shadowIterator.hasNext()) {
                        float[] point = (float[]) shadowIterator.next();
                        shadowCorners.add(new float[]{(shiftX * 0.65f) + point[0], (shiftY * 0.65f) + point[1]});
                    }
                    drawWarpedBitmap(canvas, shadow, shadowCorners, paint);
                    // Clearing the filter keeps the image and later draws from picking up the
                    // shadow tint.
                    paint.setColorFilter(null);
                }
                paint.setAlpha(alpha);
                ArrayList shiftedCorners = new ArrayList();
                Iterator shiftedIterator = projected.iterator();
                while (shiftedIterator.hasNext()) {
                    float[] point = (float[]) shiftedIterator.next();
                    shiftedCorners.add(new float[]{point[0] + shiftX, point[1] + shiftY});
                }
                // The image takes the full shift of 2.5 dp in the pressed direction, beyond its
                // shadow.
                drawWarpedBitmap(canvas, bitmap, shiftedCorners, paint);
                paint.setAlpha(255);
                return;
            }
        }
        paint.setAlpha(alpha);
        canvas.drawBitmap(bitmap, null, rectF, paint);
        paint.setAlpha(255);
    }

    // Layout x in dp, scaled around the screen center and shifted by the offset, to pixels.
    public final float toScreenX(float x) {
        // With widthDp 800, uiScale 0.5, offset 200 and x 0, this gives 400 + (-400 × 0.5 + 200)
        // = 400 dp, then pixels.
        return dpToPx((this.widthDp / 2.0f) + (((x - (this.widthDp / 2.0f)) * this.uiScale) + this.offsetXDp));
    }

    // Layout y in dp, scaled around the screen center and shifted by the offset, to pixels.
    public final float toScreenY(float y) {
        // Same mapping as toScreenX on the vertical axis, using heightDp and offsetYDp.
        return dpToPx((this.heightDp / 2.0f) + (((y - (this.heightDp / 2.0f)) * this.uiScale) + this.offsetYDp));
    }

    /**
     * Returns null for a null or blank path, or when opening or decoding throws. The stream is
     * closed on both paths. A missing JSON field arrives as an empty string and so also gives
     * null.
     */
    public final Bitmap loadAssetBitmap(String path) {
        if (path == null || StringsKt.isBlank(path)) {
            return null;
        }
        try {
            InputStream inputStream = getContext().getAssets().open(path);
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(inputStream);
            } catch (Throwable throwable) {
                CloseableKt.closeFinally(inputStream, throwable);
                throw throwable;
            }
            CloseableKt.closeFinally(inputStream, null);
            return bitmap;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Fills the d-pads and buttons from {"dpads": [...], "buttons": [...]}, whose positions and
     * sizes are dimensions on the 2160x972 reference layout. The first d-pad also makes the shared
     * d-pad visual, drawn below the buttons.
     */
    public final void loadLayout(JSONObject layout) {
        JSONArray dpads = layout.optJSONArray("dpads");
        // A missing or non-array "dpads" leaves the loop without adding any d-pad.
        for (int i = 0; dpads != null && i < dpads.length(); i++) {
            JSONObject entry = dpads.optJSONObject(i);
            DpadArea dpadArea = new DpadArea();
            // Only the first d-pad's visual is drawn, so only it needs its images.
            TouchButton visual = readButton(entry, i == 0);
            // The area copies the visual's rectangle: x and y are in dp, while width and height
            // are already pixels.
            dpadArea.x = visual.x;
            dpadArea.y = visual.y;
            dpadArea.width = visual.width;
            dpadArea.height = visual.height;
            JSONObject keyObject = entry.optJSONObject("keys");
            JSONArray keyArray = entry.optJSONArray("keys");
            // Keys are stored in up, left, down, right order, and updateDpadPointer and drawButton
            // index them 0 to 3 in that order.
            dpadArea.keys = Arrays.asList(readConfigString(keyObject, keyArray, 0, "up", "ArrowUp"), readConfigString(keyObject, keyArray, 1, "left", "ArrowLeft"), readConfigString(keyObject, keyArray, 2, "down", "ArrowDown"), readConfigString(keyObject, keyArray, 3, "right", "ArrowRight"));
            dpadArea.diagonal = entry.optBoolean("diagonal", false);
            this.dpadAreas.add(dpadArea);
            // Only the first d-pad adds a visual to buttons. Because it goes in before the buttons
            // loop, buttons draw above it.
            if (i == 0) {
                // drawButton and updateDpadVisual look up this shared id.
                visual.id = "__dpad_visual";
                visual.isDpad = true;
                this.buttons.add(visual);
            }
        }
        JSONArray buttons = layout.optJSONArray("buttons");
        for (int i = 0; buttons != null && i < buttons.length(); i++) {
            JSONObject entry = buttons.optJSONObject(i);
            TouchButton touchButton = readButton(entry, true);
            // A missing id gives an empty string. The name defaults to the id. A null label makes
            // drawButton show the name instead.
            touchButton.id = entry.optString("id");
            touchButton.name = entry.optString("name", touchButton.id);
            touchButton.label = entry.optString("label", null);
            JSONArray keys = entry.optJSONArray("keys");
            for (int k = 0; keys != null && k < keys.length(); k++) {
                // Key order matters: setButtonPressed presses keys in this order and releases them
                // in reverse.
                touchButton.keys.add(keys.optString(k));
            }
            touchButton.isToggle = entry.optBoolean("toggle", false);
            this.buttons.add(touchButton);
        }
    }

    // The rectangle, opacity, visibility and, when asked for, images of a layout entry, with no keys.
    public final TouchButton readButton(JSONObject entry, boolean withImages) {
        TouchButton touchButton = new TouchButton();
        // Reference units become dp by scaling and adding the centering padding. With scale 0.370
        // and padding 0, an x of "50%" gives 1080 units, which becomes 400 dp.
        touchButton.x = this.paddingXDp + (this.scale * parseDimension(entry.optString("x"), 2160.0f, 0.0f));
        touchButton.y = this.paddingYDp + (this.scale * parseDimension(entry.optString("y"), 972.0f, 0.0f));
        // Width is turned into pixels here and defaults to 200 reference units. With scale 0.370,
        // "10%" gives 216 units, which is 80 dp, or 160 px at density 2.
        touchButton.width = dpToPx(this.scale * parseDimension(entry.optString("width"), 2160.0f, 200.0f));
        String height = entry.optString("height", "auto");
        // A missing height, or one set to "auto", makes the button square using the pixel width.
        // Any other value is measured against the 972-unit height.
        touchButton.height = height.equals("auto") ? touchButton.width : dpToPx(this.scale * parseDimension(height, 972.0f, 200.0f));
        touchButton.opacity = (float) entry.optDouble("opacity", 1.0d);
        touchButton.visible = entry.optBoolean("visible", true);
        if (withImages) {
            touchButton.image = loadAssetBitmap(entry.optString("image"));
            touchButton.pressedImage = loadAssetBitmap(entry.optString("pressedImage"));
            touchButton.shadowImage = loadAssetBitmap(entry.optString("shadow"));
        }
        touchButton.keys = new ArrayList();
        return touchButton;
    }

    // Parses "vmin", "%", "dp", "px" or plain numbers; blank, "auto" or unparsable values give the fallback.
    public final float parseDimension(String value, float reference, float fallback) {
        // Plain numbers, and the "dp" and "px" forms, return the number as given without unit
        // conversion. "%" is a share of the reference side. "vmin" is a share of minSideDp, so
        // "10vmin" on a 400 dp short side gives 40.
        if (value == null || StringsKt.isBlank(value)) {
            return fallback;
        }
        if (value.equals("auto")) {
            return fallback;
        }
        // Trimmed and lower-cased with the root locale, so "50PX" and " 50px " parse the same way
        // in any locale.
        String normalized = StringsKt.trim(value).toString().toLowerCase(Locale.ROOT);
        if (normalized.endsWith("vmin")) {
            Float number = StringsKt.toFloatOrNull(StringsKt.dropLast(normalized, 4));
            // An unparsable number before "vmin" or "%" yields 0 rather than the fallback.
            return ((number != null ? number.floatValue() : 0.0f) / 100.0f) * this.minSideDp;
        }
        if (normalized.endsWith("%")) {
            Float number = StringsKt.toFloatOrNull(StringsKt.dropLast(normalized, 1));
            return ((number != null ? number.floatValue() : 0.0f) / 100.0f) * reference;
        }
        if (normalized.endsWith("dp")) {
            Float number = StringsKt.toFloatOrNull(StringsKt.dropLast(normalized, 2));
            return number != null ? number.floatValue() : fallback;
        }
        if (normalized.endsWith("px")) {
            Float number = StringsKt.toFloatOrNull(StringsKt.dropLast(normalized, 2));
            return number != null ? number.floatValue() : fallback;
        }
        if (StringsKt.toFloatOrNull(normalized) != null) {
            return Float.parseFloat(normalized);
        }
        return fallback;
    }

    /**
     * Releases each held button through setButtonPressed so its key counts drop and listener
     * events fire, then clears both pointer maps. D-pad pointers are released last, one at a time.
     */
    public final void releaseAll() {
        Iterator it = this.activeButtons.entrySet().iterator();
        while (it.hasNext()) {
            setButtonPressed((TouchButton) ((Map.Entry) it.next()).getValue(), false);
        }
        this.activeButtons.clear();
        this.buttonsByPointer.clear();
        // Iterate over a copy, releasePointer removes entries.
        Iterator pointerIds = CollectionsKt.toList(this.pointerDpads.keySet()).iterator();
        while (pointerIds.hasNext()) {
            releasePointer(((Number) pointerIds.next()).intValue());
        }
    }

    /**
     * Removes the pointer's d-pad binding and releases each key it held. The visual is recomputed
     * after the removal, so it reflects only the pointers that remain.
     */
    public final void releasePointer(int pointerId) {
        DpadArea dpadArea = (DpadArea) this.pointerDpads.remove(pointerId);
        Set heldKeys = (Set) this.pointerKeys.remove(pointerId);
        if (heldKeys != null) {
            Iterator it = heldKeys.iterator();
            while (it.hasNext()) {
                adjustKeyState((String) it.next(), false);
            }
        }
        if (dpadArea != null) {
            updateDpadVisual(dpadArea);
        }
        scheduleRedraw();
    }

    /**
     * Removing before posting collapses repeated requests into a single pending run. Nothing is
     * queued without a surface; surfaceCreated posts one itself.
     */
    public final void scheduleRedraw() {
        if (this.surfaceReady) {
            this.handler.removeCallbacks(this.refreshTask);
            this.handler.post(this.refreshTask);
        }
    }

    // Counts holders per key so the listener only sees the first press and the last release.
    public final void adjustKeyState(String key, boolean pressed) {
        // If two pointers hold "ArrowLeft", the first press takes the count from 0 to 1 and
        // reports true, and the second takes it to 2 silently. Releases go from 2 to 1 silently,
        // then from 1 to none and report false. Releasing a key whose count is 0 reports nothing.
        Integer count = (Integer) this.keyHoldCounts.get(key);
        int holdCount = count != null ? count.intValue() : 0;
        if (pressed) {
            this.keyHoldCounts.put(key, holdCount + 1);
            if (holdCount == 0) {
                this.listener.onKeyStateChanged(key, Boolean.TRUE);
            }
            return;
        }
        if (holdCount > 1) {
            this.keyHoldCounts.put(key, holdCount - 1);
            return;
        }
        this.keyHoldCounts.remove(key);
        if (holdCount == 1) {
            this.listener.onKeyStateChanged(key, Boolean.FALSE);
        }
    }

    /**
     * Pressing stamps the press time before pressing keys in list order. Releasing presses them
     * off in reverse, so the first key is released last, and then stamps the release time.
     */
    public final void setButtonPressed(TouchButton touchButton, boolean pressed) {
        if (pressed) {
            this.pressTimes.put(touchButton.id, SystemClock.uptimeMillis());
            Iterator it = touchButton.keys.iterator();
            while (it.hasNext()) {
                adjustKeyState((String) it.next(), true);
            }
        } else {
            this.pressTimes.remove(touchButton.id);
            List keys = touchButton.keys;
            ListIterator it = keys.listIterator(keys.size());
            while (it.hasPrevious()) {
                adjustKeyState((String) it.previous(), false);
            }
            this.releaseTimes.put(touchButton.id, SystemClock.uptimeMillis());
        }
        scheduleRedraw();
    }

    /**
     * Maps the touch to a stick position from −1 to 1 on each axis. With an area left edge of 100
     * px, a width of 200 and uiScale 1, x = 250 gives (150/200)·2 − 1 = 0.5. Touches beyond the
     * area clamp to ±1.
     */
    public final void updateDpadPointer(int pointerId, DpadArea dpadArea, float x, float y) {
        Set previousKeys = (Set) this.pointerKeys.get(pointerId);
        if (previousKeys == null) {
            previousKeys = new LinkedHashSet();
        }
        float left = toScreenX(dpadArea.x);
        float top = toScreenY(dpadArea.y);
        float stickX = MathUtils.clamp((((x - left) / (dpadArea.width * this.uiScale)) * 2.0f) - 1.0f, -1.0f, 1.0f);
        float stickY = MathUtils.clamp((((y - top) / (dpadArea.height * this.uiScale)) * 2.0f) - 1.0f, -1.0f, 1.0f);
        List keys = dpadArea.keys;
        // Outside a small dead zone the stick position maps to up, left, down and right keys.
        LinkedHashSet pressedKeys = new LinkedHashSet();
        // Diagonal areas can hold two keys at once: stick (0.5, −0.3) presses up and right.
        // Otherwise only the dominant axis counts, so the same stick presses right, and equal
        // magnitudes go to the vertical axis.
        if (dpadArea.diagonal) {
            if (stickY < -0.18f) {
                pressedKeys.add(keys.get(0));
            }
            if (stickX < -0.18f) {
                pressedKeys.add(keys.get(1));
            }
            if (stickY > 0.18f) {
                pressedKeys.add(keys.get(2));
            }
            if (stickX > 0.18f) {
                pressedKeys.add(keys.get(3));
            }
        } else if (Math.abs(stickX) > Math.abs(stickY)) {
            if (stickX < -0.18f) {
                pressedKeys.add(keys.get(1));
            } else if (stickX > 0.18f) {
                pressedKeys.add(keys.get(3));
            }
        } else if (stickY < -0.18f) {
            pressedKeys.add(keys.get(0));
        } else if (stickY > 0.18f) {
            pressedKeys.add(keys.get(2));
        }
        // Old keys are released before new ones are pressed. Keys held in both sets are left
        // alone, so they fire no repeat events.
        ArrayList releasedKeys = new ArrayList();
        for (Object key : previousKeys) {
            if (!pressedKeys.contains(key)) {
                releasedKeys.add(key);
            }
        }
        Iterator releasedIterator = releasedKeys.iterator();
        while (releasedIterator.hasNext()) {
            adjustKeyState((String) releasedIterator.next(), false);
        }
        ArrayList addedKeys = new ArrayList();
        Iterator pressedIterator = pressedKeys.iterator();
        while (pressedIterator.hasNext()) {
            Object key = pressedIterator.next();
            if (!previousKeys.contains(key)) {
                addedKeys.add(key);
            }
        }
        Iterator addedIterator = addedKeys.iterator();
        while (addedIterator.hasNext()) {
            adjustKeyState((String) addedIterator.next(), true);
        }
        // A copy is stored even when it is empty, which keeps the pointer routed to releasePointer
        // on ACTION_UP.
        this.pointerKeys.put(pointerId, new LinkedHashSet(pressedKeys));
        // The visual and the redraw are updated only when the set of held keys actually changed.
        if (!previousKeys.equals(pressedKeys)) {
            updateDpadVisual(dpadArea);
            scheduleRedraw();
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        // While hidden, no event is consumed.
        if (!this.overlayVisible) {
            return false;
        }
        int actionMasked = motionEvent.getActionMasked();
        int pointerIndex = -1;
        // D-pad areas are checked before buttons, and only when interactive. A pointer that lands
        // inside an area never reaches the buttons.
        if (actionMasked == MotionEvent.ACTION_DOWN || actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
            int actionIndex = motionEvent.getActionIndex();
            int pointerId = motionEvent.getPointerId(actionIndex);
            float x = motionEvent.getX(actionIndex);
            float y = motionEvent.getY(actionIndex);
            DpadArea hitArea = null;
            if (this.interactive) {
                Iterator it = this.dpadAreas.iterator();
                while (it.hasNext()) {
                    DpadArea dpadArea = (DpadArea) it.next();
                    float left = toScreenX(dpadArea.x);
                    float top = toScreenY(dpadArea.y);
                    if (x >= left && x <= left + (dpadArea.width * this.uiScale) && y >= top && y <= top + (dpadArea.height * this.uiScale)) {
                        hitArea = dpadArea;
                        break;
                    }
                }
            }
            TouchButton hitButton = null;
            if (hitArea == null) {
                // Search from the topmost (last drawn) button down.
                ListIterator it = this.buttons.listIterator(this.buttons.size());
                while (it.hasPrevious()) {
                    TouchButton touchButton = (TouchButton) it.previous();
                    // Toggle buttons can always be hit. Keyed buttons can be hit only when
                    // interactive. Buttons with no keys never react.
                    if ((touchButton.isToggle || (this.interactive && !touchButton.keys.isEmpty())) && hitTestButton(touchButton, x, y)) {
                        hitButton = touchButton;
                        break;
                    }
                }
            }
            // Not consuming the first finger's ACTION_DOWN means this view gets no further events
            // from that gesture.
            if (actionMasked == MotionEvent.ACTION_DOWN && hitButton == null && hitArea == null) {
                return false;
            }
            if (hitArea != null) {
                this.pointerDpads.put(pointerId, hitArea);
                updateDpadPointer(pointerId, hitArea, x, y);
                return true;
            }
            if (hitButton != null) {
                // A toggle is not recorded as held, so its own release does nothing. Leaving
                // interactive mode releases everything held.
                if (hitButton.isToggle) {
                    boolean wasInteractive = this.interactive;
                    this.interactive = !wasInteractive;
                    if (wasInteractive) {
                        releaseAll();
                    }
                    scheduleRedraw();
                    return true;
                }
                if (this.interactive) {
                    this.buttonsByPointer.put(pointerId, hitButton);
                    this.activeButtons.put(pointerId, hitButton);
                    setButtonPressed(hitButton, true);
                    return true;
                }
                if (actionMasked == MotionEvent.ACTION_DOWN) {
                    return false;
                }
            }
        } else if (actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_POINTER_UP) {
            // For the last finger, the pointer id is taken from the first held button, or else
            // from the first d-pad pointer. That id is then looked up in the event, and −1 means
            // nothing is released.
            if (actionMasked == MotionEvent.ACTION_POINTER_UP) {
                pointerIndex = motionEvent.getActionIndex();
            } else {
                Number number = (Number) CollectionsKt.firstOrNull(this.activeButtons.keySet());
                if (number == null) {
                    number = (Number) CollectionsKt.firstOrNull(this.pointerKeys.keySet());
                }
                if (number != null) {
                    pointerIndex = motionEvent.findPointerIndex(number.intValue());
                }
            }
            if (pointerIndex < 0) {
                return true;
            }
            int pointerId = motionEvent.getPointerId(pointerIndex);
            // D-pad pointers are checked before held buttons.
            if (this.pointerKeys.containsKey(pointerId)) {
                releasePointer(pointerId);
                return true;
            }
            if (this.activeButtons.containsKey(pointerId)) {
                TouchButton touchButton = (TouchButton) this.activeButtons.remove(pointerId);
                this.buttonsByPointer.remove(pointerId);
                setButtonPressed(touchButton, false);
                return true;
            }
        } else {
            // Each pointer in the event is re-evaluated. A finger that slides back onto a button
            // it left does not press it again.
            if (actionMasked == MotionEvent.ACTION_MOVE) {
                int pointerCount = motionEvent.getPointerCount();
                for (int index = 0; index < pointerCount; index++) {
                    int pointerId = motionEvent.getPointerId(index);
                    if (this.interactive) {
                        if (this.pointerDpads.containsKey(pointerId)) {
                            DpadArea dpadArea = (DpadArea) this.pointerDpads.get(pointerId);
                            if (dpadArea != null) {
                                updateDpadPointer(pointerId, dpadArea, motionEvent.getX(index), motionEvent.getY(index));
                            }
                        } else if (this.activeButtons.get(pointerId) != null) {
                            // A finger sliding off a button releases it.
                            TouchButton touchButton = (TouchButton) this.buttonsByPointer.get(pointerId);
                            if (touchButton != null && !hitTestButton(touchButton, motionEvent.getX(index), motionEvent.getY(index))) {
                                this.activeButtons.remove(pointerId);
                                this.buttonsByPointer.remove(pointerId);
                                setButtonPressed(touchButton, false);
                            }
                        }
                    }
                }
                return true;
            }
            if (actionMasked == MotionEvent.ACTION_CANCEL) {
                // A cancelled gesture releases every key, so none stays held.
                releaseAll();
                return true;
            }
        }
        return true;
    }

    /**
     * Merges the keys held by all tracked pointers, whatever area they belong to, into one set
     * with duplicates removed. Pressed or released timestamps follow whether that set is empty.
     */
    public final void updateDpadVisual(DpadArea dpadArea) {
        Set visualKeys;
        ArrayList allKeys = new ArrayList();
        Iterator it = this.pointerKeys.values().iterator();
        while (it.hasNext()) {
            CollectionsKt.addAll(allKeys, (Iterable) it.next());
        }
        switch (allKeys.size()) {
            case 0:
                visualKeys = EmptySet.INSTANCE;
                break;
            case 1:
                visualKeys = Collections.singleton(allKeys.get(0));
                break;
            default:
                LinkedHashSet keySet = new LinkedHashSet(MapsKt.mapCapacity(allKeys.size()));
                CollectionsKt.toCollection(allKeys, keySet);
                visualKeys = keySet;
                break;
        }
        this.activeKeys.put("__dpad_visual", visualKeys);
        if (visualKeys.isEmpty()) {
            this.pressTimes.remove("__dpad_visual");
            this.releaseTimes.put("__dpad_visual", SystemClock.uptimeMillis());
            return;
        }
        this.pressTimes.put("__dpad_visual", SystemClock.uptimeMillis());
        this.releaseTimes.remove("__dpad_visual");
    }

    /**
     * Hiding releases everything, so no key stays pressed while touches are ignored.
     */
    public final void setOverlayVisible(boolean visible) {
        this.overlayVisible = visible;
        if (!visible) {
            releaseAll();
        }
        scheduleRedraw();
    }

    @Override
    public final void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // A zero-size surface leaves scale and offsets unchanged, but a redraw is still scheduled.
        // fitScale is capped at 1, so the layout shrinks to fit but never grows.
        if (width > 0 && height > 0) {
            float surfaceWidthDp = width / density;
            float surfaceHeightDp = height / density;
            float fitScale = Math.min(surfaceWidthDp / this.widthDp, surfaceHeightDp / this.heightDp);
            if (fitScale > 1.0f) {
                fitScale = 1.0f;
            }
            this.uiScale = fitScale;
            // toScreenX and toScreenY scale around the screen's center, so the offsets move that
            // center onto the surface's.
            this.offsetXDp = (surfaceWidthDp - this.widthDp) / 2.0f;
            this.offsetYDp = (surfaceHeightDp - this.heightDp) / 2.0f;
        }
        scheduleRedraw();
    }

    @Override
    public final void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Posts the first frame as soon as the surface exists.
        this.surfaceReady = true;
        scheduleRedraw();
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        this.surfaceReady = false;
        // Drops any pending redraw so refreshTask does not run after the surface is gone.
        this.handler.removeCallbacks(this.refreshTask);
    }
}
