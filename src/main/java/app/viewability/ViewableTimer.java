/*
 * Adds a one-way finished flag to CountDownTimer. Nothing here resets it, so once marked, the
 * timer stays finished.
 */
package app.viewability;

import android.os.CountDownTimer;

/**
 * Counts down an ad's viewable delay, and remembers once the viewable impression was handled.
 */
public abstract class ViewableTimer extends CountDownTimer {

    /**
     * volatile so that a markFinished on one thread is seen by isFinished on any other.
     */
    private volatile boolean finished;

    public ViewableTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    public boolean isFinished() {
        return finished;
    }

    public void markFinished() {
        finished = true;
    }
}
