/*
 * Tests ViewabilityTracker2, the OM listener held in TrackerRegistry, through the log lines that
 * omid() returns for activation, session creation, view registration, friendly obstructions, load,
 * impression and media calls. setUp picks that listener out of the registry. Tests feed it load,
 * viewable and impression callbacks directly, while ViewabilityTracker and ContentProgressTracker
 * reach the same instance through the registry. The tests cover separate display and video
 * sessions, impressions tied to the ad's impression type, and video events held until a session
 * exists and then replayed. They also cover loads that create no session and the fullscreen
 * container.
 */
package app.viewability;

import static app.TestSupport.countMatching;
import static app.TestSupport.idle;
import static app.TestSupport.omid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.TestSupport;
import app.TestSupport.Player;
import app.ads.Ad;
import app.ads.DeviceState;
import app.ads.Diagnostics;
import stubs.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class ViewabilityTracker2Test {

    /**
     * Two verification scripts; the session config lists each as vendor key, resolved script URL
     * and parameters, in this order.
     */
    private static final String SCRIPTS = "'verificationScripts':[{'vendorKey':'vendorA','javascriptResourceUrl':"
            + "'S/a.js','verificationParameters':'pa'},{'vendorKey':'vendorB','javascriptResourceUrl':'S/b.js',"
            + "'verificationParameters':'pb'}]";
    /**
     * Events in the order a whole playback sends them; the expected media log below follows them
     * from videoStart to complete.
     */
    private static final String EVENTS = "['vvi','videoStart','25%','50%','75%','mute','unmute','pause','resume','videoEnd']";

    private TrackingServer server;
    private Activity activity;
    private LinearLayout screen;
    private ViewabilityTracker2 omTracker;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
        server = new TrackingServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(screen);
        // Using the instance the registry notifies means direct calls and calls made through the
        // other trackers log to one place.
        for (AdTrackingListener listener : TrackerRegistry.getInstance().getListeners()) {
            if (listener instanceof ViewabilityTracker2) omTracker = (ViewabilityTracker2) listener;
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Ad ad(String json) throws Exception {
        return TestSupport.ad(server, json);
    }

    private Ad videoAd() throws Exception {
        // A type-7 video ad with an empty tracking map, so its video events send no tracking
        // requests of their own.
        return ad("{'adType':'IN_FEED_VIDEO','impressionTrackerType':7,'trackingData':{'map':{}}}");
    }

    /** A player view: a FrameLayout holding a TextureView and two controls. */
    private FrameLayout playerView() {
        // Child order matters: index 0 is the TextureView and index 1 the Button, which one test
        // passes to registerView.
        FrameLayout player = new FrameLayout(activity);
        player.addView(new TextureView(activity), new FrameLayout.LayoutParams(200, 100));
        player.addView(new Button(activity), new FrameLayout.LayoutParams(50, 30));
        player.addView(new ImageButton(activity), new FrameLayout.LayoutParams(30, 30));
        screen.addView(player, new LinearLayout.LayoutParams(200, 100));
        return player;
    }

    @Test
    public void displayAndVideoAdsAreMeasuredInTheirOwnSessions() throws Exception {
        // The OM SDK is activated exactly once with the application as context before any test
        // code runs.
        assertEquals(1, countMatching(omid(), "activate .*Application"));
        FrameLayout adView = new FrameLayout(activity);
        screen.addView(adView, new LinearLayout.LayoutParams(200, 100));
        FrameLayout player = playerView();
        idle();

        Ad display = ad("{'impressionTrackerType':3," + SCRIPTS + ",'adContent':{'vCPMImpressionPixelUrl':'S/v'}}");
        // Loading the same display ad twice still creates only one session, as the count of one
        // below shows.
        omTracker.onAdLoaded(display);
        omTracker.onAdLoaded(display);
        ViewabilityTracker tracker = new ViewabilityTracker(screen);
        tracker.setConfig(new JSONObject("{'viewableDelay':0,'viewableRatio':50}"));
        // With delay 0 and the view on screen, pixel tracking reaches the OM tracker and gives one
        // loaded and one impression entry.
        tracker.startPixelTracking(adView, display);
        idle();
        assertEquals(1, countMatching(omid(), "createSession .* config NATIVE_DISPLAY VIEWABLE NATIVE NONE false "
                + "context partner AdPartner 1.0.0 js=/\\* Placeholder for the OM SDK service script.* scripts=\\[script vendorA .*/a.js pa, "
                + "script vendorB .*/b.js pb\\].*"));
        assertEquals(1, countMatching(omid(), "loaded .*"));
        assertEquals(1, countMatching(omid(), "impression .*"));

        Ad video = videoAd();
        ContentProgressTracker progress = new ContentProgressTracker(video, new Player(player));
        omTracker.onAdLoaded(video);
        // registerView is given the Button, yet the session registers the TextureView found in the
        // player. The player FrameLayout, Button and ImageButton become the three friendly
        // obstructions.
        progress.registerView(player.getChildAt(1), video);
        // The video ad gets its own VIDEO session, separate from the display one.
        assertEquals(1, countMatching(omid(), "createSession .* config VIDEO OTHER NATIVE NATIVE false .*"));
        assertEquals(1, countMatching(omid(), "registerAdView .*TextureView.*"));
        assertEquals(3, countMatching(omid(), "addFriendlyObstruction .*(FrameLayout|Button|ImageButton).*"));
        assertEquals(0, countMatching(omid(), "addFriendlyObstruction .*TextureView.*"));

        progress.fireVideoEvents(new JSONArray(EVENTS));
        idle();
        // A pause sent after complete is not logged, so the media log still ends at complete.
        progress.fireVideoEvents(new JSONArray("['pause']"));
        idle();
        StringBuilder media = new StringBuilder();
        for (String line : omid()) {
            // Only media and impression lines are kept, with session numbers stripped, so the
            // sequence compares as plain text.
            if (line.matches("(media|impression) session\\d+.*")) media.append(line.replaceAll("session\\d+ ?", "")).append(';');
        }
        assertTrue(media.toString(), media.toString().endsWith("impression ;media start 12.0 1.0;impression ;"
                + "media firstQuartile;media midpoint;media thirdQuartile;media volumeChange 0.0;media volumeChange 1.0;"
                + "media pause;media resume;media complete;"));
        assertEquals(2, countMatching(omid(), "loaded .*"));

        // With OM validation on, a validation script from an https URL is appended after the ad's
        // own scripts.
        DeviceState.getInstance().setOmValidationEnabled(true);
        omTracker.onAdLoaded(ad("{'impressionTrackerType':3," + SCRIPTS + "}"));
        assertEquals(1, countMatching(omid(), "createSession .*pb, script https://\\S+omid-validation\\S+\\.js\\].*"));
    }

    @Test
    public void impressionFiresOnlyForTheAdsOwnImpressionType() throws Exception {
        Ad beginToRender = ad("{'impressionTrackerType':2}");
        Ad other = ad("{'impressionTrackerType':4}");
        Ad pixel = ad("{'impressionTrackerType':8}");
        Ad unspecified = ad("{'impressionTrackerType':0}");
        View view = new FrameLayout(activity);
        // Every callback is fired for every ad; only the one matching each ad's type logs an
        // impression.
        for (Ad ad : new Ad[]{beginToRender, other, pixel, unspecified}) {
            omTracker.onAdLoaded(ad);
            omTracker.onViewable(view, ad);
            omTracker.onPixelImpression(view, ad);
            omTracker.trackCustomImpression(view, ad);
        }
        // One each for types 2 (at load), 4 (custom) and 8 (pixel); none for type 0.
        assertEquals(3, countMatching(omid(), "impression .*"));
        // Every ad still logs loaded, including type 0.
        assertEquals(4, countMatching(omid(), "loaded .*"));
    }

    @Test
    public void videoEventsBeforeTheSessionReplayAfterViewableWithThePlayersStateThen() throws Exception {
        FrameLayout player = playerView();
        idle();
        Ad video = videoAd();
        Player state = new Player(player);
        ContentProgressTracker progress = new ContentProgressTracker(video, state);
        // The player is muted when videoStart fires, but unmuted and moved to 30 by the time a
        // session exists.
        state.muted = true;
        progress.fireVideoEvents(new JSONArray("['videoStart']"));
        idle();
        // No session exists yet, so nothing is logged and the event waits.
        assertEquals(0, countMatching(omid(), "media .*"));

        state.position = 30f;
        state.muted = false;
        omTracker.onAdLoaded(video);
        omTracker.onViewable(player, video);
        idle();
        // A second viewable call does not replay again: one media start and one impression in all.
        omTracker.onViewable(player, video);
        idle();
        // The replayed start reflects the player's state at replay time, not when the event fired.
        assertEquals(1, countMatching(omid(), "media session\\d+ start 12.0 0.0"));
        assertEquals(1, countMatching(omid(), "impression .*"));
    }

    @Test
    public void loadTracksNothingWithoutAUsableSessionAndAgainAfterDestroy() throws Exception {
        // The first script has no parameters and the second has neither a vendor key nor
        // parameters. Both still go into the session: the first printed with null, the second
        // without a vendor key.
        Ad ad = ad("{'impressionTrackerType':2,'verificationScripts':[{'vendorKey':'v','javascriptResourceUrl':'S/a.js'},"
                + "{'javascriptResourceUrl':'S/b.js'}]}");
        omTracker.onAdLoaded(ad);
        assertEquals(1, countMatching(omid(), "createSession .*scripts=\\[script v \\S+/a.js null, script \\S+/b.js\\].*"));
        omTracker.onAdDestroyed(ad);
        // Loading again after onAdDestroyed creates a second session for the same ad.
        omTracker.onAdLoaded(ad);
        // A script URL that is not a usable URL gives no session and no loaded line.
        omTracker.onAdLoaded(ad("{'impressionTrackerType':2,'verificationScripts':[{'javascriptResourceUrl':'bad'}]}"));
        // Clearing Diagnostics' context through reflection leaves a new tracker with no context,
        // so its load creates nothing; the totals stay at two.
        Field context = Diagnostics.class.getDeclaredField("context");
        context.setAccessible(true);
        context.set(Diagnostics.getInstance(), null);
        new ViewabilityTracker2().onAdLoaded(ad("{'impressionTrackerType':2}"));
        assertEquals(2, countMatching(omid(), "createSession .*"));
        assertEquals(2, countMatching(omid(), "loaded .*"));
    }

    @Test
    public void fullscreenContainerIsRegisteredAsItIs() throws Exception {
        FrameLayout fullscreen = new FrameLayout(activity);
        FrameLayout container = playerView();
        screen.removeView(container);
        // Because the view passed to registerAdView holds a child with the SDK's fullscreen
        // container id, that view is registered as it is. No TextureView is sought and no
        // obstruction is added.
        container.setId(app.sdk.R.id.nativo_fullscreen_video_container);
        fullscreen.addView(container);
        screen.addView(fullscreen, new LinearLayout.LayoutParams(200, 100));
        idle();
        Ad video = videoAd();
        omTracker.onAdLoaded(video);
        omTracker.registerAdView(fullscreen, video);
        assertEquals(1, countMatching(omid(), "registerAdView .*FrameLayout.*"));
        assertEquals(0, countMatching(omid(), "(addFriendlyObstruction|registerAdView) .*(TextureView|Button).*"));
    }
}
