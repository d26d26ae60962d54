/*
 * Fills a landing-page view from an ad and sets up the web view that shows the ad's page. The web
 * view runs JavaScript, hands every non-null link to an external activity, cancels pages with
 * certificate errors and reports them to the host, and pauses or resumes its timers with window
 * focus. When the host says the web view is not scrollable, the page is loaded with an extra
 * parameter, this object is exposed to it as MyApp, and moves are swallowed. After load, an
 * activity-hosted page reports its height to resize, which sizes the web view. Errors are logged,
 * not thrown.
 */
package app.injector;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ScrollView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import app.ads.Diagnostics;
import app.ads.WebViewScrollHelper;
import app.logging.LogManager;
import app.logging.Logger;
import app.ads.Ad;
import app.model.ContextInfo;
import app.view.VideoViewBase;
import app.view.landing.LandingPageView;

public class LandingPageInjector implements Injector {
    private static final Logger logger = LogManager.getLogger(LandingPageInjector.class.getName());

    /**
     * Supplies the views, the web view and the load callbacks; set once here and used by every
     * callback below and by resize.
     */
    private LandingPageView host;

    LandingPageInjector(LandingPageView ntvLandingPageActivity) {
        this.host = ntvLandingPageActivity;
    }

    @Override
    public void inject(View view, final Ad ad, final ContextInfo ntvContextInfo) {
        // Passes false, so onPageFinished never asks the page to report its height through MyApp.
        injectView(view, ad, ntvContextInfo, false);
    }

