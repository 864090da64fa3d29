// Stand-in for the host scheduler's job runner: the code a scheduled job runs.
package com.atlassian.scheduler;

/**
 * Runs one execution of a scheduled job.
 */
public interface JobRunner {

    JobRunnerResponse runJob(JobRunnerRequest request);
}
