/*
 * Tests ViewabilityTracker, built on a container and configured with viewableDelay in ms and
 * viewableRatio in percent. An ad's CPM pixel goes out at once, the pixel URL goes out while the
 * view is on screen, and the viewable pixel goes out once enough of the view has shown for the
 * delay. Requests are counted on the stub server after idling the main looper and flushing.
 * Third-party tags are seen through RecordingWebView, and omid() shows the OM tracker hearing the
 * same impressions. The tests cover delay, ratio and off-screen rules, a missing config, offline
 * mode, and finding list rows by adapter position.
 */
package app.viewability;

import static app.TestSupport.ad;
import static app.TestSupport.countMatching;
import static app.TestSupport.flush;
import static app.TestSupport.idle;
import static app.TestSupport.omid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.TestSupport;
import app.TestSupport.RecordingWebView;
import app.ads.Ad;
import stubs.TrackingServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class ViewabilityTrackerTest {

    /**
     * %d is the impression type; %s, reused as %2$s, is an id put into each pixel URL's query so
     * counts can tell ads apart.
     */
    private static final String AD = "{'impressionTrackerType':%d,'pixelTrackingUrl':'S/pixel?%s',"
            + "'pixelThirdPartyTags':'<img src=\"S/p3.png\">','adContent':{'cpmImpressionPixelUrl':'S/cpm?%2$s',"
            + "'vCPMImpressionPixelUrl':'S/vcpm?%2$s','thirdPartyCpmTrackers':'<img src=\"S/c3.png\">',"
            + "'thirdPartyVcpmTrackers':'<img src=\"S/v3.png\">','IsViewableImpression':true}}";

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

    private Ad ad(int impressionType, String id) throws Exception {
        return TestSupport.ad(server, String.format(AD, impressionType, id));
    }

    private ViewabilityTracker tracker(ViewGroup container, int delay) throws Exception {
        // The container is attached and laid out before the tracker is built, so its views have
        // real positions when checks run.
        activity.setContentView(container);
        idle();
        ViewabilityTracker tracker = new ViewabilityTracker(container);
        tracker.setConfig(new JSONObject("{'viewableDelay':" + delay + ",'viewableRatio':50}"));
        return tracker;
    }

    private FrameLayout adView(FrameLayout container, int topMargin) {
        FrameLayout adView = new FrameLayout(activity);
        // Ad views are 200 by 100 px; the top margin moves one down or off screen.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(200, 100);
        params.topMargin = topMargin;
        container.addView(adView, params);
        return adView;
    }

    @Test
    public void adViewGetsCpmPixelAndAfterTheDelayOneViewableImpression() throws Exception {
        FrameLayout container = new FrameLayout(activity);
        FrameLayout adView = adView(container, 0);
        ViewabilityTracker tracker = tracker(container, 1000);
        Ad ad = ad(3, "a");

        tracker.startPixelTracking(adView, ad);
        idle();
        flush(server);
        // At once the CPM and pixel URLs go out, but not the viewable one and no OM impression,
        // because the 1000 ms delay has not passed.
        assertEquals(1, server.count("/cpm?a"));
        assertEquals(1, server.count("/pixel?a"));
        assertEquals(0, server.count("/vcpm?a"));
        assertEquals(0, countMatching(omid(), "impression .*"));

        // After advancing the clock by the delay and tracking again, the viewable URL is sent once
        // and the CPM and pixel counts stay at 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        tracker.startPixelTracking(adView, ad);
        idle();
        flush(server);
        assertEquals(1, server.count("/vcpm?a"));
        assertEquals(1, server.count("/cpm?a"));
        assertEquals(1, server.count("/pixel?a"));
        assertTrue(RecordingWebView.loads.toString().contains("p3.png"));
        assertTrue(RecordingWebView.loads.toString().contains("c3.png"));
        assertTrue(RecordingWebView.loads.toString().contains("v3.png"));
        // The OM session tracker heard the same viewable impression.
        assertEquals(1, countMatching(omid(), "impression .*"));
    }

    @Test
    public void viewableImpressionNeedsTheRatioAndAnOnScreenView() throws Exception {
        FrameLayout container = new FrameLayout(activity);
        FrameLayout full = adView(container, 0);
        FrameLayout partial = adView(container, 0);
        FrameLayout offScreen = adView(container, 5000);
        ViewabilityTracker tracker = tracker(container, 0);
        ((FrameLayout.LayoutParams) partial.getLayoutParams()).topMargin = container.getHeight() - 40;
        partial.requestLayout();
        idle();

        tracker.startPixelTracking(full, ad(3, "full"));
        // Impression type 8 is the OM pixel impression: it shows the OM tracker's onPixelImpression.
        tracker.startPixelTracking(partial, ad(8, "partial"));
        tracker.startPixelTracking(offScreen, ad(3, "off"));
        idle();
        flush(server);
        // full meets the ratio and gets the viewable URL. partial is on screen, so it gets only
        // the pixel URL. off is never on screen, so it gets the CPM request alone.
        assertEquals(1, server.count("/vcpm?full"));
        assertEquals(1, server.count("/pixel?partial"));
        assertEquals(0, server.count("/vcpm?partial"));
        assertEquals(1, server.count("/cpm?off"));
        assertEquals(0, server.count("/pixel?off"));
        assertEquals(0, server.count("/vcpm?off"));
        // Two OM impressions: full's viewable one and partial's type-8 pixel impression.
        assertEquals(2, countMatching(omid(), "impression .*"));
    }

    @Test
    public void missingDelayWaitsOneSecondAlsoForAnAdTrackedBeforeTheConfig() throws Exception {
        FrameLayout container = new FrameLayout(activity);
        FrameLayout adView = adView(container, 0);
        ViewabilityTracker tracker = tracker(container, 0);
        // The ad is tracked while no config is set. The config that arrives next has no
        // viewableDelay, so the 1000 ms default applies to this earlier ad too.
        tracker.setConfig(null);
        tracker.startPixelTracking(adView, ad(3, "a"));
        tracker.setConfig(new JSONObject("{'viewableRatio':50}"));
        adView.requestLayout();
        idle();
        flush(server);
        assertEquals(1, server.count("/pixel?a"));
        assertEquals(0, server.count("/vcpm?a"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        flush(server);
        assertEquals(1, server.count("/vcpm?a"));
        // An ad without content has no viewable URL to send.
        new ImpressionTracker().onViewable(adView, TestSupport.ad(server, "{}"));
    }

    @Test
    public void offlineSkipsTheCpmRequestButNotTheThirdPartyCpmTags() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        FrameLayout container = new FrameLayout(activity);
        FrameLayout adView = adView(container, 0);
        tracker(container, 0).startPixelTracking(adView, ad(3, "a"));
        idle();
        flush(server);
        // Offline, the CPM request is skipped but its third-party tag still loads in a web view.
        assertEquals(0, server.count("/cpm?a"));
        assertTrue(RecordingWebView.loads.toString().contains("c3.png"));
    }

    private void assertListLookup(ViewGroup list, ViewabilityTracker tracker) throws Exception {
        // The list shows rows 20 and on: row 22 is on screen, rows 5 and 90 are not.
        tracker.startMultiAdTracking(null, ad(3, "22"), 22);
        tracker.startMultiAdTracking(null, ad(3, "5"), 5);
        tracker.startMultiAdTracking(null, ad(3, "90"), 90);
        idle();
        flush(server);
        // Only the on-screen row gets a viewable URL; rows 5 and 90 get neither a viewable nor a
        // pixel request.
        assertEquals(1, server.count("/vcpm?22"));
        assertEquals(0, server.count("/vcpm?5") + server.count("/vcpm?90"));
        assertEquals(0, server.count("/pixel?5") + server.count("/pixel?90"));
    }

    @Test
    public void listViewRowsAreFoundByTheirAdapterPosition() throws Exception {
        ListView list = new ListView(activity);
        String[] rows = new String[100];
        java.util.Arrays.fill(rows, "row");
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows));
        ViewabilityTracker tracker = tracker(list, 0);
        list.setSelection(20);
        idle();
        // The lookup relies on row 20 being the first visible row.
        assertEquals(20, list.getFirstVisiblePosition());
        assertListLookup(list, tracker);
    }

    @Test
    public void recyclerViewItemsAreFoundByTheirAdapterPosition() throws Exception {
        RecyclerView list = new RecyclerView(activity);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        list.setLayoutManager(layoutManager);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView row = new TextView(parent.getContext());
                // Rows are 50 px high, so several rows past 20, including 22, fit on screen.
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
                return new RecyclerView.ViewHolder(row) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("row " + position);
            }

            @Override
            public int getItemCount() {
                return 100;
            }
        });
        ViewabilityTracker tracker = tracker(list, 0);
        layoutManager.scrollToPositionWithOffset(20, 0);
        // Idling 100 ms lets the scroll lay out with item 20 at the top before the lookup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertListLookup(list, tracker);
    }
}
