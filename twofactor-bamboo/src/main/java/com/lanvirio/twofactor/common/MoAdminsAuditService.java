/*
 * Contract for the admin audit log store: add an entry, read all entries, count or fetch entries
 * filtered by action, target, actor, day range and details text, and clear the log, with methods
 * marked to run in Active Objects transactions.
 */
package com.lanvirio.twofactor.common;

import com.atlassian.activeobjects.tx.Transactional;
import com.lanvirio.twofactor.crowd.common.entity.MoAdminsLogEntity;

import java.util.Date;
import java.util.List;

@Transactional
public interface MoAdminsAuditService
{
	void add(String performedOn, String performedBy, Date dateTime, final String action, String details);

	List<MoAdminsLogEntity> all();
	
	Integer getSize(String action, String performedOn, String performedBy, String date, String details);
	
	List<MoAdminsLogEntity> getLogs(Integer offset, final String action, final String performedOn, final String performedBy, final String date, String details, Integer allLogs);
		
	void deleteLogs();


}
