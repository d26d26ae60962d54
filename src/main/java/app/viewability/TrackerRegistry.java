/*
 * Lazily created singleton whose listener list is fixed at construction and cannot be changed
 * afterwards. Callers iterate it to pass one event to every listener.
 */
package app.viewability;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Holds the listeners that every tracker notifies: the tracking pixels and the OM session tracker.
 * They are created on first use, so the SDK must be initialised with the app context before.
 */
public class TrackerRegistry {

    private static TrackerRegistry instance;

    /**
     * Iteration follows this order, ImpressionTracker then ViewabilityTracker2, so listeners are
     * notified in that order.
     */
    private final List<AdTrackingListener> listeners = Collections.unmodifiableList(
            Arrays.<AdTrackingListener>asList(new ImpressionTracker(), new ViewabilityTracker2()));

    public static synchronized TrackerRegistry getInstance() {
        if (instance == null) {
            instance = new TrackerRegistry();
        }
        return instance;
    }

    public List<AdTrackingListener> getListeners() {
        return listeners;
    }
}
