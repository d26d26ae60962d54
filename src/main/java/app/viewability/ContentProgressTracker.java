package app.viewability;

import android.annotation.SuppressLint;
import android.view.View;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.ads.Ad;
import app.ads.ParamsManager;
import app.ads.TrackingRequester;
import app.display.video.VideoTrackingCallback;
import app.logging.LogManager;
import app.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This holds per-ad time-on-content state, position and progress maps built from the ad's tracking
 * data.
 */
public class ContentProgressTracker {

    private final static Logger log = LogManager.getLogger(ContentProgressTracker.class.getName());
    private JSONObject mapData;
    private Ad ad;
    private VideoTrackingCallback adView;
    // Position of the player in seconds
    public float lastPosition;
    // Time the video has been playing in seconds. Used to compute cumulative time
    private float timeOnContentTotal;
    //SDK params
    private String sdkParams = ParamsManager.getInstance().getSdkParams();

    /**
     * These maps are keyed by playback time in milliseconds and stay null until
     * parseProgressEvents runs.
     */
    private Map<Integer, JSONArray> percentileEvents;
    private Map<Integer, JSONArray> continuousEvents;
    private Map<Integer, JSONArray> cumulativeEvents;

    /**
     * The VideoMode used for counting time on content
     **/
    public enum TimeOnContentMode {
        /**
         * Total time on content
         */
        NtvTimeOnContentValueTotal(0),
        /**
         * Increments of time on content
         */
        NtvTimeOnContentValueIncrement(1);

        TimeOnContentMode(int value) {}
    }

    public ContentProgressTracker(Ad ad, VideoTrackingCallback adView) {
        this.ad = ad;
        this.adView = adView;
        // This is null when the tracking data has no "map" object. It is passed through as is to
        // listeners.
        mapData = ad.getTrackingData().optJSONObject("map");
    }

    private JSONObject optChildObject(JSONObject jsonObject, String key) {
        return jsonObject.optJSONObject(key);
    }

    public void registerView(View view, Ad ad) {
        if (view == null) return;
        try {
            // An exception in any listener stops the remaining listeners and is swallowed.
            for (AdTrackingListener l : TrackerRegistry.getInstance().getListeners()) {
                l.registerAdView(view, ad);
            }
        } catch (Exception ignored) {}
    }

    // Fire ntv_tov/ntv_tovt tracking
    public void fireTimeOnContent(float currentPosition, TimeOnContentMode mode) {
        //check if it's off if set to zero
        if (ad.getTimeOnContentInterval() == 0) return;

        // If the position is valid and greater than 0.1, fire tracking for the positive position difference
        if (!Float.isNaN(currentPosition) && currentPosition > 0.1) {
            // lastPosition moves even when diff is not positive. A backward seek rebases without
            // firing, and time is then counted from the new position.
            float diff = currentPosition - lastPosition;
            lastPosition = currentPosition;

            if (diff > 0) {
                // The total accumulates fractions while each request sends a truncated diff. Two
                // diffs of 5.5 send ntv_v=5 twice, yet the total reaches ntv_tv=11.
                timeOnContentTotal += diff;
                StringBuilder url = new StringBuilder(ad.getTimeOnContentUrl());
                // Append sdk params
                if (sdkParams != null) {
                    url.append(sdkParams);
                }
                // The diff is cast to int, so any diff under 1 second sends ntv_v=0 but still adds
                // to the total.
                url.append("&ntv_v=").append((int) diff);
                //Append a cumulative time on content timer if TimeOnContentMode is NtvTimeOnContentValueTotal
                if (mode == TimeOnContentMode.NtvTimeOnContentValueTotal) {
                    url.append("&ntv_tv=").append((int) timeOnContentTotal);
                }
                TrackingRequester.getInstance().request(url.toString(), null, new Runnable() {

                    @Override
                    public void run() {
                        log.error("Failed to complete tracking request. Please contact sdksupport@adpartner.example. Error - " + sdkParams);
                    }
                });
                log.debug("fireTimeOnContentTracking " + url);
            }
        }
    }

    // Check if there are registered events for key and fires them
    public void fireContentEvent(String key) {
        // The path is events.content.<key>. Any missing level fires nothing.
        JSONObject eventsObj = optChildObject(ad.getTrackingData(), "events");
        if (eventsObj == null) {
            return;
        }

        JSONObject contentEvents = eventsObj.optJSONObject("content");
        if (contentEvents == null) {
            return;
        }

        JSONArray events = contentEvents.optJSONArray(key);
        if (events != null) {
            fireVideoEvents(events);
        }
    }

    // Helper method for firing video events
    public void fireVideoEvents(final JSONArray events) {
        // Listeners after a throwing one are skipped for this batch.
        try {
            for (AdTrackingListener l : TrackerRegistry.getInstance().getListeners()) {
                l.fireVideoEvents(events, ad, mapData, adView);
            }
        } catch (Exception e) {
            log.exception(" failed to fireVideoTrackingWithKeys: " + e.getMessage(), e);
        }
    }

