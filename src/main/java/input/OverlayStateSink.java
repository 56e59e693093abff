/*
 * It has one method, so a lambda or method reference can implement it.
 */
package input;

// Told when a key goes down (pressed true) or up (pressed false).
public interface OverlayStateSink {

    void onKeyStateChanged(String key, Boolean pressed);
}
