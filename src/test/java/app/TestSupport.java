/*
 * Test helpers around shared static state. They reset the SDK's singletons, build ads that point
 * at the local TrackingServer, and wait for the network worker and the main looper. They also read
 * what was logged under the OMID tag. RecordingWebView and Player let tests see HTML loads and set
 * playback state. Recorded loads and the flush counter are static, so anything not cleared by
 * resetSdk carries over between tests.
 */
package app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import app.ads.Ad;
import app.ads.DeviceState;
import app.ads.Diagnostics;
import app.ads.TrackingRequester;
import app.display.video.VideoPlayer;
import app.display.video.VideoTrackingCallback;
import app.viewability.TrackerRegistry;
import stubs.TrackingServer;

/** What the tests share: fresh SDK state, the tracking server, and the HTML that tag WebViews load. */
public final class TestSupport {

    /**
     * Gives each flush its own marker path, /flush1, /flush2 and so on, so an await cannot be
     * satisfied by an earlier flush's request.
     */
    private static int flushes;

    /** Records every HTML load of every WebView, as "baseUrl html". */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static and shared by all WebViews and tests; resetSdk clears it.
         */
        public static final List<String> loads = new ArrayList<>();

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            // Calling super first keeps ShadowWebView's own record of the load.
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            // A null base URL is written as the text null, so a tag fired without one is recorded
            // as "null " followed by its HTML.
            loads.add(baseUrl + " " + data);
        }
    }

    /** An app's video player, inline, showing one view; at 12 s and unmuted until a test moves it. */
    public static class Player implements VideoTrackingCallback, VideoPlayer {
        private final View view;
        /**
         * Public and mutable so that a test can move the position or mute the player between
         * checks.
         */
        public float position = 12f;
        public boolean muted;

        public Player(View view) {
            this.view = view;
        }

        @Override public float getCurrentPosition() { return position; }
        @Override public boolean isMuted() { return muted; }
        @Override public boolean isInFullScreen() { return false; }
        @Override public View getFullScreenVideoView() { return null; }
        @Override public VideoPlayer getVideoPlayer() { return this; }
        @Override public View getView() { return view; }
    }

    /** Drops the SDK's singletons, as a new app process would, and initialises the SDK with the app. */
    public static void resetSdk() throws Exception {
        // ParamsManager and Diagnostics keep their instances; Diagnostics is only re-initialised
        // below.
        for (Class<?> c : new Class<?>[]{TrackerRegistry.class, TrackingRequester.class, DeviceState.class}) {
            // Each class must declare a static field named instance; otherwise getDeclaredField
            // throws NoSuchFieldException and the test fails.
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            // A null static makes the next getInstance build a fresh object, so TrackerRegistry
            // gets new listeners and TrackingRequester a new worker.
            instance.set(null, null);
        }
        Diagnostics.getInstance().init(RuntimeEnvironment.getApplication());
        RecordingWebView.loads.clear();
    }

    /** An ad from JSON in which S/ stands for the tracking server's base URL. */
    public static Ad ad(TrackingServer server, String json) throws Exception {
        // Every S/ in the text is replaced, so "S/pixel?id=7" becomes the server URL followed by
        // /pixel?id=7.
        return new Ad(new JSONObject(json.replace("S/", server.url() + "/")));
    }

    /** Returns once every tracking request made so far has reached the server. */
    public static void flush(TrackingServer server) throws Exception {
        String marker = "/flush" + (++flushes);
        // Relies on TrackingRequester's single worker: the marker is queued after every earlier
        // request, and each of those had its response before the marker went out.
        TrackingRequester.getInstance().request(server.url() + marker, null, null);
        // Fails the test if the marker does not arrive within the 10000 passed to await.
        assertTrue(server.await(marker, 10000));
    }

    public static void idle() {
        // Runs every task due now on the paused main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The OM stand-in's log lines so far. */
    public static List<String> omid() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OMID")) {
            // Messages are kept as logged, newlines included.
            lines.add(item.msg);
        }
        return lines;
    }

    public static int countMatching(List<String> lines, String regex) {
        int n = 0;
        for (String line : lines) {
            // DOTALL lets . cross newlines in multi-line messages, and matches requires the whole
            // line to match, not just a part of it.
            if (Pattern.compile(regex, Pattern.DOTALL).matcher(line).matches()) n++;
        }
        return n;
    }
}
