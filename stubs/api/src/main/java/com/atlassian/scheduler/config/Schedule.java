// Stand-in for the host scheduler's job schedule.
package com.atlassian.scheduler.config;

import java.util.Date;

/**
 * A repeat interval and the time of the first run.
 */
public final class Schedule {

    private final long intervalInMillis;
    private final Date firstRunTime;

    private Schedule(long intervalInMillis, Date firstRunTime) {
        this.intervalInMillis = intervalInMillis;
        this.firstRunTime = firstRunTime;
    }

    /** Runs every interval, first at the given time (now when null). */
    public static Schedule forInterval(long intervalInMillis, Date firstRunTime) {
        if (intervalInMillis <= 0) {
            throw new IllegalArgumentException("interval must be positive: " + intervalInMillis);
        }
        return new Schedule(intervalInMillis, firstRunTime);
    }

    public long getIntervalInMillis() {
        return intervalInMillis;
    }

    public Date getFirstRunTime() {
        return firstRunTime;
    }
}
