// Stand-in for the host's scheduled job (SAL): created by the scheduler for every run.
package com.atlassian.sal.api.scheduling;

import java.util.Map;

/**
 * A job the plugin scheduler runs; it needs a public no-argument constructor.
 */
public interface PluginJob {

    void execute(Map<String, Object> jobDataMap);
}
