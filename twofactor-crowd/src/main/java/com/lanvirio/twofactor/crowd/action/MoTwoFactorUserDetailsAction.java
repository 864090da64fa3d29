/*
 * Serves the two-factor user management admin page, showing users, groups, directories or locked
 * users with search, filter and paging. Both doGet and doPost admit a signed-in admin, or a user
 * with some access level to the "User_Management" page. They then send unregistered or unlicensed
 * setups to the login or verify page. Otherwise they call performUserManagement to build a
 * Velocity context and render userdetails.vm with it. performUserManagement picks one of four
 * branches from the selected action, may save settings and write audit logs on a read-write
 * submit, and ends by adding keys common to every branch.
 */
package com.lanvirio.twofactor.crowd.action;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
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
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorUserDetailsAction extends HttpServlet
{

    /**
     * Shared by all instances; each request logs search terms at info level and flow at debug
     * level.
     */
    private static Log LOGGER = LogFactory.getLog(MoTwoFactorUserDetailsAction.class);
    /**
     * Resource path of the page template; the render calls spell out the same path inline.
     */
    private static final String USERDETAILS_VM_PATH = "/templates/com/lanvirio/twofactor/crowd/userdetails.vm";
    private final TemplateRenderer renderer;
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorCrowdPluginSettings pluginSettings;
    private UserManager userManager;
    private LoginUriProvider loginUriProvider;
    /**
     * Status text for the page; each branch of performUserManagement clears it to "" before use.
     * It is an instance field, so all requests served by this servlet share it.
     */
    public String message = "";
    /**
     * Raw list placed into every context under "errorMessage"; nothing in this class adds to it.
     */
    public ArrayList errorMessage = new ArrayList();

    /**
     * All collaborators arrive through the constructor and are kept for the servlet's lifetime;
     * none are checked for null here.
     */
    public MoTwoFactorUserDetailsAction(final MoTwoFactorCommonPluginSettings settings,
	    final MoTwoFactorPluginHandler pluginHandler, final MoTwoFactorCrowdPluginSettings pluginSettings,
	    final MoTwoFactorPluginConfiguration pluginConfiguration, final UserManager userManager,
	    final TemplateRenderer renderer, final LoginUriProvider loginUriProvider) {

	this.settings = settings;
	this.pluginHandler = pluginHandler;
	this.pluginConfiguration = pluginConfiguration;
	this.pluginSettings = pluginSettings;
	this.userManager = userManager;
	this.renderer = renderer;
	this.loginUriProvider = loginUriProvider;
    }

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
	    throws ServletException, IOException {
	LOGGER.debug("MoTwoFactorUserDetailsAction Servlet doGet() called.");
	// The access rule parses as user == null || (!isAdmin && accessType empty). An admin passes
	// even with no page access recorded, while a non-admin needs a non-empty access type such as
	// "readwrite".
	final UserProfile user = userManager.getRemoteUser();
	final String pageAccessType = pluginHandler.getPageAccessForCurrentUser("User_Management");
	if (user == null || !userManager.isAdmin(user.getUserKey()) && StringUtils.isEmpty(pageAccessType)) {
	    // The login URI carries the full current URL with its query string (see getUri), so the
	    // user can come back to this page after signing in.
	    response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
	} else {
	    // Unlike doPost, the context is built before the registration and license checks. Its side
	    // effects, such as flipping the highlight flag or saving submitted settings, therefore
	    // happen even when the request ends in a redirect below.
	    final Map<String, Object> context = performUserManagement(request, response, pageAccessType);
	    // Turning two-factor off before redirecting stops enforcement while no customer is
	    // registered.
	    if (!pluginSettings.isCustomerRegistered()) {
		LOGGER.debug("Customer is not registered");
		settings.setEnableTwoFactor(false);
		response.sendRedirect(pluginConfiguration.getBaseUrl() + "/plugins/servlet/twofactor/dologin");
	    } else if (!pluginSettings.getLicenseVerified() || (pluginSettings.getLicenseVerified()
		    && (pluginSettings.isTrialLicense() && pluginSettings.isLicenseExpired()))) {
		// Redirects when the license is unverified, or when it is verified but is an expired
		// trial. A verified, expired non-trial license still falls through and renders the page.
		settings.setEnableTwoFactor(false);
		response.sendRedirect(pluginConfiguration.getBaseUrl() + "/plugins/servlet/twofactor/doverify");
	    } else {
		response.setContentType("text/html;charset=utf-8");
		renderer.render("/templates/com/lanvirio/twofactor/crowd/userdetails.vm", context,
			response.getWriter());
	    }
	}

    }

    @Override
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response)
	    throws ServletException, IOException {
	LOGGER.debug("execute is called from MoTwoFactorUserDetailsAction");
	final UserProfile user = userManager.getRemoteUser();
	final String pageAccessType = pluginHandler.getPageAccessForCurrentUser("User_Management");
	// Same gate as doGet.
	if (user == null || !userManager.isAdmin(user.getUserKey()) && StringUtils.isEmpty(pageAccessType)) {
	    // The caller's own URL is passed to the login page so the user can return after signing
	    // in.
	    response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
	} else if (!pluginSettings.isCustomerRegistered()) {
	    LOGGER.debug("Customer is not registered");
	    settings.setEnableTwoFactor(false);
	    response.sendRedirect(pluginConfiguration.getBaseUrl() + "/plugins/servlet/twofactor/dologin");
	} else if (!pluginSettings.getLicenseVerified() || (pluginSettings.getLicenseVerified()
		&& (pluginSettings.isTrialLicense() && pluginSettings.isLicenseExpired()))) {
	    settings.setEnableTwoFactor(false);
	    response.sendRedirect(pluginConfiguration.getBaseUrl() + "/plugins/servlet/twofactor/doverify");
	} else {
	    // Here the registration and license checks come first, so a rejected POST changes no
	    // settings and writes no audit log.
	    final Map<String, Object> context = performUserManagement(request, response, pageAccessType);
	    response.setContentType("text/html;charset=utf-8");
	    renderer.render("/templates/com/lanvirio/twofactor/crowd/userdetails.vm", context, response.getWriter());
	}
    }

    /**
     * Builds the template context for one request. The action comes from the
     * "userManagementSelectedAction" parameter, or from the stored setting when that is empty.
     * "UserAction", "GroupAction" and "DirectoryAction" are matched case-insensitively, and any
     * other value, including null, falls to the locked-users branch. Each branch works out paging
     * from startIndex/endIndex, queries pluginHandler for one page of names and a total, and fills
     * its own context. The shared keys are added at the end.
     */
    private Map<String, Object> performUserManagement(final HttpServletRequest request,
	    final HttpServletResponse response, final String pageAccessType) {
	LOGGER.debug("performUserManagement called");
	String startIndexAsString = "";
	String endIndexAsString = "";
	// Passed to initializeUserDetails, which ignores this value and recomputes it from settings.
	Boolean shouldShowPhoneNumbers = false;
	Map<String, Object> context = null;
	Integer selectedPage;
	Integer startIndex;
	Integer endIndex;
	String userManagementSelectedAction = MoTwoFactorUtility
		.sanitizeText(request.getParameter("userManagementSelectedAction"));
	if (StringUtils.isEmpty(userManagementSelectedAction))
	    userManagementSelectedAction = settings.getUserManagementSelectedAction();

	// User listing branch: it can save the reset-email settings, and it lists users filtered by
	// 2FA state, search field and status.
	if (StringUtils.equalsIgnoreCase(userManagementSelectedAction, "UserAction")) {
	    Boolean sendEmailAfterReset2fa = false;
	    String reset2faEmailTemplate = "";
	    Boolean highlightSendEmailAfterReset2faInfo = false;
	    // Reads the stored flag and then sets it to true for later requests. The first render
	    // after the flag was false shows it false, and every later render shows it true.
	    highlightSendEmailAfterReset2faInfo = settings.getHighlightSendEmailAfterReset2faInfo();
	    settings.setHighlightSendEmailAfterReset2faInfo(true);

	    String usernameSearchKeyword = MoTwoFactorUtility
		    .sanitizeText(request.getParameter("usernameSearchKeyword"));
	    String userSearchFilter = MoTwoFactorUtility.sanitizeText(request.getParameter("userSearchFilter"));
	    String userSearchParameter = MoTwoFactorUtility.sanitizeText(request.getParameter("userSearchParameter"));
	    String userStatusFilter = MoTwoFactorUtility.sanitizeText(request.getParameter("userStatusFilter"));
	    final Boolean userDetailsSubmitted = BooleanUtils
		    .toBoolean(request.getParameter("userDetailsSubmitted"));
	    final Boolean userDetailsSettingSubmitted = BooleanUtils
		    .toBoolean(request.getParameter("userDetailsSettingSubmitted"));
		message = "";

	    if (StringUtils.isBlank(usernameSearchKeyword)) {
		usernameSearchKeyword = "";
	    }
	    // A search-form submit ignores any paging parameters, so a new search always starts at
	    // page 1.
	    if (BooleanUtils.toBoolean(userDetailsSubmitted)) {
		startIndexAsString = "";
		endIndexAsString = "";

	    } else if (StringUtils.equals(pageAccessType, "readwrite")
		    && BooleanUtils.toBoolean(userDetailsSettingSubmitted)) {
		sendEmailAfterReset2fa = BooleanUtils
			.toBoolean(request.getParameter("sendEmailAfterReset2fa"));
		reset2faEmailTemplate = request.getParameter("reset2faEmailTemplate");
		Boolean isChanged = false;

		StringBuilder builder = new StringBuilder();
		// Collects a "////"-separated description of each change. The audit log is written only
		// when at least one setting differs from what is stored.
		if (BooleanUtils.toBoolean(sendEmailAfterReset2fa) != settings.getSendEmailAfterReset2fa()) {
		    builder.append("Send Email after 2FA reset:" + BooleanUtils.toBoolean(sendEmailAfterReset2fa));
		    builder.append("////");
		    isChanged = true;
		}
		if ((BooleanUtils.toBoolean(sendEmailAfterReset2fa))
			&& (!StringUtils.equals(reset2faEmailTemplate, settings.getReset2faEmailTemplate()))) {
		    builder.append(
			    "Updated the Reset 2FA Email Template: " + BooleanUtils.toBoolean(sendEmailAfterReset2fa));
		    builder.append("////");
		    isChanged = true;
		}
		if (isChanged)
		    pluginHandler.storeAdminsAuditLogs("-", "Updated User Management Tab", builder.toString(), request);

		// The send flag is always stored. The template is stored only while sending is on, so
		// turning sending off keeps the earlier template in settings.
		settings.setSendEmailAfterReset2fa(BooleanUtils.toBoolean(sendEmailAfterReset2fa));
		if (BooleanUtils.toBoolean(sendEmailAfterReset2fa)) {
		    settings.setReset2faEmailTemplate(reset2faEmailTemplate);
		}

	    } else {
		String searchKeyword = MoTwoFactorUtility
			.sanitizeText(request.getParameter("usernameSearchKeywordUrl"));
		if (StringUtils.isNotBlank(searchKeyword)) {
		    usernameSearchKeyword = searchKeyword.trim();
		}

		String searchFilter = MoTwoFactorUtility.sanitizeText(request.getParameter("searchFilter"));
		if (StringUtils.isNotBlank(searchFilter)) {
		    userSearchFilter = searchFilter.trim();
		}

		String searchParameter = MoTwoFactorUtility.sanitizeText(request.getParameter("searchParameter"));
		if (StringUtils.isNotBlank(searchParameter)) {
		    userSearchParameter = searchParameter.trim();
		}

		String statusFilter = MoTwoFactorUtility.sanitizeText(request.getParameter("statusFilter"));
		if (StringUtils.isNotBlank(statusFilter)) {
		    userStatusFilter = statusFilter.trim();
		}
		startIndexAsString = MoTwoFactorUtility.sanitizeText(request.getParameter("startIndex"));
		endIndexAsString = MoTwoFactorUtility.sanitizeText(request.getParameter("endIndex"));

	    }
	    Integer numberOfRecordsPerPage = MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE;

	    // When both indices are blank, page 1 runs from record 1 to the page size. Otherwise both
	    // must parse as integers once commas are removed, for example "1,021" becomes 1021; a
	    // non-numeric value makes Integer.parseInt throw NumberFormatException.
	    if (StringUtils.isBlank(startIndexAsString) && StringUtils.isBlank(endIndexAsString)) {
		selectedPage = 1;
		startIndex = 1;
		endIndex = numberOfRecordsPerPage;
	    } else {
		startIndex = Integer.parseInt(startIndexAsString.replaceAll(",", ""));
		endIndex = Integer.parseInt(endIndexAsString.replaceAll(",", ""));
		// The page number is endIndex divided by the page size with integer division. For example,
		// an endIndex of three page sizes gives page 3.
		selectedPage = (endIndex / MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE);
	    }
	    // Default filters when none are given: every user, matched by username, active users only.
	    if (StringUtils.isBlank(userSearchFilter))
		userSearchFilter = "AllUsers";
	    if (StringUtils.isBlank(userSearchParameter))
		userSearchParameter = "username";
	    if (StringUtils.isBlank(userStatusFilter))
		userStatusFilter = "ActiveUsers";
	    final List<String> totalEnabledUserList = settings.getEnable2FAForUsersList();
	    final List<String> totalDisabledUserList = settings.getDisable2FAForUsersList();
	    final List<String> totalConfiguredUserList = settings.getListOf2FAConfiguredUsers();
	    settings.getEnable2FAForAllUsers();
	    // Count of all users with no keyword, logged here and put in the context later as
	    // "totalUsersInCrowd".
	    Integer totalUsersInCrowd = pluginHandler.getTotalUserCount("", "AllUsers", "");
	    LOGGER.debug("totalUsersInCrowd :" + totalUsersInCrowd);
	    LOGGER.info("Searching for users using " + usernameSearchKeyword);
	    LOGGER.info("Apply Search on:  " + userSearchFilter);
	    // The keyword goes through sanitizeText a second time, because the URL branch may have
	    // replaced the first sanitized value.
	    usernameSearchKeyword = MoTwoFactorUtility.sanitizeText(usernameSearchKeyword);

	    Integer totalUsers;
	    // Offset of the first record on the selected page
	    final int page = (selectedPage - 1) * 20;
	    List<String> usernameList = new ArrayList<>();

	    // The Enabled, Configured and Disabled filters search the matching list held in settings
	    // and sort the page alphabetically. Any other filter value becomes "AllUsers" and queries
	    // the directory through pluginHandler. Each branch also rewrites the filter to its
	    // canonical spelling, so the template always gets one of four fixed values.
	    if (StringUtils.equalsIgnoreCase(userSearchFilter, "EnabledUsers")) {
		userSearchFilter = "EnabledUsers";
		usernameList = pluginHandler.getFromList(totalEnabledUserList, usernameSearchKeyword, userStatusFilter,
			userSearchParameter, page);
		totalUsers = pluginHandler.getSizeOfUserList(totalEnabledUserList, usernameSearchKeyword,
			userStatusFilter, userSearchParameter);

		Collections.sort(usernameList);
	    } else if (StringUtils.equalsIgnoreCase(userSearchFilter, "ConfiguredUsers")) {
		userSearchFilter = "ConfiguredUsers";
		usernameList = pluginHandler.getFromList(totalConfiguredUserList, usernameSearchKeyword, userStatusFilter,
			userSearchParameter, page);
		totalUsers = pluginHandler.getSizeOfUserList(totalConfiguredUserList, usernameSearchKeyword,
			userStatusFilter, userSearchParameter);
		Collections.sort(usernameList);
	    } else if (StringUtils.equalsIgnoreCase(userSearchFilter, "DisabledUsers")) {
		userSearchFilter = "DisabledUsers";
		usernameList = pluginHandler.getFromList(totalDisabledUserList, usernameSearchKeyword, userStatusFilter,
			userSearchParameter, page);
		totalUsers = pluginHandler.getSizeOfUserList(totalDisabledUserList, usernameSearchKeyword,
			userStatusFilter, userSearchParameter);
		Collections.sort(usernameList);
	    } else {
		userSearchFilter = "AllUsers";

		usernameList = pluginHandler.getUserFromCrowdUsingUsername(usernameSearchKeyword.trim(),
			userStatusFilter, userSearchParameter, page);
		totalUsers = pluginHandler.getTotalUserCount(usernameSearchKeyword, userStatusFilter, userSearchParameter);
		// Pages from the directory query are left in the order returned, unless the search is by
		// mobile number.
		if(userSearchParameter.equals("mobilenumber")) {
			Collections.sort(usernameList);
		}
	    }
	    LOGGER.debug("totalUsers :" + totalUsers);
	    // userData is indexed by position: 0 is the email map, 1 the full name map and 2 the
	    // mobile number map. These indices are passed to the template so it can pick each map.
	    final Integer emailListIndex = 0;
	    final Integer fullNameListIndex = 1;
	    final Integer mobileNumberListIndex = 2;

	    final List<Map<String, String>> userData = pluginHandler.getUserData(usernameList);

	    final List<String> configured2FAUserList = pluginHandler.getListOf2FAConfiguredUsersUsingUsername(usernameList);
	    final List<String> enable2FAForUserList = pluginHandler.getListOf2FAEnabledUsersUsingUsername(usernameList);
	    final List<String> currentPageUsersList = usernameList;

	    // Rounds up: for example, 41 matches give ceil(41 / 20.0) = 3 pages.
	    Integer numberOfPages = (int) Math.ceil(totalUsers / 20.0);

	    // Adds one more page when the email map holds more entries than the computed pages can
	    // show.
	    if (userData.get(emailListIndex).size() > numberOfPages
		    * MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE)
		numberOfPages++;

	    LOGGER.debug("Before initializeUserDetails");
	    totalUsersInCrowd = pluginHandler.getTotalUserCount("", "AllUsers", "");
	    // The context starts from initializeUserDetails; the filter values and list sizes are
	    // added afterwards.
	    context = initializeUserDetails(usernameSearchKeyword, selectedPage, startIndex, endIndex, userData,
		    emailListIndex, mobileNumberListIndex, fullNameListIndex, configured2FAUserList,
		    enable2FAForUserList, currentPageUsersList, numberOfPages, numberOfRecordsPerPage, totalUsers,
		    totalUsersInCrowd, userManagementSelectedAction, shouldShowPhoneNumbers, sendEmailAfterReset2fa,
		    reset2faEmailTemplate, highlightSendEmailAfterReset2faInfo);
	    context.put("userSearchFilter", userSearchFilter);
	    context.put("userSearchParameter", userSearchParameter);
	    context.put("userStatusFilter", userStatusFilter);
	    context.put("total2faEnabledUsers", totalEnabledUserList.size());
	    context.put("total2faDisabledUsers", totalDisabledUserList.size());
	    context.put("total2faConfiguredUsers", totalConfiguredUserList.size());
	    // This branch has no group exclusions, so the key gets an empty list and the template
	    // still finds it.
	    context.put("excludeGroupsList", new ArrayList<>());
	    context.put("enable2FAForAllUsers", settings.getEnable2FAForAllUsers());
		// Link to the mail server admin page, built from the base URL.
		String mailServer = pluginConfiguration.getBaseUrl() + "/console/secure/admin/mailserver.action";
		context.put("mailServer", mailServer);

	} else if (StringUtils.equalsIgnoreCase(userManagementSelectedAction, "GroupAction")) {

	    String currentForm = MoTwoFactorUtility.sanitizeText(request.getParameter("currentForm"));
	    String groupSearchKeyword = MoTwoFactorUtility.sanitizeText(request.getParameter("groupSearchKeyword"));
	    String groupSearchFilter = MoTwoFactorUtility.sanitizeText(request.getParameter("groupSearchFilter"));
	    final Boolean groupDetailsSubmitted = BooleanUtils
		    .toBoolean(MoTwoFactorUtility.sanitizeText(request.getParameter("groupDetailsSubmitted")));

	    List<String> skip2faGroupsList = settings.getExclude2faForGroupList();
	    List<String> excludeGroupsList = new ArrayList<>();
		message = "";
	    List<String> addedgroups = new ArrayList<>();
	    List<String> removedgroups = new ArrayList<>();
	    // Exclusions are saved only for "readwrite" access when the submitted form is "Form2". If
	    // no excludeGroups value is sent, the stored list is cleared.
	    if (pageAccessType.equals("readwrite") && StringUtils.equalsIgnoreCase(currentForm, "Form2")) {

		final String[] excludeGroups = request.getParameterValues("excludeGroups");

		if (excludeGroups != null && excludeGroups.length != 0) {
		    // Only the first excludeGroups value is used, split on commas, so "devs,ops" becomes
		    // [devs, ops].
		    excludeGroupsList = Arrays.asList(StringUtils.split(excludeGroups[0], ","));
		    excludeGroupsList.removeAll(Arrays.asList(null, ""));
		    List<String> groupsToAdd = new ArrayList<>();
		    if (excludeGroupsList.size() > 0) {
			// Works out what changed for the audit log. With [ops, qa] stored and "devs,ops"
			// submitted, added is [devs] and removed is [qa], and [devs, ops] is then stored.
			for (String group : excludeGroupsList) {
			    if (skip2faGroupsList.size() == 0 || !skip2faGroupsList.contains(group))
				addedgroups.add(group);
			    groupsToAdd.add(group);
			}
			for (String group : skip2faGroupsList) {
			    if (!groupsToAdd.contains(group))
				removedgroups.add(group);
			}

			LOGGER.debug("Exclude Groups : " + groupsToAdd);
			settings.setExclude2faForGroupList(groupsToAdd);
		    } else {
			settings.setExclude2faForGroupList(new ArrayList<String>());
		    }
		} else {
		    settings.setExclude2faForGroupList(new ArrayList<String>());
		}
		    // The audit entry is written only when the group set actually changed, so resubmitting
		    // the same list logs nothing.
		    if (!addedgroups.isEmpty() || !removedgroups.isEmpty()) {
			StringBuilder builder = new StringBuilder();
			builder.append("Added:" + addedgroups.toString());
			builder.append("//// ////");
			builder.append("Removed:" + removedgroups);
			pluginHandler.storeAdminsAuditLogs("Skip 2FA for Groups", "Updated User Management Tab", builder.toString(), request);
		    }

	    }
	    // Reads the list back from settings so the page shows what is stored, whether or not a
	    // save happened above.
	    excludeGroupsList = settings.getExclude2faForGroupList();
	    LOGGER.debug("Saves Groups : " + excludeGroupsList);

	    if (StringUtils.isBlank(groupSearchKeyword)) {
		groupSearchKeyword = "";
	    }

	    if (BooleanUtils.toBoolean(groupDetailsSubmitted)) {

		startIndexAsString = "";
		endIndexAsString = "";

	    } else {
		String searchKeyword = MoTwoFactorUtility.sanitizeText(request.getParameter("groupSearchKeywordUrl"));
		// Unlike the user branch, any non-null URL keyword replaces the form keyword, even a blank
		// one, after trimming.
		if (searchKeyword != null)
		    groupSearchKeyword = searchKeyword.trim();

		String searchFilter = MoTwoFactorUtility.sanitizeText(request.getParameter("searchFilter"));
		if (StringUtils.isNotBlank(searchFilter))
		    groupSearchFilter = searchFilter.trim();

		startIndexAsString = MoTwoFactorUtility.sanitizeText(request.getParameter("startIndex"));
		endIndexAsString = MoTwoFactorUtility.sanitizeText(request.getParameter("endIndex"));

	    }
	    Integer numberOfRecordsPerPage = MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE;

	    // Same paging rules as the user branch: both indices blank means page 1, otherwise both
	    // are parsed with commas removed.
	    if (StringUtils.isBlank(startIndexAsString) && StringUtils.isBlank(endIndexAsString)) {
		selectedPage = 1;
		startIndex = 1;
		endIndex = numberOfRecordsPerPage;
	    } else {
		startIndex = Integer.parseInt(startIndexAsString.replaceAll(",", ""));
		endIndex = Integer.parseInt(endIndexAsString.replaceAll(",", ""));
		selectedPage = (endIndex / MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE);
	    }

	    if (StringUtils.isBlank(groupSearchFilter))
		groupSearchFilter = "AllGroups";

	    final List<String> totalEnabledGroupList = settings.getEnable2FAForGroupsList();
	    List<String> groupNameList;
	    Integer totalGroups;
	    LOGGER.info("Searching for groups using " + groupSearchKeyword);
	    LOGGER.info("Apply Search on:  " + groupSearchFilter);
	    groupSearchKeyword = MoTwoFactorUtility.sanitizeText(groupSearchKeyword);
	    // Zero-based offset with a literal 20 per page, as in the user branch.
	    final int page = (selectedPage - 1) * 20;

	    groupNameList = new ArrayList<>();
	    // "EnabledGroups" searches the stored enabled list and sorts it. Every other filter
	    // becomes "AllGroups" and queries the directory by name.
	    if (StringUtils.equalsIgnoreCase(groupSearchFilter, "EnabledGroups")) {
		groupSearchFilter = "EnabledGroups";
		groupNameList = pluginHandler.getFromListForGroups(totalEnabledGroupList, groupSearchKeyword, page);
		Collections.sort(groupNameList);
		totalGroups = pluginHandler.getSizeOfGroupsList(totalEnabledGroupList, groupSearchKeyword);
	    } else {
		groupSearchFilter = "AllGroups";
		groupNameList = pluginHandler.getGroupsFromCrowdUsingGroupname(groupSearchKeyword.trim(), page);
		totalGroups = pluginHandler.getTotalGroupsSize(groupSearchKeyword.trim());
	    }
	    final List<String> enable2FAForGroupList = pluginHandler.getListOf2FAEnabledGroupsUsingGroupname(groupNameList);
	    final List<String> currentPageGroupsList = groupNameList;
	    // Page count rounded up from the total, plus one when this page's list holds more names
	    // than the computed pages can show.
	    Integer numberOfPages = (int) Math.ceil(totalGroups / 20.0);

	    if (groupNameList.size() > numberOfPages
		    * MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE)
		numberOfPages++;

	    // Sorts the enabled-groups list in place; only its size goes into the context below.
	    Collections.sort(totalEnabledGroupList);
	    context = initializeGroupDetails(groupSearchKeyword, selectedPage, startIndex, endIndex, groupNameList,
		    enable2FAForGroupList, currentPageGroupsList, numberOfPages, numberOfRecordsPerPage, totalGroups,
		    userManagementSelectedAction);
	    context.put("excludeGroupsList", excludeGroupsList);
	    context.put("groupSearchFilter", groupSearchFilter);
	    context.put("total2faEnabledGroups", totalEnabledGroupList.size());
	} else if (StringUtils.equalsIgnoreCase(userManagementSelectedAction, "DirectoryAction")) {

	    String currentForm = MoTwoFactorUtility.sanitizeText(request.getParameter("currentForm"));
	    String directorySearchKeyword = MoTwoFactorUtility
		    .sanitizeText(request.getParameter("directorySearchKeyword"));
	    String directorySearchFilter = MoTwoFactorUtility
		    .sanitizeText(request.getParameter("directorySearchFilter"));
	    final Boolean directoryDetailsSubmitted = BooleanUtils
		    .toBoolean(MoTwoFactorUtility.sanitizeText(request.getParameter("directoryDetailsSubmitted")));
		message = "";
	    if (StringUtils.isBlank(directorySearchKeyword)) {
		directorySearchKeyword = "";
	    }

	    if (BooleanUtils.toBoolean(directoryDetailsSubmitted)) {

		startIndexAsString = "";
		endIndexAsString = "";

	    } else {
		String searchKeyword = MoTwoFactorUtility.sanitizeText(request.getParameter("directorySearchKeywordUrl"));
		// Any non-null URL keyword replaces the form keyword, trimmed, even when blank.
		if (searchKeyword != null)
		    directorySearchKeyword = searchKeyword.trim();

		String searchFilter = MoTwoFactorUtility.sanitizeText(request.getParameter("searchFilter"));
		if (StringUtils.isNotBlank(searchFilter))
		    directorySearchFilter = searchFilter.trim();

		startIndexAsString = MoTwoFactorUtility.sanitizeText(request.getParameter("startIndex"));
		endIndexAsString = MoTwoFactorUtility.sanitizeText(request.getParameter("endIndex"));

	    }
	    Integer numberOfRecordsPerPage = MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE;

	    if (StringUtils.isBlank(startIndexAsString) && StringUtils.isBlank(endIndexAsString)) {
		selectedPage = 1;
		startIndex = 1;
		endIndex = numberOfRecordsPerPage;
	    } else {
		startIndex = Integer.parseInt(startIndexAsString.replaceAll(",", ""));
		endIndex = Integer.parseInt(endIndexAsString.replaceAll(",", ""));
		selectedPage = (endIndex / MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE);
	    }

	    if (StringUtils.isBlank(directorySearchFilter))
		directorySearchFilter = "AllDirectories";

	    final List<String> totalEnabledDirectoryList = settings.getEnable2FAForDirectoriesList();
	    List<String> directoryNameList;
	    Integer totalDirectories;
	    LOGGER.info("Searching for directories using " + directorySearchKeyword);
	    LOGGER.info("Apply Search on:  " + directorySearchFilter);
	    directorySearchKeyword = MoTwoFactorUtility.sanitizeText(directorySearchKeyword);
	    final int page = (selectedPage - 1) * 20;

	    directoryNameList = new ArrayList<>();
	    // "EnabledDirectories" searches the stored list and sorts it. Any other filter becomes
	    // "AllDirectories" and queries the directory store by name.
	    if (StringUtils.equalsIgnoreCase(directorySearchFilter, "EnabledDirectories")) {
		directorySearchFilter = "EnabledDirectories";
		directoryNameList = pluginHandler.getFromListForDirectories(totalEnabledDirectoryList, directorySearchKeyword,
			page);
		Collections.sort(directoryNameList);
		totalDirectories = pluginHandler.getSizeOfDirectoriesList(totalEnabledDirectoryList, directorySearchKeyword);
	    } else {
		directorySearchFilter = "AllDirectories";
		directoryNameList = pluginHandler.getDirectoryFromCrowdUsingDirectoryname(directorySearchKeyword.trim(),
			page);
		totalDirectories = pluginHandler.getTotalDirectoriesSize(directorySearchKeyword.trim());
	    }
	    final List<String> enable2FAForDirectoryList = pluginHandler
		    .getListOf2FAEnabledDirectoriesUsingDirectoryname(directoryNameList);
	    final List<String> currentPageDirectoriesList = directoryNameList;
	    // Pages rounded up from the total, plus one when the returned list holds more names than
	    // those pages can show.
	    Integer numberOfPages = (int) Math.ceil(totalDirectories / 20.0);

	    if (directoryNameList.size() > numberOfPages
		    * MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE)
		numberOfPages++;

	    Collections.sort(totalEnabledDirectoryList);
	    context = initializeDirectoryDetails(directorySearchKeyword, selectedPage, startIndex, endIndex,
		    directoryNameList, enable2FAForDirectoryList, currentPageDirectoriesList, numberOfPages,
		    numberOfRecordsPerPage, totalDirectories, userManagementSelectedAction);
	    context.put("directorySearchFilter", directorySearchFilter);
	    context.put("total2faEnabledDirectories", totalEnabledDirectoryList.size());
	} else {

	    String usernameSearchKeyword = MoTwoFactorUtility
		    .sanitizeText(request.getParameter("usernameSearchKeyword"));

	    final Boolean lockedUserDetailsSubmitted = BooleanUtils
		    .toBoolean(MoTwoFactorUtility.sanitizeText(request.getParameter("lockedUserDetailsSubmitted")));
		message = "";
	    if (StringUtils.isBlank(usernameSearchKeyword)) {
		usernameSearchKeyword = "";
	    }
	    if (BooleanUtils.toBoolean(lockedUserDetailsSubmitted)) {

		startIndexAsString = "";
		endIndexAsString = "";

	    } else {
		String searchKeyword = MoTwoFactorUtility
			.sanitizeText(request.getParameter("usernameSearchKeywordUrl"));
		// A non-null URL keyword replaces the form keyword, as in the group and directory
		// branches.
		if (searchKeyword != null)
		    usernameSearchKeyword = searchKeyword.trim();
		startIndexAsString = MoTwoFactorUtility.sanitizeText(request.getParameter("startIndex"));
		endIndexAsString = MoTwoFactorUtility.sanitizeText(request.getParameter("endIndex"));

	    }
	    Integer numberOfRecordsPerPage = MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE;

	    if (StringUtils.isBlank(startIndexAsString) && StringUtils.isBlank(endIndexAsString)) {
		selectedPage = 1;
		startIndex = 1;
		endIndex = numberOfRecordsPerPage;
	    } else {
		startIndex = Integer.parseInt(startIndexAsString.replaceAll(",", ""));
		endIndex = Integer.parseInt(endIndexAsString.replaceAll(",", ""));
		selectedPage = (endIndex / MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE);
	    }

	    Integer numberOfPages;
	    LOGGER.info("Searching for User using " + usernameSearchKeyword);
	    usernameSearchKeyword = MoTwoFactorUtility.sanitizeText(usernameSearchKeyword);
	    // Cleanup runs before the lookup, so the lookup and page counts see its result.
	    pluginHandler.performLockedUserDetailsCleanUp();
	    final Map<String, String> lockedUserDetails = pluginHandler
		    .getLockedUserDetailsUsingUsername(usernameSearchKeyword.trim(), 100);
	    // Converts the 1-based startIndex and endIndex to the 0-based positions used to cut one
	    // page from the full map.
	    final Map<String, String> currentPageLockedUserDetails = pluginHandler.getSelectedDetailsForPagination(
		    lockedUserDetails, startIndex - 1, endIndex - 1);

	    // Integer division and then a bump on any remainder amounts to rounding up. For a page
	    // size of 20, 45 entries give 2, and since 45 > 40 the result becomes 3.
	    numberOfPages = lockedUserDetails.size()
		    / MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE;

	    if (lockedUserDetails.size() > numberOfPages
		    * MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE)
		numberOfPages++;

	    context = initializeLockedUsersDetails(usernameSearchKeyword, selectedPage, startIndex, endIndex,
		    lockedUserDetails, currentPageLockedUserDetails, numberOfPages, numberOfRecordsPerPage,
		    userManagementSelectedAction);
	    context.put("excludeGroupsList", new ArrayList<>());
	}
	// Keys added for every branch, so the template can rely on them whichever tab is shown.
	final Boolean multiLingualSupportToggle = settings.getMultiLingualSupportToggle();
	context.put("multiLingualSupportToggle", multiLingualSupportToggle);
	context.put("isAdmin", pluginHandler.isSystemAdmin());
	context.put("message", message);
	context.put("errorMessage", errorMessage);
	context.put("exportUsersUrl", pluginConfiguration.getExportUsersUrl());
	context.put("exportGroupsUrl", pluginConfiguration.getExportGroupsUrl());
	context.put("exportDirectoriesUrl", pluginConfiguration.getExportDirectoriesUrl());
	context.put("contextPath", pluginConfiguration.getBaseUrl());
	context.put("pagesAccessibleToUser", pluginHandler.getUserAccessiblePages());
	// Asked for again rather than reusing the parameter value, so the template gets the handler's
	// current answer.
	context.put("pageAccessType", pluginHandler.getPageAccessForCurrentUser("User_Management"));
	context.put("daysLeftToExpire", pluginSettings.getDaysLeftToExpire());
	context.put("isLicenseExpired", pluginSettings.isLicenseExpired());
	context.put("crowdBaseUrl", pluginSettings.getBaseUrl());
	context.put("licenseType", pluginSettings.getLicenseType());
	context.put("licenseExpireDate", pluginSettings.getLicenseExpireDate());
	context.put("isNoOfUserExceed", pluginSettings.isNoOfUserExceed());
	return context;
    }

    /**
     * Builds the user tab's base context. shouldShowPhoneNumbers is replaced by a value computed
     * from settings. The send-email flag and template come from settings rather than from the
     * parameters, so a save made earlier in this request shows right away.
     */
    private Map<String, Object> initializeUserDetails(final String usernameSearchKeyword,
	    final Integer selectedPage, final Integer startIndex, final Integer endIndex,
	    final List<Map<String, String>> userData, final Integer emailListIndex,
	    final Integer mobileNumberListIndex, final Integer fullNameListIndex,
	    final List<String> configured2FAUserList, final List<String> enable2FAForUserList,
	    final List<String> currentPageUsersList, final Integer numberOfPages, final Integer numberOfRecordsPerPage,
	    final Integer totalUsers, final Integer totalUsersInCrowd, final String userManagementSelectedAction,
	    Boolean shouldShowPhoneNumbers, final Boolean sendEmailAfterReset2fa, final String reset2faEmailTemplate,
	    final Boolean hightlightSendEmailAfterReset2faInfo) {

	final HashMap<String, Object> context = new HashMap<>();
	LOGGER.debug("inside initializeUserDetails...");
	context.put("usernameSearchKeyword", usernameSearchKeyword);
	context.put("selectedPage", selectedPage);
	context.put("startIndex", startIndex);
	context.put("endIndex", endIndex);
	context.put("userData", userData);
	context.put("emailListIndex", emailListIndex);
	context.put("mobileNumberListIndex", mobileNumberListIndex);
	context.put("fullNameListIndex", fullNameListIndex);
	context.put("configured2FAUserList", configured2FAUserList);
	context.put("enable2FAForUserList", enable2FAForUserList);
	context.put("currentPageUsersList", currentPageUsersList);
	context.put("numberOfPages", numberOfPages);
	context.put("numberOfRecordsPerPage", numberOfRecordsPerPage);
	context.put("totalUsers", totalUsers);
	context.put("totalUsersInCrowd", totalUsersInCrowd);
	
	// Phone numbers are shown when "OtpOverSms" appears among either the primary or the backup
	// methods.
	shouldShowPhoneNumbers = settings.get2FAMethodForUserList().contains("OtpOverSms") || settings.getBackupMethodForUserList().contains("OtpOverSms");
	context.put("shouldShowPhoneNumbers", shouldShowPhoneNumbers);
	context.put("userManagementSelectedAction", userManagementSelectedAction);
	context.put("numberOfPagesList", getNumberOfPagesList(numberOfPages));
	context.put("sendEmailAfterReset2fa", settings.getSendEmailAfterReset2fa());
	context.put("reset2faEmailTemplate", settings.getReset2faEmailTemplate());
	// Value read before performUserManagement set the flag to true, so it reflects the state
	// before this request.
	context.put("highlightSendEmailAfterReset2faInfo", hightlightSendEmailAfterReset2faInfo);
	context.put("smtpConfigured", pluginHandler.isSmtpConfigured());
	context.put("customMailServer", settings.getCustomMailServer());
	return context;
    }

    /**
     * Builds the group tab's base context from the computed page of names, the enabled subset and
     * the paging values. The caller adds the filter and the totals afterwards.
     */
    private Map<String, Object> initializeGroupDetails(final String groupSearchKeyword, final Integer selectedPage,
	    final Integer startIndex, final Integer endIndex, final List<String> groupNameList,
	    final List<String> enable2FAForGroupList, final List<String> currentPageGroupsList, final Integer numberOfPages,
	    final Integer numberOfRecordsPerPage, final Integer totalGroups, final String userManagementSelectedAction) {

	final HashMap<String, Object> context = new HashMap<>();
	LOGGER.debug("inside initializeUserDetails...");
	context.put("groupSearchKeyword", groupSearchKeyword);
	context.put("selectedPage", selectedPage);
	context.put("startIndex", startIndex);
	context.put("endIndex", endIndex);
	context.put("groupNameList", groupNameList);
	context.put("enable2FAForGroupList", enable2FAForGroupList);
	context.put("currentPageGroupsList", currentPageGroupsList);
	context.put("numberOfPages", numberOfPages);
	context.put("numberOfRecordsPerPage", numberOfRecordsPerPage);
	context.put("totalGroups", totalGroups);
	context.put("userManagementSelectedAction", userManagementSelectedAction);
	context.put("numberOfPagesList", getNumberOfPagesList(numberOfPages));
	return context;
    }

    /**
     * Builds the directory tab's base context. The caller adds the filter and the enabled total
     * afterwards.
     */
    private Map<String, Object> initializeDirectoryDetails(final String directorySearchKeyword,
	    final Integer selectedPage, final Integer startIndex, final Integer endIndex,
	    final List<String> directoryNameList, final List<String> enable2FAForDirectoryList,
	    final List<String> currentPageDirectoriesList, final Integer numberOfPages,
	    final Integer numberOfRecordsPerPage, final Integer totalDirectories,
	    final String userManagementSelectedAction) {

	final HashMap<String, Object> context = new HashMap<>();
	LOGGER.debug("inside initializeDirectoryDetails...");
	context.put("directorySearchKeyword", directorySearchKeyword);
	context.put("selectedPage", selectedPage);
	context.put("startIndex", startIndex);
	context.put("endIndex", endIndex);
	context.put("directoryNameList", directoryNameList);
	context.put("enable2FAForDirectoryList", enable2FAForDirectoryList);
	context.put("currentPageDirectoriesList", currentPageDirectoriesList);
	context.put("numberOfPages", numberOfPages);
	context.put("numberOfRecordsPerPage", numberOfRecordsPerPage);
	context.put("totalDirectories", totalDirectories);
	context.put("userManagementSelectedAction", userManagementSelectedAction);
	context.put("numberOfPagesList", getNumberOfPagesList(numberOfPages));
	return context;
    }

    /**
     * Builds the locked users context. It holds both the full map and the current page slice, so
     * the template can show the page and the overall count.
     */
    private Map<String, Object> initializeLockedUsersDetails(final String usernameSearchKeyword,
	    final Integer selectedPage, final Integer startIndex, final Integer endIndex,
	    final Map<String, String> lockedUserDetails, final Map<String, String> currentPageLockedUserDetails,
	    final Integer numberOfPages, final Integer numberOfRecordsPerPage,
	    final String userManagementSelectedAction) {

	final HashMap<String, Object> context = new HashMap<>();
	LOGGER.debug("inside initializeUserDetails...");
	context.put("usernameSearchKeyword", usernameSearchKeyword);
	context.put("selectedPage", selectedPage);
	context.put("startIndex", startIndex);
	context.put("endIndex", endIndex);
	context.put("lockedUserDetails", lockedUserDetails);
	context.put("currentPageLockedUserDetails", currentPageLockedUserDetails);
	context.put("numberOfPages", numberOfPages);
	context.put("numberOfRecordsPerPage", numberOfRecordsPerPage);
	context.put("userManagementSelectedAction", userManagementSelectedAction);
	context.put("numberOfPagesList", getNumberOfPagesList(numberOfPages));
	return context;
    }

    /**
     * Rebuilds the full request URL and appends "?query" only when a query string exists, so a URL
     * without parameters gets no bare "?".
     */
    private URI getUri(final HttpServletRequest request) {
	final StringBuffer builder = request.getRequestURL();
	if (request.getQueryString() != null)
	    builder.append("?").append(request.getQueryString());
	return URI.create(builder.toString());
    }

    /**
     * Returns page labels "1" to numberOfPages for the pager. Zero or a negative count gives an
     * empty list, and a null count throws when it is unboxed.
     */
    public List<String> getNumberOfPagesList(final Integer numberOfPages) {
	List<String> numberOfPagesList = new ArrayList<>();
	for (int i = 1; i <= numberOfPages; i++) {
	    numberOfPagesList.add("" + i);
	}
	return numberOfPagesList;
    }
}
