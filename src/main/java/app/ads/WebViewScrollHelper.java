/*
 * Stateless helper that turns off the WebView's own scroll feedback and positions the outer
 * ScrollView; like any view change, it belongs on the main thread.
 */
package app.ads;

import android.view.View;
import android.webkit.WebView;
import android.widget.ScrollView;

/**
 * Hands the scrolling of a landing page that is sized to its content to the enclosing ScrollView.
 */
public class WebViewScrollHelper {

    /**
     * Turns off the WebView's own scroll bars and overscroll, and scrolls the ScrollView to scrollY.
     * Without a ScrollView nothing changes.
     */
    public void attach(WebView webView, ScrollView scrollView, int scrollY) {
        if (webView == null || scrollView == null) {
            return;
        }
        webView.setVerticalScrollBarEnabled(false);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Only the vertical position changes; x is always 0.
        scrollView.scrollTo(0, scrollY);
    }
}
