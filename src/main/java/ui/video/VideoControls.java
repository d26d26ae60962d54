/*
 * Lists the widgets a video player view exposes for other code to reach: play, skip, pause, volume
 * and fullscreen buttons, seek and progress bars, title, body, elapsed, duration and countdown
 * texts, a frame container and texture view, plus size queries taking a Context.
 */
package ui.video;

import android.content.Context;
import android.view.TextureView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import app.view.VideoViewBase;

public interface VideoControls extends VideoViewBase {
   Button getPlayButton();
   Button getSkipButton();
   SeekBar getSeekBar();
   ImageButton getVolumeButton();
   ImageButton getPauseButton();
   TextView getTitleText();
   TextView getBodyText();
   TextView getElapsedText();
   TextView getDurationText();
   TextView getCountdownText();

   ProgressBar getProgressBar();
   FrameLayout getContainerLayout();
   TextureView getTextureView();
   ImageButton getFullscreenButton();

   @Override
   int getViewHeight(Context context);
   int getViewWidth(Context context);
}
