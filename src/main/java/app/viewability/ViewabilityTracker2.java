package app.viewability;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import g.h.a.a.b.d.a;
import g.h.a.a.b.d.b;
import g.h.a.a.b.d.c;
import g.h.a.a.b.d.d;
import g.h.a.a.b.d.f_2;
import g.h.a.a.b.d.g_2;
import g.h.a.a.b.d.h_2;
import g.h.a.a.b.d.i_2;
import g.h.a.a.b.d.j_2;
import g.h.a.a.b.d.k_2;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ads.Ad;
import app.ads.DeviceState;
import app.ads.Diagnostics;
import app.display.video.VideoTrackingCallback;
import app.logging.LogManager;
import app.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ads are map keys and list entries here, so every lookup depends on Ad equality. Each ad gets at
 * most one session and one renderer event, and each impression or load is recorded at most once,
 * until onAdDestroyed releases the ad.
 */
public class ViewabilityTracker2 implements AdTrackingListener {

    // region Logger & Data -----------------------------------------------------------------------

    private final static Logger log = LogManager.getLogger(ViewabilityTracker2.class.getName());

    /**
     * This can stay null even when activation succeeds. Every tracking path checks it alongside
     * omEnabled.
     */
    private String omidJs;
    private boolean omEnabled;

    // Map of sessions. Each ad is mapped to an ad session
    private Map<Ad, b> sessions = new HashMap<>();
    // Map of ad events. Each ad is mapped to an ad event
    private Map<Ad, a> adEvents = new HashMap<>();
    // Map of pending video events.
    private Map<Ad, JSONArray> pendingVideoEvents = new HashMap<>();
    // Map of pending video views.
    private Map<Ad, View> pendingViews = new HashMap<>();
    // Map of video events. Each session is mapped to a video event
    private Map<b, g.h.a.a.b.d.m.a> videoEvents = new HashMap<>();
    // List of tracked ads. Used to check ads impressions, prevents tracking twice for the same ad
    private List<Ad> trackedImpressions = new ArrayList<>();
    // List of tracked ads. Used to check ads loaded, prevents tracking twice for the same ad
    private List<Ad> trackedLoads = new ArrayList<>();
    // List of completed ads. Used to prevent calling videoEvents events after video has completed
    private List<Ad> completedVideos = new ArrayList<>();
    // OM Context
    private String customReferenceData = "";
    private String contentUrl = "";
    // Map of waiting video events and states. Used to fire pending video events
    // once the ad is tracked as viewable
    private Map<Ad, PendingVideoState> pendingVideoStates = new HashMap<>();

    public ViewabilityTracker2() {
        try {
            // Activate Om library
            g.h.a.a.b.a.a(Diagnostics.getInstance().getContext());
            // This is set only after activation returns. Any exception leaves tracking disabled
            // for the tracker's whole life.
            omEnabled = true;
            omidJs = Diagnostics.getInstance().getOmidJs();
        } catch (Exception e) {
            omEnabled = false;
            log.error(e.getMessage());
        }
    }

    // endregion ----------------------------------------------------------------------------------

    // region Internal methods --------------------------------------------------------------------

