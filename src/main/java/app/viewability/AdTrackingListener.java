/*
 * Every method names the ad it concerns, and most the view too, so one listener can follow many
 * ads at once. TrackerRegistry holds the fixed set of listeners that receive these calls.
 */
package app.viewability;

import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

import app.ads.Ad;
import app.display.video.VideoTrackingCallback;

/**
 * Receives an ad's tracking events from the trackers, through TrackerRegistry.
 */
public interface AdTrackingListener {
    void onViewable(View view, Ad ad);

    void onNotViewable(View view, Ad ad);

    void onPixelImpression(View view, Ad ad);

    void onCpc(View view, Ad ad);

    void onCpm(Ad ad);

    void onThirdPartyCpm(Ad ad);

    void fireVideoEvents(JSONArray events, Ad ad, JSONObject trackingMap, VideoTrackingCallback callback);

    void registerAdView(View view, Ad ad);

    void trackCustomImpression(View view, Ad ad);

    void onAdLoaded(Ad ad);

    void onAdDestroyed(Ad ad);
}
