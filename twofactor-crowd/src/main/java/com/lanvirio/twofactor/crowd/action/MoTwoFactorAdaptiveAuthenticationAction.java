/*
 * A servlet backs the admin page for the whitelist and blacklist of IP addresses and for the
 * request header that supplies the client IP. Each GET or POST first checks access, registration
 * and license, and redirects when a check fails. Otherwise it resets the message fields and calls
 * performUserManagement. That method handles an optional add-IP submission and the search and
 * paging of the list chosen by the stored selected action, plus an optional header update. It
 * returns the model map that is rendered into the adaptiveauthentication template.
 */
package com.lanvirio.twofactor.crowd.action;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.user.UserRole;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.twofactor.crowd.MoTwoFactorCrowdPluginSettings;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginConstants;
import com.lanvirio.twofactor.crowd.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.utility.MoTwoFactorUtility;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorAdaptiveAuthenticationAction extends HttpServlet {

	private static final Log LOGGER = LogFactory.getLog(MoTwoFactorAdaptiveAuthenticationAction.class);

	/**
	 * Both doGet and doPost render this template with the map returned by performUserManagement.
	 */
	private static final String ADAPTIVEAUTHENTICATION_VM_PATH = "/templates/com/lanvirio/twofactor/crowd/adaptiveauthentication.vm";
	private MoTwoFactorCommonPluginSettings settings;
	private MoTwoFactorPluginHandler pluginHandler;
	private MoTwoFactorPluginConfiguration pluginConfiguration;
	private MoTwoFactorCrowdPluginSettings crowdPluginSettings;
	private UserManager userManager;
	private TemplateRenderer renderer;
	private LoginUriProvider loginUriProvider;
	/**
	 * Success text for the current request; doGet and doPost reset it before each render, and
	 * performUserManagement sets it only after a successful add.
	 */
	public String message = "";
	/**
	 * Validation errors collected by performUserManagement; it is recreated before each call,
	 * which also keeps the add() calls from hitting null on the first request.
	 */
	public ArrayList errorMessage;

	/**
	 * The collaborators are stored as given, with no null checks; the setters below can replace
	 * any of them later.
	 */
	public MoTwoFactorAdaptiveAuthenticationAction(MoTwoFactorCommonPluginSettings settings,
			MoTwoFactorPluginHandler pluginHandler, MoTwoFactorPluginConfiguration pluginConfiguration,
			UserManager userManager, TemplateRenderer renderer, LoginUriProvider loginUriProvider,
			MoTwoFactorCrowdPluginSettings crowdPluginSettings) {
		super();
		this.settings = settings;
		this.pluginHandler = pluginHandler;
		this.pluginConfiguration = pluginConfiguration;
		this.userManager = userManager;
		this.renderer = renderer;
		this.loginUriProvider = loginUriProvider;
		this.crowdPluginSettings = crowdPluginSettings;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		LOGGER.debug("MoTwoFactorAdaptiveAuthenticationAction Servlet doGet() called.");
		// Anonymous callers, and non-admins whose IP_Restriction page access is the empty-string
		// literal, go to the admin login with this page's full URI so they can return afterwards.
		UserProfile user = userManager.getRemoteUser();
		String pageAccessType = pluginHandler.getPageAccessForCurrentUser("IP_Restriction");
		if (user == null || (!userManager.isAdmin(user.getUserKey()) && pageAccessType == "")) {
			response.sendRedirect(
					loginUriProvider.getLoginUriForRole(getUri(request), UserRole.ADMIN).toASCIIString());
		} else {// User is authenticated or Restricted User is using

			// An unregistered customer also has two-factor switched off before being sent to the
			// login servlet.
			if (!crowdPluginSettings.isCustomerRegistered()) {
				LOGGER.debug("Customer is not registered");
				settings.setEnableTwoFactor(false);
				response.sendRedirect(pluginConfiguration.getBaseUrl() + "/plugins/servlet/twofactor/dologin");
				return;
			}

			// Redirects when the license is unverified, or when it is a verified trial license
			// that has expired, and switches off two-factor first.
			if (!crowdPluginSettings.getLicenseVerified() || ((crowdPluginSettings.getLicenseVerified())
					&& crowdPluginSettings.isTrialLicense() && crowdPluginSettings.isLicenseExpired())) {
				settings.setEnableTwoFactor(false);
				response.sendRedirect(pluginConfiguration.getBaseUrl() + "/plugins/servlet/twofactor/doverify");
				return;
			}

			// Resetting both fields is required before performUserManagement runs, because that
			// method appends to errorMessage and reads message to decide what the page shows.
			message = "";
			errorMessage = new ArrayList<>();
			Map<String, Object> context = this.performUserManagement(request, response);
			response.setContentType("text/html;charset=utf-8");
			renderer.render(ADAPTIVEAUTHENTICATION_VM_PATH, context, response.getWriter());

		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		LOGGER.debug("MoTwoFactorAdaptiveAuthenticationAction Servlet doPost() called.");
		UserProfile user = userManager.getRemoteUser();
		String pageAccessType = pluginHandler.getPageAccessForCurrentUser("IP_Restriction");
		if (user == null || (!userManager.isAdmin(user.getUserKey()) && pageAccessType == "")) {
			response.sendRedirect(
					loginUriProvider.getLoginUriForRole(getUri(request), UserRole.ADMIN).toASCIIString());
		} else {// User is authenticated or Restricted User is using


			// Same gates as doGet, except these redirects leave the two-factor setting unchanged.
			if (!crowdPluginSettings.isCustomerRegistered()) {
				LOGGER.debug("Customer is not registered");
				response.sendRedirect(pluginConfiguration.getBaseUrl() + "/plugins/servlet/twofactor/dologin");
				return;
			}

			if (!crowdPluginSettings.getLicenseVerified() || ((crowdPluginSettings.getLicenseVerified())
					&& crowdPluginSettings.isTrialLicense() && crowdPluginSettings.isLicenseExpired())) {
				response.sendRedirect(pluginConfiguration.getBaseUrl() + "/plugins/servlet/twofactor/doverify");
				return;
			}
        
			// The reset has the same purpose as in doGet, since a POST carries the add form and
			// the header form.
			message = "";
			errorMessage = new ArrayList<>();
			Map<String, Object> context = this.performUserManagement(request, response);
			response.setContentType("text/html;charset=utf-8");
			renderer.render(ADAPTIVEAUTHENTICATION_VM_PATH, context, response.getWriter());
		}
	}

	/**
	 * Rebuilds the URL the caller requested, with the query string if there is one, as the return
	 * target for the login redirect.
	 */
	private URI getUri(HttpServletRequest request) {
		StringBuffer builder = request.getRequestURL();
		if (request.getQueryString() != null) {
			builder.append("?");
			builder.append(request.getQueryString());
		}
		return URI.create(builder.toString());
	}

	/**
	 * Fills the page model for one request: it applies any submitted add form, works out the
	 * search keyword and page range, then applies any header submission. The map it returns always
	 * includes the current IP and the license details. It throws UnknownHostException by
	 * declaration only, and the index parameters are parsed with Integer.parseInt, so a
	 * non-numeric value throws out of doGet or doPost.
	 */
	private Map<String, Object> performUserManagement(HttpServletRequest request, HttpServletResponse response)
			throws UnknownHostException {
		LOGGER.debug("performUserManagement called");
		
		String ipAddress = MoTwoFactorUtility.sanitizeText(request.getParameter("ipAddress"));
		String ipAddressMessage = MoTwoFactorUtility.sanitizeText(request.getParameter("ipAddressMessage"));

		Boolean whiteListIpFormSubmitted = Boolean
				.parseBoolean(MoTwoFactorUtility.sanitizeText(request.getParameter("whiteListIpFormSubmitted")));
		StringBuilder builder = new StringBuilder();
		Map<String, Object> context;
		
		// A stored action equal to WhitelistIpAction, in any case, selects the whitelist; any
		// other value, including null, selects the blacklist branch below.
		if (StringUtils.equalsIgnoreCase(settings.getIpManagementSelectedAction(), "WhitelistIpAction")) {
			String whiteListIpSearchKeyword = "";
			String startIndexAsString, endIndexAsString;
			

			// A submitted add form is validated and saved, and the view then returns to page one
			// with no keyword.
			if (whiteListIpFormSubmitted) {

				if (StringUtils.isNotBlank(ipAddress)) {
					// The IP is stored in the form returned by getValidIpAddress, so the lookups
					// below use that form and not the raw input.
					if (BooleanUtils.toBoolean(validateIpAddress(ipAddress))) {
						String validIpAddress = pluginHandler.getValidIpAddress(ipAddress);
						Map<String, String> WhiteistIpAddressAndMessagesInMap = settings
								.getWhitelistIpAddressWithMessages();

						// An empty description keeps the stored one for an IP already listed. A
						// new IP with no description gets "-". For example, resubmitting a listed
						// IP with a blank description keeps its existing text.
						if (WhiteistIpAddressAndMessagesInMap.containsKey(validIpAddress)) {
							if(StringUtils.isEmpty(ipAddressMessage) && !WhiteistIpAddressAndMessagesInMap.get(validIpAddress).isEmpty())
								ipAddressMessage = WhiteistIpAddressAndMessagesInMap.get(validIpAddress);
						} else {
							if (StringUtils.isEmpty(ipAddressMessage))
								ipAddressMessage = "-";
						}

						// Computed before the save, so it compares the submission with the entry
						// read earlier. The audit entry is written only for a new IP or a changed
						// description; resubmitting an identical entry saves it again but logs
						// nothing.
						boolean shouldAddAuditlog = !WhiteistIpAddressAndMessagesInMap.containsKey(validIpAddress) || !StringUtils
								.equals(WhiteistIpAddressAndMessagesInMap.get(validIpAddress), ipAddressMessage);

						pluginHandler.saveWhitelistIpAddressAndMessagesInMap(validIpAddress, ipAddressMessage);

						//Store logs
						if (shouldAddAuditlog) {
							builder.append("Added IP for Whitelisting");
							builder.append("////");

							builder.append("Ip Address:" + validIpAddress);
							builder.append("////");
							builder.append("IP Description:" + ipAddressMessage.trim());
							pluginHandler.storeAdminsAuditLogs("IP Whitelist", "Updated IP restrictions Tab",
									builder.toString(), request); 
						}

						// Blanking the inputs makes the form render empty after a successful add;
						// on error they stay filled so the user can correct them.
						ipAddress = "";
						ipAddressMessage = "";
						LOGGER.info("Successfully Added Whitelist IP Address");
						message = "Successfully added Whitelist IP address.";
					} else {
						// IP Address is invalid. Report error
						LOGGER.error("Invalid IP Address added");
						errorMessage.add("Invalid IP Address. Please add the valid one.");
					}
				} else {
					LOGGER.error("Empty IP Address added");
					// The IP Address is empty. Report error.
					errorMessage.add("IP Address is Empty. Please add the valid one.");
				}

				// Blank indices mean the range calculation below falls back to the first page.
				whiteListIpSearchKeyword = "";
				startIndexAsString = "";
				endIndexAsString = "";

			} else {
				// Without a submission, the search keyword and page indices come from the request.
				// The keyword from the URL parameter, when non-null, replaces the form keyword.
				whiteListIpSearchKeyword = MoTwoFactorUtility.sanitizeText(request.getParameter("whiteListIpSearchKeyword"));
				if (StringUtils.isBlank(whiteListIpSearchKeyword))
					whiteListIpSearchKeyword = "";

				if (BooleanUtils.toBoolean(whiteListIpFormSubmitted)) {
					startIndexAsString = "";
					endIndexAsString = "";
				} else {
					String searchKeyword = MoTwoFactorUtility.sanitizeText(request.getParameter("whiteListIpSearchKeywordUrl"));
					if (searchKeyword != null) {
						whiteListIpSearchKeyword = searchKeyword.trim();
					}
					startIndexAsString = MoTwoFactorUtility.sanitizeText(request.getParameter("startIndex"));
					endIndexAsString = MoTwoFactorUtility.sanitizeText(request.getParameter("endIndex"));
				}
			}

			Integer numberOfRecordsPerPage = MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE;
			Integer selectedPage, startIndex, endIndex;

			// The range holds 1-based inclusive positions. When both indices are blank it covers
			// the first page; otherwise both must be numeric.
			if (StringUtils.isBlank(startIndexAsString) && StringUtils.isBlank(endIndexAsString)) {
				selectedPage = 1;
				startIndex = 1;
				endIndex = numberOfRecordsPerPage;
			} else {
				startIndex = Integer.parseInt(startIndexAsString);
				endIndex = Integer.parseInt(endIndexAsString);
				// The page number comes from the end index. If the page size were 10, startIndex
				// 11 and endIndex 20 would give page 2.
				selectedPage = endIndex / MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE;

			}

			LOGGER.info("Searching for Whitelist IP using " + whiteListIpSearchKeyword);
			// The stored map is filtered by the trimmed keyword; an empty keyword is passed when
			// nothing was searched.
			Map<String, String> whitelistIpAddressWithMessagesMap = pluginHandler.getStoredIpAddressWithMessage(
					settings.getWhitelistIpAddressWithMessages(), whiteListIpSearchKeyword.trim(), 100);

			// Subtracting one turns the 1-based positions into zero-based ones for the pagination
			// helper.
			Map<String, String> currentPageWhiteListIpAddressWithMessagesMap = pluginHandler
					.getSelectedDetailsForPaginationForIpAddress(whitelistIpAddressWithMessagesMap, startIndex - 1,
							endIndex - 1);

			// Rounds up so a partial last page counts. If the page size were 10, 25 entries give
			// 25/10 = 2, and since 25 > 20 the count becomes 3.
			Integer numberOfPages = whitelistIpAddressWithMessagesMap.size()
					/ MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE;
			if (whitelistIpAddressWithMessagesMap.size() > (numberOfPages
					* MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE))
				numberOfPages = numberOfPages + 1;

			context = initializeWhitelistDetails(whiteListIpSearchKeyword, ipAddress, ipAddressMessage, selectedPage,
					startIndex, endIndex, whitelistIpAddressWithMessagesMap,
					currentPageWhiteListIpAddressWithMessagesMap, numberOfPages, numberOfRecordsPerPage, request);

			// A success message takes precedence; errors are shown only when no message was set,
			// replacing the blank values put by initializeWhitelistDetails.
			if(StringUtils.isNotBlank(message))
				context.put("message",message);
			else if (!errorMessage.isEmpty())
				context.put("errorMessage", errorMessage);

		} else {
			// The blacklist branch mirrors the whitelist one, with its own form flag, keyword
			// parameters, stored map and audit category.
			Boolean blackListIpFormSubmitted = Boolean
					.parseBoolean(MoTwoFactorUtility.sanitizeText(request.getParameter("blackListIpFormSubmitted")));
			String blackListIpSearchKeyword = "";
			String startIndexAsString, endIndexAsString;
			
			if (BooleanUtils.toBoolean(blackListIpFormSubmitted)) {
				// Tracks whether validation failed, so the success message is set only after a
				// save.
				Boolean hasError = false;

				if (StringUtils.isNotBlank(ipAddress)) {
					if (BooleanUtils.toBoolean(validateIpAddress(ipAddress))) {
						String validIpAddress = pluginHandler.getValidIpAddress(ipAddress);
						Map<String, String> BlacklistIpAddressAndMessagesInMap = settings
								.getBlacklistIpAddressWithMessages();

						// Description rules match the whitelist: keep the stored text when the
						// submission is blank, and use "-" for a new IP.
						if (BlacklistIpAddressAndMessagesInMap.containsKey(validIpAddress)) {
							if(StringUtils.isEmpty(ipAddressMessage) &&!BlacklistIpAddressAndMessagesInMap.get(validIpAddress).isEmpty())
								ipAddressMessage = BlacklistIpAddressAndMessagesInMap.get(validIpAddress);
						} else {
							if (StringUtils.isEmpty(ipAddressMessage))
								ipAddressMessage = "-";
						}

						// Checked before the save, so only a new IP or a changed description
						// produces an audit entry.
						boolean shouldAddAuditlog = !BlacklistIpAddressAndMessagesInMap.containsKey(validIpAddress) || !StringUtils
								.equals(BlacklistIpAddressAndMessagesInMap.get(validIpAddress), ipAddressMessage);

						pluginHandler.saveBlacklistIpAddressAndMessagesInMap(validIpAddress, ipAddressMessage);

						//Store logs
						if (shouldAddAuditlog) {
							builder.append("Added IP for blocking");
							builder.append("////");

							builder.append("Ip Address:" + validIpAddress);
							builder.append("////");
							builder.append("IP Description:" + ipAddressMessage.trim());
							pluginHandler.storeAdminsAuditLogs("IP Blacklist", "Updated IP restrictions Tab",
									builder.toString(), request); 
						}

						// The form is cleared after a successful save, while a failed one keeps
						// the rejected input visible.
						ipAddress = "";
						ipAddressMessage = "";
						hasError = false;

					} else {
						// IP Address is invalid. Report error
						hasError = true;
						LOGGER.error("Invalid IP Address added");
						errorMessage.add("Invalid IP Address. Please add the valid one.");
					}
				} else {
					// The IP Address is empty. Report error.
					hasError = true;
					LOGGER.error("Empty IP Address added");
					errorMessage.add("IP Address is empty. Please add the valid one.");
				}

				if (!hasError) {
					// Successfully saved the blacklist settings
		            LOGGER.info("Successfully save configuration");		
					message = "Blacklist settings updated.";
				}

				// After a submission the list returns to page one with no keyword.
				blackListIpSearchKeyword = "";
				startIndexAsString = "";
				endIndexAsString = "";
			} else {
				blackListIpSearchKeyword = MoTwoFactorUtility.sanitizeText(request.getParameter("blackListIpSearchKeyword"));
				if (StringUtils.isBlank(blackListIpSearchKeyword))
					blackListIpSearchKeyword = "";

				// Unlike the whitelist branch, the URL keyword and both indices are always read
				// here, and a non-null URL keyword wins.
				String searchKeyword = MoTwoFactorUtility.sanitizeText(request.getParameter("blackListIpSearchKeywordUrl"));
				if (searchKeyword != null) {
					blackListIpSearchKeyword = searchKeyword.trim();
				}
				startIndexAsString = MoTwoFactorUtility.sanitizeText(request.getParameter("startIndex"));
				endIndexAsString = MoTwoFactorUtility.sanitizeText(request.getParameter("endIndex"));

			}

			Integer numberOfRecordsPerPage = MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE;
			Integer selectedPage, startIndex, endIndex;

			if (StringUtils.isBlank(startIndexAsString) && StringUtils.isBlank(endIndexAsString)) {
				selectedPage = 1;
				startIndex = 1;
				endIndex = numberOfRecordsPerPage;
			} else {
				// Both values must parse as integers; the page number is the end index divided by
				// the page size.
				startIndex = Integer.parseInt(startIndexAsString);
				endIndex = Integer.parseInt(endIndexAsString);
				selectedPage = endIndex / MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE;
			}

			LOGGER.info("Searching for Blacklist IP using " + blackListIpSearchKeyword);
			Map<String, String> blacklistIpAddressWithMessagesMap = pluginHandler.getStoredIpAddressWithMessage(
					settings.getBlacklistIpAddressWithMessages(), blackListIpSearchKeyword.trim(), 100);

			Map<String, String> currentPageBlackListIpAddressWithMessagesMap = pluginHandler
					.getSelectedDetailsForPaginationForIpAddress(blacklistIpAddressWithMessagesMap, startIndex - 1,
							endIndex - 1);

			// Ceiling division as in the whitelist branch: a remainder beyond full pages adds one
			// page.
			Integer numberOfPages = blacklistIpAddressWithMessagesMap.size()
					/ MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE;
			if (blacklistIpAddressWithMessagesMap.size() > (numberOfPages
					* MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE))
				numberOfPages = numberOfPages + 1;

			context = initializeBlacklistDetails(blackListIpSearchKeyword, ipAddress, ipAddressMessage, selectedPage,
					startIndex, endIndex, blacklistIpAddressWithMessagesMap,
					currentPageBlackListIpAddressWithMessagesMap, numberOfPages, numberOfRecordsPerPage, request);
			
			// Repeats the precedence rule. initializeBlacklistDetails already copied both fields,
			// so this only re-puts the same values.
			if(StringUtils.isNotBlank(message))
				context.put("message",message);
			else if (!errorMessage.isEmpty())
				context.put("errorMessage", errorMessage);
		}

		// The header form is handled after whichever list branch ran, so it can be combined with
		// either list view.
		if (BooleanUtils.toBoolean(MoTwoFactorUtility.sanitizeText(request.getParameter("ClientRequestedIPHeaderSubmitted")))) {
			String clientIpRequestHeader = MoTwoFactorUtility.sanitizeText(request.getParameter("clientIpRequestHeader"));

			// Audit logs of Header Configuration
			if (!StringUtils.equals(clientIpRequestHeader, settings.getClientIpRequestHeader())) {
				builder = new StringBuilder();
				builder.append("Updated Request header");
				builder.append("//// ////");
				builder.append("Http Request Header: " + clientIpRequestHeader);
				builder.append("//// ////");
				pluginHandler.storeAdminsAuditLogs("Request Header", "Updated IP restrictions Tab",
						builder.toString(), request);
			}

			settings.setClientIpRequestHeader(clientIpRequestHeader);
			// The model above was filled with the header read before this update, so an immediate
			// refresh reloads the page with the new value.
			response.setIntHeader("Refresh", 0);
		}

		// These entries are added to every render regardless of branch, including the IP as worked
		// out from the request and the settings.
		context.put("currentIPAddress", MoTwoFactorUtility.getCurrentIpAddress(request, settings));
		context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());

		context.put("licenseType", crowdPluginSettings.getLicenseType());
		context.put("licenseExpireDate", crowdPluginSettings.getLicenseExpireDate());
		context.put("isNoOfUserExceed", crowdPluginSettings.isNoOfUserExceed());
		context.put("isLicenseExpired", crowdPluginSettings.isLicenseExpired());
		context.put("daysLeftToExpire", crowdPluginSettings.getDaysLeftToExpire());
		return context;
	}

	/**
	 * Builds the blacklist model. It copies the message and errorMessage fields as they stand when
	 * it is called, and it queries page access and admin status again for the template.
	 */
	private Map<String, Object> initializeBlacklistDetails(String blackListIpSearchKeyword, String ipAddress,
			String ipAddressMessage, Integer selectedPage, Integer startIndex, Integer endIndex,
			Map<String, String> blacklistIpAddressWithMessagesMap,
			Map<String, String> currentPageBlackListIpAddressWithMessagesMap, Integer numberOfPages,
			Integer numberOfRecordsPerPage, HttpServletRequest request) {
		LOGGER.debug("inside initializeBlacklistDetails...");
		HashMap<String, Object> context = new HashMap<String, Object>();
		context.put("blackListIpSearchKeyword", blackListIpSearchKeyword);
		context.put("ipAddress", ipAddress);
		context.put("ipAddressMessage", ipAddressMessage);
		context.put("selectedPage", selectedPage);
		context.put("startIndex", startIndex);
		context.put("endIndex", endIndex);
		context.put("blacklistIpAddressWithMessagesMap", blacklistIpAddressWithMessagesMap);
		context.put("currentPageBlackListIpAddressWithMessagesMap", currentPageBlackListIpAddressWithMessagesMap);
		context.put("numberOfPages", numberOfPages);
		// The template gets the page numbers as strings for its pager links.
		context.put("numberOfPagesList", getNumberOfPagesList(numberOfPages));
		context.put("numberOfRecordsPerPage", numberOfRecordsPerPage);
		context.put("ipManagementSelectedAction", settings.getIpManagementSelectedAction());
		context.put("message", message);
		context.put("errorMessage", errorMessage);
		context.put("contextPath", pluginConfiguration.getBaseUrl());
		context.put("clientIpRequestHeader", settings.getClientIpRequestHeader());
		context.put("displayRequestHeader", settings.getRequestInfo(request));
		context.put("isAdmin", pluginHandler.isSystemAdmin());
		context.put("pageAccessType", pluginHandler.getPageAccessForCurrentUser("IP_Restriction"));
		context.put("pagesAccessibleToUser",pluginHandler.getUserAccessiblePages());
		return context;
	}

	/**
	 * Builds the whitelist model with the same keys as the blacklist one, except that message and
	 * errorMessage start blank; performUserManagement replaces at most one of them afterwards.
	 */
	private Map<String, Object> initializeWhitelistDetails(String whiteListIpSearchKeyword, String ipAddress,
			String ipAddressMessage, Integer selectedPage, Integer startIndex, Integer endIndex,
			Map<String, String> whitelistIpAddressWithMessagesMap,
			Map<String, String> currentPageWhiteListIpAddressWithMessagesMap, Integer numberOfPages,
			Integer numberOfRecordsPerPage, HttpServletRequest request) {
		LOGGER.debug("inside initializeWhitelistDetails...");
		HashMap<String, Object> context = new HashMap<String, Object>();
		context.put("whiteListIpSearchKeyword", whiteListIpSearchKeyword);
		context.put("ipAddress", ipAddress);
		context.put("ipAddressMessage", ipAddressMessage);
		context.put("selectedPage", selectedPage);
		context.put("startIndex", startIndex);
		context.put("endIndex", endIndex);
		context.put("whitelistIpAddressWithMessagesMap", whitelistIpAddressWithMessagesMap);
		context.put("currentPageWhiteListIpAddressWithMessagesMap", currentPageWhiteListIpAddressWithMessagesMap);
		context.put("numberOfPages", numberOfPages);
		context.put("numberOfPagesList", getNumberOfPagesList(numberOfPages));
		context.put("ipManagementSelectedAction", settings.getIpManagementSelectedAction());
		context.put("message", "");
		context.put("errorMessage", "");
		context.put("contextPath", pluginConfiguration.getBaseUrl());
		context.put("numberOfRecordsPerPage", numberOfRecordsPerPage);
		context.put("clientIpRequestHeader", settings.getClientIpRequestHeader());
		context.put("displayRequestHeader", settings.getRequestInfo(request));
		context.put("pageAccessType", pluginHandler.getPageAccessForCurrentUser("IP_Restriction"));
		context.put("isAdmin", pluginHandler.isSystemAdmin());
		context.put("pagesAccessibleToUser",pluginHandler.getUserAccessiblePages());
		return context;
	}

	/**
	 * Accepts a single IPv4 or IPv6 address, or an address with a prefix length. Any exception,
	 * such as a non-numeric prefix or octet, ends in false through the empty catch.
	 */
	private Boolean validateIpAddress(String ipAddress) {
		try {
			if (StringUtils.isBlank(ipAddress))
				return false;
			ipAddress = ipAddress.trim();

			// A leading or trailing dot is rejected before parsing, so input such as ".10.0.0.1"
			// or "10.0.0.1." fails.
			if (StringUtils.startsWithIgnoreCase(ipAddress, ".") || StringUtils.endsWithIgnoreCase(ipAddress, "."))
				return false;

			// Exactly one slash means address plus prefix; any other count falls through to the
			// whole-string check in the else branch.
			String[] segment = ipAddress.split("/");
			if (segment.length == 2) {
				InetAddress inetAddress = pluginHandler.isIPaddressValid(segment[0]);
				if (inetAddress.getAddress().length == 4) {
					if (Integer.parseInt(segment[1]) <= 32 && Integer.parseInt(segment[1]) >= 1)
						return true;
					else
						return false;
				} else if (inetAddress.getAddress().length == 16) {
					if (Integer.parseInt(segment[1]) <= 128 && Integer.parseInt(segment[1]) >= 1)
						return true;
					else
						return false;
				} else
					return false;
			} else {
				InetAddress inetAddress = pluginHandler.isIPaddressValid(ipAddress);
				if (inetAddress.getAddress().length == 4) {
					String[] parts = ipAddress.split("\\.");
					if (parts.length >= 1 && parts.length <= 4) {
						for (String s : parts) {
							int i = Integer.parseInt(s);
							if ((i < 0) || (i > 255))
								return false;
							if (s.length() > 3)
								return false;
						}
						return true;
					} else {
						return false;
					}
				} else if (inetAddress.getAddress().length == 16) {
					// A 16-byte address is accepted with no further checks once it has been
					// parsed.
					return true;
				} else
					return false;
			}

		} catch (Exception e) {
		}
		// Reached only when an exception was swallowed above, since every path in the try returns.
		return false;
	}
	
	/**
	 * Produces "1" through numberOfPages as strings, for example 3 gives ["1","2","3"]; zero or a
	 * negative count gives an empty list.
	 */
	public List<String> getNumberOfPagesList(int numberOfPages){
		List<String> numberOfPagesList = new ArrayList<String>();
		for(int i = 1; i <= numberOfPages; i++) {
			numberOfPagesList.add(""+i);
		}
		return numberOfPagesList;
	}

	/**
	 * These accessors expose and replace the injected collaborators; each request reads the fields
	 * afresh, so a replacement takes effect for later requests.
	 */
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

	public UserManager getUserManager() {
		return userManager;
	}

	public void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}

	public TemplateRenderer getRenderer() {
		return renderer;
	}

	public void setRenderer(TemplateRenderer renderer) {
		this.renderer = renderer;
	}

	public LoginUriProvider getLoginUriProvider() {
		return loginUriProvider;
	}

	public void setLoginUriProvider(LoginUriProvider loginUriProvider) {
		this.loginUriProvider = loginUriProvider;
	}

	public MoTwoFactorCrowdPluginSettings getCrowdPluginSettings() {
		return crowdPluginSettings;
	}

	public void setCrowdPluginSettings(MoTwoFactorCrowdPluginSettings crowdPluginSettings) {
		this.crowdPluginSettings = crowdPluginSettings;
	}

}
