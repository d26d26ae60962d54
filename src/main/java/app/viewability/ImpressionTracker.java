/*
 * Turns ad tracking events into network requests through the shared TrackingRequester singleton.
 * The viewable, pixel, CPM and third-party CPM callbacks each read a URL or tag string from the
 * ad's JSON content or accessors, send it, and log the result under the ad's hash code. Video
 * events run on the main looper. There each action name is looked up in a tracking config, checked
 * against the ad's once, session and mute lists, and sent as a keyed first-party URL plus optional
 * third-party HTML tags. The remaining listener callbacks do nothing here.
 */
package app.viewability;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import java.util.List;

import app.ads.Ad;
import app.ads.TrackingRequester;
import app.logging.LogManager;
import app.logging.Logger;
import app.display.video.VideoTrackingCallback;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImpressionTracker implements AdTrackingListener {

	private static final Logger LOG = LogManager
			.getLogger(ImpressionTracker.class.getName());

	@Override
	public void onViewable(View adView, Ad ad) {

		// Stays empty when the ad has no content object, so the else branch logs the failure.
		String url = "";
		// Ads with content report the viewable CPM pixel. An ad whose content object exists but
		// whose hasAdContent is false reports the viewable inventory URL instead.
		if (ad.hasAdContent()) {
			url = ad.getAdContent().optString("vCPMImpressionPixelUrl");
		} else if (ad.getAdContent() != null) {
			url = ad.getAdContent().optString("viewableInventoryTrackingUrl");
		}
		if (url != null && !url.isEmpty()) {

			// Third-party trackers go out only when the content sets IsViewableImpression;
			// otherwise an empty tag string is sent with the primary URL.
			String thirdPartyTags = (ad.getAdContent().optBoolean("IsViewableImpression")) ? ad
					.getAdContent().optString("thirdPartyVcpmTrackers") : "";
			TrackingRequester.getInstance().fireTracking(thirdPartyTags, url);
			String messageAppend = (!thirdPartyTags.isEmpty()) ? " and third party tags"
					: "";
			logAd(ad, (ad.hasAdContent()) ? "Viewable Impression tracking "
					+ messageAppend + " fired." : "Viewable inventory tracking fired");

		} else {
			logAd(ad,
					"Could not fire primary impression. Tracking URL is null.");
		}

	}

	@Override
	public void onNotViewable(View view, Ad ad) { }

	@Override
	public void registerAdView(View view, Ad ad) { }

	@Override
	public void trackCustomImpression(View view, Ad ad) { }

	@Override
	public void onAdLoaded(Ad ad) { }

	@Override
	public void onAdDestroyed(Ad ad) { }

	@Override
	public void onPixelImpression(View view, Ad ad) {
		// The pixel URL is read only when hasAdContent is true; otherwise it stays empty and the
		// failure is logged.
		String url = "";

		if (ad.hasAdContent()) {
			url = ad.getPixelTrackingUrl();
		 } 
		 
		if (url != null && !url.isEmpty()) {
			String thirdPartyTags = ad.getPixelThirdPartyTags();
			TrackingRequester.getInstance().fireTracking(thirdPartyTags, url);
			logAd(ad, "Pixel tracking fired");
		} else {
			logAd(ad, "Could not fire primary impression. Tracking URL is null.");
		}

	}

	/**
	 * Prefixes messages with the ad's hash code, the same key ViewabilityTracker uses in its
	 * tracking sets.
	 */
	private void logAd(Ad ad, String message) {
		LOG.debug(ad.hashCode() + ": " + message);
	}


	@Override
	public void onCpc(View view, final Ad ad) {
		
	}

	@Override
	public void onCpm(final Ad ad) {
		// Stays null when there is no content; TextUtils.isEmpty treats null as empty, so that
		// case reaches the final log.
		String url = null;

		if (ad != null && ad.hasAdContent())
			url = ad.getAdContent().optString("cpmImpressionPixelUrl");
		else {
			logAd(ad, "Could not log inventory tracking since adContent is null");
		}

		if (!TextUtils.isEmpty(url)) {
			// TrackingRequester runs one of these two runnables when the request ends; both only
			// log.
			Runnable onSuccess = new Runnable() {
				@Override
				public void run() {
					logAd(ad,
							"CPM impression tracking fired.");
				}
			};

			Runnable onError = new Runnable() {
				@Override
				public void run() {
					logAd(ad,
							"Could not perform CPM tracking. Please contact sdksupport@vendor.example");
				}
			};

			TrackingRequester.getInstance().request(url, onSuccess, onError);

		} else {
			logAd(ad, "Could not find URL to perform CPM/ inventory tracking.");
		}
	}

	@Override
	public void onThirdPartyCpm(Ad ad) {
		// Runs apart from the primary CPM request and sends nothing when the trackers string is
		// missing or empty.
		if (ad.getAdContent() != null) {
			String thirdPartyTags = ad.getAdContent().optString("thirdPartyCpmTrackers");
			if (!TextUtils.isEmpty(thirdPartyTags)) {
				logAd(ad, "Third party tags for CPM impression will be fired.");
				TrackingRequester.getInstance().fireThirdPartyTags(thirdPartyTags);
			}
		}
	}

	@Override
	public void fireVideoEvents(final JSONArray names, final Ad ad,
			final JSONObject trackingConfig, final VideoTrackingCallback callback) {
		// Posts the work to the main thread, so this returns before any request is sent, and the
		// ad's tracked-action lists are only changed on that thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
				// Without a tracking map there is nothing to fire.
				if (names != null && trackingConfig != null) {

					for (int i = 0; i < names.length(); ++i) {
						String name = names.optString(i);

						JSONObject trackingObj = trackingConfig
								.optJSONObject(name);
						
						if (trackingObj != null) { // action has tracking info
													
							LOG.debug("Tracking " + name);
							
							JSONArray firstArray = trackingObj
									.optJSONArray("first");

							String thirdPartyHTMLUrls = trackingObj
									.optString("third");
							String queryString = trackingObj.optString("qs");
							// A missing freq reads as 0. With 1 the name joins the once list and
							// with 2 the session list. With 0, only "mute" or "unmute" joins the
							// mute list. Any other value records nothing, so that action fires
							// each time it is named.
							int freq = trackingObj.optInt("freq");
							boolean shouldFire = true;
							List<String> donePool = null;
							// A name found in any of the three lists is skipped whatever its freq
							// now is. For example, "mute" with freq 0 fires once, joins the mute
							// list, and is skipped the next time.
							if (ad.getOnceTrackedActions().contains(name)
									|| ad.getSessionTrackedActions().contains(name) || ad.getMuteTrackedActions().contains(name)) {
								shouldFire = false;
							} else {
								switch (freq) {
								case 1:
										donePool = ad.getOnceTrackedActions();
										donePool.add(name);
									break;
								case 2:
										donePool = ad.getSessionTrackedActions();
										donePool.add(name);

									break;

								case 0:
									if (name.equalsIgnoreCase("mute") || name.equalsIgnoreCase("unmute")) {
										donePool = ad.getMuteTrackedActions();
										donePool.add(name);
									}
									break;
								}

							}

							if (shouldFire) { // add to done list and do the work

								// An action without first-party keys sends no first-party request.
								if (ad.getVideoTrackingBaseUrl() != null && firstArray != null) {
									// Joins the first-party keys with commas. For first [3,7,12],
									// base B and qs Q, the URL is B + "3,7,12" + Q. A non-numeric
									// entry reads as 0.
									String keys = "";
									for (int u = 0; u < firstArray.length(); ++u) {
										int val = firstArray.optInt(u);
										if (keys.length() > 0) {
											keys += "," + val;
										} else {
											keys += val;
										}
									}

									String url = ad.getVideoTrackingBaseUrl() + keys + queryString;
									LOG.debug("fireVideoTrackingWithKeys: " + url);
									Runnable onFailure = new Runnable() {
										
										@Override
										public void run() {
											LOG.error("Failed to complete tracking request. Please contact sdksupport@vendor.example.");
										}
									};
									// No success callback is passed; only a failure is logged.
									TrackingRequester.getInstance().request(url, null, onFailure);
								} else if (ad.getVideoTrackingBaseUrl() == null) {
									LOG.error("Video tracking failed. Could not find base tracking url. Please contact sdksupport@vendor.example.");
								}
								

								// Third-party HTML tags are sent even when the base URL is null;
								// the base is passed as it stands.
								if (thirdPartyHTMLUrls != null
										&& !thirdPartyHTMLUrls.isEmpty()) {

									String baseURL = ad
											.getVideoTrackingBaseUrl();
									LOG.debug("baseURL: "
											+ baseURL
											+ " htmlThirdParty: "
											+ thirdPartyHTMLUrls);
									TrackingRequester.getInstance().fireThirdPartyHtml(baseURL, thirdPartyHTMLUrls);
								}
							}
						}
					}
				}
			}
		});
	}
}
