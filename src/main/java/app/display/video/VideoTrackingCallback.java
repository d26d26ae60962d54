/*
 * Queries the trackers make on the player's current state; nothing here changes the player.
 */
package app.display.video;

import android.view.View;

/**
 * The player's state, handed to the trackers by the player.
 */
public interface VideoTrackingCallback {
    float getCurrentPosition();

    boolean isMuted();

    boolean isInFullScreen();

    View getFullScreenVideoView();

    VideoPlayer getVideoPlayer();
}
