/*
 * Copies the ad server's JSON into final fields once, in the constructor, and exposes them through
 * getters; nothing re-reads the JSON later. The three tracked-action lists are the only mutable
 * state. Their getters return the live lists, so whatever adds to them changes this ad for every
 * later reader. Two Ad objects built from the same JSON therefore keep separate tracked-action
 * lists.
 */
package app.ads;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One ad, read from the ad server's JSON. Equality is identity: the trackers key their state by the
 * ad object.
 */
public class Ad {

    public enum ScaleMode {ASPECT_FIT, ASPECT_FILL}

    public enum AdType {DISPLAY, IN_FEED_VIDEO, IN_FEED_AUTO_PLAY_VIDEO}

    private final String url;
    private final String title;
    private final String sponsorName;
    private final String publisherIconUrl;
    private final String posterImageUrl;
    private final String intro;
    private final Date date;
    private final String streamLink;
    private final JSONObject streamOptions;
    private final JSONObject trackingData;
    private final int timeOnContentInterval;
    private final String timeOnContentUrl;
    private final JSONArray verificationScripts;
    private final AdType adType;
    private final int impressionTrackerType;
    private final boolean available;
    private final JSONObject adContent;
    private final String pixelTrackingUrl;
    private final String pixelThirdPartyTags;
    private final String videoTrackingBaseUrl;

    // Video actions already tracked for this ad, by the frequency rule of each action.
    private final List<String> onceTrackedActions = new ArrayList<>();
    /**
     * Same rule as the list above: one list per frequency rule, filled by the trackers and never
     * cleared here.
     */
    private final List<String> sessionTrackedActions = new ArrayList<>();
    private final List<String> muteTrackedActions = new ArrayList<>();

    /**
     * Missing strings read as null; a missing date, as no date.
     *
     * @param json the ad, with "date" in milliseconds since the epoch and "adType" one of AdType's names
     */
    public Ad(JSONObject json) {
        // optString with a null fallback gives null for a missing key, while a present number
        // comes back as its text, for example 7 becomes "7".
        url = json.optString("url", null);
        title = json.optString("title", null);
        sponsorName = json.optString("sponsorName", null);
        publisherIconUrl = json.optString("publisherIconUrl", null);
        posterImageUrl = json.optString("posterImageUrl", null);
        intro = json.optString("intro", null);
        // has is checked first because optLong returns 0 for a missing key, which would read as
        // the epoch instead of no date.
        date = json.has("date") ? new Date(json.optLong("date")) : null;
        streamLink = json.optString("streamLink", null);
        streamOptions = json.optJSONObject("streamOptions");
        JSONObject tracking = json.optJSONObject("trackingData");
        // An absent or non-object trackingData becomes an empty object, so getTrackingData never
        // returns null.
        trackingData = tracking != null ? tracking : new JSONObject();
        // optInt gives 0 when the key is missing or not numeric; the same holds for
        // impressionTrackerType below.
        timeOnContentInterval = json.optInt("timeOnContentInterval");
        timeOnContentUrl = json.optString("timeOnContentUrl", null);
        verificationScripts = json.optJSONArray("verificationScripts");
        // A missing adType falls back to DISPLAY. A name that is not exactly one of AdType's
        // constants, case included, makes valueOf throw IllegalArgumentException, so the
        // constructor fails.
        adType = AdType.valueOf(json.optString("adType", AdType.DISPLAY.name()));
        impressionTrackerType = json.optInt("impressionTrackerType");
        // Ads count as available unless the JSON sets false.
        available = json.optBoolean("available", true);
        // May be null; hasAdContent tells an absent object apart from a present, non-empty one.
        adContent = json.optJSONObject("adContent");
        pixelTrackingUrl = json.optString("pixelTrackingUrl", null);
        pixelThirdPartyTags = json.optString("pixelThirdPartyTags", null);
        videoTrackingBaseUrl = json.optString("videoTrackingBaseUrl", null);
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getSponsorName() {
        return sponsorName;
    }

    public String getPublisherIconUrl() {
        return publisherIconUrl;
    }

    public String getPosterImageUrl() {
        return posterImageUrl;
    }

    public String getIntro() {
        return intro;
    }

    public Date getDate() {
        return date;
    }

    public String getStreamLink() {
        return streamLink;
    }

    public JSONObject getStreamOptions() {
        return streamOptions;
    }

    public JSONObject getTrackingData() {
        return trackingData;
    }

    public int getTimeOnContentInterval() {
        return timeOnContentInterval;
    }

    public String getTimeOnContentUrl() {
        return timeOnContentUrl;
    }

    public JSONArray getVerificationScripts() {
        return verificationScripts;
    }

    public AdType getAdType() {
        return adType;
    }

    public int getImpressionTrackerType() {
        return impressionTrackerType;
    }

    public boolean isAvailable() {
        return available;
    }

    public JSONObject getAdContent() {
        return adContent;
    }

    /**
     * False both when adContent is absent and when it is {}, whose length is 0.
     */
    public boolean hasAdContent() {
        return adContent != null && adContent.length() > 0;
    }

    public String getPixelTrackingUrl() {
        return pixelTrackingUrl;
    }

    public String getPixelThirdPartyTags() {
        return pixelThirdPartyTags;
    }

    public String getVideoTrackingBaseUrl() {
        return videoTrackingBaseUrl;
    }

    /**
     * Returns the live list, not a copy, so adds by callers stay on this ad.
     */
    public List<String> getOnceTrackedActions() {
        return onceTrackedActions;
    }

    public List<String> getSessionTrackedActions() {
        return sessionTrackedActions;
    }

    public List<String> getMuteTrackedActions() {
        return muteTrackedActions;
    }
}
