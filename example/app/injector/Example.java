/*
 * Drives the SDK end to end on Robolectric's paused main looper, in three phases. First, a feed
 * activity holds a 300 by 150 ad view that the viewability tracker watches. Second, a second
 * activity receives the ad's landing page through LandingPageInjector. Third, a background task
 * asks AdvertisingIdClient for the id while the main thread keeps looping. Each phase waits by
 * advancing the main looper in bounded steps through runMainLooper, and all network traffic goes
 * to one local TrackingServer whose URL is built into the ad. The run ends by printing the
 * server's requests, the landing page's texts, the id and the OMID log lines, then stopping the
 * server.
 */
package app.injector;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import app.ads.Ad;
import app.ads.AdvertisingIdClient;
import app.ads.Diagnostics;
import app.model.ContextInfo;
import app.view.landing.LandingPageView;
import app.viewability.ViewabilityTracker;
import stubs.AdIdService;
import stubs.TrackingServer;

/**
 * An app's part, run under Robolectric as its host: `mvn -B test -Dtest=Example`. It tracks one ad
 * view until its viewable impression fires, shows the ad's landing page, reads the advertising id,
 * and prints what the tracking server received, the id, and the lines the OM SDK stand-in logged.
 * It sits in the SDK's injector package only because LandingPageInjector's constructor is
 * package-private: in the SDK, its own code creates the injector for the app's landing page.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /** The app's landing page: a ScrollView holding the texts, the two images and the WebView. */
    public static class LandingPage implements LandingPageView {
        /**
         * Returned by isWebViewScrollable; run() passes false.
         */
        private final boolean scrollable;
        private final DateFormat dateFormat;
        /**
         * Public and set by bindViews so that run() can read the filled views after injection.
         */
        public TextView title, sponsor, intro, date;
        public ImageView icon, poster;
        public WebView web;
        /**
         * pagesLoaded counts onPageLoaded calls, error keeps only the latest description, and
         * streamLink with streamOptions hold the last showStreamLink call.
         */
        public int pagesLoaded;
        public String error, streamLink;
        public JSONObject streamOptions;

        /** @param dateFormat the app's date format, or null for the SDK's */
        public LandingPage(boolean scrollable, DateFormat dateFormat) {
            this.scrollable = scrollable;
            this.dateFormat = dateFormat;
        }

        @Override
        public View getContentView(Activity activity) {
            ScrollView scroll = new ScrollView(activity);
            LinearLayout column = new LinearLayout(activity);
            column.setOrientation(LinearLayout.VERTICAL);
            scroll.addView(column);
            // Each view is tagged with the name bindViews later looks it up by; a tag changed here
            // but not there leaves that field null.
            for (String tag : new String[]{"title", "sponsor", "intro", "date"}) {
                TextView text = new TextView(activity);
                text.setTag(tag);
                column.addView(text);
            }
            for (String tag : new String[]{"icon", "poster"}) {
                ImageView image = new ImageView(activity);
                image.setTag(tag);
                column.addView(image);
            }
            // The WebView sits inside the ScrollView, so Diagnostics.findScrollView, walking up
            // its parents, finds that ScrollView for it.
            WebView webView = new WebView(activity);
            webView.setTag("web");
            column.addView(webView);
            return scroll;
        }

        @Override
        public void bindViews(View view) {
            // findViewWithTag searches the whole tree under view, so this works whether view is
            // the ScrollView or the column.
            title = view.findViewWithTag("title");
            sponsor = view.findViewWithTag("sponsor");
            intro = view.findViewWithTag("intro");
            date = view.findViewWithTag("date");
            icon = view.findViewWithTag("icon");
            poster = view.findViewWithTag("poster");
            web = view.findViewWithTag("web");
        }

        @Override public WebView getWebView() { return web; }
        @Override public boolean isWebViewScrollable() { return scrollable; }
        @Override public void onPageLoaded() { pagesLoaded++; }
        @Override public void onPageError(String description) { error = description; }
        @Override public TextView getTitleView() { return title; }
        @Override public TextView getSponsoredByView() { return sponsor; }
        @Override public TextView getIntroView() { return intro; }
        @Override public TextView getDateView() { return date; }
        @Override public ImageView getPublisherIconView() { return icon; }
        @Override public ImageView getPosterImageView() { return poster; }
        @Override public int getViewHeight(Context context) { return 0; }

        @Override
        public String formatDate(Date date) {
            return dateFormat == null ? null : dateFormat.format(date);
        }

        @Override
        public void showStreamLink(String streamLink, JSONObject streamOptions) {
            this.streamLink = streamLink;
            this.streamOptions = streamOptions;
        }
    }

    private static void runMainLooper(long millis) throws InterruptedException {
        // idleFor moves the paused looper's clock forward by millis and runs what falls due; the
        // 10 ms real sleep then lets the image-loader and tracking threads run and post their
        // results for the next call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(10);
    }

    @Test
    public void run() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Must run first, because DeviceState, TrackingRequester's WebViews and image loading all
        // reach the app context through Diagnostics.
        Diagnostics.getInstance().init(app);
        TrackingServer server = new TrackingServer();
        String s = server.url();
        Ad ad = new Ad(new JSONObject()
                .put("url", s + "/page?id=7").put("title", "Hello").put("sponsorName", "Acme")
                .put("intro", "Read more").put("date", System.currentTimeMillis())
                .put("publisherIconUrl", s + "/icon.png").put("posterImageUrl", s + "/poster.png")
                .put("impressionTrackerType", 3).put("pixelTrackingUrl", s + "/pixel?id=7")
                .put("adContent", new JSONObject().put("cpmImpressionPixelUrl", s + "/cpm?id=7")
                        .put("vCPMImpressionPixelUrl", s + "/vcpm?id=7")));

        // A feed with the ad's view, tracked until its viewable impression fires.
        Activity feed = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(feed);
        FrameLayout adView = new FrameLayout(feed);
        // The fixed 300 by 150 size gives the ad view a nonzero area of 45000 pixels, so a
        // visible-percent check on it does not fall into the zero-area case.
        container.addView(adView, new FrameLayout.LayoutParams(300, 150));
        feed.setContentView(container);
        // Lets the work already posted to the main looper by the activity setup run before
        // tracking starts.
        runMainLooper(0);
        ViewabilityTracker tracker = new ViewabilityTracker(container);
        tracker.setConfig(new JSONObject().put("viewableDelay", 1000).put("viewableRatio", 50));
        tracker.startPixelTracking(adView, ad);
        // Stops as soon as the server has seen a /vcpm request, or after 100 steps of 100 ms, 10 s
        // of looper time, whichever comes first.
        for (int i = 0; i < 100 && server.count("/vcpm") == 0; i++) {
            runMainLooper(100);
        }

        // The ad's landing page, with its images.
        Activity landing = Robolectric.buildActivity(Activity.class).setup().get();
        // Not scrollable, and with a null format so that dates use the SDK's default.
        LandingPage page = new LandingPage(false, null);
        new LandingPageInjector(page).injectActivity(landing, ad, new ContextInfo());
        // Waits until both images have a drawable, at most 100 steps of 10 ms; loadImage sets them
        // only after its download thread posts back to the main looper.
        for (int i = 0; i < 100 && (page.icon.getDrawable() == null || page.poster.getDrawable() == null); i++) {
            runMainLooper(10);
        }

        // The advertising id, from the Play Services stand-in that the host binds.
        for (String name : new String[]{"com.android.vending", "com.google.android.gms"}) {
            // Each package is registered with enabled application info, so package manager queries
            // for it find it installed.
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.enabled = true;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        // Routes a bindService for this intent to AdIdService, which answers with the given id and
        // limit-ad-tracking off.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms"),
                new ComponentName("com.google.android.gms", "AdIdService"),
                new AdIdService("6f1c0e52-0000-4000-8000-00000000beef", false));
        // getAdInfo runs on another thread while this one keeps running the main looper, so
        // anything the lookup waits for on the main thread still gets to run.
        Future<AdvertisingIdClient.AdInfo> adInfo = Executors.newSingleThreadExecutor().submit(
                new Callable<AdvertisingIdClient.AdInfo>() {
                    @Override
                    public AdvertisingIdClient.AdInfo call() {
                        return AdvertisingIdClient.getAdInfo(app);
                    }
                });
        while (!adInfo.isDone()) {
            runMainLooper(0);
        }

        System.out.println("Tracking server received:");
        for (String request : server.requests()) {
            System.out.println("  " + request);
        }
        // getLastLoadedUrl gives the last URL the WebView was told to load, or null if none was.
        System.out.println("Landing page: " + page.title.getText() + " / " + page.sponsor.getText() + " / "
                + page.date.getText() + " / " + shadowOf(page.web).getLastLoadedUrl());
        // Returns at once because the loop above waited until the future was done; an exception
        // inside getAdInfo surfaces here as an ExecutionException.
        AdvertisingIdClient.AdInfo info = adInfo.get();
        System.out.println("Advertising id: " + info.getAdId() + ", limit ad tracking: " + info.isLimitAdTrackingEnabled());
        System.out.println("OM SDK stand-in (OMID):");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OMID")) {
            // Joins multi-line messages: each newline with its surrounding whitespace becomes one
            // space, so "a \n  b" prints as "a b".
            System.out.println("  " + item.msg.trim().replaceAll("\\s*\n\\s*", " "));
        }
        server.stop();
    }
}
