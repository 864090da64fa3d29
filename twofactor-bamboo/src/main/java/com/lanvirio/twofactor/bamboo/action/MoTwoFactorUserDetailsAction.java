/*
 * Backs the 2FA user management page. It first checks that the caller is an admin or holds read or
 * read-write access to that page. It then fills fields that the view reads through the getters,
 * for one of three tabs. The tab comes from the userManagementSelectedAction request parameter or,
 * when that is empty, from the saved setting: "UserAction" lists users, "GroupAction" lists groups
 * and may save the skip-2FA group list, and any other value lists locked users. Each tab works out
 * its page from startIndex and endIndex, loads that page and its counts through the plugin handler
 * and settings, and derives numberOfPages. Each request that renders the page ends in
 * initializeUserDetails, which adds license and admin flags.
 */
package com.lanvirio.twofactor.bamboo.action;

import com.atlassian.bamboo.security.xsrf.XsrfTokenUtils;
import com.atlassian.bamboo.ww2.BambooActionSupport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.bamboo.utility.MoTwoFactorUtility;
import com.lanvirio.twofactor.common.MoOfflineLicenseSettings;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginConstants;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.ServletActionContext;

/**
 * Struts action whose fields are filled partly by request parameter binding through the setters
 * and partly by execute, and are then read by the view through the getters.
 */
public class MoTwoFactorUserDetailsAction extends BambooActionSupport {

	private static Log LOGGER = LogFactory.getLog(MoTwoFactorUserDetailsAction.class);
	
	/**
	 * Collaborators stored by the constructor: settings holds the stored 2FA lists and flags, and
	 * pluginHandler does the user, group and locked-user lookups and paging.
	 */
	private MoTwoFactorCommonPluginSettings settings;
	private MoTwoFactorPluginHandler pluginHandler;
	private MoTwoFactorPluginConfiguration pluginConfiguration;

	/**
	 * Set when the user search form is posted. When true, paging restarts at the first page, and
	 * the keyword, filter and index URL parameters are ignored.
	 */
	private Boolean userDetailsSubmitted;
	private String usernameSearchKeyword;
	/**
	 * Per-page user details from the handler, read by position: emailListIndex and
	 * fullNameListIndex pick a map inside this list.
	 */
	private List<Map<String, String>> userData;
	/**
	 * Bounds of the shown page, 1-based and inclusive. Blank request values mean page 1, that is 1
	 * to numberOfRecordsPerPage.
	 */
	private Integer startIndex;
	private Integer emailListIndex;
	private Integer fullNameListIndex;
	private Integer endIndex;
	private Integer selectedPage;
	private Integer numberOfPages;
	private List<String> numberOfPagesList;
	private Integer numberOfRecordsPerPage;
	/**
	 * Subsets of the current page's usernames that are configured, enabled or disabled for 2FA, so
	 * that each shown row can be marked.
	 */
	private List<String> configured2FAUserList;
	private List<String> enable2FAForUserList;
	private List<String> disable2FAForUserList;
	private List<String> currentPageUsersList;
	private String userSearchFilter;

	private Integer totalUsers;
	private Integer totalUsersInBamboo;
	private Integer totalGroups;

	/**
	 * Plays the same role for the group tab as userDetailsSubmitted does for the user tab.
	 */
	private Boolean groupDetailsSubmitted;
	private String groupSearchKeyword;
	private List<String> groupNameList;
	private List<String> currentPageGroupsList;
	private List<String> enable2FAForGroupList;
	private String groupSearchFilter;
	/**
	 * excludeGroups arrives from the form as one comma-separated string in its first element.
	 * excludeGroupsList holds the parsed names and, after the group tab runs, the stored skip-2FA
	 * groups.
	 */
	private List<String> excludeGroupsList;
	private String[] excludeGroups;
	/**
	 * Only the value "Form2", matched in any case, makes the group tab save the skip list.
	 */
	private String currentForm;
	
	/**
	 * Locked users as returned by the handler. currentPageLockedUserDetails is the slice of it for
	 * the shown page.
	 */
	private Map<String, String> lockedUserDetails;
	private Map<String, String> currentPageLockedUserDetails;
	private Boolean lockedUserDetailsSubmitted;


	/**
	 * Counters taken from the full stored lists, not from the search results, so they do not
	 * change with the keyword or the page.
	 */
	private Integer total2faEnabledUsers;
	private Integer total2faDisabledUsers;
	private Integer total2faConfiguredUsers;
	private Integer total2faEnabledGroups;
	
