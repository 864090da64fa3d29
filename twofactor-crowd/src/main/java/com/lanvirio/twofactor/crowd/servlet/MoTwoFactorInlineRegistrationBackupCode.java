/*
 * Finishes inline registration with backup codes. On a GET whose Referer header contains
 * "/twofactor/", it requires a logged-in user, handler permission for BackupCode, and the
 * utility's approval of this URL for the user. When all three hold, it audits success, generates
 * codes and stores their encoded form with BackupCode added to the user's configured methods. It
 * then adds the user to the configured list, updates session flags and shows the plain codes. Any
 * failed check ends in the handler's redirect, and a failure after the Referer check also writes a
 * failure audit entry. POST only redirects.
 */
package com.lanvirio.twofactor.crowd.servlet;

import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.twofactor.crowd.MoTwoFactorCrowdPluginSettings;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.crowd.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.common.dto.MoTwoFactorCommonUserSettings;
import com.lanvirio.twofactor.crowd.utility.MoTwoFactorUtility;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorInlineRegistrationBackupCode extends HttpServlet {
	private static final Log LOGGER = LogFactory.getLog(MoTwoFactorInlineRegistrationBackupCode.class);

	private final TemplateRenderer renderer;
	private MoTwoFactorCommonPluginSettings settings;
	private MoTwoFactorPluginConfiguration pluginConfiguration;
	private MoTwoFactorPluginHandler pluginHandler;
	private MoTwoFactorCrowdPluginSettings pluginSettings;

	private final static String BACKUPMETHOD_VM_PATH = "/templates/com/lanvirio/twofactor/crowd/inlineregistration_backupcode.vm";

	public MoTwoFactorInlineRegistrationBackupCode(TemplateRenderer renderer,
												   MoTwoFactorCommonPluginSettings settings,
												   MoTwoFactorPluginConfiguration pluginConfiguration,
												   MoTwoFactorPluginHandler pluginHandler,
												   MoTwoFactorCrowdPluginSettings pluginSettings) {
		this.renderer = renderer;
		this.settings = settings;
		this.pluginConfiguration = pluginConfiguration;
		this.pluginHandler = pluginHandler;
		this.pluginSettings = pluginSettings;
	}

	protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
			throws ServletException, IOException {
		LOGGER.debug("MoTwoFactorInlineRegistrationBackupCode doGet called");
		// A missing header gives null, and containsIgnoreCase returns false for null, so a direct
		// visit goes straight to the redirect without an audit entry.
		String referer = request.getHeader("referer");
		if (StringUtils.containsIgnoreCase(referer,"/twofactor/")) {
			final String username = pluginConfiguration.getCurrentLoggedInUser();
			if (StringUtils.isNotBlank(username)
					&& pluginHandler.isPageAllowed("BackupCode", username)
					&& MoTwoFactorUtility.isValidUrlForUser(username, settings,
					"InlineRegistration_BackupCode")) {
				LOGGER.debug("2FA is Configured successfully");
				pluginHandler.storeAuditLogs(username,
						MoTwoFactorUtility.getCurrentIpAddress(request, settings),
						"2FA Configuration Successful", "Backup Code");

				//generate fullname
				UserProfile userProfile = pluginConfiguration.getCrowdUser(username);
				String displayName = userProfile.getFullName();
				if (StringUtils.isBlank(displayName)) {
					displayName = username;
				}

				final HashMap<String, Object> context = new HashMap<>();
				context.put("username", displayName);
				// Here errorMessage is an empty list, unlike the empty string the other
				// registration pages use.
				context.put("errorMessage", new ArrayList<String>());
				// Return URL to download backup code file
				context.put("downloadBackupCodeUrl", pluginConfiguration.getDownloadBackupCodeUrl());
				context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());

				// generating backup codes for the user and get them stored in userSettings
				final List<String> backupCodes = pluginHandler.generateBackupCode();
				context.put("backupCodes", backupCodes);

				// The settings object is changed in place and then passed back through
				// setUserSettings before the user joins the configured list.
				MoTwoFactorCommonUserSettings userSettings = settings.getUserSettings(username);
				// Store 2FA method as Backup code
				userSettings.setConfigured2FAMethodsByUser("BackupCode");

				// Encoded backup codes are set in userSettings.
				userSettings.setBackupCodes(pluginHandler.encodeBackupCode(backupCodes));
				settings.setUserSettings(username, userSettings);

				// Once the user is in this list, the welcome and method-list servlets' guards turn
				// them away on later visits.
				settings.addTo2FAConfiguredUsersList(username);

				final HttpSession session = request.getSession();
				final String primaryOrBackup = "considering_backup_method";
				// Clears the backup-method and flow markers and sets the verification flag, so the
				// session records that 2FA is now complete.
				session.removeAttribute(primaryOrBackup);
				session.setAttribute("2fa_verification", Boolean.TRUE);
				session.removeAttribute("executing_2fa_flow");

				// Remaining methods equal admin 2FA methods plus backup methods minus the user's
				// configured ones; for example, 3 + 1 - 2 = 2 > 0, which sets the flag, but only
				// when the show-remaining setting is on.
				if (settings.getShowRemaining2FAMethodsAfterInlineRegistration() &&
						((settings.get2FAMethodForUserList().size() + settings.getBackupMethodForUserList().size()) -
								userSettings.getConfigured2FAMethodsByUser().size()) > 0) {
					session.setAttribute("2fa_show_remaining_methods", Boolean.TRUE);
				}
				final String template = pluginSettings.getConfigureBackupCodeTemplate();
				if (StringUtils.isNotBlank(template)) {
					final String renderedHtml = renderer.renderFragment(template, context);
					response.setContentType("text/html;charset=utf-8");
					response.getWriter().write(renderedHtml);
				} else {
					response.setContentType("text/html;charset=utf-8");
					renderer.render(BACKUPMETHOD_VM_PATH, context, response.getWriter());
				}
				// Returning here skips the failure audit and the redirect below.
				return;
			}
			// Reached when any of the three checks fails after the Referer check passed; the
			// username, possibly blank, is still passed to the audit log.
			LOGGER.error("Failed to configure Backup Code");
			pluginHandler.storeAuditLogs(username,
					MoTwoFactorUtility.getCurrentIpAddress(request, settings),
					"2FA Configuration Failed", "Backup Code");
		}
		// Shared exit for a bad Referer and for failed checks; the handler chooses where to send
		// the user.
		pluginHandler.redirectToValidUrl(request, response);
	}

	@Override
	protected void doPost(final HttpServletRequest request, final HttpServletResponse response)
			throws ServletException, IOException {
		// POST changes no state and only hands the request to the same redirect as a failed GET.
		LOGGER.debug("MoTwoFactorInlineRegistrationBackupCode doPost called");
		// no post method for inline registration pages.
		pluginHandler.redirectToValidUrl(request, response);
	}

	public MoTwoFactorCommonPluginSettings getSettings() {
		return settings;
	}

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

	public MoTwoFactorCrowdPluginSettings getPluginSettings() {
		return pluginSettings;
	}

	public void setPluginSettings(MoTwoFactorCrowdPluginSettings pluginSettings) {
		this.pluginSettings = pluginSettings;
	}


}