    @Override
    public VideoViewBase getHost() {
        return host;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void injectActivity(Activity activity, final Ad ad, final ContextInfo ntvContextInfo) {
        try {
            // The content view must be set before the lookup below, and its root view is bound so
            // the host can find views anywhere in the window.
            activity.setContentView(host.getContentView(activity));
            final View view = activity.findViewById(android.R.id.content).getRootView();
            injectView(view, ad, ntvContextInfo, true);
        } catch (Exception e) {
            logger.error("Error in NtvLandingPageInjector injectView: " + e.getMessage());
        }
    }

    @SuppressLint("AddJavascriptInterface")
    public void injectView(View view, final Ad ad, final ContextInfo ntvContextInfo, final boolean fromActivity) {
        try {
            // With no view, nothing is bound and no page is loaded.
            if (view == null) return;

            // The host resolves its views from this root; all host getters below are read after
            // this call.
            host.bindViews(view);

            final WebView webView = host.getWebView();
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebChromeClient(new WebChromeClient());
            webView.setWebViewClient(new WebViewClient() {

                private WebViewScrollHelper helper = new WebViewScrollHelper();

                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, String url) {

                    // Returning true keeps the web view from loading the link itself; if no
                    // activity can be started, false lets the web view load it in place.
                    if (url != null) {
                        try {
                            webView.getContext()
                                    .startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            return true;
                        } catch (Exception e) {
                            logger.error("NtvLandingPageinjector shouldOverrideUrlLoading: " + e.getMessage());
                            return false;
                        }
                    }
                    else return false;
                }

                @Override
                public void onPageFinished(WebView webView, String url) {
                    // Only the non-scrollable mode resizes: an activity host asks the page to call
                    // MyApp.resize with its body height, and the helper is attached to the
                    // ScrollView that Diagnostics finds for the web view.
                    if (!host.isWebViewScrollable()) {
                        if (fromActivity) {
                            webView.loadUrl("javascript:MyApp.resize(document.body.getBoundingClientRect().height)");
                        }

                        ScrollView scrollView = Diagnostics.getInstance()
                                .findScrollView(webView);
                        helper.attach(webView, scrollView, 0);
                    }

                    // Called in both modes, after any resize request has been sent.
                    host.onPageLoaded();

                }

                @Override
                public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                    // The host gets only the description text; the error code and URL are dropped.
                    host.onPageError(description);
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // A page or resource with a certificate problem is not loaded, and the host hears of it.
                    handler.cancel();
                    host.onPageError(error.toString());
                }

            });
            // The focus listener needs API 18; below that, timers are never paused. pauseTimers
            // and resumeTimers act on all web views in the process, not just this one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                webView.getViewTreeObserver()
                        .addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener() {
                            @Override
                            public void onWindowFocusChanged(boolean hasFocus) {
                                if (hasFocus) {
                                    webView.resumeTimers();
                                    webView.onResume();
                                    logger.debug("webview focus changed, resuming timers.");
                                } else {
                                    webView.pauseTimers();
                                    webView.onPause();
                                    logger.debug("webview focus changed, pausing timers.");
                                }
                            }
                        });
            }

            if (!host.isWebViewScrollable()) {
                // The parameter is appended as-is, so it reads as a query parameter only when the
                // ad URL already has a query string.
                webView.loadUrl(ad.getUrl() + "&ntv_swsa=true");
                // Lets the loaded page call resize on this object under the name MyApp.
                webView.addJavascriptInterface(LandingPageInjector.this, "MyApp");
                // The web view is sized to its content, so it consumes move events instead of scrolling
                webView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            return true;
                        }
                        return false;
                    }
                });
                // The parent scroll view, not the web view, does the scrolling in this mode.
                webView.setScrollContainer(false);
            } else {
                // A scrollable web view gets the ad URL unchanged and no JavaScript bridge.
                webView.loadUrl(ad.getUrl());
            }


            // Poster's caption
            if (host.getTitleView() != null) {
                // Each optional view is filled only when the host provides it, so hosts can omit
                // any of them.
                host.getTitleView().setText(ad.getTitle());
            }
            // Sponsored by
            if (host.getSponsoredByView() != null) {
                host.getSponsoredByView()
                        .setText(ad.getSponsorName());
            }
            // Publisher icon
            if (host.getPublisherIconView() != null) {
                // The icon is fitted inside its view, while the poster below fills and may be
                // cropped.
                Diagnostics.getInstance()
                        .loadImage(ad.getPublisherIconUrl(), host.getPublisherIconView(), Ad.ScaleMode.ASPECT_FIT, false);
            }
            // Poster image
            if (host.getPosterImageView() != null) {
                Diagnostics.getInstance()
                        .loadImage(ad.getPosterImageUrl(), host.getPosterImageView(), Ad.ScaleMode.ASPECT_FILL, true);
            }

            // Ad Intro
            if (host.getIntroView() != null) {
                host.getIntroView()
                        .setText(ad.getIntro());
            }

            // Date
            if (host.getDateView() != null) {
                // A null from the host falls back to a four-digit year, two-digit month and
                // two-digit day with US digits.
                String strDate = host.formatDate(ad.getDate());
                if (strDate == null) {
                    strDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                            .format(ad.getDate());
                }
                host.getDateView()
                        .setText(strDate);
            }


            // Displays streamLink URL
            host.showStreamLink(ad.getStreamLink(), ad.getStreamOptions());


        } catch (Exception e) {
            // Logging here leaves any views filled before the failure as they are.
            logger.error("Error in NtvLandingPageInjector injectView: " + e.getMessage());
        }
    }

    @JavascriptInterface
    public void resize(final float height) {
        // JavaScript bridge calls arrive on a background thread, so the layout change is posted to
        // the main thread, where views may be changed.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    final Resources resources = host.getWebView().getResources();
                    final ViewGroup.LayoutParams webParams =
                            host.getWebView().getLayoutParams();
                    // The page reports CSS pixels, so they are scaled by density and truncated:
                    // 1200.5 at density 2.0 gives 2401 pixels.
                    webParams.height = (int) (height * resources.getDisplayMetrics().density);
                    // The width is forced to the full screen width in pixels, whatever the
                    // parent's width.
                    webParams.width = resources.getDisplayMetrics().widthPixels;
                    host.getWebView()
                            .setLayoutParams(webParams);

                } catch (Exception e) {
                    logger.error("NtvLandingPageInjector resize(): " + e.getMessage());
                }

            }
        });
    }
}
