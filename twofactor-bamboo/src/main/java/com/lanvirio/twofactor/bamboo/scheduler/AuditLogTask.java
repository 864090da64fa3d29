/*
 * Each scheduled run calls deleteAuditLogs once, logs its result as text, and returns that text as
 * a success response; any exception is caught and returned as a failed response, so it never
 * propagates to the scheduler.
 */
package com.lanvirio.twofactor.bamboo.scheduler;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The daily audit-log clean-up job: runs {@link AuditLogScheduler#deleteAuditLogs()}. A failure is
 * logged and reported to the scheduler as a failed run.
 */
public class AuditLogTask implements JobRunner {

    private static Log LOGGER = LogFactory.getLog(AuditLogTask.class);

    private AuditLogScheduler auditLogScheduler;

    public AuditLogTask(AuditLogScheduler auditLogScheduler) {
        this.auditLogScheduler = auditLogScheduler;
    }

    @Override
    public JobRunnerResponse runJob(JobRunnerRequest request) {
        try {
            // String concatenation turns whatever deleteAuditLogs returns into text, so the same
            // string serves as both the log line and the success message.
            String message = "Completed the Scheduler :" + auditLogScheduler.deleteAuditLogs();
            LOGGER.info(message);
            return JobRunnerResponse.success(message);
        } catch (Exception e) {
            LOGGER.error("Error in audit log task", e);
            return JobRunnerResponse.failed(e);
        }
    }
}
