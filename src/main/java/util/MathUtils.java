/*
 * A static float helper.
 */
package util;

public final class MathUtils {

    // Limits value to the range from min to max.
    public static float clamp(float value, float min, float max) {
        // If min exceeds max, min is returned for any value.
        return Math.max(min, Math.min(max, value));
    }
}
