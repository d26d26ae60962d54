/*
 * Decides when ads inside one container become viewable and sends impression callbacks to the
 * listeners in TrackerRegistry. startMultiAdTracking registers list or recycler rows by position,
 * and startPixelTracking registers a single view. Both send the CPM callbacks, store a TrackedAd
 * keyed by the ad's hash code, and measure it at once. Layout, focus and scroll-stop events cancel
 * the timers and measure every tracked ad again. An ad whose visible percent reaches config's
 * viewableRatio gets a ViewableTimer of viewableDelay ms, and the timer's finish fires the primary
 * impression. Sets of hash codes stop repeated CPM, primary and pixel firing, and no measuring
 * happens until setConfig has run.
 */
package app.viewability;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalFocusChangeListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.AdapterView;

import androidx.recyclerview.widget.RecyclerView;

import app.ads.DeviceState;
import app.ads.Diagnostics;
import app.ads.Ad;
import app.logging.LogManager;
import app.logging.Logger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

import org.json.JSONObject;

public class ViewabilityTracker {

   private static final Logger LOG = LogManager.getLogger(ViewabilityTracker.class.getName());



   /**
    * Position is only used when the container is an AdapterView or a RecyclerView; otherwise the
    * stored view is measured.
    */
   private interface Trackable {
        void setTimer(ViewableTimer timer);
        ViewableTimer getTimer();
        Integer getPosition();
        Ad getAd();
        View getView();
    }

        private class TrackedAd implements Trackable {

            View view;
            Ad ad;
            ViewableTimer timer;
            int position;

            /**
             * Used for single-view pixel tracking, so position stays at its default of 0.
             */
            TrackedAd(View view, Ad ad) {
                this.view = view;
                this.ad = ad;
                scheduleTimer();
            }

            public TrackedAd(View view, Ad ad, int position) {
                this.view = view;
                this.ad = ad;
                this.position = position;
                scheduleTimer();
            }

            /**
             * A timer is created here only if setConfig ran before this ad was tracked; otherwise
             * handleViewableDelay creates it. A missing viewableDelay means 1000 ms.
             */
            private void scheduleTimer() {
                if (config == null)
                    return;
                int delay = config.optInt("viewableDelay", 1000);
                scheduleViewableTimer(this, delay);
            }

            @Override
            public void setTimer(ViewableTimer timer) {
              this.timer = timer;
            }

            @Override
            public ViewableTimer getTimer() {
                return timer;
            }

            @Override
            public Integer getPosition() {
                return position;
        }
            @Override
            public Ad getAd() {
                return ad;
            }

            @Override
            public View getView() {
                return view;
            }


    }

    /**
     * Keyed by ad.hashCode(); an entry is removed once its primary impression fires, so later
     * re-checks skip it.
     */
    private ConcurrentHashMap<Integer, Trackable> trackedAds = new ConcurrentHashMap<>();

    private ViewGroup container;

    /**
     * Hash codes of ads whose CPM and third-party CPM callbacks have already run.
     */
    private ConcurrentSkipListSet<Integer> startedAdIds = new ConcurrentSkipListSet<>();

    /**
     * Hash codes of ads whose primary impression has fired; checked before measuring and before
     * tracking starts.
     */
    private ConcurrentSkipListSet<Integer> primaryFiredIds = new ConcurrentSkipListSet<>();
    private ConcurrentSkipListSet<Integer> pixelFiredIds = new ConcurrentSkipListSet<>();
    /**
     * Main-looper handler that runs the scroll polling.
     */
    private Handler handler;
    /**
     * Null until setConfig runs; while null, calculateVisibleRect returns and no timer is made.
     */
    private JSONObject config;