    public Map<Integer, JSONArray> getContinuousEvents() {
        return continuousEvents;
    }

    public Map<Integer, JSONArray> getCumulativeEvents() {
        return cumulativeEvents;
    }

    public Map<Integer, JSONArray> getPercentileEvents() {
        return percentileEvents;
    }

    /**
     * Each call replaces all three maps. Only the "content" entry of "progress" is read.
     */
    @SuppressLint("UseSparseArrays")
    public void parseProgressEvents(int durationMs) {
        percentileEvents = new HashMap<>();
        continuousEvents = new HashMap<>();
        cumulativeEvents = new HashMap<>();

        JSONObject progressEvents = ad.getTrackingData().optJSONObject("progress");
        if (progressEvents == null) {
            return;
        }

        Iterator<String> iterator = progressEvents.keys();
        while (iterator.hasNext()) {
            String event = iterator.next();

            // A non-object entry is logged and skipped, even when its key is not "content".
            JSONObject eventObj = progressEvents.optJSONObject(event);
            if (eventObj == null) {
                log.error("Error - Invalid tracking data");
                continue;
            }

            if (event.equals("content")) {

                JSONObject percentileEventsObj = eventObj.optJSONObject("percentile");
                // Check if it contains percentile events
                if (percentileEventsObj != null) {
                    // The time is cast to int after scaling, so "33.3" with durationMs 30000 gives
                    // 9990. For example, "50.0" with durationMs 30000 gives 50 * 30000 / 100 = 15000.
                    int perTime;
                    Iterator<String> percIterator = percentileEventsObj.keys();

                    // Map percentile events by video percentile position in milliseconds
                    while (percIterator.hasNext()) {
                        // Event here is the percentage of the video. Eg: 25.0 , 50.0, 75.0
                        String perEvent = percIterator.next();

                        // Creates a mili-seconds int of the mapping percentile from perEvent
                        perTime = (int) (Float.parseFloat(perEvent) * durationMs / 100);

                        // Note: This will overwrite percentile with same value (not likely but just in case)
                        percentileEvents.put(perTime, percentileEventsObj.optJSONArray(perEvent));
                    }
                }

                JSONObject positionEventsObj = eventObj.optJSONObject("position");
                // Check if it contains position events
                if (positionEventsObj != null) {
                    // Position events go into the percentile map, so a position key equal to a
                    // percentile time replaces it. For example, "10" becomes 10000.
                    int posTime;
                    Iterator<String> posIterator = positionEventsObj.keys();

                    // Map position events by video position in milliseconds
                    while (posIterator.hasNext()) {
                        // Event here is the position of the video in seconds
                        String posEvent = posIterator.next();

                        // Converts posEvent seconds to milliseconds
                        posTime = Integer.valueOf(posEvent) * 1000;

                        // Note: This will overwrite percentile with same value (not likely but just in case)
                        percentileEvents.put(posTime, positionEventsObj.optJSONArray(posEvent));
                    }
                }

                JSONObject continuousEventsObj = eventObj.optJSONObject("continuous");
                if (continuousEventsObj != null) {
                    int conTime;
                    Iterator<String> conIterator = continuousEventsObj.keys();

                    // Map continuous events by video position in milliseconds
                    while (conIterator.hasNext()) {
                        // Event here is the position of the video. Eg: 0, 30, 60, 120, etc. (in seconds)
                        String conEvent = conIterator.next();

                        // Converts conEvent seconds to milliseconds
                        conTime = Integer.valueOf(conEvent) * 1000;

                        // A non-integer key such as "30.5" makes Integer.valueOf throw. That stops
                        // parsing and leaves the maps partly filled.
                        continuousEvents.put(conTime, continuousEventsObj.optJSONArray(conEvent));
                    }
                }

                JSONObject cumulativeEventsObj = eventObj.optJSONObject("cumulative");
                if (cumulativeEventsObj != null) {
                    int cumTime;
                    Iterator<String> cumIterator = cumulativeEventsObj.keys();

                    // Map cumulative events by video position in milliseconds
                    while (cumIterator.hasNext()) {
                        // Event here is the position of the video. Eg: 0, 30, 60, 120, etc. (in seconds)
                        String cumEvent = cumIterator.next();

                        // Converts cumEvent seconds to milliseconds
                        cumTime = Integer.valueOf(cumEvent) * 1000;

                        cumulativeEvents.put(cumTime, cumulativeEventsObj.optJSONArray(cumEvent));
                    }
                }
            }
        }
    }

    /**
     * NaN resets the position to 0, so the next valid position counts from the start.
     */
    public void setLastPosition(float lastPosition) {
        this.lastPosition = Float.isNaN(lastPosition) ? 0f : lastPosition;
    }

    /**
     * This lets the caller restore or reset the cumulative total reported as ntv_tv.
     */
    public void setTimeOnContentTotal(float timeOnContentTotal) {
        this.timeOnContentTotal = timeOnContentTotal;
    }
}
