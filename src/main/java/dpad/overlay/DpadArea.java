/*
 * One d-pad region: place, size, four keys, and whether a corner holds two keys.
 */
package dpad.overlay;

import java.util.List;

// x and y are in dp, width and height in pixels. Keys are ordered up, left, down, right.
public final class DpadArea {

    public float x;

    public float y;

    public float width;

    public float height;

    public List keys;

    public boolean diagonal;
}