    /**
     * Registers four listeners on the container. setOnTouchListener replaces any touch listener
     * already on it, and the view must be non-null because its class is logged first.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public ViewabilityTracker(ViewGroup view) {
        LOG.debug("Tracker using container " + view.getClass().getName() + "with hash " + view.hashCode());
        container = view;
       handler = new Handler(Looper.getMainLooper());

        view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        view.getViewTreeObserver().addOnGlobalFocusChangeListener(focusChangeListener);
        view.setOnFocusChangeListener(focusListener);
        view.setOnTouchListener(touchListener);
    }


        /**
         * Records the current scroll Y and checks again after scrollDelay (100 ms). Polling goes
         * on until two reads in a row match.
         */
        private void startScrollPolling() {
        lastScrollY = container.getScrollY();
        handler.postDelayed(scrollChecker, scrollDelay);
    }

    private void handleViewableDelay(Trackable trackedAd) {
        if (config == null)
            return;

        // A delay of 0 skips the timer and fires at once. A missing key means 1000 ms, as in
        // scheduleTimer. An ad tracked before setConfig gets its timer here.
        int delay = config.optInt("viewableDelay", 1000);
        // The timer must exist before firing, because firePrimaryImpression returns when there is
        // none. scheduleViewableTimer keeps any existing timer.
        scheduleViewableTimer(trackedAd, delay);
        if (delay == 0) {
            firePrimaryImpression(trackedAd);
        } else {
            // Every full re-check cancels all timers before this runs, so the timer is started
            // anew after each layout, focus or scroll-stop event while the ad still meets the
            // ratio.
            trackedAd.getTimer().start();
        }
    }

    /**
     * An exception from any listener ends the loop, so the listeners after it are not called for
     * this ad; the exception is reported as non-fatal and logged.
     */
    private void notifyPixelViewability(Trackable trackedAd) {
        try {
            for (AdTrackingListener listener : TrackerRegistry.getInstance().getListeners()) {
                listener.onPixelImpression(getAdView(trackedAd), trackedAd.getAd());
            }
        } catch (Exception e) {
            Diagnostics.getInstance().reportException(e, "non_fatal");
                LOG.exception(trackedAd.getAd().hashCode() + " failed to trackPixelViewability: " + e.getMessage(), e);
        }
    }

    private void notifyViewability(Trackable trackedAd) {

        try {
            for (AdTrackingListener listener : TrackerRegistry.getInstance().getListeners()) {
                listener.onViewable(getAdView(trackedAd), trackedAd.getAd());
            }
        } catch (Exception e) {
            Diagnostics.getInstance().reportException(e, "non_fatal");
			LOG.exception(trackedAd.getAd().hashCode() + " failed to trackViewability: " + e.getMessage(), e);
        }

    }

    /**
     * The hash code is added before the listeners run, so later checks of an ad with content
     * return early. An ad with a content object but no hasAdContent is not recorded.
     */
    private void verifyAndFirePixel(Trackable trackedAd) {
        try {
            Ad ad = trackedAd.getAd();
            if (ad == null || ad.getAdContent() == null) {
                 logAd(ad, "Could not fire Pixel Viewablility. Ad is null.");
                return;
            }

            if (ad.hasAdContent()) {
                if (pixelFiredIds.contains(ad.hashCode())) {
                    return;
                } else {
                    pixelFiredIds.add(ad.hashCode());
                }
            }

            notifyPixelViewability(trackedAd);

        } catch (Exception e) {
            Diagnostics.getInstance().reportException(e, "non_fatal");
			LOG.exception(trackedAd.getAd().hashCode() + " verifyAndFirePixelInViewTracking: " + e.getMessage(), e);
        }

    }

    private void logAd(Ad ad, String message) {
        LOG.debug(ad.hashCode() + ": " + message);
    }


