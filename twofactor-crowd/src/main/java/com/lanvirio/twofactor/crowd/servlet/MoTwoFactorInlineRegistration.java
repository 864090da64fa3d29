/*
 * Shows a welcome page to a logged-in user who is not yet in the list of users with 2FA
 * configured, and works out which page its continue link leads to. doGet builds a template context
 * with the display name, logout URL and base URL, then sets nextPage. The first choice is the
 * enforced primary method's registration URL. Failing that, it is the method-list page when more
 * than one listed method is allowed, or else the single allowed method's URL. The page uses the
 * stored welcome template when it is non-blank and the bundled Velocity file otherwise. Users who
 * are not logged in, or are already configured, are redirected to the base URL.
 */
package com.lanvirio.twofactor.crowd.servlet;

import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.twofactor.crowd.MoTwoFactorCrowdPluginSettings;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.crowd.common.MoTwoFactorCommonPluginSettings;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorInlineRegistration extends HttpServlet {
	private static final Log LOGGER = LogFactory.getLog(MoTwoFactorInlineRegistration.class);

	private final TemplateRenderer renderer;
	private MoTwoFactorCommonPluginSettings settings;
	private MoTwoFactorPluginConfiguration pluginConfiguration;
	private MoTwoFactorCrowdPluginSettings pluginSettings;
	private MoTwoFactorPluginHandler pluginHandler;

	/**
	 * Classpath template used only when the crowd plugin settings hold no custom welcome template.
	 */
	private final static String INLINEREGISTRATION_VM_PATH = "/templates/com/lanvirio/twofactor/crowd/inlineregistration_showinfo.vm";

	public MoTwoFactorInlineRegistration(TemplateRenderer renderer, MoTwoFactorCommonPluginSettings settings,
										 MoTwoFactorPluginConfiguration pluginConfiguration,
										 MoTwoFactorCrowdPluginSettings pluginSettings,
										 MoTwoFactorPluginHandler pluginHandler) {
		this.renderer = renderer;
		this.settings = settings;
		this.pluginConfiguration = pluginConfiguration;
		this.pluginHandler = pluginHandler;
		this.pluginSettings = pluginSettings;
	}

	protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
			throws ServletException, IOException {
		LOGGER.debug("MoTwoFactorInlineRegistration doGet called");
		final String username = pluginConfiguration.getCurrentLoggedInUser();
		// A blank name means no session user, and a name already in the configured list must not
		// go through registration again; either case takes the redirect in the else branch.
		if (StringUtils.isNotBlank(username) && !settings.getListOf2FAConfiguredUsers().contains(username)) {
			settings.getUserSettings(username);

			//generate fullname
			UserProfile userProfile = pluginConfiguration.getCrowdUser(username);
			String displayName = userProfile.getFullName();
			// Falls back to the login name when the profile's full name is blank, so the greeting
			// is never empty.
			if (StringUtils.isBlank(displayName)) {
				displayName = username;
			}

			final HashMap<String, Object> context = new HashMap<>();
			context.put("username", displayName);
			// Every link on this page is built by appending a fixed path straight onto the base
			// URL with concat.
			context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/console/logoff.action"));
			context.put("contextPath", pluginConfiguration.getBaseUrl());
			context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());

			// Enforce Primary method for user
			String nextUrl = "";
			Map<String, String> inlineRegistrationUrlMap = settings.getInlineRegistrationUrls();
			List<String> userMethodList = settings.get2FAMethodForUserList();
			String primaryMethodUser = settings.getPrimary2faMethodForUser();
			// Enforcement applies only when the enforced method is also in the admin's method
			// list, and it sets a URL only if the handler allows that page for this user;
			// otherwise the count-based choice below runs.
			if (BooleanUtils.toBoolean(settings.getEnableEnforce2faMethodForUser()) &&
					userMethodList.contains(primaryMethodUser)) {
				LOGGER.debug("Enforce Primary method is selected : " + primaryMethodUser);
				if (pluginHandler.isPageAllowed(primaryMethodUser, username)) {
					nextUrl = pluginConfiguration.getBaseUrl().concat(inlineRegistrationUrlMap.get(primaryMethodUser));
				}
			}

			if (StringUtils.isBlank(nextUrl)) {
				// Counts the listed methods the handler allows for this user. Example: list [A, B,
				// C] with A and C allowed gives 2, so the user goes to the method-list page; with
				// only C allowed it gives 1 and the loop below picks C's URL.
				int enabledAndConfiguredPrimaryAndBackupMethods = 0;
				for (String method : userMethodList) {
					if (pluginHandler.isPageAllowed(method, username)) {
						++enabledAndConfiguredPrimaryAndBackupMethods;
					}
				}
				if (enabledAndConfiguredPrimaryAndBackupMethods > 1) {
					nextUrl = pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/inlineregistration_2famethodlist");
				} else {
					// Walks the URL map but keeps only methods that are both listed and allowed,
					// so with zero such methods no URL is set.
					for (String method : inlineRegistrationUrlMap.keySet()) {
						if (userMethodList.contains(method) && pluginHandler.isPageAllowed(method, username)) {
							nextUrl = pluginConfiguration.getBaseUrl().concat(inlineRegistrationUrlMap.get(method));
							break;
						}
					}
				}
			}

			context.put("nextPage", nextUrl);
			final String template = pluginSettings.getWelcomeMessageTemplate();
			if (StringUtils.isNotBlank(template)) {
				final String renderedHtml = renderer.renderFragment(template, context);
				// The content type with its charset is set before getWriter is called, so the
				// writer encodes the page as UTF-8.
				response.setContentType("text/html;charset=utf-8");
				response.getWriter().write(renderedHtml);
			} else {
				response.setContentType("text/html;charset=utf-8");
				renderer.render(INLINEREGISTRATION_VM_PATH, context, response.getWriter());
			}
		} else {
			LOGGER.debug("user is not logged in ");
			response.sendRedirect(pluginConfiguration.getBaseUrl());
		}
	}

	public TemplateRenderer getRenderer() {
		return renderer;
	}

	public MoTwoFactorCommonPluginSettings getSettings() {
		return settings;
	}

	/**
	 * Setters swap collaborators after construction; the renderer is final and has no setter.
	 */
	public void setSettings(MoTwoFactorCommonPluginSettings settings) {
		this.settings = settings;
	}

	public MoTwoFactorPluginConfiguration getPluginConfiguration() {
		return pluginConfiguration;
	}

	public void setPluginConfiguration(MoTwoFactorPluginConfiguration pluginConfiguration) {
		this.pluginConfiguration = pluginConfiguration;
	}

	public MoTwoFactorCrowdPluginSettings getPluginSettings() {
		return pluginSettings;
	}

	public void setPluginSettings(MoTwoFactorCrowdPluginSettings pluginSettings) {
		this.pluginSettings = pluginSettings;
	}


}
