/*
 * Process-wide singleton that keeps the application context and offers helpers needing no other
 * state. The context set by init is shared by every caller, including DeviceState,
 * TrackingRequester and the asset read below, so init must come before any of them. Image loading
 * splits its work: the download runs on a new worker thread and the view update is posted back to
 * the main thread.
 */
package app.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ScrollView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.logging.LogManager;
import app.logging.Logger;

/**
 * The SDK's shared helpers and its hold on the app context. An app calls init with its context
 * before it uses the SDK.
 */
public class Diagnostics {

    private static final Logger LOG = LogManager.getLogger(Diagnostics.class.getName());

    private static final String SDK_VERSION = "1.0.0";
    // The OM SDK service script, in the library's assets.
    private static final String OMID_JS_ASSET = "omsdk-v1.js";
    // Tint of an ad view that diagnostics marks.
    private static final int MARK_COLOR = 0x4000C853;

    private static Diagnostics instance;

    private Context context;

    public static synchronized Diagnostics getInstance() {
        if (instance == null) {
            instance = new Diagnostics();
        }
        return instance;
    }

    public void init(Context context) {
        // Keeps the application context rather than the one passed in, so an activity handed here
        // is not held by the singleton.
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    public String getSdkVersion() {
        return SDK_VERSION;
    }

    public void reportException(Exception e, String severity) {
        // The severity becomes the message's prefix, for example "non_fatal: " followed by the
        // exception's text.
        LOG.exception(severity + ": " + e, e);
    }

    /**
     * @return the percent of the view's area that rect covers, 0 for a view with no area
     */
    public long getVisiblePercent(View view, Rect rect) {
        // Width and height are multiplied as long so that large views cannot overflow int.
        long area = (long) view.getWidth() * view.getHeight();
        // A view not yet laid out has area 0; returning 0 here avoids dividing by it.
        if (area <= 0) {
            return 0;
        }
        // Integer division truncates: a 300 by 150 view with a 300 by 75 rect gives
        // 22500*100/45000 = 50, and a 299 by 150 rect gives 99 rather than 99.67.
        return (long) rect.width() * rect.height() * 100 / area;
    }

    /**
     * Marks an ad view for diagnostics with a translucent tint, or clears that mark. A foreground
     * of the app's own is left as it is.
     */
    public void updateAdView(ViewGroup adView, boolean marked) {
        if (adView == null) {
            return;
        }
        Drawable foreground = adView.getForeground();
        if (marked) {
            adView.setForeground(new ColorDrawable(MARK_COLOR));
        } else if (foreground instanceof ColorDrawable && ((ColorDrawable) foreground).getColor() == MARK_COLOR) {
            adView.setForeground(null);
        }
    }

    /**
     * @return the OM SDK service script, or null when it can't be read
     */
    public String getOmidJs() {
        // try-with-resources closes the asset stream on both the return and the catch path.
        try (InputStream in = context.getAssets().open(OMID_JS_ASSET)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read reports end of stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LOG.error("OM SDK script could not be read: " + e.getMessage());
            return null;
        }
    }

    /**
     * @return the nearest ScrollView that holds the web view, or null
     */
    public ScrollView findScrollView(WebView webView) {
        // Walks up from the direct parent, so the first ScrollView met is the nearest; a WebView
        // with no parent yields null.
        for (ViewParent parent = webView.getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof ScrollView) {
                return (ScrollView) parent;
            }
        }
        return null;
    }

    /**
     * Downloads the image off the main thread and shows it, scaled by scaleMode, on the main thread.
     *
     * @param hideUntilLoaded hide the view until the image is shown, so that it never shows an old
     *                        or missing image
     */
    public void loadImage(final String url, final ImageView imageView, final Ad.ScaleMode scaleMode,
                          boolean hideUntilLoaded) {
        // With no URL or no view nothing happens, and the view keeps its current visibility.
        if (url == null || imageView == null) {
            return;
        }
        if (hideUntilLoaded) {
            imageView.setVisibility(View.INVISIBLE);
        }
        // Created on the calling thread but bound to the main looper, so posts from the worker
        // land on the main thread.
        final Handler main = new Handler(Looper.getMainLooper());
        // Each call starts its own thread, with no queue or cancellation shared between calls.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new URL(url).openStream()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    // decodeStream returns null for data that is not an image; the view then stays
                    // invisible if hideUntilLoaded hid it.
                    if (bitmap == null) {
                        LOG.error("Not an image: " + url);
                        return;
                    }
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            // ASPECT_FILL crops to fill the view; any other mode, null included,
                            // fits the whole image inside.
                            imageView.setScaleType(scaleMode == Ad.ScaleMode.ASPECT_FILL
                                    ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
                            imageView.setImageBitmap(bitmap);
                            // Made visible on success even when hideUntilLoaded was false.
                            imageView.setVisibility(View.VISIBLE);
                        }
                    });
                } catch (Exception e) {
                    LOG.error("Image " + url + " could not be loaded: " + e.getMessage());
                }
            }
        }, "image-loader").start();
    }
}
