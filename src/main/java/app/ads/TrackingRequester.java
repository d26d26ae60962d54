/*
 * Process-wide singleton with two channels. HTTP GETs are queued on one daemon worker thread. HTML
 * loads are posted to the main thread, where the WebViews are built. Because there is a single
 * worker, requests reach the network in the order they were made, which TestSupport.flush relies
 * on. Callbacks run on that worker, so any UI work they trigger must be posted by the caller.
 */
package app.ads;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import app.logging.LogManager;
import app.logging.Logger;

/**
 * Sends tracking requests, one at a time in the order they were made, off the main thread, and
 * loads third-party tags in off-screen WebViews so that their own pixels and scripts run.
 */
public class TrackingRequester {

    private static final Logger LOG = LogManager.getLogger(TrackingRequester.class.getName());

    private static TrackingRequester instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "tracking-requests");
            // A daemon thread does not keep the JVM or the test runner alive while requests are
            // still queued.
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * Bound to the main looper whichever thread first creates the singleton.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized TrackingRequester getInstance() {
        if (instance == null) {
            instance = new TrackingRequester();
        }
        return instance;
    }

    /**
     * Sends a GET to url. onSuccess runs on a 2xx answer, onError on any other answer or failure;
     * either may be null. Both run on the request thread.
     */
    public void request(final String url, final Runnable onSuccess, final Runnable onError) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Stays false on any exception, so connection failures take the onError path.
                boolean success = false;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        int code = connection.getResponseCode();
                        // Only 200 to 299 succeed: 204 calls onSuccess, while 404 or 500 call
                        // onError.
                        success = code >= 200 && code < 300;
                    } finally {
                        // Disconnect runs even when getResponseCode throws.
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    LOG.error("Tracking request to " + url + " failed: " + e.getMessage());
                }
                // Exactly one of the two callbacks is chosen per request, and a null one is
                // skipped.
                Runnable callback = success ? onSuccess : onError;
                if (callback != null) {
                    callback.run();
                }
            }
        });
    }

    /**
     * Requests url and fires the third-party tags, if any.
     */
    public void fireTracking(String thirdPartyTags, String url) {
        request(url, null, null);
        // A null or empty tag string sends only the request. The request is queued before the tags
        // are posted, but the two run on different threads, so which goes out first is not fixed.
        if (!TextUtils.isEmpty(thirdPartyTags)) {
            fireThirdPartyTags(thirdPartyTags);
        }
    }

    public void fireThirdPartyTags(String tags) {
        // With a null base URL, the WebView loads the tags against about:blank.
        fireThirdPartyHtml(null, tags);
    }

    /**
     * Loads the tags' HTML in a new off-screen WebView, on the main thread, relative to baseUrl.
     */
    public void fireThirdPartyHtml(final String baseUrl, final String html) {
        mainHandler.post(new Runnable() {
            @SuppressLint("SetJavaScriptEnabled")
            @Override
            public void run() {
                try {
                    // Built from the application context, since there is no activity here.
                    WebView webView = new WebView(Diagnostics.getInstance().getContext());
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
                } catch (Exception e) {
                    // A failure to create or load is reported as non_fatal instead of thrown, so
                    // the main looper's other work continues.
                    Diagnostics.getInstance().reportException(e, "non_fatal");
                }
            }
        });
    }
}