    private b createAdSession(Ad ad) {
        try {
            j_2 partner = j_2.a("AdPartner", Diagnostics.getInstance().getSdkVersion());
            List<k_2> verificationScripts = new ArrayList<>();
            if (ad.getVerificationScripts() != null) {
                for (int index = 0; index < ad.getVerificationScripts().length(); index++) {
                    JSONObject script = ad.getVerificationScripts().getJSONObject(index);
                    // A missing key reads as null here. A script with parameters but no vendor key
                    // makes getString below throw, which drops the whole session.
                    if (script.optString("javascriptResourceUrl", null) != null) {
                        if (script.optString("verificationParameters", null) == null) {
                            if (script.optString("vendorKey", null) != null) {
                                // A script without parameters but with a vendor key still uses the
                                // vendor form, passing null parameters.
                                verificationScripts.add(k_2.a(
                                        script.getString("vendorKey"),
                                        new URL(script.getString("javascriptResourceUrl")),
                                        null
                                ));
                            } else {
                                verificationScripts.add(k_2.b(
                                        new URL(script.getString("javascriptResourceUrl"))
                                ));
                            }
                        } else {
                            verificationScripts.add(k_2.a(
                                    script.getString("vendorKey"),
                                    new URL(script.getString("javascriptResourceUrl")),
                                    script.getString("verificationParameters")
                            ));
                        }
                    }
                }
            }
            // Add the OM validation verification script when enabled
            if(DeviceState.getInstance().isOmValidationEnabled()) {
                // The validation script is appended after all of the ad's own scripts.
                verificationScripts.add(k_2
                        .b(new URL("https://assets.adpartner.example/sdk/omid-validation-verification-script-v1-jad.js")));
            }

            // Create OM session context from the partner, the OM JS,
            // the list of verification scripts, the content url and the custom reference data
            d context = d.a(
                    partner, omidJs, verificationScripts, contentUrl, customReferenceData);

            // Video types get a VIDEO creative with NATIVE media owner. Every other type gets
            // NATIVE_DISPLAY with NONE media owner.
            h_2 impressionType = getImpressionType(ad);
            f_2 creativeType;
            i_2 impressionOwner;
            i_2 mediaOwner;
            if (ad.getAdType() == Ad.AdType.IN_FEED_AUTO_PLAY_VIDEO
                    || ad.getAdType() == Ad.AdType.IN_FEED_VIDEO) {
                creativeType = f_2.VIDEO;
                impressionOwner = i_2.NATIVE;
                mediaOwner = i_2.NATIVE;
            } else {
                creativeType = f_2.NATIVE_DISPLAY;
                impressionOwner = i_2.NATIVE;
                mediaOwner = i_2.NONE;
            }
            // Create OM config
            c config = c.a(
                    creativeType, impressionType, impressionOwner, mediaOwner, false);

            // Create OM session
            return b.b(config, context);
        } catch (MalformedURLException | JSONException ex) {
            // One bad script URL or JSON entry discards the session for every script, not just the
            // bad one.
            return null;
        }
    }

    private a getOrCreateAdEvents(b session, Ad ad) {
        a event = adEvents.get(ad);

        if (event == null) {
            event = a.a(session);
            adEvents.put(ad, event);
        }
        return event;
    }

    /**
     * The session is created, registered, stored and started only on the first call for an ad.
     * Later calls return the stored one and ignore the view.
     */
    private b getOrCreateSession(View view, Ad ad) {
        b session = sessions.get(ad);
        if (session == null) {
            // Create session for this ad
            session = createAdSession(ad);
            // No session could be made: nothing is stored or started.
            if (session == null) return null;
            // With a null view, as from trackLoaded, this only logs. The view is registered later
            // from trackImpression.
            registerView(view, ad, session);
            sessions.put(ad, session);
            if (ad.getAdType() == Ad.AdType.IN_FEED_AUTO_PLAY_VIDEO
                    || ad.getAdType() == Ad.AdType.IN_FEED_VIDEO) {
                // Only video ad types get a video event object. trackVideoEvents looks it up by
                // session.
                videoEvents.put(session, g.h.a.a.b.d.m.a.d(session));
            }
            //Starts session
            session.d();
        }
        return session;
    }

