// Stand-in for the host scheduler's job configuration.
package com.atlassian.scheduler.config;

/**
 * Which runner a job uses and on what schedule. Every job runs locally: the host has one node.
 */
public final class JobConfig {

    private final JobRunnerKey jobRunnerKey;
    private final Schedule schedule;

    private JobConfig(JobRunnerKey jobRunnerKey, Schedule schedule) {
        this.jobRunnerKey = jobRunnerKey;
        this.schedule = schedule;
    }

    public static JobConfig forJobRunnerKey(JobRunnerKey jobRunnerKey) {
        return new JobConfig(jobRunnerKey, null);
    }

    public JobConfig withRunMode(RunMode runMode) {
        // The run mode is ignored here, unlike the scheduler API, whose JobConfig keeps it.
        return this;
    }

    public JobConfig withSchedule(Schedule schedule) {
        return new JobConfig(jobRunnerKey, schedule);
    }

    public JobRunnerKey getJobRunnerKey() {
        return jobRunnerKey;
    }

    public Schedule getSchedule() {
        return schedule;
    }
}
