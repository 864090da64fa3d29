/*
 * Runs the automatic audit-log cleanup as a daily job. On start it schedules the job when
 * auto-delete is enabled and unschedules it otherwise; on stop it unschedules it. The job is
 * registered with the SAL plugin scheduler under a fixed name, with this instance in the job data
 * under KEY, so AuditLogSchedulerTask can call back into deleteAuditLogs. That method trims the
 * audit logs held in the plugin settings and those held by the log entity service, by age and by
 * count, then records the result as an admin audit entry.
 */
package com.lanvirio.twofactor.crowd.scheduler;

import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.sal.api.scheduling.PluginScheduler;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.crowd.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.common.service.MoLogEntityService;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AuditLogScheduler implements LifecycleAware {

	private static final Log LOGGER = LogFactory.getLog(AuditLogScheduler.class);
	private MoTwoFactorCommonPluginSettings settings;
	private MoTwoFactorPluginHandler pluginHandler;
	private MoTwoFactorPluginConfiguration pluginConfiguration;
	private PluginScheduler pluginScheduler;
	private MoLogEntityService logEntityService;

	/**
	 * Key under which the job data map carries this instance; AuditLogSchedulerTask reads it back
	 * with the same constant.
	 */
	public static final String KEY = AuditLogSchedulerTask.class.getName() + ":instance";
	/**
	 * Fixed job name, so unschedule can find the job that schedule registered.
	 */
	private static final String JOB_NAME = AuditLogSchedulerTask.class.getName() + ":job";

	public AuditLogScheduler(MoTwoFactorCommonPluginSettings settings,MoTwoFactorPluginHandler pluginHandler,
							MoTwoFactorPluginConfiguration pluginConfiguration,
							PluginScheduler pluginScheduler,
							MoLogEntityService moAuditService) 
	{
		this.settings=settings;
		this.pluginHandler=pluginHandler;
		this.pluginConfiguration=pluginConfiguration;
		this.pluginScheduler=pluginScheduler;
		this.logEntityService = moAuditService;
	}

	public void schedule() 
	{
		LOGGER.info("Scheduling job");
		try 
		{
			String jobName = JOB_NAME;
			// 86,400,000 = 24 × 60 × 60 × 1000, the repeat interval after the first run.
			long refreshTimeInMilliSeconds = 86400000; // 1 day in milliseconds

			Calendar cal = Calendar.getInstance();
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH);
			int dayOfMonth = cal.get(Calendar.DATE);	

			int hour = cal.get(Calendar.HOUR_OF_DAY);	
			int minutes = cal.get(Calendar.MINUTE);
			String customSchedulerTime = settings.getCustomSchedulerTime();
			// A stored time is read as HH:mm by fixed positions, e.g. "07:30" gives hour 7 and
			// minute 30. A value that is too short, or has non-digits at those positions, makes
			// substring or parseInt throw; the catch below logs it and no job is scheduled.
			if(StringUtils.isNotBlank(customSchedulerTime))
			{
				hour = Integer.parseInt(customSchedulerTime.substring(0,2));
				minutes = Integer.parseInt(customSchedulerTime.substring(3,5));
	            LOGGER.debug("hour :" + hour); 
	            LOGGER.debug("minutes :" + minutes);
			}
			else
			{
				// With no stored time, the current time is saved so later schedules reuse it; e.g.
				// 9:05 is stored as "09:05", the zero padding matching the fixed positions read
				// above.
				int currentHour = cal.get(Calendar.HOUR_OF_DAY);
				int currentMinutes = cal.get(Calendar.MINUTE);
				String currentTime ="";
				// stored as HH:mm so it can be parsed back above
				String hourPart = (currentHour < 10 ? "0" : "") + currentHour;
				 
				if(currentMinutes < 10)
				{
					currentTime= hourPart+":0"+currentMinutes;
				}
				else
				{
					currentTime = hourPart+":"+currentMinutes;
				}
				LOGGER.debug("currentTime :" + currentTime);
				settings.setCustomSchedulerTime(currentTime);
			}
			// Today's date with the chosen hour and minute, and seconds and milliseconds at zero.
			Calendar calendarCustom = new GregorianCalendar(year, month, dayOfMonth, hour, minutes);

	        // A time already past today moves to tomorrow; e.g. at 14:20 a stored "09:15" first
	        // runs tomorrow at 09:15, while "18:00" runs today. With no stored time, the
	        // minute-truncated current time is earlier than now unless the call falls at exactly
	        // zero seconds and milliseconds, so the first run comes a day later.
	        if(calendarCustom.getTimeInMillis() < cal.getTimeInMillis()) 
	        {
	            LOGGER.debug("custom time < current time");
	            calendarCustom.add(Calendar.DAY_OF_MONTH, 1);
	        }
	        
			pluginScheduler.scheduleJob(jobName, AuditLogSchedulerTask.class,
					new HashMap<String, Object>() {
						{
							put(KEY, AuditLogScheduler.this);
						}
					}, calendarCustom.getTime(), refreshTimeInMilliSeconds);
			// Scheduling happens before this check, so with auto-delete off the job is registered
			// and then removed straight away.
			if(!settings.getAutoDeleteAuditLogs())
			{
				LOGGER.debug("Auto delete audit logs is disabled. Stopping the scheduler");
				pluginScheduler.unscheduleJob(jobName);
			}
		}catch (Exception e) {
			LOGGER.error("An error occurred while scheduling job." , e);
		}
	}


	public void unschedule() {
		try {
			LOGGER.info("Un-scheduling job");
			String jobName = JOB_NAME;
			pluginScheduler.unscheduleJob(jobName);
		} catch (Exception e) {
			LOGGER.error("An error occurred while Un-scheduling job." + e.getMessage());
		}
	}
	
	
	@Override
	public void onStart() {
		try 
		{
			if(settings.getAutoDeleteAuditLogs())
			{
				schedule();
			}
			else
			{
				unschedule();
			}
		} catch (Exception e) {
			LOGGER.error("Error "+e);
		}	
	}

	@Override
	public void onStop() {
		try {
			unschedule();
		}catch(IllegalArgumentException t)
		{
			LOGGER.error("No job exist. Can't un-schedule.");
		}
		catch (Throwable t) {
			LOGGER.error("An Error occurred while un-scheduling job" + t.getMessage());
		}		
	} 


	/**
	 * Returns true whenever it completes; any exception from the settings, handler or service
	 * reaches the caller.
	 */
	public Boolean deleteAuditLogs() throws ParseException
	{
		// audit logs kept in the plugin settings
		List<String> logsAfterDeletion = pluginHandler.autoDeleteAuditLogs(settings.getAuditLogs() , settings.getDaysForAutoDeleteLogs());
		settings.setAuditLogs(logsAfterDeletion);

		// audit logs kept by the log entity service
		int size = logEntityService.all().size();
		logEntityService.delete(settings.getDaysForAutoDeleteLogs());
		if(size > settings.getNumberOfLogsToBeRetained())
		{
			logEntityService.deleteExcessLogs( logEntityService.all().size() - settings.getNumberOfLogsToBeRetained());
		
		}

		// adding to audit logs

		StringBuilder builder = new StringBuilder();
		LOGGER.debug("Number of logs deleted :" + (size - logEntityService.all().size()));
		builder.append("Number of logs deleted :" + (size - logEntityService.all().size()) + " ////");
		
		Calendar calendar = Calendar.getInstance();
		long timeMilliSecs = calendar.getTimeInMillis();
		// The cutoff shown in the entry is now minus the day limit, e.g. 30 days is 2,592,000,000
		// ms before now; it is computed for the message only, since the deletions above used the
		// day count directly.
		long daysForAutoDeleteLogsInLong = Long.valueOf(settings.getDaysForAutoDeleteLogs());
		long givenDaysInMilliSecs = daysForAutoDeleteLogsInLong * 24 * 60 * 60 * 1000;
		long timeInPast = timeMilliSecs - givenDaysInMilliSecs;
		Date date = new Date(timeInPast);
		builder.append("logs deleted from dates before:" + date + " ////");
		pluginHandler.storeAdminsAuditLogs("Audit Logs","Auto Delete Audit logs initiated",
											builder.toString(),null);
		
		LOGGER.debug("Successfully deleted logs!");
		
		return true;
	}

	public MoTwoFactorCommonPluginSettings getSettings() {
		return settings;
	}

	public void setSettings(MoTwoFactorCommonPluginSettings settings) {
		this.settings = settings;
	}

	public MoTwoFactorPluginHandler getPluginHandler() {
		return pluginHandler;
	}

	public void setPluginHandler(MoTwoFactorPluginHandler pluginHandler) {
		this.pluginHandler = pluginHandler;
	}

	public MoTwoFactorPluginConfiguration getPluginConfiguration() {
		return pluginConfiguration;
	}

	public void setPluginConfiguration(MoTwoFactorPluginConfiguration pluginConfiguration) {
		this.pluginConfiguration = pluginConfiguration;
	}

	public MoLogEntityService getLogEntityService() {
		return logEntityService;
	}

	public void setLogEntityService(MoLogEntityService logEntityService) {
		this.logEntityService = logEntityService;
	}

}
