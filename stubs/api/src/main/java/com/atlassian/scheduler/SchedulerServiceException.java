// Stand-in for the host scheduler's error on scheduling a job.
package com.atlassian.scheduler;

/**
 * Thrown when a job cannot be scheduled.
 */
public class SchedulerServiceException extends Exception {

    public SchedulerServiceException(String message) {
        super(message);
    }
}
