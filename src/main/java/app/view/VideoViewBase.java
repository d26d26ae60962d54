/*
 * Its only member asks the host for its height; Example's landing page answers 0.
 */
package app.view;

import android.content.Context;

/**
 * Base of the views that the SDK fills with an ad.
 */
public interface VideoViewBase {
    int getViewHeight(Context context);
}
