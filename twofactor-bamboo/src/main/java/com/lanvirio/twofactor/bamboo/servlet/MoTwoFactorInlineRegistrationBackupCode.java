/*
 * Completes inline registration of backup codes as the user's second factor: it generates the
 * codes, stores them encoded in the user's settings, records the user as configured, and shows the
 * plain codes in the response. doGet proceeds only for a logged-in user whom
 * MoTwoFactorUtility.isValidUrlForUser admits to this page, and only if the referer contains
 * /twofactor/ or the session flag executing_2fa_flow is TRUE. Every other case, and every POST,
 * ends in pluginHandler.redirectToValidUrl. On success it writes an audit entry, persists the
 * settings, and updates the session flags before rendering the admin template or the bundled one.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.twofactor.bamboo.MoTwoFactorBambooPluginSettings;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.bamboo.utility.MoTwoFactorUtility;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.common.dto.MoTwoFactorCommonUserSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorInlineRegistrationBackupCode extends HttpServlet {

	private static Log LOGGER = LogFactory.getLog(MoTwoFactorInlineRegistrationBackupCode.class);
	/**
	 * Bundled template, used when the admin-edited backup-code template is blank.
	 */
	private static final String BACKUPMETHOD_VM_PATH = "/templates/com/lanvirio/twofactor/bamboo/inlineregistration_backupcode.vm";
	private final TemplateRenderer renderer;
	private MoTwoFactorCommonPluginSettings settings;
	private MoTwoFactorPluginConfiguration pluginConfiguration;
	private MoTwoFactorPluginHandler pluginHandler;
	private MoTwoFactorBambooPluginSettings pluginSettings;
	
	public MoTwoFactorInlineRegistrationBackupCode(TemplateRenderer renderer, MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginConfiguration pluginConfiguration, MoTwoFactorPluginHandler pluginHandler, MoTwoFactorBambooPluginSettings pluginSettings) {
		this.renderer = renderer;
		this.settings = settings;
		this.pluginConfiguration = pluginConfiguration;
		this.pluginHandler = pluginHandler;
		this.pluginSettings = pluginSettings;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		LOGGER.debug("MoTwoFactorInlineRegistrationBackupCode doGet called");

		String referer = request.getHeader("referer");
		String username = pluginConfiguration.getCurrentLoggedInUser();
		
		if(StringUtils.isNotBlank(username) && MoTwoFactorUtility.isValidUrlForUser(username, settings, "InlineRegistration_BackupCode")) { // validate user login & 2FA configuration
			HttpSession session = request.getSession();
			
			// Either condition admits the request; the referer check is case-insensitive and
			// returns false for a missing header, and Boolean.TRUE.equals treats a missing session
			// attribute as false.
			if(StringUtils.containsIgnoreCase(referer, "/twofactor/") || Boolean.TRUE.equals(session.getAttribute("executing_2fa_flow"))) { // success
				LOGGER.debug("2FA is Configured successfully");
				// The audit entry is recorded with the client IP that MoTwoFactorUtility derives
				// from the request and the settings.
				pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), "2FA Configuration Successful", "Backup Code");
								
				UserProfile userProfile = pluginConfiguration.getBambooUser(username);
				String displayName = userProfile.getFullName();
				
				if(StringUtils.isBlank(displayName)) {
					displayName = username;
				}
				
				HashMap<String,Object> context = new HashMap<>();
				
				context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());
				context.put("username", displayName);
				// An empty list, unlike the empty string the method-list page uses for the same
				// key.
				context.put("errorMessage", new ArrayList<>());
				context.put("downloadBackupCodeUrl", pluginConfiguration.getDownloadBackupCodeUrl());
				
				// The plain codes go only into this response's context, while the settings below
				// keep only their encoded form from encodeBackupCode.
				List<String> backupCodes = pluginHandler.generateBackupCode();
				context.put("backupCodes", backupCodes);
				
	            MoTwoFactorCommonUserSettings userSettings = settings.getUserSettings(username);
	            // Marks backup codes as the method this user configured, then writes the settings
	            // back before adding the user to the configured list that the method-list page
	            // checks.
	            userSettings.setConfigured2FAMethodsByUser("BackupCode");
	            
	            userSettings.setBackupCodes(pluginHandler.encodeBackupCode(backupCodes));
	            pluginConfiguration.setUserSettings(username, userSettings);
	            pluginConfiguration.addTo2FAConfiguredUsersList(username);
	            
	            // Clearing executing_2fa_flow and setting 2fa_verification means a later request
	            // reaches this page's success path only through the referer check.
	            session.removeAttribute("considering_backup_method");
	            session.setAttribute("2fa_verification", true);
	            session.removeAttribute("executing_2fa_flow");
	            
	            // Flags the session to show the remaining methods only when that setting is on.
	            if(settings.getShowRemaining2FAMethodsAfterInlineRegistration()) {
	            	session.setAttribute("2fa_show_remaining_methods", true);
	            }
	            
	            // Allowing admin to edit template
				String template = pluginSettings.getConfigureBackupCodeTemplate();

				if (StringUtils.isNotBlank(template)) {
					String result = renderer.renderFragment(template, context);
					response.setContentType("text/html;charset=utf-8");
					response.getWriter().write(result);

				} else {
					response.setContentType("text/html;charset=utf-8");
					renderer.render(BACKUPMETHOD_VM_PATH, context, response.getWriter());
				}
				// The return keeps the successful render from falling through to the redirect at
				// the end.
				return;
				
			} else { // failed
				// The failure is only logged; control then reaches the same redirect as an
				// unauthorised request.
				LOGGER.error("Failed to configure Backup Code");
			}
			
		} 
		
		// Every case that did not render the codes ends here.
		pluginHandler.redirectToValidUrl(request, response);
	}
	
	/**
	 * POST never processes input here and always redirects.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		LOGGER.debug("MoTwoFactorInlineRegistrationBackupCode doPost called");
		pluginHandler.redirectToValidUrl(request, response);
	}

	public MoTwoFactorCommonPluginSettings getSettings() {
		return settings;
	}

	/**
	 * Setters replace collaborators after construction; the final renderer has only a getter.
	 */
	public void setSettings(MoTwoFactorCommonPluginSettings settings) {
		this.settings = settings;
	}

	public TemplateRenderer getRenderer() {
		return renderer;
	}

	public MoTwoFactorPluginConfiguration getPluginConfiguration() {
		return pluginConfiguration;
	}

	public void setPluginConfiguration(MoTwoFactorPluginConfiguration pluginConfiguration) {
		this.pluginConfiguration = pluginConfiguration;
	}

	public MoTwoFactorPluginHandler getPluginHandler() {
		return pluginHandler;
	}

	public void setPluginHandler(MoTwoFactorPluginHandler pluginHandler) {
		this.pluginHandler = pluginHandler;
	}

	public MoTwoFactorBambooPluginSettings getPluginSettings() {
		return pluginSettings;
	}

	public void setPluginSettings(MoTwoFactorBambooPluginSettings pluginSettings) {
		this.pluginSettings = pluginSettings;
	}

	
	
	
}
