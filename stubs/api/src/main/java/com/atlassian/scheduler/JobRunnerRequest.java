// Stand-in for the host scheduler's description of one job run.
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobId;

/**
 * Describes the run a job runner is asked to do.
 */
public interface JobRunnerRequest {

    JobId getJobId();
}