	private List<String> totalEnabledUserList;
	private List<String> totalDisabledUserList;
	private List<String> totalConfiguredUserList;
	private List<String> totalEnabledGroupList;
	private String exportUsersUrl;
	private String exportGroupsUrl;
	/**
	 * Chooses the tab: "UserAction", "GroupAction", or anything else for locked users.
	 */
	private String userManagementSelectedAction;
	private Boolean enable2FAForAllUsers;
	private String xsrfToken;
	private UserManager userManager;
	private LoginUriProvider loginUriProvider;
	private MoOfflineLicenseSettings offlineLicenseSettings;
	/**
	 * Filled by initializeUserDetails on each request that renders the page.
	 */
	private Boolean isDatacenter;
	private Boolean isValidOfflineLicenseConfigured;
	private int daysLeftToExpire;
	private String licenseExpiryDate;
	private Boolean isAdmin;
	private List<String> pagesAccessibleToUser;
	/**
	 * Holds "readwrite", "read" or "" after execute. The empty value is what the access check
	 * tests for.
	 */
	private String pageAccessType;
	private Boolean multiLingualSupportToggle;




	/**
	 * Only stores the collaborators; no lookup happens until execute.
	 */
	public MoTwoFactorUserDetailsAction(MoTwoFactorCommonPluginSettings settings,
										MoTwoFactorPluginHandler pluginHandler,
										MoTwoFactorPluginConfiguration pluginConfiguration, 
										UserManager userManager, 
										LoginUriProvider loginUriProvider, 
										MoOfflineLicenseSettings offlineLicenseSettings) {

		this.settings = settings;
		this.pluginHandler = pluginHandler;
		this.pluginConfiguration = pluginConfiguration;
		this.userManager = userManager;
		this.loginUriProvider = loginUriProvider;
		this.offlineLicenseSettings = offlineLicenseSettings;
	}
	
