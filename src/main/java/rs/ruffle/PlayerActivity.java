/*
 * Creates the engine and the overlay, routes the overlay's key changes to the engine, and loads
 * overlay/layout.json from the assets into the overlay. It then shows the overlay as the content
 * view and makes it visible.
 */
package rs.ruffle;

import android.app.Activity;
import android.os.Bundle;

import dpad.overlay.DpadOverlayView;

import engine.PlayerEngine;

import java.io.IOException;
import java.io.InputStreamReader;

import kotlin.io.TextStreamsKt;

import org.json.JSONException;
import org.json.JSONObject;

// The app's start: the player with the touch overlay drawn over it.
public final class PlayerActivity extends Activity {

    public PlayerEngine engine;

    public DpadOverlayView overlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.engine = new PlayerEngine();
        // Each key change of the overlay goes to the player.
        this.overlay = new DpadOverlayView(this, this.engine::setKey);
        try (InputStreamReader reader = new InputStreamReader(getAssets().open("overlay/layout.json"))) {
            this.overlay.loadLayout(new JSONObject(TextStreamsKt.readText(reader)));
        } catch (IOException | JSONException exception) {
            // A missing or malformed layout stops start-up instead of showing no controls.
            throw new IllegalStateException(exception);
        }
        setContentView(this.overlay);
        this.overlay.setOverlayVisible(true);
    }
}
