/*
 * Schedules a weekly license check through the SAL plugin scheduler, run by
 * UpdateLicenseTaskHandler. On start the job is removed when the license is unverified, or is a
 * verified trial that has expired, and scheduled otherwise; on stop it is removed. The job data
 * carries the plugin handler, the settings and this service under the three public keys, which the
 * handler reads back to verify the license and to unschedule the job.
 */
package com.lanvirio.twofactor.crowd.scheduler;

import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.sal.api.scheduling.PluginScheduler;
import com.lanvirio.twofactor.crowd.MoTwoFactorCrowdPluginSettings;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginHandler;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateLicenseService implements LifecycleAware {

	private static Log LOGGER = LogFactory.getLog(UpdateLicenseService.class);

	public static final String KEY = UpdateLicenseTaskHandler.class.getName() + ":instance";
	public static final String SETTINGS_KEY = UpdateLicenseTaskHandler.class.getName() + ":settings";
	public static final String PLUGIN_HANDLER_KEY = UpdateLicenseTaskHandler.class.getName() + ":pluginHandler";
	private static final String JOB_NAME = UpdateLicenseTaskHandler.class.getName() + ":job";
	
	private final PluginScheduler pluginScheduler;
	private MoTwoFactorPluginHandler pluginHandler;
	private MoTwoFactorCrowdPluginSettings settings;

	/**
	 * 168 hours; in milliseconds 168 × 3,600,000 = 604,800,000, which fits in an int, so the
	 * product does not overflow.
	 */
	private int resetIntervalInHours = 24 * 7; 	// every week

	public UpdateLicenseService(MoTwoFactorCrowdPluginSettings settings, PluginScheduler pluginScheduler,MoTwoFactorPluginHandler pluginHandler) {
		this.pluginScheduler = pluginScheduler;
		this.settings = settings;
		this.pluginHandler = pluginHandler;
	}

	public void schedule() {
		LOGGER.debug("Scheduling License service");
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		// The first run comes one minute after scheduling, then once every interval.
		cal.add(Calendar.MINUTE, 1);

		long resetIntervalInMiliseconds = Integer.toUnsignedLong(resetIntervalInHours * 60 * 60 * 1000);

		pluginScheduler.scheduleJob(JOB_NAME, UpdateLicenseTaskHandler.class,
				new HashMap<String, Object>() {
					{
						put(PLUGIN_HANDLER_KEY, pluginHandler);
						put(SETTINGS_KEY, settings);
						put(KEY, UpdateLicenseService.this);
					}
				}, cal.getTime(), resetIntervalInMiliseconds);

	}

	public void unschedule() {
		LOGGER.debug("Unscheduling License service");
		try {
			pluginScheduler.unscheduleJob(JOB_NAME);			
		}
		catch(IllegalArgumentException t) {
			LOGGER.error("No JOB exist. Can't unschedule.");		
		}
		catch(Throwable t) {
			LOGGER.error("An error occurred while unscheduling : " + t.getMessage());
		}
	}

	@Override
	public void onStart() {
		LOGGER.debug("License Scheduler on start called");
		try {
			if(!settings.getLicenseVerified() || (settings.getLicenseVerified() && settings.isTrialLicense() && settings.isLicenseExpired())) {
				unschedule();
			}
			else {
				schedule();
			}						
		} catch (Exception e) {
			LOGGER.debug("An error occurred while Starting the scheduler service");
		}
	}

	@Override
	public void onStop() {
		LOGGER.info("Scheduler onStop Called");
		try {
			unschedule();
		} catch (Exception e) {
			LOGGER.error("An error occurred while unscheduling : " + e.getMessage());
		}
	}

}