	/**
	 * Returns "success" to render the page, or null once a redirect has already been sent so no
	 * view is rendered on top of it. The steps run in this order: access check, license check, tab
	 * work, then initializeUserDetails.
	 */
	@Override
	public String execute() throws Exception {
		LOGGER.debug("execute is called from MoTwoFactorUserDetailsAction");


		UserProfile user = userManager.getRemoteUser();
		HttpServletRequest request = ServletActionContext.getRequest();
		HttpServletResponse response = ServletActionContext.getResponse();
		// Taken from the request and exposed through getXsrfToken so the view can include it in
		// its forms.
		this.xsrfToken = XsrfTokenUtils.getXsrfToken(request);
		/* Users who are Admin or they have User Management page access will be able to access User Management page */
		pagesAccessibleToUser = this.pluginHandler.getUserAccessiblePages();

		// Read-write wins over read when both are granted. If neither is granted, the empty string
		// is left for the next check.
		if (pagesAccessibleToUser.contains("User_Management_readwrite"))
			pageAccessType = "readwrite";
		else if (pagesAccessibleToUser.contains("User_Management_read"))
			pageAccessType = "read";
		else
			pageAccessType = "";

		// Redirects only when the caller is neither an admin nor holds any page access: an admin
		// without a page grant passes, and so does a non-admin with read access. The login URI
		// carries the full current URL from getUri.
		if ((user == null || !userManager.isAdmin(user.getUserKey())) && pageAccessType == "") {
			response.sendRedirect(this.loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
			return null;
		}
		
		// With an invalid license the caller is sent to the manage add-on URL. If sending fails,
		// the IOException is printed and the method goes on to render the page.
		if (!settings.isLicenseValid()) {
			try {
				ServletActionContext.getResponse().sendRedirect(pluginConfiguration.getManageAddOnURL());
				return null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		exportUsersUrl = pluginConfiguration.getExportUsersUrl();
		exportGroupsUrl = pluginConfiguration.getExportGroupsUrl();
		// Starts empty so the view has a list on the user and locked-user tabs, where it is not
		// refilled.
		excludeGroupsList = new ArrayList<String>();
		userManagementSelectedAction = request.getParameter("userManagementSelectedAction");
		
		// No tab in the request falls back to the tab stored in settings.
		if(StringUtils.isEmpty(userManagementSelectedAction)) {
			userManagementSelectedAction = settings.getUserManagementSelectedAction();
		}

		List<String> usernameList;

		if(StringUtils.equalsIgnoreCase(userManagementSelectedAction, "UserAction")) {
			
			// The bound keyword is sanitized. A blank one becomes "" so that the later trim calls
			// never meet null.
			if(StringUtils.isBlank(this.usernameSearchKeyword)) {
				this.usernameSearchKeyword = "";
			}else {
				this.usernameSearchKeyword = MoTwoFactorUtility.sanitizeText(this.usernameSearchKeyword);
			}
			
			String startIndexAsString,endIndexAsString;
			/*
			 * Request comes from User Details page
			 * Case 1 : result page --> search page --> result pages
			 * Case 2 : result page --> search --> result page --> page click
			 */
			if (BooleanUtils.toBoolean(this.userDetailsSubmitted)) {
		
				// A fresh form post clears both indexes so the search starts on page 1. Otherwise
				// the request is a page link that carries the keyword, filter and indexes as URL
				// parameters; a null flag counts as false here.
				startIndexAsString = "";
				endIndexAsString = "";
				
			} else {
				// The keyword from the link replaces the bound one only when it is not blank, and
				// likewise for the filter.
				String searchKeyword = MoTwoFactorUtility.sanitizeText(request.getParameter("usernameSearchKeywordUrl"));
				if(StringUtils.isNotBlank(searchKeyword)) 
					this.usernameSearchKeyword = searchKeyword.trim();
				String searchFilter = request.getParameter("searchFilter");
				if(StringUtils.isNotBlank(searchFilter)) 
					this.userSearchFilter = searchFilter.trim();
		
				startIndexAsString = request.getParameter("startIndex");
				endIndexAsString = request.getParameter("endIndex");
			}
		
			numberOfRecordsPerPage = MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE;
		
			// Both indexes blank means page 1. Otherwise selectedPage is endIndex divided by the
			// per-page count: at 20 per page, endIndex 60 gives page 3. A non-numeric index makes
			// parseInt throw NumberFormatException.
			if (StringUtils.isBlank(startIndexAsString) && StringUtils.isBlank(endIndexAsString)) {
				selectedPage = 1;
				startIndex = 1;
				endIndex = numberOfRecordsPerPage;
			} else {
				startIndex = Integer.parseInt(startIndexAsString);
				endIndex = Integer.parseInt(endIndexAsString);
				selectedPage = endIndex / MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE;
			}

			if(StringUtils.isBlank(userSearchFilter)) {
				userSearchFilter = "AllUsers";
			}
			// The full stored lists serve two uses: they are the sources for the filtered
			// searches, and they feed the counters further down.
			totalEnabledUserList = this.settings.getEnable2FAForUsersList();
			totalDisabledUserList = this.settings.getDisable2FAForUsersList();
			totalConfiguredUserList = this.settings.getListOf2FAConfiguredUsers();
			// Counted with an empty keyword, so it is the directory-wide total regardless of the
			// search.
			totalUsersInBamboo = this.pluginHandler.getTotalUserCount("");
			
			LOGGER.info("Searching for users using "+usernameSearchKeyword);
			LOGGER.info("Apply Search on:  "+userSearchFilter);
			
			// Zero-based offset of the page's first record at 20 per page: page 1 gives 0 and page
			// 3 gives 40.
			Integer page = (selectedPage - 1)*20;
			
			usernameList = new ArrayList<String>();
			// Each filter is matched case-insensitively and rewritten to its canonical spelling
			// for the view. The three stored-list filters search that list and sort the page; any
			// other value becomes AllUsers and queries the directory, without sorting here.
			if(StringUtils.equalsIgnoreCase(userSearchFilter, "EnabledUsers")) {
				userSearchFilter = "EnabledUsers";
				usernameList = this.pluginHandler.getFromList(totalEnabledUserList, this.usernameSearchKeyword, page);
				totalUsers = this.pluginHandler.getSizeOfUserList(totalEnabledUserList, usernameSearchKeyword);
				Collections.sort(usernameList);
			}else if(StringUtils.equalsIgnoreCase(userSearchFilter, "DisabledUsers")) {
				userSearchFilter = "DisabledUsers";
				usernameList = this.pluginHandler.getFromList(totalDisabledUserList, this.usernameSearchKeyword, page);
				totalUsers = this.pluginHandler.getSizeOfUserList(totalDisabledUserList, usernameSearchKeyword);
				Collections.sort(usernameList);
			}else if(StringUtils.equalsIgnoreCase(userSearchFilter, "ConfiguredUsers")) {
				userSearchFilter = "ConfiguredUsers";
				usernameList = this.pluginHandler.getFromList(totalConfiguredUserList, this.usernameSearchKeyword, page);
				totalUsers = this.pluginHandler.getSizeOfUserList(totalConfiguredUserList, usernameSearchKeyword);
				Collections.sort(usernameList);
			}else {
				userSearchFilter = "AllUsers";
				usernameList = this.pluginHandler.getUserFromBambooUsingUsername(this.usernameSearchKeyword.trim(), page);
				totalUsers = this.pluginHandler.getTotalUserCount(this.usernameSearchKeyword);
			}
			
			// Positions within userData. The page-count check below reads the map at position 0.
			emailListIndex = 0;
			fullNameListIndex = 1;
			// All four lookups take the same page of usernames, so the details and 2FA flags line
			// up with the rows shown.
			userData = this.pluginHandler.getUserData(usernameList);
			configured2FAUserList = this.pluginHandler.getListOf2FAConfiguredUsersUsingUsername(usernameList);
			enable2FAForUserList = this.pluginHandler.getListOf2FAEnabledUsersUsingUsername(usernameList);
			disable2FAForUserList = this.pluginHandler.getListOf2FADisabledUsersUsingUsername(usernameList);
			currentPageUsersList = usernameList;
			
			// Pages are ceil(totalUsers / 20), so 45 users give 3. One more page is added only if
			// the map at position 0 of userData holds more entries than those pages cover.
			numberOfPages = (int) Math.ceil(totalUsers / 20.0);
			if(userData.get(emailListIndex).size()>numberOfPages*MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE) {
				numberOfPages++;
			}
			
			total2faEnabledUsers = totalEnabledUserList.size();
			total2faDisabledUsers = totalDisabledUserList.size();
			total2faConfiguredUsers = totalConfiguredUserList.size();
			
			enable2FAForAllUsers = this.settings.getEnable2FAForAllUsers(); 
		}
		else if(StringUtils.equalsIgnoreCase(userManagementSelectedAction, "GroupAction")) {
			
			// The currently stored skip-2FA groups, compared below with the posted list to find
			// the removed ones.
			List<String> skip2faGroupsList = this.settings.getExclude2faForGroupList();
			List<String> addedgroups = new ArrayList<>(), removedgroups = new ArrayList<>(), groupsToAdd = new ArrayList<>();


			// Saving happens only for the Form2 post and only for an admin or a read-write user. A
			// read-only user still gets the listing below.
			if (StringUtils.equalsIgnoreCase(currentForm, "Form2") && ((user != null && userManager.isAdmin(user.getUserKey())) || StringUtils.equals(pageAccessType, "readwrite"))) {
			
				if (excludeGroups != null && excludeGroups.length != 0) {
					// Splits the first form value on commas. StringUtils.split treats adjacent
					// separators as one, so "a,,b" gives [a, b].
					excludeGroupsList = Arrays.asList(StringUtils.split(excludeGroups[0], ","));
					excludeGroupsList.removeAll(Arrays.asList(null, ""));

					if(excludeGroupsList.size() > 0) {

						// Every posted group goes into groupsToAdd, which becomes the new stored
						// list. addedgroups gathers only the groups not stored before.
						for (String group : excludeGroupsList) {
							if(skip2faGroupsList.size() == 0 || !skip2faGroupsList.contains(group)) {
								addedgroups.add(group);
							}
							groupsToAdd.add(group);
						}
						// Stored groups that are missing from the posted list count as removed for
						// the audit entry.
						for (String group : skip2faGroupsList) {
							if(!groupsToAdd.contains(group)) {
								removedgroups.add(group);
							}
						}
						LOGGER.debug("Exclude Groups : " + groupsToAdd);
						this.settings.setExclude2faForGroupList(groupsToAdd);

					}else {
						// Parsing left no names, so the stored list is cleared and every group
						// stored before counts as removed.
						removedgroups = this.settings.getExclude2faForGroupList();
						this.settings.setExclude2faForGroupList(new ArrayList<String>());
					}
	
	
				} else {
					// Nothing was posted at all, so this branch clears the list the same way.
					removedgroups = this.settings.getExclude2faForGroupList();
					this.settings.setExclude2faForGroupList(new ArrayList<String>());
				}

				// The audit entry lists the whole new list as Added and the dropped groups as
				// Removed, joined by a fixed separator.
				StringBuilder builder = new StringBuilder();
				builder.append("Added"+":"+groupsToAdd.toString());

				builder.append("//// ////");
				builder.append("Removed"+":"+removedgroups);
				
				this.pluginHandler.storeAdminsAuditLogs("-", "Updated Skip 2FA Groups", builder.toString(),request);
				}

				// Runs for every group-tab request, whether or not a save happened, so the view
				// shows the stored list.
				excludeGroupsList = this.settings.getExclude2faForGroupList();
				
				
				LOGGER.debug("Saves Groups : " + excludeGroupsList);
				
				// The bound group keyword is sanitized, and a blank one becomes "" for the trim
				// calls below.
				if(StringUtils.isBlank(groupSearchKeyword)) {
					groupSearchKeyword = "";
				}else {
					groupSearchKeyword = MoTwoFactorUtility.sanitizeText(groupSearchKeyword);
				}
				
				String groupStartIndexAsString,groupEndIndexAsString;
				/*
				 * Request comes from User Details page
				 * Case 1 : result page --> search page --> result pages
				 * Case 2 : result page --> search --> result page --> page click
				 */
				if (BooleanUtils.toBoolean(groupDetailsSubmitted)) {
			
					// As on the user tab, a form post restarts at page 1 and ignores the link
					// parameters.
					groupStartIndexAsString = "";
					groupEndIndexAsString = "";
					
				} else {
					// Here any non-null result of sanitizeText replaces the bound keyword, even a
					// blank one.
					String searchKeyword = MoTwoFactorUtility.sanitizeText(request.getParameter("groupSearchKeywordUrl"));
					if (searchKeyword != null) {
						groupSearchKeyword = searchKeyword.trim();
					}
					String searchFilter = request.getParameter("searchFilter");
					if (StringUtils.isNotBlank(searchFilter)) {
						groupSearchFilter = searchFilter.trim();
					}

					groupStartIndexAsString = request.getParameter("startIndex");
					groupEndIndexAsString = request.getParameter("endIndex");
				}
			
				// Groups are paged with the same per-page constant and the same index-to-page rule
				// as users.
				numberOfRecordsPerPage = MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE;
			
				if (StringUtils.isBlank(groupStartIndexAsString) && StringUtils.isBlank(groupEndIndexAsString)) {
					selectedPage = 1;
					startIndex = 1;
					endIndex = numberOfRecordsPerPage;
				} else {
					startIndex = Integer.parseInt(groupStartIndexAsString);
					endIndex = Integer.parseInt(groupEndIndexAsString);
					selectedPage = endIndex / MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE;
				}

				if(StringUtils.isBlank(groupSearchFilter)) {
					groupSearchFilter = "AllGroups";
				}
				totalEnabledGroupList = this.settings.getEnable2FAForGroupsList();
			
				LOGGER.info("Searching for groups using "+groupSearchKeyword);
				LOGGER.info("Apply Search on:  "+groupSearchFilter);
			
				// Same offset rule as the user tab: page 2 gives 20.
				Integer page = (selectedPage - 1)*20;
				groupNameList = new ArrayList<String>();
				// "EnabledGroups" searches the stored enabled list and sorts the page. Any other
				// value becomes AllGroups and queries the directory.
				if(StringUtils.equalsIgnoreCase(groupSearchFilter, "EnabledGroups")) {
					groupSearchFilter = "EnabledGroups";
					groupNameList = this.pluginHandler.getFromListFromGroups(totalEnabledGroupList, this.groupSearchKeyword, page);
					Collections.sort(groupNameList);
					totalGroups = this.pluginHandler.getSizeOfGroupsList(totalEnabledGroupList, groupSearchKeyword);
				}else {
					groupSearchFilter = "AllGroups";
					groupNameList = this.pluginHandler.getGroupsFromBambooUsingGroupname(this.groupSearchKeyword.trim(), page);
					totalGroups = this.pluginHandler.getTotalGroupsSize(this.groupSearchKeyword.trim());
				}
			
				// Marks which groups on this page have 2FA enabled.
				enable2FAForGroupList = this.pluginHandler.getListOf2FAEnabledGroupsUsingGroupname(groupNameList);
				currentPageGroupsList = groupNameList;
			
				// Same page rule as users: 41 groups give ceil(2.05) = 3, plus one only if the
				// page list is longer than those pages cover.
				numberOfPages = (int) Math.ceil(totalGroups / 20.0);
				if(groupNameList.size()>numberOfPages*MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE) {
					numberOfPages++;
				}
			
				// Sorts the list object returned by settings in place; only its size is used here.
				Collections.sort(totalEnabledGroupList);
				total2faEnabledGroups = totalEnabledGroupList.size();
		
		}else{
			// Locked-user tab. Keyword and index handling mirror the user tab, but there is no
			// filter.
			if(StringUtils.isBlank(this.usernameSearchKeyword)) {
				this.usernameSearchKeyword = "";
			}else {
				this.usernameSearchKeyword = MoTwoFactorUtility.sanitizeText(this.usernameSearchKeyword);
			}
			
			String startIndexAsString,endIndexAsString;
			/*
			 * Request comes from User Details page
			 * Case 1 : result page --> search page --> result pages
			 * Case 2 : result page --> search --> result page --> page click
			 */
			if (BooleanUtils.toBoolean(lockedUserDetailsSubmitted)) {
		
				// A form post restarts at page 1 and ignores the link parameters.
				startIndexAsString = "";
				endIndexAsString = "";
				
			} else {
				String searchKeyword = MoTwoFactorUtility.sanitizeText(request.getParameter("usernameSearchKeywordUrl"));
				// Any non-null sanitized keyword from the link replaces the bound one.
				if(searchKeyword != null) 
					this.usernameSearchKeyword = searchKeyword.trim();
		
				startIndexAsString = request.getParameter("startIndex");
				endIndexAsString = request.getParameter("endIndex");
			}
		
			numberOfRecordsPerPage = MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE;
		
			if (StringUtils.isBlank(startIndexAsString) && StringUtils.isBlank(endIndexAsString)) {
				selectedPage = 1;
				startIndex = 1;
				endIndex = numberOfRecordsPerPage;
			} else {
				startIndex = Integer.parseInt(startIndexAsString);
				endIndex = Integer.parseInt(endIndexAsString);
				selectedPage = endIndex / MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE;
			}
			LOGGER.info("Searching for User using "+usernameSearchKeyword);

			
			// Cleanup runs before the lookup so that the listed details reflect it.
			this.pluginHandler.performLockedUserDetailsCleanUp();
			lockedUserDetails = this.pluginHandler.getLockedUserDetailsUsingUsername(this.usernameSearchKeyword.trim(),100);

			// The indexes are shifted to zero-based before slicing: at 20 per page, page 2 covers
			// 21 to 40 and becomes 20 to 39.
			currentPageLockedUserDetails = this.pluginHandler.getSelectedDetailsForPagination(lockedUserDetails,startIndex-1,endIndex-1);
			// Whole pages come from integer division, plus one for any remainder. At 20 per page,
			// 45 entries give 2, then 45 > 40 raises it to 3; 0 entries give 0 pages.
			numberOfPages = lockedUserDetails.size()/MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE;

			if(lockedUserDetails.size()>numberOfPages*MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE) {
				numberOfPages++;
			}
		}

		// Runs on every path that renders the page, after the tab's work.
		this.initializeUserDetails();

		return "success";
	}

	/**
	 * Copies license and role flags for the page. licenseExpiryDate keeps the part of the stored
	 * expiry string before its first space, and daysLeftToExpire is computed from that same
	 * string.
	 */
	private void initializeUserDetails(){
		LOGGER.debug("inside initializeUserDetails...");
		isDatacenter = offlineLicenseSettings.isDatacenter();
		isValidOfflineLicenseConfigured = offlineLicenseSettings.getIsValidLicenseFileConfigured();
		daysLeftToExpire = offlineLicenseSettings.getDaysLeftToExpire(offlineLicenseSettings.getMOLicenseExpiryDate());
		licenseExpiryDate = offlineLicenseSettings.getMOLicenseExpiryDate().split(" ")[0];
		isAdmin = pluginHandler.isSystemAdministrator();  
		multiLingualSupportToggle = settings.getMultiLingualSupportToggle();
	}
	
	/**
	 * Rebuilds the full request URL, appending "?" and the query string only when there is one, so
	 * the login redirect can point back to this exact page and tab.
	 */
	private URI getUri(HttpServletRequest request) {
		StringBuffer builder = request.getRequestURL();
		if (request.getQueryString() != null) {
			builder.append("?");
			builder.append(request.getQueryString());
		}
		return URI.create(builder.toString());
	}

	public MoTwoFactorPluginHandler getPluginHandler() {
		return pluginHandler;
	}

	public void setPluginHandler(MoTwoFactorPluginHandler pluginHandler) {
		this.pluginHandler = pluginHandler;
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

	public Boolean getUserDetailsSubmitted() {
		return userDetailsSubmitted;
	}

	public void setUserDetailsSubmitted(Boolean userDetailsSubmitted) {
		this.userDetailsSubmitted = userDetailsSubmitted;
	}

	public String getUsernameSearchKeyword() {
		return usernameSearchKeyword;
	}

	public void setUsernameSearchKeyword(String usernameSearchKeyword) {
		this.usernameSearchKeyword = usernameSearchKeyword;
	}

	public Integer getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(Integer startIndex) {
		this.startIndex = startIndex;
	}

	public Integer getEndIndex() {
		return endIndex;
	}

	public void setEndIndex(Integer endIndex) {
		this.endIndex = endIndex;
	}

	public Integer getSelectedPage() {
		return selectedPage;
	}

	public void setSelectedPage(Integer selectedPage) {
		this.selectedPage = selectedPage;
	}

	public Integer getNumberOfPages() {
		return numberOfPages;
	}

	public void setNumberOfPages(Integer numberOfPages) {
		this.numberOfPages = numberOfPages;
	}

	/**
	 * Builds "1" through numberOfPages as strings on each call, replacing any list the setter
	 * stored: 3 pages give ["1", "2", "3"]. execute must have set numberOfPages first.
	 */
	public List<String> getNumberOfPagesList() {
		numberOfPagesList = new ArrayList<String>();
		for (int i = 1; i <= numberOfPages; i++) {
			numberOfPagesList.add("" + i);
		}
		return numberOfPagesList;
	}

	public void setNumberOfPagesList(List<String> numberOfPagesList) {
		this.numberOfPagesList = numberOfPagesList;
	}

	public List<String> getCurrentPageUsersList() {
		return currentPageUsersList;
	}

	public void setCurrentPageUsersList(List<String> currentPageUsers) {
		this.currentPageUsersList = currentPageUsers;
	}

	public Integer getNumberOfRecordsPerPage() {
		return numberOfRecordsPerPage;
	}

	public void setNumberOfRecordsPerPage(Integer numberOfRecordsPerPage) {
		this.numberOfRecordsPerPage = numberOfRecordsPerPage;
	}

	public List<String> getConfigured2FAUserList() {
		return configured2FAUserList;
	}

	public void setConfigured2FAUserList(List<String> configured2FAUserList) {
		this.configured2FAUserList = configured2FAUserList;
	}

	public List<String> getEnable2FAForUserList() {
		return enable2FAForUserList;
	}

	public void setEnable2FAForUserList(List<String> enable2FAForUserList) {
		this.enable2FAForUserList = enable2FAForUserList;
	}

	public String getUserManagementSelectedAction() {
		return userManagementSelectedAction;
	}

	public void setUserManagementSelectedAction(String userManagementSelectedAction) {
		this.userManagementSelectedAction = userManagementSelectedAction;
	}

	public Boolean getGroupDetailsSubmitted() {
		return groupDetailsSubmitted;
	}

	public void setGroupDetailsSubmitted(Boolean groupDetailsSubmitted) {
		this.groupDetailsSubmitted = groupDetailsSubmitted;
	}

	public String getGroupSearchKeyword() {
		return groupSearchKeyword;
	}

	public void setGroupSearchKeyword(String groupSearchKeyword) {
		this.groupSearchKeyword = groupSearchKeyword;
	}

	public List<String> getGroupNameList() {
		return groupNameList;
	}

	public void setGroupNameList(List<String> groupNameList) {
		this.groupNameList = groupNameList;
	}

	public List<String> getCurrentPageGroupsList() {
		return currentPageGroupsList;
	}

	public void setCurrentPageGroupsList(List<String> currentPageGroupsList) {
		this.currentPageGroupsList = currentPageGroupsList;
	}

	public List<String> getEnable2FAForGroupList() {
		return enable2FAForGroupList;
	}

	public void setEnable2FAForGroupList(List<String> enable2FAForGroupList) {
		this.enable2FAForGroupList = enable2FAForGroupList;
	}

	public String getXsrfToken() {
		return xsrfToken;
	}

	public void setXsrfToken(String xsrfToken) {
		this.xsrfToken = xsrfToken;
	}

	public UserManager getUserManager() {
		return userManager;
	}

	public void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}

	public LoginUriProvider getLoginUriProvider() {
		return loginUriProvider;
	}

	public void setLoginUriProvider(LoginUriProvider loginUriProvider) {
		this.loginUriProvider = loginUriProvider;
	}

	public Map<String, String> getLockedUserDetails() {
		return lockedUserDetails;
	}

	public void setLockedUserDetails(Map<String, String> lockedUserDetails) {
		this.lockedUserDetails = lockedUserDetails;
	}

	/**
	 * The slice of lockedUserDetails for the shown page, set only on the locked-user tab.
	 */
	public Map<String, String> getCurrentPageLockedUserDetails() {
		return currentPageLockedUserDetails;
	}

	public void setCurrentPageLockedUserDetails(Map<String, String> currentPageLockedUserDetails) {
		this.currentPageLockedUserDetails = currentPageLockedUserDetails;
	}

	public Boolean getLockedUserDetailsSubmitted() {
		return lockedUserDetailsSubmitted;
	}

	public void setLockedUserDetailsSubmitted(Boolean lockedUserDetailsSubmitted) {
		this.lockedUserDetailsSubmitted = lockedUserDetailsSubmitted;
	}

	public Integer getTotal2faEnabledUsers() {
		return total2faEnabledUsers;
	}

	public void setTotal2faEnabledUsers(Integer total2faEnabledUsers) {
		this.total2faEnabledUsers = total2faEnabledUsers;
	}

	public Integer getTotal2faConfiguredUsers() {
		return total2faConfiguredUsers;
	}

	public void setTotal2faConfiguredUsers(Integer total2faConfiguredUsers) {
		this.total2faConfiguredUsers = total2faConfiguredUsers;
	}

	public Integer getTotal2faEnabledGroups() {
		return total2faEnabledGroups;
	}

	public void setTotal2faEnabledGroups(Integer total2faEnabledGroups) {
		this.total2faEnabledGroups = total2faEnabledGroups;
	}

	public String getUserSearchFilter() {
		return userSearchFilter;
	}

	public void setUserSearchFilter(String userSearchFilter) {
		this.userSearchFilter = userSearchFilter;
	}

	public String getGroupSearchFilter() {
		return groupSearchFilter;
	}

	public void setGroupSearchFilter(String groupSearchFilter) {
		this.groupSearchFilter = groupSearchFilter;
	}

	public List<String> getTotalEnabledUserList() {
		return totalEnabledUserList;
	}

	public void setTotalEnabledUserList(List<String> totalEnabledUserList) {
		this.totalEnabledUserList = totalEnabledUserList;
	}

	public List<String> getTotalConfiguredUserList() {
		return totalConfiguredUserList;
	}

	public void setTotalConfiguredUserList(List<String> totalConfiguredUserList) {
		this.totalConfiguredUserList = totalConfiguredUserList;
	}

	public List<String> getTotalEnabledGroupList() {
		return totalEnabledGroupList;
	}

	public void setTotalEnabledGroupList(List<String> totalEnabledGroupList) {
		this.totalEnabledGroupList = totalEnabledGroupList;
	}

	public String getExportUsersUrl() {
		return exportUsersUrl;
	}

	public void setExportUsersUrl(String exportUsersUrl) {
		this.exportUsersUrl = exportUsersUrl;
	}

	public String getExportGroupsUrl() {
		return exportGroupsUrl;
	}

	public void setExportGroupsUrl(String exportGroupsUrl) {
		this.exportGroupsUrl = exportGroupsUrl;
	}

	public List<String> getExcludeGroupsList() {
		return excludeGroupsList;
	}

	public void setExcludeGroupsList(List<String> excludeGroupsList) {
		this.excludeGroupsList = excludeGroupsList;
	}

	public String[] getExcludeGroups() {
		return excludeGroups;
	}

	/**
	 * Bound from the form. Only element 0 is read, as a comma-separated list of group names.
	 */
	public void setExcludeGroups(String[] excludeGroups) {
		this.excludeGroups = excludeGroups;
	}

	public String getCurrentForm() {
		return currentForm;
	}

	/**
	 * Bound from the form. Only "Form2" triggers a save of the skip list.
	 */
	public void setCurrentForm(String currentForm) {
		this.currentForm = currentForm;
	}

	public Boolean getEnable2FAForAllUsers() {
		return enable2FAForAllUsers;
	}

	/**
	 * On the user tab execute overwrites this with the value from settings.
	 */
	public void setEnable2FAForAllUsers(Boolean enable2faForAllUsers) {
		enable2FAForAllUsers = enable2faForAllUsers;
	}

	public List<Map<String, String>> getUserData() {
		return userData;
	}

	public void setUserData(List<Map<String, String>> userData) {
		this.userData = userData;
	}

	public Integer getEmailListIndex() {
		return emailListIndex;
	}

	public void setEmailListIndex(Integer emailListIndex) {
		this.emailListIndex = emailListIndex;
	}

	public Integer getFullNameListIndex() {
		return fullNameListIndex;
	}

	public void setFullNameListIndex(Integer fullNameListIndex) {
		this.fullNameListIndex = fullNameListIndex;
	}

	public List<String> getDisable2FAForUserList() {
		return disable2FAForUserList;
	}

	public void setDisable2FAForUserList(List<String> disable2faForUserList) {
		disable2FAForUserList = disable2faForUserList;
	}

	public Integer getTotal2faDisabledUsers() {
		return total2faDisabledUsers;
	}

	public void setTotal2faDisabledUsers(Integer total2faDisabledUsers) {
		this.total2faDisabledUsers = total2faDisabledUsers;
	}

	public List<String> getTotalDisabledUserList() {
		return totalDisabledUserList;
	}

	public void setTotalDisabledUserList(List<String> totalDisabledUserList) {
		this.totalDisabledUserList = totalDisabledUserList;
	}

	/**
	 * Number of matches for the search within the chosen filter. It is set only on the user tab
	 * and drives numberOfPages there.
	 */
	public Integer getTotalUsers() {
		return totalUsers;
	}

	public void setTotalUsers(Integer totalUsers) {
		this.totalUsers = totalUsers;
	}

	/**
	 * Number of matches for the group search, set only on the group tab.
	 */
	public Integer getTotalGroups() {
		return totalGroups;
	}

	public void setTotalGroups(Integer totalGroups) {
		this.totalGroups = totalGroups;
	}

	public MoOfflineLicenseSettings getOfflineLicenseSettings() {
		return offlineLicenseSettings;
	}

	public void setOfflineLicenseSettings(MoOfflineLicenseSettings offlineLicenseSettings) {
		this.offlineLicenseSettings = offlineLicenseSettings;
	}

	public Boolean getIsDatacenter() {
		return isDatacenter;
	}

	public void setIsDatacenter(Boolean datacenter) {
		isDatacenter = datacenter;
	}

	public Boolean getIsValidOfflineLicenseConfigured() {
		return isValidOfflineLicenseConfigured;
	}

	public void setIsValidOfflineLicenseConfigured(Boolean validOfflineLicenseConfigured) {
		isValidOfflineLicenseConfigured = validOfflineLicenseConfigured;
	}

	/**
	 * A primitive int, so it reads 0 until initializeUserDetails fills it.
	 */
	public int getDaysLeftToExpire() {
		return daysLeftToExpire;
	}

	public void setDaysLeftToExpire(int daysLeftToExpire) {
		this.daysLeftToExpire = daysLeftToExpire;
	}

	public String getLicenseExpiryDate() {
		return licenseExpiryDate;
	}

	public void setLicenseExpiryDate(String licenseExpiryDate) {
		this.licenseExpiryDate = licenseExpiryDate;
	}

    /**
     * After execute this is "readwrite", "read" or "".
     */
    public String getPageAccessType() {
        return pageAccessType;
    }

    public void setPageAccessType(String pageAccessType) {
        this.pageAccessType = pageAccessType;
    }

    public Boolean getIsAdmin() {
		return isAdmin;
	}

	public void setIsAdmin(Boolean admin) {
		isAdmin = admin;
	}

	public List<String> getPagesAccessibleToUser() {
		return pagesAccessibleToUser;
	}

	public void setPagesAccessibleToUser(List<String> pagesAccessibleToUser) {
		this.pagesAccessibleToUser = pagesAccessibleToUser;
	}

	public Boolean getMultiLingualSupportToggle() {
		return multiLingualSupportToggle;
	}

	public void setMultiLingualSupportToggle(Boolean multiLingualSupportToggle) {
		this.multiLingualSupportToggle = multiLingualSupportToggle;
	}

	/**
	 * Set only on the user tab; it stays null on the other tabs.
	 */
	public Integer getTotalUsersInBamboo() {
		return totalUsersInBamboo;
	}

	public void setTotalUsersInBamboo(Integer totalUsersInBamboo) {
		this.totalUsersInBamboo = totalUsersInBamboo;
	}

}
