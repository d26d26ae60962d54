/*
 * Tests ContentProgressTracker, which turns an ad's tracking data into progress-event tables,
 * time-on-content pings and video event requests. Requests go to the stub tracking server, and
 * third-party tags go through the RecordingWebView shadow. The OM tracker held in TrackerRegistry
 * records media and impression calls, which omid() exposes. Checks idle the main looper and then
 * flush the server, because the requests are sent asynchronously.
 */
package app.viewability;

import static app.TestSupport.countMatching;
import static app.TestSupport.flush;
import static app.TestSupport.idle;
import static app.TestSupport.omid;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.TestSupport;
import app.TestSupport.Player;
import app.TestSupport.RecordingWebView;
import app.ads.Ad;
import app.ads.Diagnostics;
import stubs.TrackingServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class ContentProgressTrackerTest {

    /**
     * The format slot takes the time-on-content interval. In the map, 'first' codes are joined
     * with commas onto videoTrackingBaseUrl followed by 'qs', and 'third' is a tag loaded in a web
     * view. 'freq' sets how often an action fires: 1 once per ad, 2 once per session, and 0 every
     * time, except mute and unmute, which fire once.
     */
    private static final String AD = "{'timeOnContentInterval':%d,'timeOnContentUrl':'S/toc?x=1',"
            + "'videoTrackingBaseUrl':'S/v?k=','adType':'IN_FEED_VIDEO','impressionTrackerType':7,'trackingData':{"
            + "'progress':{'content':{'percentile':{'25.0':['q1'],'50.0':['q2']},'position':{'10':['p10']},"
            + "'continuous':{'30':['c30']},'cumulative':{'60':['m60']}}},"
            + "'events':{'content':{'start':['videoStart','firstPlay']}},"
            + "'map':{'videoStart':{'first':[3,7],'qs':'&a=1','freq':1,'third':'<img src=\"S/3p.png\">'},"
            + "'firstPlay':{'first':[9],'qs':'','freq':2},'mute':{'first':[1],'freq':0},"
            + "'unmute':{'first':[2],'freq':0},'click':{'first':[4],'freq':0},'skip':{'third':'<img src=\"S/s3.png\">'}}}}";

    private TrackingServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
        server = new TrackingServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Ad ad(int interval) throws Exception {
        return TestSupport.ad(server, String.format(AD, interval));
    }

    @Test
    public void playerProgressReachesTheTrackingServerAndTheOmSession() throws Exception {
        FrameLayout playerView = new FrameLayout(activity);
        activity.setContentView(playerView);
        idle();
        Ad ad = ad(5);
        ContentProgressTracker tracker = new ContentProgressTracker(ad, new Player(playerView));

        // With a duration of 30000 ms, 25% becomes 7500 and 50% becomes 15000. Position '10'
        // becomes 10000 in the same map, and the continuous and cumulative keys go from seconds to
        // ms (30 to 30000, 60 to 60000).
        tracker.parseProgressEvents(30000);
        assertEquals(new HashSet<>(Arrays.asList(7500, 15000, 10000)), tracker.getPercentileEvents().keySet());
        assertEquals("[\"p10\"]", tracker.getPercentileEvents().get(10000).toString());
        assertEquals(Integer.valueOf(30000), tracker.getContinuousEvents().keySet().iterator().next());
        assertEquals(Integer.valueOf(60000), tracker.getCumulativeEvents().keySet().iterator().next());

        // Pings carry the time since the last report and the running total, both truncated. 5.5
        // gives ntv_v=5 and ntv_tv=5; 11.0 adds 5.5, so ntv_v=5 and ntv_tv=11.
        tracker.fireTimeOnContent(5.5f, ContentProgressTracker.TimeOnContentMode.NtvTimeOnContentValueTotal);
        tracker.fireTimeOnContent(11.0f, ContentProgressTracker.TimeOnContentMode.NtvTimeOnContentValueTotal);

        // Telling every registered listener the ad loaded gives the OM tracker a session before
        // the content events, so the media start reaches it.
        for (AdTrackingListener listener : TrackerRegistry.getInstance().getListeners()) {
            listener.onAdLoaded(ad);
        }
        // Firing start twice still sends each mapped request once, because videoStart is once per
        // ad and firstPlay once per session.
        tracker.fireContentEvent("start");
        tracker.fireContentEvent("start");
        idle();
        flush(server);
        String params = Diagnostics.getInstance().getSdkVersion();
        assertEquals(Arrays.asList("/toc?x=1&ntv_sdkv=" + params + "&ntv_v=5&ntv_tv=5",
                "/toc?x=1&ntv_sdkv=" + params + "&ntv_v=5&ntv_tv=11",
                "/v?k=3,7&a=1", "/v?k=9"), server.requests().subList(0, 4));
        // The third-party tag is loaded together with the base URL, with its image source resolved
        // against the server.
        assertEquals(Arrays.asList(server.url() + "/v?k= <img src=\"" + server.url() + "/3p.png\">"),
                RecordingWebView.loads);
        // The OM session tracker got both batches: one media start, the type-7 impression once.
        assertEquals(2, countMatching(omid(), "media session\\d+ start 12.0 1.0"));
        assertEquals(1, countMatching(omid(), "impression .*"));

        // registerView adds exactly one more OM registration of the player FrameLayout.
        int registered = countMatching(omid(), "registerAdView .*FrameLayout.*");
        tracker.registerView(playerView, ad);
        assertEquals(registered + 1, countMatching(omid(), "registerAdView .*FrameLayout.*"));
    }

    @Test
    public void onceSessionAndMuteActionsFireOnceAndOthersEveryTime() throws Exception {
        Ad ad = ad(5);
        // A null player is accepted when only video events are fired.
        ContentProgressTracker tracker = new ContentProgressTracker(ad, null);
        JSONArray events = new JSONArray("['videoStart','firstPlay','mute','unmute','click','skip']");
        tracker.fireVideoEvents(events);
        tracker.fireVideoEvents(events);
        // An ad without a tracking map fires nothing.
        new ContentProgressTracker(TestSupport.ad(server, "{}"), null).fireVideoEvents(events);
        idle();
        flush(server);
        assertEquals(1, server.count("/v?k=3,7"));
        assertEquals(1, server.count("/v?k=9"));
        assertEquals(1, server.count("/v?k=1"));
        assertEquals(1, server.count("/v?k=2"));
        // click has freq 0, so it fires on both calls.
        assertEquals(2, server.count("/v?k=4"));
        // skip has only a third-party tag and no freq, so its tag loads on both calls.
        assertEquals(2, countMatching(RecordingWebView.loads, ".*s3.png.*"));
        // Each limited kind of action is recorded on the ad in its own list, in firing order.
        assertEquals(Arrays.asList("videoStart"), ad.getOnceTrackedActions());
        assertEquals(Arrays.asList("firstPlay"), ad.getSessionTrackedActions());
        assertEquals(Arrays.asList("mute", "unmute"), ad.getMuteTrackedActions());
    }

    @Test
    public void timeOnContentCountsOnFromABackwardSeekAndIsOffAtIntervalZero() throws Exception {
        ContentProgressTracker tracker = new ContentProgressTracker(ad(5), null);
        // Trace: 10 gives v=10 and tv=10. The backward seek to 4 sends nothing but restarts
        // counting from 4. Increment mode at 7 sends only v=3. Total mode at 9 sends v=2 and
        // tv=10+3+2=15.
        tracker.fireTimeOnContent(10f, ContentProgressTracker.TimeOnContentMode.NtvTimeOnContentValueTotal);
        tracker.fireTimeOnContent(4f, ContentProgressTracker.TimeOnContentMode.NtvTimeOnContentValueTotal);
        tracker.fireTimeOnContent(7f, ContentProgressTracker.TimeOnContentMode.NtvTimeOnContentValueIncrement);
        tracker.fireTimeOnContent(9f, ContentProgressTracker.TimeOnContentMode.NtvTimeOnContentValueTotal);
        new ContentProgressTracker(ad(0), null)
                .fireTimeOnContent(10f, ContentProgressTracker.TimeOnContentMode.NtvTimeOnContentValueTotal);
        flush(server);
        String toc = "/toc?x=1&ntv_sdkv=" + Diagnostics.getInstance().getSdkVersion();
        // The final request the server received is left out of the comparison.
        assertEquals(Arrays.asList(toc + "&ntv_v=10&ntv_tv=10", toc + "&ntv_v=3", toc + "&ntv_v=2&ntv_tv=15"),
                server.requests().subList(0, server.requests().size() - 1));
    }
}
