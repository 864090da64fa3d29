/*
 * Job body run by the plugin scheduler for the audit-log cleanup: it takes the AuditLogScheduler
 * placed in the job data under AuditLogScheduler.KEY and calls its deleteAuditLogs, doing nothing
 * when that entry is missing.
 */
package com.lanvirio.twofactor.crowd.scheduler;

import com.atlassian.sal.api.scheduling.PluginJob;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AuditLogSchedulerTask implements PluginJob {

	private static Log LOGGER = LogFactory.getLog(AuditLogSchedulerTask.class);
	
	@Override
	public void execute(Map<String, Object> map) { 
		Boolean scheduler_status = false;
		LOGGER.debug("Inside AuditLogTask execute ");
		try {
			AuditLogScheduler auditLogScheduler = (AuditLogScheduler) map.get(AuditLogScheduler.KEY);
			LOGGER.debug("auditLogScheduler = " + auditLogScheduler);    
			if(auditLogScheduler != null)
			{
				scheduler_status = auditLogScheduler.deleteAuditLogs();
			}
			LOGGER.info("Completed the Scheduler :" + scheduler_status);
		} catch (Throwable t) {
			LOGGER.error("Error in task");
		}
	}

}
