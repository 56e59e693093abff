/*
 * One on-screen control: its keys, place and size, opacity and visibility, images for rest,
 * pressed and shadow, and flags for toggle and d-pad.
 */
package dpad.overlay;

import android.graphics.Bitmap;

import java.util.List;

// x and y are in dp, width and height in pixels.
public final class TouchButton {

    public String id;

    public String name;

    public String label;

    public List keys;

    public float x;

    public float y;

    public float width;

    public float height;

    public float opacity;

    public boolean visible;

    public boolean isToggle;

    public boolean isDpad;

    public Bitmap image;

    public Bitmap pressedImage;

    public Bitmap shadowImage;
}
