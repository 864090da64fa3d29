/*
 * Declares the user audit log service, whose methods each run in an Active Objects transaction: it
 * adds entries, lists them, counts and pages them by filters, and deletes them.
 */
package com.lanvirio.twofactor.common;

import com.atlassian.activeobjects.tx.Transactional;
import com.lanvirio.twofactor.crowd.common.entity.MoLogEntity;

import java.util.Date;
import java.util.List;

@Transactional
public interface MoAuditService
{
	void add(String performedOn, String performedBy, Date dateTime, final String action, String details);

	List<MoLogEntity> all();
	
	/**
	 * There is no details filter, unlike the admin audit service.
	 */
	Integer getSize(String action, String performedOn, String performedBy, String date);
	
	/**
	 * Takes the same action, performedOn, performedBy and date filters as getSize, plus an offset
	 * and an allLogs value.
	 */
	List<MoLogEntity> getLogs(Integer offset, final String action, final String performedOn, final String performedBy, final String date, Integer allLogs);
		
	void delete(Integer timestamp);

	void deleteExcessLogs(Integer saveLogsCount);
}
