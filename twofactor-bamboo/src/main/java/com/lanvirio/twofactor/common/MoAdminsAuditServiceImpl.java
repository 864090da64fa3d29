/*
 * Stores and queries admin audit log rows through Active Objects. add writes one row inside a
 * transaction, while getSize counts and getLogs fetches rows under the same kind of filters, so a
 * count can be paired with a page of results. Both filter methods first write the date cutoff and
 * the performed-on, performed-by and details text into instance fields, which their queries then
 * read, so each call overwrites the previous call's values. deleteLogs removes every row.
 */
package com.lanvirio.twofactor.common;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.lanvirio.twofactor.crowd.common.entity.MoAdminsLogEntity;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoAdminsAuditServiceImpl implements MoAdminsAuditService
{
    private static final Log LOGGER = LogFactory.getLog(MoAdminsAuditServiceImpl.class);

    private MoTwoFactorCommonPluginSettings settings;

	public ActiveObjects ao;
    /**
     * Filter state set at the start of getSize and getLogs; period is the earliest DATE_AND_TIME
     * included and the three strings are substrings wrapped in % for LIKE.
     */
    private Date period;
    private String adminsAuditLogPerformedBy;
    private String adminsAuditLogPerformedOn;
    private String adminsAuditLogsDetails;
    
    public MoAdminsAuditServiceImpl(ActiveObjects ao,MoTwoFactorCommonPluginSettings settings)
    {
    	this.settings = settings;
    	this.ao = ao;
    }
        
    public void add(final String performedOn, final String performedBy, final Date dateTime, final String action, final String details)
    {
    	// Local final copy of ao that the transaction callback uses to create the row.
    	final ActiveObjects finalta = ao;
    	try
    	{
	        ao.executeInTransaction(new TransactionCallback<Void>()
	        {
	        	@Override
	            public Void doInTransaction()
	            {
	                final MoAdminsLogEntity MoAdminsLogEntity = finalta.create(MoAdminsLogEntity.class);
	                LOGGER.debug("perfomedOn :"+ performedOn+" \n performedBy"+performedBy);
	                MoAdminsLogEntity.setAction(action);
	                MoAdminsLogEntity.setDateAndTime(dateTime);
	                MoAdminsLogEntity.setMoreDetails(details);
	                MoAdminsLogEntity.setPerformedBy(performedBy);
	                MoAdminsLogEntity.setPerformedOn(performedOn);
	                MoAdminsLogEntity.save();
	                return null;
	            }
	        });
    	}catch(Exception e)
    	{
    		LOGGER.debug("Error in storing Admin audit logs = "+e.getMessage());
    	}

    }
        
    
    /**
     * Counts rows passing the date, text and action filters without paging; unlike getLogs, the
     * action value goes to LIKE as given, without surrounding % wildcards.
     */
    public Integer getSize(final String action, final String performedOn, final String performedBy, final String date, String details)
    {
    	LOGGER.debug("Getting size based on filter from the lanviRio 2FA plugin's Admins Audit Table");
    	// The epoch start is the default cutoff, so a blank date or "All Days" puts no lower bound
    	// on DATE_AND_TIME.
    	period = new Date(0);
    	Calendar   calendar = Calendar.getInstance();
    	long timeMilliSecs = calendar.getTimeInMillis();
    	if(StringUtils.isNotBlank(date) && !date.equals("All Days")){
    		// date holds a day count, and a non-numeric value makes createInteger throw
    		// NumberFormatException; for "7", 7 * 86400000 = 604800000 ms, so the cutoff is seven
    		// days before now.
    		long daysForLogsInLong = NumberUtils.createInteger(date);
    		long givenDaysInMilliSecs = daysForLogsInLong * 86400000;
    		long timeInPast = timeMilliSecs - givenDaysInMilliSecs;
    		period = new Date(timeInPast);
    	}
    	
    	// Blank filters become empty strings, giving the pattern "%%", which any non-null value
    	// matches.
    	if(StringUtils.isBlank(performedOn)){
    		adminsAuditLogPerformedOn = "";
    	}
    	else{
    		adminsAuditLogPerformedOn = performedOn;
    	}
    	if(StringUtils.isBlank(performedBy)){
    		adminsAuditLogPerformedBy = "";
    	}
    	else{
    		adminsAuditLogPerformedBy = performedBy;
    	}
    	if(StringUtils.isBlank(details)){
    		adminsAuditLogsDetails = "";
    	}
    	else{
    		adminsAuditLogsDetails = details;
    	}
    	Integer size;
    	// A blank action or "All Actions" drops the ACTION condition entirely.
    	if(!(StringUtils.isBlank(action)) && !action.equals("All Actions"))
    	{
    		size = ao.count(MoAdminsLogEntity.class,Query.select().where("ACTION LIKE ? AND DATE_AND_TIME >=  ? AND PERFORMED_ON LIKE ? AND PERFORMED_BY LIKE ? AND MORE_DETAILS LIKE ?",action,period,"%"+adminsAuditLogPerformedOn+"%","%"+adminsAuditLogPerformedBy+"%","%"+adminsAuditLogsDetails+"%"));
    	}
    	else
    	{		
	    	size =  ao.count(MoAdminsLogEntity.class,Query.select().where("DATE_AND_TIME >=  ? AND PERFORMED_ON LIKE ? AND PERFORMED_BY LIKE ? AND MORE_DETAILS LIKE ?",period,"%"+adminsAuditLogPerformedOn+"%","%"+adminsAuditLogPerformedBy+"%","%"+adminsAuditLogsDetails+"%"));
    	}
    	return size;
    }

    /**
     * Returns every row in ascending ID order, with no filtering.
     */
    public List<MoAdminsLogEntity> all()
    {
    	LOGGER.debug("Getting records from the lanviRio 2FA plugin's Audit Table");
        return ao.executeInTransaction(new TransactionCallback<List<MoAdminsLogEntity>>()
        {
        	@Override
            public List<MoAdminsLogEntity> doInTransaction()
            {
                return Arrays.asList(ao.find(MoAdminsLogEntity.class, Query.select().order("ID ASC")));
            }
        });
        
    }
    
    /**
     * Repeats the filter setup of getSize, then returns matching rows in descending ID order,
     * either all of them or one page of 20.
     */
    public List<MoAdminsLogEntity> getLogs(final Integer offset, final String action, final String performedOn, final String performedBy, final String date, String details, final Integer allLogs)
    {
    	LOGGER.debug("Getting records from the lanviRio 2FA plugin's Audit Table");
    	period = new Date(0);
    	Calendar   calendar = Calendar.getInstance();
    	long timeMilliSecs = calendar.getTimeInMillis();
    	if(StringUtils.isNotBlank(date) && !date.equals("All Days")){
    		long daysForAutoDeleteLogsInLong = NumberUtils.createInteger(date);
    		long givenDaysInMilliSecs = daysForAutoDeleteLogsInLong * 86400000;
    		long timeInPast = timeMilliSecs - givenDaysInMilliSecs;
    		period = new Date(timeInPast);    		
    	}
    	
    	if(StringUtils.isBlank(performedOn)){
    		adminsAuditLogPerformedOn = "";
    	}
    	else{
    		adminsAuditLogPerformedOn = performedOn;
    	}
    	if(StringUtils.isBlank(performedBy)){
    		adminsAuditLogPerformedBy = "";
    	}
    	else{
    		adminsAuditLogPerformedBy = performedBy;
    	}
    	if(StringUtils.isBlank(details)){
    		adminsAuditLogsDetails = "";
    	}
    	else{
    		adminsAuditLogsDetails = details;
    	}
    	LOGGER.debug("admins auditlog detail:"+adminsAuditLogsDetails);
    	// allLogs of -1 returns every match without paging; allLogs is unboxed here, so null
    	// throws NullPointerException.
    	if(allLogs == -1) {
    		return ao.executeInTransaction(new TransactionCallback<List<MoAdminsLogEntity>>()
    	        {
    	        	@Override
    	            public List<MoAdminsLogEntity> doInTransaction()
    	            {
    	        		// Here the action is wrapped in %, so any action containing the given text
    	        		// matches.
    	        		if(!(StringUtils.isBlank(action)) && !action.equals("All Actions"))
    	        		{
    	        			return Arrays.asList(ao.find(MoAdminsLogEntity.class, Query.select().order("ID DESC").where("ACTION LIKE ? AND DATE_AND_TIME >=  ? AND PERFORMED_BY LIKE ? AND PERFORMED_ON LIKE ? AND MORE_DETAILS LIKE ?","%"+action+"%",period,"%"+adminsAuditLogPerformedBy+"%", "%"+adminsAuditLogPerformedOn+"%", "%"+adminsAuditLogsDetails+"%")));
    	        		}	
    	                return Arrays.asList(ao.find(MoAdminsLogEntity.class, Query.select().order("ID DESC").where(" DATE_AND_TIME >=  ? AND PERFORMED_BY LIKE ? AND PERFORMED_ON LIKE ? AND MORE_DETAILS LIKE ?",period, "%"+adminsAuditLogPerformedBy+"%", "%"+adminsAuditLogPerformedOn+"%","%"+adminsAuditLogsDetails+"%")));
    	            }
    	        });
    		
    	}else {
    		return ao.executeInTransaction(new TransactionCallback<List<MoAdminsLogEntity>>()
    	        {
    	        	@Override
    	            public List<MoAdminsLogEntity> doInTransaction()
    	            {
    	        		if(!(StringUtils.isBlank(action)) && !action.equals("All Actions"))
    	        		{
    	        			// offset is a 1-based page number: page 3 skips (3 - 1) * 20 = 40 rows
    	        			// and returns up to the next 20.
    	        			return Arrays.asList(ao.find(MoAdminsLogEntity.class, Query.select().order("ID DESC").where("ACTION LIKE ? AND DATE_AND_TIME >=  ? AND PERFORMED_BY LIKE ? AND PERFORMED_ON LIKE ? AND MORE_DETAILS LIKE ?","%"+action+"%",period,"%"+adminsAuditLogPerformedBy+"%", "%"+adminsAuditLogPerformedOn+"%", "%"+adminsAuditLogsDetails+"%").offset((offset - 1) * 20)
    	        								 .limit(20)));
    	        		}	
    	                return Arrays.asList(ao.find(MoAdminsLogEntity.class, Query.select().order("ID DESC").where(" DATE_AND_TIME >=  ? AND PERFORMED_BY LIKE ? AND PERFORMED_ON LIKE ? AND MORE_DETAILS LIKE ?",period, "%"+adminsAuditLogPerformedBy+"%", "%"+adminsAuditLogPerformedOn+"%", "%"+adminsAuditLogsDetails+"%").offset((offset - 1) * 20)
								 .limit(20)));
    	            }
    	        });
    	}
        
    }
    
    /**
     * Loads all rows and deletes them within one transaction, emptying the audit table.
     */
    public void deleteLogs()
    {
    	
    	ao.executeInTransaction(new TransactionCallback<Void>()
        {
        	@Override
            public Void doInTransaction()
            {
                ao.delete(ao.find(MoAdminsLogEntity.class, Query.select().order("ID ASC")));
                return null;
            }
        });
    }

}
