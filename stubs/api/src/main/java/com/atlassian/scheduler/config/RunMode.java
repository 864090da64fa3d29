// Stand-in for the host scheduler's run modes.
package com.atlassian.scheduler.config;

/**
 * Where a job runs; this host has one node.
 */
public enum RunMode {
    RUN_LOCALLY
}