    // Finds all views that are children of the one that is passed
    private List<View> collectViews(View v) {
        // If it's not a ViewGroup then it has no children:
        if (!(v instanceof ViewGroup)) {
            // Only leaf views are returned. A ViewGroup itself never appears, and an empty
            // ViewGroup contributes nothing.
            List<View> list = new ArrayList<>();
            list.add(v);
            return list;
        }

        // If it is a ViewGroup then recursively add all children of its children:
        List<View> result = new ArrayList<>();
        ViewGroup vg = (ViewGroup) v;
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            result.addAll(collectViews(child));
        }
        return result;
    }

    private h_2 getImpressionType(Ad ad) {
        switch (ad.getImpressionTrackerType()) {
            // Types 0, 1 and any unknown value map to UNSPECIFIED. No caller passes UNSPECIFIED,
            // so those ads never fire an impression here. Types 4 to 7 all map to OTHER.
            case 0:
                return h_2.UNSPECIFIED;

            case 1:
                return h_2.UNSPECIFIED;

            case 2:
                return h_2.BEGIN_TO_RENDER;

            case 3:
                return h_2.VIEWABLE;

            case 4:
                return h_2.OTHER;

            case 5:
                return h_2.OTHER;

            case 6:
                return h_2.OTHER;

            case 7:
                return h_2.OTHER;

            case 8:
                return h_2.ONE_PIXEL;
        }

        return h_2.UNSPECIFIED;
    }

    private int getResourceId(Context context, String resourceName, String type) {
        return context.getResources().getIdentifier(resourceName, type, context.getPackageName());
    }

    /**
     * This searches the whole subtree of the view's parent, so it can return a sibling. The first
     * TextureView in child order wins.
     */
    private View findTextureView(View view) {
        if (view.getParent() == null) return null;

        // Find the friendly obstructions
        List<View> controls = collectViews((View) view.getParent());
        for (int i = 0; i < controls.size(); i++) {
            if (controls.get(i) instanceof TextureView) return controls.get(i);
        }

        return null;
    }

    private View getVideoView(VideoTrackingCallback adView) {
        if (adView == null) return null;
        // In full screen the full-screen view is used instead of the inline player's view.
        if (adView.isInFullScreen()) {
            return adView.getFullScreenVideoView();
        } else {
            return adView.getVideoPlayer().getView();
        }
    }

    private boolean isFullscreen(View view) {
        try {
            FrameLayout container = view.findViewById(getResourceId(
                    view.getContext(), "nativo_fullscreen_video_container", "id"));
            if (container != null) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * getLocalVisibleRect is false when the view is entirely clipped or off screen, even if it is
     * VISIBLE.
     */
    private boolean isVisible(View view) {
        Rect rect = new Rect();
        return view != null
                && view.getVisibility() == View.VISIBLE
                && view.getLocalVisibleRect(rect);
    }

    /**
     * The parent is added separately because collectViews never returns ViewGroups. Nested groups
     * below it are not added as obstructions themselves.
     */
    private void addFriendlyObstructions(View view, b session) {
        if (view.getParent() == null) {
            return;
        }

        //Add player view as obstruction
        session.a((View) view.getParent(), g_2.VIDEO_CONTROLS, null);

        // Find the friendly obstructions
        List<View> controls = collectViews((View) view.getParent());
        // The TextureView is left out so it is not listed as an obstruction.
        for (int i = 0; i < controls.size(); i++) {
            if (controls.get(i) instanceof TextureView) {
                // The TextureView is not added as an obstruction
                continue;
            }
            session.a(controls.get(i), g_2.VIDEO_CONTROLS, null);
        }
    }

    private void trackImpression(View view, Ad ad, h_2 type) {
        // This returns before the duplicate check, so a later call can still track once tracking
        // is enabled.
        if (!omEnabled || omidJs == null) {
            //Store for later
            pendingViews.put(ad, view);
            log.warn("OM SDK tracking not called. OM SDK not activated");
            return;
        }

        if (trackedImpressions.contains(ad)) {
            log.info(ad.hashCode() + " ad already tracked");
            return;
        }

        if (ad != null && ad.isAvailable() ) {
            h_2 impressionType = getImpressionType(ad);
            // An impression fires only when the caller's type equals the type configured on the
            // ad. Every other entry point is a no-op for that ad.
            if (type == impressionType) {
                log.debug("Om Tracker called for impression of type " + type + "ntv type" + ad.getImpressionTrackerType());
                b session = getOrCreateSession(view, ad);
                if (session == null) return;

                a rendererEvent = getOrCreateAdEvents(session, ad);

                // Register the view with the session
                registerView(view, ad, session);

                // Fire tracking events
                rendererEvent.b();
                // This is recorded only after firing, so a mismatched type never blocks a later
                // matching call.
                trackedImpressions.add(ad);
            }
        } else {
            log.info("OM SDK tracking not called. No ad available");
        }
    }

    private void trackLoaded(Ad ad) {
        if (!omEnabled || omidJs == null) {
            log.warn("OM SDK tracking not called. OM SDK not activated");
            return;
        }

        if (trackedLoads.contains(ad)) {
            log.info(ad.hashCode() + " ad already tracked");
            return;
        }

        if (ad != null && ad.isAvailable()) {
            log.debug("Om Tracker called for loaded for ad " + ad.hashCode());
            b session = getOrCreateSession(null, ad);
            if (session == null) return;

            a rendererEvent = getOrCreateAdEvents(session, ad);

            // Fire tracking events
            rendererEvent.c();
            // This is recorded only after firing. A second onAdLoaded for the same ad is ignored.
            trackedLoads.add(ad);
        } else {
            log.info("OM SDK tracking not called. No ad available");
        }
    }

    /**
     * This always runs on the main thread via fireVideoEvents.
     */
    private void trackVideoEvents(final JSONArray events,
                                  Ad ad,
                                  final JSONObject contentMap,
                                  VideoTrackingCallback adView) {

        try {
            // After videoEnd, every later batch for the ad is dropped. Events after videoEnd in
            // the same batch still run.
            if (events == null || ad == null || completedVideos.contains(ad)) {
                log.info("OM SDK tracking not called. All video events tracked");
                return;
            }

            if (!omEnabled || omidJs == null) {
                //Store for later
                pendingVideoEvents.put(ad, events);
                log.warn("OM SDK tracking not called. OM SDK not activated");
                return;
            }

            b session = sessions.get(ad);

            // The position and volume are captured at the first batch, with muted as 0 and unmuted
            // as 1. They are replayed with a null player by onViewable.
            if(session == null) {
                // No session yet: keep the player state and events to fire them later
                if(adView != null) {
                    if (pendingVideoStates.get(ad) == null)
                        pendingVideoStates.put(ad, new PendingVideoState(adView.getCurrentPosition(),
                                adView.isMuted() ? 0 : 1, new JSONArray()));
                    // Each batch waits after the ones before it.
                    for (int i = 0; i < events.length(); i++) pendingVideoStates.get(ad).getEvents().put(events.opt(i));
                }
                return;
            }

            g.h.a.a.b.d.m.a videoEvent = videoEvents.get(session);

            for (int i = 0; i < events.length(); i++) {

                float volume = 1;
                final String event = events.optString(i);

                log.debug("Om Tracker called on ad " + ad.hashCode() + " for event " + event);

                // Supported events
                switch (event) {
                    case "vvi":
                        // Video visible.
                        if (ad.getImpressionTrackerType() == 5) {
                            // Impression types 5, 7 and 6 are tied to vvi, videoStart and videoEnd
                            // respectively.
                            trackImpression(getVideoView(adView),
                                    ad,
                                    h_2.OTHER);
                        }

                        break;
                    case "videoStart":
                        float position;
                        // Start videoEvents.
                        if (adView == null && pendingVideoStates.get(ad) != null) {
                            // The replay path has no player, so the values come from the state
                            // saved when no session existed.
                            position = pendingVideoStates.get(ad).getPosition();
                            volume = pendingVideoStates.get(ad).getVolume();
                        } else {
                            position = adView.getCurrentPosition();
                            volume = adView.isMuted() ? 0 : 1;
                        }

                        videoEvent.k(position, volume);

                        if (ad.getImpressionTrackerType() == 7) {
                            trackImpression(getVideoView(adView),
                                    ad,
                                    h_2.OTHER);
                        }
                        break;
                    case "25%":
                        // Video 1 quartiles.
                        videoEvent.e();
                        break;
                    case "50%":
                        // Video 2 quartiles.
                        videoEvent.f();
                        break;
                    case "75%":
                        // Video 3 quartiles.
                        videoEvent.l();
                        break;
                    case "videoEnd":
                        // End videoEvents.
                        videoEvent.a();
                        // The ad is marked before the type-6 impression, so all later batches are
                        // ignored.
                        markVideoCompleted(ad);
                        if (ad.getImpressionTrackerType() == 6) {
                            trackImpression(getVideoView(adView), ad, h_2.OTHER);
                        }
                        break;
                    case "video_skipped":
                        // Skip videoEvents.
                        videoEvent.j();
                        break;
                    case "mute":
                        // Mute videoEvents.
                        videoEvent.m(0);
                        break;
                    case "unmute":
                        // UnMute videoEvents.
                        videoEvent.m(1);
                        break;
                    case "pause":
                        // Pause videoEvents.
                        videoEvent.g();
                        break;
                    case "resume":
                        // Resume videoEvents.
                        videoEvent.i();
                        break;
                    case "fullscreen":
                        // Fullscreen videoEvents.
                        videoEvent.h(g.h.a.a.b.d.m.b.FULLSCREEN);
                        break;
                    case "exitFullscreen":
                        // Exit fullscreen videoEvents.
                        videoEvent.h(g.h.a.a.b.d.m.b.NORMAL);
                        // The video view changes between full-screen and inline mode, so the view
                        // for the current mode is registered again.
                        registerAdView(getVideoView(adView), ad);
                        break;
                }
            }
            // The stored events have been replayed, once.
            if (adView == null) pendingVideoStates.remove(ad);
        } catch (Exception e) {
            Diagnostics.getInstance().reportException(e, "non_fatal");
        }
    }

    private void markVideoCompleted(Ad ad) {
        completedVideos.add(ad);
    }

    private long getVisibleArea(View view) {
        Rect globalVisibleBounds = new Rect();
        view.getGlobalVisibleRect(globalVisibleBounds);
        // Any failure yields 0, which makes registerView skip the view.
        try {
            return Diagnostics.getInstance().getVisiblePercent(view, globalVisibleBounds);
        } catch (Exception e) {
            return 0;
        }
    }

    // endregion ----------------------------------------------------------------------------------

    // region AdTrackerListener -------------------------------------------------------------------

    // Tracks a pixel impression
    @Override
    public void onPixelImpression(View view, Ad ad) {
        trackImpression(view, ad, h_2.ONE_PIXEL);
    }

    // Tracks an impression when on screen. If ad is video also fired any pending events
    @Override
    public void onViewable(View view, Ad ad) {
        if (view == null) {
            log.info("OM SDK tracking not called. View is not available");
            return;
        }

        // Fire tracking events
        trackImpression(view, ad, h_2.VIEWABLE);

        // Fire the pending video events
        if ((ad.getAdType() == Ad.AdType.IN_FEED_AUTO_PLAY_VIDEO
                || ad.getAdType() == Ad.AdType.IN_FEED_VIDEO)
                && pendingVideoStates.get(ad) != null) {
            // This is posted to the main thread, so the replay runs after the viewable impression
            // above has been tracked.
            fireVideoEvents(pendingVideoStates.get(ad).getEvents(), ad, null, null);
        }
    }

    // Tracks a custom impression fired by the renderer
    @Override
    public void trackCustomImpression(View view, Ad ad) {
        trackImpression(view, ad, h_2.OTHER);
    }

    // Tracks the loaded event and a begin to render impression
    @Override
    public void onAdLoaded(Ad ad) {
        // Loaded is fired before the begin-to-render impression. The impression passes no view, so
        // the session has none registered yet.
        if(ad.isAvailable()){
            trackLoaded(ad);
            trackImpression(null, ad, h_2.BEGIN_TO_RENDER);
        }
    }

    // Releases what this tracker keeps for the ad
    @Override
    public void onAdDestroyed(Ad ad) {
        videoEvents.remove(sessions.remove(ad));
        adEvents.remove(ad);
        pendingVideoEvents.remove(ad);
        pendingViews.remove(ad);
        pendingVideoStates.remove(ad);
        trackedImpressions.remove(ad);
        trackedLoads.remove(ad);
        completedVideos.removeAll(Collections.singleton(ad));
    }

    @Override
    public void onNotViewable(View view, Ad ad) {

    }

    @Override
    public void onCpc(View view, Ad ad) {

    }

    @Override
    public void onCpm(Ad ad) {

    }

    @Override
    public void onThirdPartyCpm(Ad ad) {

    }

    @Override
    public void registerAdView(View view, Ad ad) {
        b session = sessions.get(ad);

        if (session != null) {
            registerView(view, ad, session);
        } else {
            log.debug("registerAdView no called");
        }
    }

    @Override
    public void fireVideoEvents(final JSONArray events, final Ad ad,
                  final JSONObject contentMap, final VideoTrackingCallback adView) {
        // The post means events are handled after this returns, in posting order.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                trackVideoEvents(events, ad, contentMap, adView);
            }
        });
    }

    /**
     * A view is registered only when it has a positive visible area and is locally visible.
     * Otherwise nothing happens.
     */
    public void registerView(View view, Ad ad, b session) {

        // set the obstruction and register for referencing the ad
        if (view != null && getVisibleArea(view) > 0 && isVisible(view)) {
            if ((ad.getAdType() == Ad.AdType.IN_FEED_AUTO_PLAY_VIDEO
                    || ad.getAdType() == Ad.AdType.IN_FEED_VIDEO)
                    && !isFullscreen(view)) {
                // For inline video, the nearest TextureView replaces the view. Without one, the
                // original view is registered.
                if (findTextureView(view) != null) view = findTextureView(view);
                addFriendlyObstructions(view, session);
            }

            session.c(view);
        } else {
            log.debug("registerAdView called on ad " + ad.hashCode() + " but view not visible");
        }
    }
    // endregion ----------------------------------------------------------------------------------

    // region Helper classes ----------------------------------------------------------------------

    // Keeps current ad controller position and volume
    class PendingVideoState {
        /**
         * Seconds or milliseconds as returned by the player's getCurrentPosition. The volume is 0
         * when muted and 1 otherwise.
         */
        float position;
        float volume;
        JSONArray events;

        public PendingVideoState(float position, float volume, JSONArray events) {
            this.position = position;
            this.volume = volume;
            this.events = events;
        }

        public float getPosition() {
            return position;
        }

        public float getVolume() {
            return volume;
        }

        public JSONArray getEvents() {
            return events;
        }

    }
    // endregion ----------------------------------------------------------------------------------
}
