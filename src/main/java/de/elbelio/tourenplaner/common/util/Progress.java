package de.elbelio.tourenplaner.common.util;

/**
 * Reports completion as a fraction from 0.0 to 1.0.
 */
public interface Progress {

    /** provide fractional progress
     *
     * @param fraction completed progress [0.0 ... 1.0]
     */
    void progress(double fraction);

    /**
     * Kept separate so a task can offer cancelling without reporting progress.
     */
    interface Cancellable {

        void cancel();
    }
}
