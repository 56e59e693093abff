package engine;

import android.util.Log;

import java.util.LinkedHashSet;
import java.util.Set;

// Stand-in for the native player engine that plays the SWF content, which is not part of this
// project: it keeps the set of keys held down and logs each change.
public final class PlayerEngine {

    public final Set<String> heldKeys = new LinkedHashSet<>();

    public void setKey(String key, boolean pressed) {
        if (pressed) {
            heldKeys.add(key);
        } else {
            heldKeys.remove(key);
        }
        Log.i("PlayerEngine", key + (pressed ? " down" : " up"));
    }
}
