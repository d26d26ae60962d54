/*
 * Drives LandingPageInjector against the Example.LandingPage host, checking that ad fields fill
 * the host's views and that images load from the stub tracking server. The web view is set up
 * differently by host kind. For a non-scrollable host the injector loads the page with an extra
 * query flag and registers itself as the MyApp JavaScript interface. After the page finishes it
 * loads a MyApp.resize call so the web view can grow inside the enclosing scroll view. The
 * WebViewClient is then driven by hand to cover link clicks, load errors and SSL errors.
 */
package app.injector;

import static app.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.TestSupport;
import app.ads.Ad;
import app.injector.Example.LandingPage;
import app.model.ContextInfo;
import stubs.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class LandingPageInjectorTest {

    private TrackingServer server;
    private Activity activity;
    private Ad ad;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
        server = new TrackingServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // 2026-01-02 at noon UTC.
        ad = TestSupport.ad(server, "{'url':'S/page?id=7','title':'Hello','sponsorName':'Acme','intro':'Read more',"
                + "'date':1767355200000,'publisherIconUrl':'S/icon.png','posterImageUrl':'S/poster.png',"
                + "'streamLink':'S/stream','streamOptions':{'autoplay':true}}");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Images load asynchronously: this polls up to 500 times, about five seconds, running
     * main-looper tasks each round, and fails if no drawable ever arrives.
     */
    private void awaitImage(ImageView image) throws InterruptedException {
        for (int i = 0; i < 500 && image.getDrawable() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        assertNotNull(image.getDrawable());
    }

    @Test
    public void activityShowsTheAdsLandingPage() throws Exception {
        // The first argument is false here and true in the scrollable-host test; the second is the
        // host's date format, where null means the default.
        LandingPage host = new LandingPage(false, null);
        LandingPageInjector injector = new LandingPageInjector(host);
        injector.injectActivity(activity, ad, new ContextInfo());

        assertEquals("Hello", host.title.getText().toString());
        assertEquals("Acme", host.sponsor.getText().toString());
        assertEquals("Read more", host.intro.getText().toString());
        // With no host format the date shows as year-month-day.
        assertEquals("2026-01-02", host.date.getText().toString());
        assertEquals(server.url() + "/stream", host.streamLink);
        assertTrue(host.streamOptions.getBoolean("autoplay"));
        awaitImage(host.icon);
        awaitImage(host.poster);
        assertEquals(ImageView.ScaleType.FIT_CENTER, host.icon.getScaleType());
        assertEquals(ImageView.ScaleType.CENTER_CROP, host.poster.getScaleType());
        assertEquals(View.VISIBLE, host.poster.getVisibility());

        String url = server.url() + "/page?id=7";
        // A non-scrollable host gets ntv_swsa=true appended with '&', because the URL already has
        // a query.
        assertEquals(url + "&ntv_swsa=true", shadowOf(host.web).getLastLoadedUrl());
        // The injector itself is the JavaScript interface, so page script can call its resize
        // method.
        assertSame(injector, shadowOf(host.web).getJavascriptInterface("MyApp"));

        WebViewClient client = shadowOf(host.web).getWebViewClient();
        // Finishing the load counts one page and loads a javascript: URL that calls MyApp.resize.
        client.onPageFinished(host.web, url);
        assertEquals(1, host.pagesLoaded);
        assertTrue(shadowOf(host.web).getLastLoadedUrl().startsWith("javascript:MyApp.resize("));
        // The enclosing ScrollView scrolls the page now.
        assertFalse(host.web.isVerticalScrollBarEnabled());
        assertEquals(View.OVER_SCROLL_NEVER, host.web.getOverScrollMode());

        // The idle runs any work that resize posted to the main looper before the layout is read.
        injector.resize(600);
        idle();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The height given to resize is multiplied by the display density: 600 at density 2.0
        // gives 1200 px, while the width fills the screen.
        assertEquals((int) (600 * metrics.density), host.web.getLayoutParams().height);
        assertEquals(metrics.widthPixels, host.web.getLayoutParams().width);

        // Links are not followed inside the web view: the client returns true and starts an
        // ACTION_VIEW intent for the URL instead.
        assertTrue(client.shouldOverrideUrlLoading(host.web, "http://example.org/more"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://example.org/more", started.getDataString());

        // A load error puts its description into the host's error field.
        client.onReceivedError(host.web, WebViewClient.ERROR_HOST_LOOKUP, "no host", url);
        assertEquals("no host", host.error);

        // A one-element array lets the anonymous handler record that cancel was called.
        final boolean[] cancelled = {false};
        client.onReceivedSslError(host.web, new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        }, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, url));
        // The SSL error is cancelled rather than allowed, and the host's error text names the
        // primary error code.
        assertTrue(cancelled[0]);
        assertTrue(host.error.contains("primary error: " + SslError.SSL_UNTRUSTED));
    }

    @Test
    public void scrollableHostLoadsThePlainUrlAndIsLeftToScrollIt() throws Exception {
        // Here the host builds its own content view, which is set on the activity before inject is
        // called on it instead of injectActivity.
        LandingPage host = new LandingPage(true, null);
        View page = host.getContentView(activity);
        activity.setContentView(page);
        new LandingPageInjector(host).inject(page, ad, new ContextInfo());

        String url = server.url() + "/page?id=7";
        // A scrollable host gets the URL unchanged and no MyApp interface.
        assertEquals(url, shadowOf(host.web).getLastLoadedUrl());
        assertNull(shadowOf(host.web).getJavascriptInterface("MyApp"));
        shadowOf(host.web).getWebViewClient().onPageFinished(host.web, url);
        assertEquals(1, host.pagesLoaded);
        // After loading it gets no resize call, so the last URL is still the page URL, and it
        // keeps its vertical scroll bar.
        assertEquals(url, shadowOf(host.web).getLastLoadedUrl());
        assertTrue(host.web.isVerticalScrollBarEnabled());
    }

    @Test
    public void dateShowsTheHostsFormatOrElseYearMonthDay() throws Exception {
        // A host-supplied format takes precedence over the year-month-day default.
        LandingPage formatted = new LandingPage(true, new SimpleDateFormat("d MMMM", Locale.US));
        new LandingPageInjector(formatted).injectActivity(activity, ad, new ContextInfo());
        assertEquals("2 January", formatted.date.getText().toString());

        LandingPage plain = new LandingPage(true, null);
        new LandingPageInjector(plain).injectActivity(activity, ad, new ContextInfo());
        assertEquals("2026-01-02", plain.date.getText().toString());
    }
}
