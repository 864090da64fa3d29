/*
 * Lets an administrator clear one user's two-factor setup and then sends the browser back to the
 * user details page. The request runs only when the caller is an admin according to the SAL
 * UserManager and the Referer header begins with the user details URL. Any other request is
 * redirected to the base URL. On success the lowercased username is removed from the stored list
 * of configured users and that user's settings are deleted. The redirect carries the action, the
 * status and the search keyword, plus paging indexes when both are given.
 */
package com.lanvirio.twofactor.crowd.servlet;

import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.crowd.common.MoTwoFactorCommonPluginSettings;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorUserResetSettings extends HttpServlet{

	private static final Log LOGGER = LogFactory.getLog(MoTwoFactorUserResetSettings.class);
	private MoTwoFactorCommonPluginSettings settings;
	private MoTwoFactorPluginConfiguration pluginConfiguration;
	private UserManager userManager;

	/**
	 * The collaborators come in through the constructor, and the public setters can swap them out
	 * later.
	 */
	public MoTwoFactorUserResetSettings(MoTwoFactorCommonPluginSettings settings,MoTwoFactorPluginConfiguration pluginConfiguration, UserManager userManager){
		this.settings =settings;
		this.pluginConfiguration = pluginConfiguration;
		this.userManager = userManager;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException {

		String referer = request.getHeader("referer");
		String currentLoggedInUser = pluginConfiguration.getCurrentLoggedInUser();
		// This stays false unless a non-blank logged-in user is found and the remote user is an
		// admin.
		Boolean isAdmin = false;

		LOGGER.debug("MoResetSettingsServlet logged in Crowd user : "+currentLoggedInUser);
		LOGGER.debug("Referer = "+referer);

		if(StringUtils.isNotBlank(currentLoggedInUser)) {

			UserProfile user = userManager.getRemoteUser();

			if(user!=null && userManager.isAdmin(user.getUserKey())) {
				isAdmin = true;
			}
		}

		String userDetailsUrl = pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/userdetails");

		// Both checks must pass. startsWithIgnoreCase returns false for a null referer, so a
		// request without the header is refused.
		if(StringUtils.startsWithIgnoreCase(referer,userDetailsUrl) && BooleanUtils.toBoolean(isAdmin)) {

			// Trimming and lowercasing make the value match stored entries, so " Alice " is looked
			// up as "alice".
			String username = request.getParameter("username").trim().toLowerCase();
			String usernameSearchKeyword = request.getParameter("usernameSearchKeywordUrl").trim().toLowerCase();
			String status = "";

			// List.remove(Object) drops only the first matching entry, so any duplicate entries
			// for the same name remain.
			List<String> configuredUser = settings.getListOf2FAConfiguredUsers();
			if(configuredUser.contains(username)) {
				configuredUser.remove(username);
				status = "SUCCESS";
			}else {
				status = "ERROR";
			}
			
			// The list is written back in both cases, including ERROR, where it is unchanged.
			settings.setListOf2FAConfiguredUsers(configuredUser);
			
			// Per-user settings are deleted only when the name was found in the configured list.
			if(StringUtils.equalsIgnoreCase("SUCCESS",status)) {
				settings.removeUserSettings(username);
			}

			String startIndex = request.getParameter("startIndex");
			String endIndex = request.getParameter("endIndex");

			// Paging is forwarded only as a pair. If either index is blank, both are left out of
			// the redirect.
			if(StringUtils.isBlank(startIndex) || StringUtils.isBlank(endIndex)) {
				response.sendRedirect(pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/userdetails?action=reset2fa&username="+username+"&status="+status
						+"&usernameSearchKeywordUrl="+usernameSearchKeyword));
			}else {
				response.sendRedirect(pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/userdetails?action=reset2fa&username="+username+"&status="+status
						+"&usernameSearchKeywordUrl="+usernameSearchKeyword+"&startIndex="+startIndex+"&endIndex="+endIndex));
			}

		}else {
			LOGGER.debug("You don't have an access to Reset the 2FA for user.");
			response.sendRedirect(pluginConfiguration.getBaseUrl());
		}
	}

	public MoTwoFactorCommonPluginSettings getSettings() {
		return settings;
	}

	public void setSettings(MoTwoFactorCommonPluginSettings settings) {
		this.settings = settings;
	}

	public MoTwoFactorPluginConfiguration getPluginConfiguration() {
		return pluginConfiguration;
	}

	public void setPluginConfiguration(MoTwoFactorPluginConfiguration pluginConfiguration) {
		this.pluginConfiguration = pluginConfiguration;
	}

	public UserManager getUserManager() {
		return userManager;
	}

	public void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}


}