    /**
     * Does nothing if a timer already exists, so a cancelled timer is reused rather than replaced.
     * The log uses integer division: a delay of 1500 shows as "1 seconds".
     */
    private void scheduleViewableTimer(final Trackable trackedAd, final int delay) {


        if (trackedAd.getTimer() != null) {
            return;
        }
        logAd(trackedAd.getAd(), "Timer created with delay: " + delay/1000 + " seconds.");

       trackedAd.setTimer(new ViewableTimer(delay, delay) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // Goes through firePrimaryImpression, whose isFinished check keeps this from
                // firing twice.
                firePrimaryImpression(trackedAd);
            }
        });
    }



    /**
     * Only cancels; each timer stays attached to its ad for handleViewableDelay to start again.
     */
    private void cancelTimers() {
        for (Trackable trackable: trackedAds.values()) {
            if (trackable.getTimer() != null) {
                trackable.getTimer().cancel();
            }
        }
    }

    private void checkAllViewability() {
        for (Trackable trackedAd: trackedAds.values()) {
            calculateVisibleRect(trackedAd);
        }
    }

    /**
     * Picks the child view by container type and measures it. For an AdapterView, position 12 with
     * first visible position 9 gives child index 3. A missing child, meaning the row is off
     * screen, returns before the pixel check. A missing viewableRatio reads as 0, so any measured
     * percent passes.
     */
    private void calculateVisibleRect(Trackable trackedAd) {
        if (trackedAd != null && primaryFiredIds.contains(trackedAd.getAd().hashCode())) {
            logAd(trackedAd.getAd(), "calculateVisibleRect: Impression Tracking for Ad has already been tracked. Aborting.");
            return;
        }
        if (config == null || trackedAd == null) { return; }

        int ratio = config.optInt("viewableRatio");
        if (container instanceof AdapterView) {
            int first = ((AdapterView) container).getFirstVisiblePosition();
            int index = trackedAd.getPosition() - first;

            View childView = container.getChildAt(index);
            if (childView == null) {
                return;
            }
            Rect childRect = new Rect();
            childView.getLocalVisibleRect(childRect);

            if (!isViewVisible(childView)) {
                return;
            }
            // For example, ratio 50 and a measured 62 percent starts the viewable delay, while 40
            // percent does not.
            long visibleArea = getViewableArea(childView, childRect);
            if (visibleArea >= ratio) {
                handleViewableDelay(trackedAd);
            }

        } else if (container instanceof RecyclerView) {
            // Looks up the row by adapter position through the layout manager and measures its
            // global visible rect, where the other branches use the local rect.
            View childView = ((RecyclerView) container).getLayoutManager().findViewByPosition(trackedAd.getPosition());
            if (childView == null) {
                return;
            }

            Rect globalRect = new Rect();
            childView.getGlobalVisibleRect(globalRect);

            if (!isViewVisible(childView)) {
                return;
            }

            long visibleArea = getViewableArea(childView, globalRect);
            if (visibleArea >= ratio) {
                handleViewableDelay(trackedAd);
            }
        } else {
            View view = trackedAd.getView();
            if (view == null)
                return;
            Rect localRect = new Rect();

            view.getLocalVisibleRect(localRect);

            if (!isViewVisible(view)) {
                return;
            }

            long visibleArea = getViewableArea(view, localRect);
            if (visibleArea >= ratio) {
                handleViewableDelay(trackedAd);
            }

        }

        // Reached only when the view passed the visibility checks, whether or not it met the
        // ratio.
        verifyAndFirePixel(trackedAd);
    }

    /**
     * A failure inside Diagnostics yields 0, which stays below any positive ratio.
     */
    private long getViewableArea(View view, Rect globalRect) {
        long visibleArea = 0;
        try {
            visibleArea = Diagnostics.getInstance().getVisiblePercent(view, globalRect);

        } catch (Exception e) {
            Diagnostics.getInstance().reportException(e, "non_fatal");
        }

        return visibleArea;
    }

    private ConcurrentSkipListSet<Integer> visibleViews = new ConcurrentSkipListSet<>();
    /**
     * On finger lift over a visible container, starts scroll polling. Returning false leaves the
     * event unconsumed.
     */
    OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) { // fingers have lifted off the view.
                if (isViewVisible(container)) { // container is on screen
                    startScrollPolling();
                }
            }
            return false;
        }
    };


    /**
     * The global layout, global focus and focus listeners all do the same full re-check while the
     * container is visible.
     */
    OnGlobalLayoutListener layoutListener = new OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (isViewVisible(container)) {
                cancelTimers();
                checkAllViewability();
            }
        }
    };

    OnGlobalFocusChangeListener focusChangeListener = new OnGlobalFocusChangeListener() {
        @Override
        public void onGlobalFocusChanged(View oldFocus, View newFocus) {
            if (isViewVisible(container)) {
                cancelTimers();
                checkAllViewability();
            }
        }
    };

    OnFocusChangeListener focusListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (isViewVisible(container)) {
                cancelTimers();
                checkAllViewability();
            }
        }
    };

    /**
     * getLocalVisibleRect returns false when the view is fully clipped, so a view must be VISIBLE,
     * partly on screen and shown with its ancestors.
     */
    private boolean isViewVisible(View view) {
        Rect visible = new Rect();

        return view != null && view.getVisibility() == View.VISIBLE && view.getLocalVisibleRect(visible) && view.isShown();
    }


    /**
     * CPM listeners are skipped while offline, but third-party CPM still runs and the ad is marked
     * started either way. An ad started offline does not get its CPM callback later.
     */
    private void notifyAdStarted(Ad ad) {
        if (!startedAdIds.contains(ad.hashCode())) {
            if (!DeviceState.getInstance().isOffline()) {
                for (AdTrackingListener listener : TrackerRegistry.getInstance().getListeners()) {
                    listener.onCpm(ad);
                }
            }

            for (AdTrackingListener listener : TrackerRegistry.getInstance().getListeners()) {
                listener.onThirdPartyCpm(ad);
            }

            startedAdIds.add(ad.hashCode());
        }
    }

    /**
     * The timer is marked finished before the other checks, so the timer finish and the zero-delay
     * path can fire at most once per timer. Removing the ad from trackedAds ends its re-checks,
     * and updateAdView casts the stored view to ViewGroup.
     */
    private void firePrimaryImpression(Trackable trackable) {
        try {
            if (trackable.getTimer() == null || trackable.getTimer().isFinished())
                return;

            trackable.getTimer().markFinished();
            Ad ad = trackable.getAd();
            if (ad == null || ad.getAdContent() == null) {
                 logAd(ad, "Could not fire primary impression. Ad is null.");
                return;
            }

            if (ad.hasAdContent()) {
                if (primaryFiredIds.contains(ad.hashCode())) {
                    return;
                } else {
                    primaryFiredIds.add(ad.hashCode());
                    trackedAds.remove(ad.hashCode());
                }

                notifyViewability(trackable);

                Diagnostics.getInstance().updateAdView((ViewGroup) trackable.getView(), false);
            }


        } catch (Exception e) {
            Diagnostics.getInstance().reportException(e, "non_fatal");
			LOG.exception(trackable.getAd().hashCode() + " firePrimaryImpressionTracking: " + e.getMessage(), e);
        }

    }

    // Polls the container's scroll position until it stops changing.
    Runnable scrollChecker = new Runnable() {
        @Override
        public void run() {
            int newPosition = container.getScrollY();
            // Example: last 400 and new 400 means the scroll has stopped. Last 400 and new 520
            // stores 520 and polls again after 100 ms.
            if ((lastScrollY - newPosition) == 0) {
                onScrollStopped();
            } else {
                lastScrollY = container.getScrollY();
                handler.postDelayed(scrollChecker, scrollDelay);
            }
        }
    };

    /**
     * Same re-check as the layout and focus listeners, wrapped so a failure is reported as
     * non-fatal rather than thrown on the main thread.
     */
    private void onScrollStopped() {
        try {
            cancelTimers();
            checkAllViewability();
        } catch (Exception e) {
            Diagnostics.getInstance().reportException(e, "non_fatal");
        }
    }

    /**
     * Shared between startScrollPolling and scrollChecker; scrollDelay is the poll gap in ms.
     */
    private int lastScrollY = 0;
    private int scrollDelay = 100;

    /**
     * Chooses the view the same way calculateVisibleRect does, so listeners receive the row view
     * currently on screen for list and recycler containers.
     */
    private View getAdView(Trackable trackable) {
        View view;

        if (container instanceof AdapterView) {
            int first = ((AdapterView) container).getFirstVisiblePosition();
            int index = trackable.getPosition() - first;
            view = container.getChildAt(index);
        } else if (container instanceof RecyclerView) {
            view = ((RecyclerView) container).getLayoutManager().findViewByPosition(trackable.getPosition());
        } else {
            view = trackable.getView();
        }
        return view;

    }

    /**
     * Forwards to every listener each time it is called; no set of hash codes limits it.
     */
    public void trackCpc(View impressionView, Ad ad) {
        try {
            for (AdTrackingListener listener : TrackerRegistry.getInstance().getListeners()) {
                listener.onCpc(impressionView, ad);
            }
        } catch (Exception e) {
            Diagnostics.getInstance().reportException(e, "non_fatal");
			LOG.exception(" failed to trackCPC: " + e.getMessage(), e);
        }
    }

    public ViewGroup getContainer() {
        return container;
    }

    /**
     * Only stores the config. Ads tracked earlier get their timer at the next re-check, through
     * handleViewableDelay.
     */
    public void setConfig(JSONObject config) {
        this.config = config;
    }


    /**
     * Rejects ads already fired, already tracked or without content. CPM callbacks run before the
     * ad is stored and measured.
     */
    public void startMultiAdTracking(final View impressionView, final Ad ad, int position) {
        if (ad == null) {
            return;
        }
        try {

            if (primaryFiredIds.contains(ad.hashCode()) || trackedAds.containsKey(ad.hashCode())) {
                 logAd(ad, "Ad has already been tracked. Aborting start." );
                return;
            } else if (!ad.hasAdContent()) {
                 logAd(ad, "No tracking, Ad Content un available" );
                return;
            } else {
                 logAd(ad, "Started tracking new ad title: " + ad.getTitle());
            }

            notifyAdStarted(ad);

            TrackedAd trackedAd = new TrackedAd(impressionView, ad, position);
            trackedAds.put(ad.hashCode(), trackedAd);

            calculateVisibleRect(trackedAd);

        } catch (Exception e) {
            Diagnostics.getInstance().reportException(e, "non_fatal");
			LOG.exception("startAdPlacementTrackingOnMultiAdView: " + e.getMessage(), e);
        }
    }

    /**
     * Also rejects ads already fired, already tracked or without content. It casts impressionView
     * to ViewGroup for Diagnostics. With no container nothing is stored, and calculateVisibleRect
     * returns on the null argument.
     */
    public void startPixelTracking(final View impressionView, final Ad ad) {

        if (ad == null) { return; }
        try {

            if (primaryFiredIds.contains(ad.hashCode()) || trackedAds.containsKey(ad.hashCode())) {
                 logAd(ad, "Ad has already been tracked. Aborting start." );
                return;
            } else if (!ad.hasAdContent()) {
                 logAd(ad, "No tracking, Ad Content un available" );
                return;
            } else {
                 logAd(ad, "Started tracking new ad. " + ad.getTitle());
            }

            notifyAdStarted(ad);

            TrackedAd trackedAd = null;
            if (container != null) {
                trackedAd = new TrackedAd(impressionView, ad);
                trackedAds.put(ad.hashCode(), trackedAd);
                Diagnostics.getInstance().updateAdView((ViewGroup) impressionView, false);
                logAd(ad, "Pixel tracking created for new ad. " + ad.hashCode());
            }

            calculateVisibleRect(trackedAd);
        } catch (Exception e) {
            Diagnostics.getInstance().reportException(e, "non_fatal");
            LOG.exception("startAdPlacementTrackingOnPixel: " + e.getMessage(), e);
        }
    }
}
