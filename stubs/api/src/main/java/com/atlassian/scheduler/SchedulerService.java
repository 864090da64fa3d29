// Stand-in for the host's job scheduler service: runners registered by key, jobs scheduled by id.
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;

/**
 * Runs registered job runners on the schedules of the jobs that name them.
 */
public interface SchedulerService {

    void registerJobRunner(JobRunnerKey jobRunnerKey, JobRunner jobRunner);

    void unregisterJobRunner(JobRunnerKey jobRunnerKey);

    /** Schedules the job under the id, replacing any job of that id. */
    void scheduleJob(JobId jobId, JobConfig jobConfig) throws SchedulerServiceException;

    /** Removes the job; does nothing when there is none. */
    void unscheduleJob(JobId jobId);
}
