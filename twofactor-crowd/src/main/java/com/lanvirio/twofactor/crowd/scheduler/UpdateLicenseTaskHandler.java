/*
 * Weekly license job: reads the service, settings and plugin handler from the job data by the keys
 * UpdateLicenseService defines. It then re-verifies the stored customer license key, checks the
 * license condition, and unschedules the job when either fails.
 */
package com.lanvirio.twofactor.crowd.scheduler;

import com.atlassian.sal.api.scheduling.PluginJob;
import com.lanvirio.twofactor.crowd.MoTwoFactorCrowdPluginSettings;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginHandler;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateLicenseTaskHandler implements PluginJob {

	private static Log LOGGER = LogFactory.getLog(UpdateLicenseTaskHandler.class);
	
	@Override
	public void execute(Map<String, Object> jobDataMap) {
		try {
			LOGGER.debug("Executing update License Task");
			UpdateLicenseService service = (UpdateLicenseService) jobDataMap.get(UpdateLicenseService.KEY);
			MoTwoFactorCrowdPluginSettings settings = (MoTwoFactorCrowdPluginSettings) jobDataMap.get(UpdateLicenseService.SETTINGS_KEY);
			MoTwoFactorPluginHandler pluginHandler = (MoTwoFactorPluginHandler) jobDataMap.get(UpdateLicenseService.PLUGIN_HANDLER_KEY);
			
			// Only the service entry is checked for null. Both checks run in turn, so if both
			// fail, unschedule is called twice.
			if(service != null) {
				Boolean verified = pluginHandler.verifyLicense(settings, settings.getCustomerLicenseKey());
				if(!verified) {
					LOGGER.debug("License Verification Failed!!");
					service.unschedule();
				}
				
				if(!pluginHandler.checkLicenseCondition()) {
					LOGGER.debug("License condition failed-No. of user exceeded");
					service.unschedule();
				}
				
				LOGGER.debug("Completed update License Task");
			}
		}
		catch(Exception e) {
			LOGGER.debug("An error occurred while executing update license task" + e);
		}
	}

}
