// Stand-in for the host's job scheduler (SAL).
package com.atlassian.sal.api.scheduling;

import java.util.Date;
import java.util.Map;

/**
 * Runs plugin jobs repeatedly from a start time.
 */
public interface PluginScheduler {

    /** Schedules the job under the name, replacing any job of that name. */
    void scheduleJob(String jobKey, Class<? extends PluginJob> jobClass, Map<String, Object> jobDataMap,
                     Date startTime, long repeatInterval);

    /** Removes the named job; throws IllegalArgumentException when there is none. */
    void unscheduleJob(String jobKey);
}
