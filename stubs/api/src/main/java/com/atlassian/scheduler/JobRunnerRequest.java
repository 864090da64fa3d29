// Stand-in for the host scheduler's description of one job run.
package com.atlassian.scheduler;

/**
 * Describes the run a job runner is asked to do. The add-on's runners read nothing from it.
 */
public interface JobRunnerRequest {
}
