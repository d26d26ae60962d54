/*
 * Contract between an app's landing page and LandingPageInjector. The app builds and binds the
 * views and receives page loads and errors; the SDK reads the views to fill them. In Example,
 * getContentView tags each view by name and bindViews finds them by those tags, so bindViews
 * expects the tree that getContentView returned.
 */
package app.view.landing;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

import org.json.JSONObject;

import app.view.VideoViewBase;

/**
 * The app's landing page: it builds the views that LandingPageInjector fills with an ad.
 */
public interface LandingPageView extends VideoViewBase {
    View getContentView(Activity activity);

    void bindViews(View view);

    WebView getWebView();

    boolean isWebViewScrollable();

    void onPageLoaded();

    void onPageError(String description);

    TextView getTitleView();

    TextView getSponsoredByView();

    TextView getIntroView();

    TextView getDateView();

    ImageView getPublisherIconView();

    ImageView getPosterImageView();

    /**
     * @return the date's text, or null for the SDK's default format
     */
    String formatDate(Date date);

    void showStreamLink(String streamLink, JSONObject streamOptions);
}
