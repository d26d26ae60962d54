/*
 * Gives the trackers the player's on-screen view.
 */
package app.display.video;

import android.view.View;

/**
 * The app's video player.
 */
public interface VideoPlayer {
    View getView();
}
