/*
 * Serves the IP restriction admin page: each call checks the caller's rights and the licence, then
 * either adds an address to the stored whitelist or blacklist or shows one page of that list,
 * filtered by an optional search keyword. Form values arrive through the setters, and the rendered
 * page reads results back through the getters. execute works out read or write rights from the
 * user's admin status and the plugin handler's page permissions. It works on whichever list the
 * stored settings select, computes the page window and page count, and may save the client IP
 * header setting. initializeAdaptiveAuthentication then copies settings and licence details into
 * fields for display.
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
import com.lanvirio.twofactor.common.exception.MoTwoFactorCommonPluginException;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.validator.routines.InetAddressValidator;
import org.apache.struts2.ServletActionContext;

public class MoTwoFactorAdaptiveAuthenticationAction extends BambooActionSupport {
    /**
     * Static logger for every request to this action; it records failed adds, successful saves and
     * each list search keyword.
     */
    private static Log LOGGER = LogFactory.getLog(MoTwoFactorAdaptiveAuthenticationAction.class);
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private UserManager userManager;
    private LoginUriProvider loginUriProvider;
    /**
     * Filled from the current request on every execute call and exposed through getXsrfToken, so
     * forms on the rendered page can send it back.
     */
    private String xsrfToken;

    //fields for Whitelist IP management
    private Boolean whiteListIpForm;
    private Boolean blackListIpForm;
    private String ipAddress;
    private String ipAddressMessage;
    /**
     * Normalised form of ipAddress returned by the plugin handler; this value, not the raw input,
     * is saved and written to the audit log.
     */
    private String validIpAddress;
    private Boolean whiteListIpFormSubmitted;
    private String whiteListIpSearchKeyword;
    /**
     * The stored list after keyword filtering, keyed by address with its description; its size
     * drives numberOfPages.
     */
    private Map<String, String> whitelistIpAddressWithMessagesMap;
    /**
     * Only the entries between startIndex and endIndex of the filtered whitelist map, that is, the
     * rows for the selected page.
     */
    private Map<String, String> currentPageWhiteListIpAddressWithMessagesMap;

    //fields for Blacklist IP management
    private Boolean blackListIpFormSubmitted;
    private String blackListIpSearchKeyword;
    private Map<String, String> blacklistIpAddressWithMessagesMap;
    private Map<String, String> currentPageBlackListIpAddressWithMessagesMap;

    /**
     * Copied from settings at the end of execute, so the page shows which list is active; execute
     * itself branches on the stored setting, not on this field.
     */
    private String ipManagementSelectedAction;


    //Pagination Properties
    private Integer selectedPage;
    /**
     * startIndex and endIndex are one-based positions into the filtered list; the first page runs
     * from 1 to numberOfRecordsPerPage.
     */
    private Integer startIndex;
    private Integer endIndex;
    /**
     * Page count for the list that was shown, rounded up, so a partial last page still counts.
     */
    private Integer numberOfPages;
    private Integer numberOfRecordsPerPage;
    /**
     * Rebuilt from numberOfPages each time its getter is called, so a value passed to the setter
     * is replaced on the next read.
     */
    private List<String> numberOfPagesList;

    private String currentIPAddress;
    /**
     * Bound from the form and sanitised in execute before it is compared or saved;
     * initializeAdaptiveAuthentication then overwrites it with the stored value for display.
     */
    private String clientIpRequestHeader;
    /**
     * Request details built by settings.getRequestInfo for the current request; it has only a
     * getter.
     */
    private Map<String, String> displayRequestHeader;

    private MoOfflineLicenseSettings offlineLicenseSettings;
    private Boolean isDatacenter;
    private Boolean isValidOfflineLicenseConfigured;
    /**
     * Filled from the offline licence settings in initializeAdaptiveAuthentication, together with
     * the expiry date and licence flags below.
     */
    private int daysLeftToExpire;
    private String licenseExpiryDate;

    private Boolean isAdmin;
    /**
     * Page permission names returned by the plugin handler; execute searches it for
     * "IP_Restriction_readwrite" and "IP_Restriction_read".
     */
    private List<String> pagesAccessibleToUser;
    /**
     * "readwrite", "read" or the empty string, as chosen in execute from pagesAccessibleToUser.
     */
    private String pageAccessType;

    private Boolean multiLingualSupportToggle;
    //constructor to initialize settings
    public MoTwoFactorAdaptiveAuthenticationAction(MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginHandler pluginHandler,
                                                   MoTwoFactorPluginConfiguration pluginConfiguration, UserManager userManager,
                                                   LoginUriProvider loginUriProvider, MoOfflineLicenseSettings offlineLicenseSettings) {
        this.settings = settings;
        this.pluginHandler = pluginHandler;
        this.pluginConfiguration = pluginConfiguration;
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.offlineLicenseSettings = offlineLicenseSettings;
    }

    /**
     * Accepts an IPv4 address with a CIDR prefix, or a dotted address of one to four numeric
     * parts, and answers TRUE or FALSE without ever throwing, because every parse error lands in
     * the catch below.
     */
    private Boolean validateIpAddress(String ipAddress) {
        try {
            if (StringUtils.isBlank(ipAddress)) {
                return Boolean.FALSE;
            } else {
                // Trimming changes only this local copy; execute still passes its untrimmed
                // ipAddress field to the handler.
                ipAddress = ipAddress.trim();
            }
            // A leading or trailing dot is rejected before splitting, because String.split drops
            // trailing empty strings and would otherwise let "1.2.3." pass as three parts.
            if (StringUtils.startsWithIgnoreCase(ipAddress, ".") ||
                    StringUtils.endsWithIgnoreCase(ipAddress, ".")){
                return Boolean.FALSE;
            }

            String[] segment = ipAddress.split("/");
            if (segment.length == 2) {
                InetAddressValidator validator = InetAddressValidator.getInstance();
                if (validator.isValidInet4Address(segment[0])) {

                    //check if CIDR format is correct
                    if (Integer.parseInt(segment[1]) <= 32 && Integer.parseInt(segment[1]) >= 1) {
                        return Boolean.TRUE;
                    } else {
                        return Boolean.FALSE;
                    }
                } else {
                    return Boolean.FALSE;
                }
            }

            String[] parts = ipAddress.split("\\.");

            //check length of ip string spilt at '.'
            if (parts.length >= 1 && parts.length <= 4) {
                for (String part : parts) {
                    // parseInt throws on an empty or non-numeric part, such as the empty middle of
                    // "1..2", and the catch returns FALSE. The length check also rejects
                    // zero-padded parts like "0001", even though their value is in range.
                    int i = Integer.parseInt(part);

                    //either the string could not be converted to a number or ip value is not in range
                    if (i < 0 || i > 255 || part.length() > 3) {
                        return Boolean.FALSE;
                    }
                }
            } else {
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        } catch (Exception e) {
            // Any exception, including NumberFormatException from the parses above, counts as an
            // invalid address.
            return Boolean.FALSE;
        }
    }

    /**
     * Handles one request. It redirects to login when the user has no access, and to the add-on
     * management page when the licence is invalid. Otherwise it adds an IP to the selected list if
     * that list's form was submitted, or else pages through the list. It may then save the client
     * IP header and fills the display fields. It returns "success", "input" after an exception, or
     * null after a redirect.
     */
    @Override
    public String execute() throws Exception {
        LOGGER.debug("MoTwoFactorAdaptive Authentication doExecute called");
        // May be null for an anonymous request; every later use checks for null before calling
        // isAdmin.
        UserProfile user = userManager.getRemoteUser();

        HttpServletRequest request = ServletActionContext.getRequest();
        HttpServletResponse response = ServletActionContext.getResponse();
        xsrfToken = XsrfTokenUtils.getXsrfToken(request);

        // "readwrite" is checked first, so a user holding both permissions gets write access.
        pagesAccessibleToUser = this.pluginHandler.getUserAccessiblePages();
        if (pagesAccessibleToUser.contains("IP_Restriction_readwrite")) {
            pageAccessType = "readwrite";
        } else if (pagesAccessibleToUser.contains("IP_Restriction_read")) {
            pageAccessType = "read";
        } else {
            pageAccessType = "";
        }

        // Access requires either admin status or at least one of the two page permissions; anyone
        // else is sent to login with this page's full URL, so login can return here.
        if((user == null || !userManager.isAdmin(user.getUserKey())) && pageAccessType == "") {
            response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
            return null;
        }

        // Admins and "readwrite" users may modify the lists and the header; "read" users only
        // reach the listing, and each modify branch below adds a permission error for them.
        boolean hasWriteAccess = (user != null && userManager.isAdmin(user.getUserKey()))
                || StringUtils.equals(pageAccessType, "readwrite");

        try {
            // On an invalid licence the user is redirected and nothing else runs. If sending the
            // redirect throws IOException, the stack trace is printed and processing continues
            // with the rest of the request.
            if (!settings.isLicenseValid()) {
                try {
                    ServletActionContext.getResponse().sendRedirect(pluginConfiguration.getManageAddOnURL());
                    return null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            String startIndexAsString = "";
            String endIndexAsString = "";
            // The header value bound from the form is sanitised here, before it is compared with
            // or saved to settings further down.
            clientIpRequestHeader = MoTwoFactorUtility.sanitizeText(clientIpRequestHeader);
            StringBuilder builder = new StringBuilder();
            // The branch follows the stored setting, not a request value; any other value,
            // including null, falls through to the blacklist branch.
            if (StringUtils.equalsIgnoreCase(settings.getIpManagementSelectedAction(), "WhitelistIpAction")) {   // check whitelist action

                // perform whitelist insert operation
                if (BooleanUtils.toBoolean(this.whiteListIpFormSubmitted)) {
                    if (!hasWriteAccess) {
                        LOGGER.error("Whitelist IP update requested without write access");
                        addActionError("You do not have permission to modify IP restrictions.");
                    } else if(StringUtils.isNotBlank(this.ipAddress)) {
                        if(BooleanUtils.toBoolean(validateIpAddress(this.ipAddress))) {
                            this.ipAddressMessage = MoTwoFactorUtility.sanitizeText(this.ipAddressMessage);
                            if (StringUtils.isNotBlank(this.ipAddressMessage)) {
                                // The message is non-blank, so it is saved trimmed and recorded in
                                // the audit log as the IP description.
                                this.validIpAddress = this.pluginHandler.getValidIpAddress(this.ipAddress);
                                pluginHandler.saveWhitelistIpAddressAndMessagesInMap(this.validIpAddress, this.ipAddressMessage.trim());
                                builder.append("IP Description:" + this.ipAddressMessage.trim());
                                this.pluginHandler.storeAdminsAuditLogs(this.validIpAddress,"Added IP for Whitelisting", builder.toString(), request);
                            } else {
                                // With no description the entry is stored with "-" as its message,
                                // and the audit log records the same.
                                this.validIpAddress = this.pluginHandler.getValidIpAddress(ipAddress);
                                this.pluginHandler.saveWhitelistIpAddressAndMessagesInMap(this.validIpAddress, "-");
                                builder.append("IP Description:-"); //no description provided
                                this.pluginHandler.storeAdminsAuditLogs(this.validIpAddress,"Added IP for Whitelisting", builder.toString(), request);
                            }
                            LOGGER.info("Successfully Added Whitelist IP Address");
                            addActionMessage("Successfully Added Whitelist IP Address");
                            // Clearing the entered values keeps a successful add from being shown
                            // again in the form.
                            this.ipAddress = "";
                            this.ipAddressMessage = "";
                        } else {
                            LOGGER.error("Invalid IP Address added");
                            addActionError("Invalid IP Address. Please add the valid one.");
                        }
                    } else {
                        LOGGER.error("Empty IP Address added");
                        addActionError("IP Address is empty. Please add the valid one.");
                    }
                    // After any add attempt, successful or not, the listing resets to page 1 with
                    // no search filter, because both index strings are blank.
                    this.whiteListIpSearchKeyword = "";
                    startIndexAsString = "";
                    endIndexAsString = "";
                } else { // check search keyword
                    if (StringUtils.isBlank(this.whiteListIpSearchKeyword)) {
                        this.whiteListIpSearchKeyword = "";
                    } else {
                        this.whiteListIpSearchKeyword = MoTwoFactorUtility.sanitizeText(this.whiteListIpSearchKeyword);
                    }

                    if (BooleanUtils.toBoolean(this.whiteListIpFormSubmitted)) {    //page called from search or add and remove operation
                        startIndexAsString = "";
                        endIndexAsString = "";
                    } else { //called through pagination
                        //read search keyword from url
                        String searchKeyword = MoTwoFactorUtility.sanitizeText(request.getParameter("whiteListIpSearchKeywordUrl"));
                        if (searchKeyword != null) {
                            this.whiteListIpSearchKeyword = searchKeyword.trim();
                        }

                        // Either parameter may be null when the page is opened directly; two blank
                        // values select page 1 below.
                        startIndexAsString = request.getParameter("startIndex");
                        endIndexAsString = request.getParameter("endIndex");
                    }
                }

                this.numberOfRecordsPerPage = MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE;

                // When only one index is blank, the else branch calls parseInt on it, which
                // throws; the generic catch then returns "input" with "An error occurred.".
                if (StringUtils.isBlank(startIndexAsString) && StringUtils.isBlank(endIndexAsString)) {
                    this.selectedPage = 1;
                    this.startIndex = 1;
                    this.endIndex = this.numberOfRecordsPerPage;
                } else {
                    this.startIndex = Integer.parseInt(startIndexAsString);
                    this.endIndex = Integer.parseInt(endIndexAsString);
                    // The page number is derived from the end index; with a page size of 10, for
                    // example, endIndex 20 gives page 2.
                    this.selectedPage = this.endIndex / MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE;
                }

                //whitelist ip management pagination
                LOGGER.info("Searching for Whitelist IP using " + this.whiteListIpSearchKeyword);
                // The filter is applied to the stored whitelist with the trimmed keyword, and the
                // full filtered map is kept so the page count reflects all matches.
                this.whitelistIpAddressWithMessagesMap = this.pluginHandler.getStoredIpAddressWithMessage(this.settings.getWhitelistIpAddressWithMessages(), this.whiteListIpSearchKeyword.trim(), 100);
                // The one-based window is shifted down by one before it is passed to the handler,
                // so page 1 of size 10 asks for positions 0 to 9.
                this.currentPageWhiteListIpAddressWithMessagesMap = this.pluginHandler.getSelectedDetailsForPaginationForIpAddress(this.whitelistIpAddressWithMessagesMap, this.startIndex - 1, this.endIndex - 1);

                //pagination control
                this.numberOfPages = this.whitelistIpAddressWithMessagesMap.size() / MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE;
                if (this.whitelistIpAddressWithMessagesMap.size() > this.numberOfPages * MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE) {
                    this.numberOfPages++;
                }

            } else {    // perform Blacklist operations

                // perform insert operation
                if (BooleanUtils.toBoolean(blackListIpFormSubmitted)) {
                    // The success message appears only when no error path ran; each error path
                    // sets hasError and adds its own action error.
                    boolean hasError = Boolean.FALSE;
                    if (!hasWriteAccess) {
                        hasError = Boolean.TRUE;
                        LOGGER.error("Blacklist IP update requested without write access");
                        addActionError("You do not have permission to modify IP restrictions.");
                    } else if(StringUtils.isNotBlank(this.ipAddress)) {
                        if(BooleanUtils.toBoolean(validateIpAddress(this.ipAddress))) {
                            this.ipAddressMessage = MoTwoFactorUtility.sanitizeText(this.ipAddressMessage);
                            if (StringUtils.isNotBlank(this.ipAddressMessage)) {
                                this.validIpAddress = this.pluginHandler.getValidIpAddress(this.ipAddress);
                                // The blacklist add mirrors the whitelist add: a trimmed
                                // description is stored when one is given, otherwise "-", and each
                                // add is audited.
                                pluginHandler.saveBlacklistIpAddressAndMessagesInMap(this.validIpAddress, this.ipAddressMessage.trim());
                                builder.append("IP Description:" + this.ipAddressMessage.trim());
                                this.pluginHandler.storeAdminsAuditLogs(this.validIpAddress,"Added IP for blocking", builder.toString(), request);
                            } else {
                                this.validIpAddress = this.pluginHandler.getValidIpAddress(ipAddress);
                                this.pluginHandler.saveBlacklistIpAddressAndMessagesInMap(this.validIpAddress, "-");
                                builder.append("IP Description:-");
                                this.pluginHandler.storeAdminsAuditLogs(this.validIpAddress,"Added IP for blocking", builder.toString(), request);
                            }
                            this.ipAddress = "";
                            this.ipAddressMessage = "";
                            hasError = Boolean.FALSE;
                        } else {
                            hasError = Boolean.TRUE;
                            LOGGER.error("Invalid IP Address added");
                            addActionError("Invalid IP Address. Please add the valid one.");
                        }
                    } else {
                        hasError = Boolean.TRUE;
                        LOGGER.error("Empty IP Address added");
                        addActionError("IP Address is empty. Please add the valid one.");
                    }

                    if(!hasError){
                        LOGGER.info("Successfully save configuration");
                        addActionMessage("Blacklist Settings Updated");
                    }
                    this.blackListIpSearchKeyword = "";
                    startIndexAsString = "";
                    endIndexAsString = "";
                } else {
                    //search keyword check
                    if (StringUtils.isBlank(this.blackListIpSearchKeyword)) {
                        this.blackListIpSearchKeyword = "";
                    } else {
                        this.blackListIpSearchKeyword = MoTwoFactorUtility.sanitizeText(this.blackListIpSearchKeyword);
                    }


                    if (BooleanUtils.toBoolean(this.blackListIpFormSubmitted)) {    //page called from search or add and remove operation
                        startIndexAsString = "";
                        endIndexAsString = "";
                    } else { //called through pagination
                        //read search keyword from url
                        String searchKeyword = MoTwoFactorUtility.sanitizeText(request.getParameter("blackListIpSearchKeywordUrl"));
                        if (searchKeyword != null) {
                            blackListIpSearchKeyword = searchKeyword.trim();
                        }

                        startIndexAsString = request.getParameter("startIndex");
                        endIndexAsString = request.getParameter("endIndex");
                    }
                }

                this.numberOfRecordsPerPage = MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE;

                // Paging for the blacklist follows the same rules as the whitelist above: blank
                // indexes mean page 1, and the page number comes from endIndex.
                if (StringUtils.isBlank(startIndexAsString) && StringUtils.isBlank(endIndexAsString)) {
                    this.selectedPage = 1;
                    this.startIndex = 1;
                    this.endIndex = this.numberOfRecordsPerPage;
                } else {
                    this.startIndex = Integer.parseInt(startIndexAsString);
                    this.endIndex = Integer.parseInt(endIndexAsString);
                    this.selectedPage = this.endIndex / MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE;
                }

                //blacklist ip management pagination
                LOGGER.info("Searching for Blacklist IP using " + blackListIpSearchKeyword);
                blacklistIpAddressWithMessagesMap = this.pluginHandler.getStoredIpAddressWithMessage(this.settings.getBlacklistIpAddressWithMessages(), this.blackListIpSearchKeyword.trim(), 100);
                // The one-based window is again shifted down by one before the handler selects the
                // visible blacklist rows.
                currentPageBlackListIpAddressWithMessagesMap = this.pluginHandler.getSelectedDetailsForPaginationForIpAddress(blacklistIpAddressWithMessagesMap, this.startIndex - 1, this.endIndex - 1);

                //pagination control
                this.numberOfPages = blacklistIpAddressWithMessagesMap.size() / MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE;
                if (blacklistIpAddressWithMessagesMap.size() > this.numberOfPages * MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE) {
                    this.numberOfPages++;
                }
            }

            // The header update runs after either list branch and needs both the submit flag in
            // the request and write access. The setting is saved on every such submit, but it is
            // audited only when the value changes.
            if (BooleanUtils.toBoolean(request.getParameter("ClientRequestedIPHeaderSubmitted")) && hasWriteAccess) {
                if(!StringUtils.equals(this.clientIpRequestHeader, settings.getClientIpRequestHeader())){
                    // A fresh builder is used so that this audit entry does not carry an IP
                    // description appended earlier in the same request.
                    builder = new StringBuilder();
                    builder.append("Http Request Header: " + this.clientIpRequestHeader);
                    builder.append("//// ////");
                    this.pluginHandler.storeAdminsAuditLogs("-","Updated Request header in IP Restctions", builder.toString(),request);
                }
                settings.setClientIpRequestHeader(this.clientIpRequestHeader);
            }
            // This runs after any writes, so the page shows the header just saved. Because it runs
            // inside the try, a failure while reading licence details also ends in "input".
            initializeAdaptiveAuthentication();
            return "success";

        } catch (MoTwoFactorCommonPluginException e) {
            // The plugin's own exceptions show their message to the user; any other exception
            // shows a generic message. Both return "input".
            e.printStackTrace();
            addActionError(e.getMessage());
            return "input";
        } catch (Exception e) {
            e.printStackTrace();
            addActionError("An error occurred.");
            return "input";
        }
    }

    /**
     * Rebuilds the full request URL, adding the query string when there is one, so that login can
     * send the user back to the same page. URI.create throws IllegalArgumentException if the text
     * is not a valid URI.
     */
    private URI getUri(HttpServletRequest req) {
        StringBuffer builder = req.getRequestURL();
        if (req.getQueryString() != null) {
            builder.append("?");
            builder.append(req.getQueryString());
        }
        return URI.create(builder.toString());
    }

    /**
     * Copies display values from settings, the request and the offline licence settings into
     * fields read by the page; it writes nothing back.
     */
    private void initializeAdaptiveAuthentication() {
        LOGGER.debug("inside initializeAdaptiveAuthentication...");
        this.ipManagementSelectedAction = settings.getIpManagementSelectedAction();
        // The shown address comes from the utility, which is given the settings and so can take
        // the configured client IP header into account.
        this.currentIPAddress = MoTwoFactorUtility.getCurrentIpAddress(ServletActionContext.getRequest(), settings);
        this.clientIpRequestHeader = settings.getClientIpRequestHeader();
        this.displayRequestHeader = settings.getRequestInfo(ServletActionContext.getRequest());

        this.isDatacenter = offlineLicenseSettings.isDatacenter();
        this.isValidOfflineLicenseConfigured = offlineLicenseSettings.getIsValidLicenseFileConfigured();
        this.daysLeftToExpire = offlineLicenseSettings.getDaysLeftToExpire(offlineLicenseSettings.getMOLicenseExpiryDate());
        // Keeps only the text before the first space of the stored expiry value; a value with no
        // space is kept whole.
        this.licenseExpiryDate = offlineLicenseSettings.getMOLicenseExpiryDate().split(" ")[0];
        // This system-administrator flag is only for display; write access in execute comes from
        // userManager.isAdmin and the page permissions instead.
        this.isAdmin = pluginHandler.isSystemAdministrator();

        this.multiLingualSupportToggle = settings.getMultiLingualSupportToggle();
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

    public Boolean getWhiteListIpForm() {
        return whiteListIpForm;
    }

    public void setWhiteListIpForm(Boolean whiteListIpForm) {
        this.whiteListIpForm = whiteListIpForm;
    }

    public Boolean getBlackListIpForm() {
        return blackListIpForm;
    }

    public void setBlackListIpForm(Boolean blackListIpForm) {
        this.blackListIpForm = blackListIpForm;
    }

    public Boolean getWhiteListIpFormSubmitted() {
        return whiteListIpFormSubmitted;
    }

    public void setWhiteListIpFormSubmitted(Boolean whiteListIpFormSubmitted) {
        this.whiteListIpFormSubmitted = whiteListIpFormSubmitted;
    }

    public String getWhiteListIpSearchKeyword() {
        return whiteListIpSearchKeyword;
    }

    public void setWhiteListIpSearchKeyword(String whiteListIpSearchKeyword) {
        this.whiteListIpSearchKeyword = whiteListIpSearchKeyword;
    }

    public Boolean getBlackListIpFormSubmitted() {
        return blackListIpFormSubmitted;
    }

    public void setBlackListIpFormSubmitted(Boolean blackListIpFormSubmitted) {
        this.blackListIpFormSubmitted = blackListIpFormSubmitted;
    }

    public String getBlackListIpSearchKeyword() {
        return blackListIpSearchKeyword;
    }

    public void setBlackListIpSearchKeyword(String blackListIpSearchKeyword) {
        this.blackListIpSearchKeyword = blackListIpSearchKeyword;
    }

    public String getIpManagementSelectedAction() {
        return ipManagementSelectedAction;
    }

    public void setIpManagementSelectedAction(String ipManagementSelectedAction) {
        this.ipManagementSelectedAction = ipManagementSelectedAction;
    }

    /**
     * Always returns an empty string rather than the stored field, so the address input is
     * rendered empty even after a failed add. The bound value is still used by execute.
     */
    public String getIpAddress() {
        return "";
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public Integer getSelectedPage() {
        return selectedPage;
    }

    public void setSelectedPage(Integer selectedPage) {
        this.selectedPage = selectedPage;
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

    public Integer getNumberOfPages() {
        return numberOfPages;
    }

    public void setNumberOfPages(Integer numberOfPages) {
        this.numberOfPages = numberOfPages;
    }

    public Integer getNumberOfRecordsPerPage() {
        return numberOfRecordsPerPage;
    }

    public void setNumberOfRecordsPerPage(Integer numberOfRecordsPerPage) {
        this.numberOfRecordsPerPage = numberOfRecordsPerPage;
    }

    /**
     * Produces the labels "1" to numberOfPages, for example ["1", "2", "3"] for 3 pages, and an
     * empty list for 0 pages. numberOfPages must already be set by execute, because unboxing a
     * null value throws NullPointerException.
     */
    public List<String> getNumberOfPagesList() {
        this.numberOfPagesList = new ArrayList<>();
        for (int i = 1; i <= this.numberOfPages; i++) {
            this.numberOfPagesList.add("" + i);
        }
        return numberOfPagesList;
    }

    public void setNumberOfPagesList(List<String> numberOfPagesList) {
        this.numberOfPagesList = numberOfPagesList;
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

    public String getXsrfToken() {
        return xsrfToken;
    }

    public void setXsrfToken(String xsrfToken) {
        this.xsrfToken = xsrfToken;
    }

    public String getCurrentIPAddress() {
        return currentIPAddress;
    }

    public void setCurrentIPAddress(String currentIPAddress) {
        this.currentIPAddress = currentIPAddress;
    }

    public String getIpAddressMessage() {
        return ipAddressMessage;
    }

    public void setIpAddressMessage(String ipAddressMessage) {
        this.ipAddressMessage = ipAddressMessage;
    }

    public Map<String, String> getWhitelistIpAddressWithMessagesMap() {
        return whitelistIpAddressWithMessagesMap;
    }

    public void setWhitelistIpAddressWithMessagesMap(Map<String, String> whitelistIpAddressWithMessagesMap) {
        this.whitelistIpAddressWithMessagesMap = whitelistIpAddressWithMessagesMap;
    }

    public Map<String, String> getCurrentPageWhiteListIpAddressWithMessagesMap() {
        return currentPageWhiteListIpAddressWithMessagesMap;
    }

    public void setCurrentPageWhiteListIpAddressWithMessagesMap(Map<String, String> currentPageWhiteListIpAddressWithMessagesMap) {
        this.currentPageWhiteListIpAddressWithMessagesMap = currentPageWhiteListIpAddressWithMessagesMap;
    }

    public Map<String, String> getBlacklistIpAddressWithMessagesMap() {
        return blacklistIpAddressWithMessagesMap;
    }

    public void setBlacklistIpAddressWithMessagesMap(Map<String, String> blacklistIpAddressWithMessagesMap) {
        this.blacklistIpAddressWithMessagesMap = blacklistIpAddressWithMessagesMap;
    }

    public Map<String, String> getCurrentPageBlackListIpAddressWithMessagesMap() {
        return currentPageBlackListIpAddressWithMessagesMap;
    }

    public void setCurrentPageBlackListIpAddressWithMessagesMap(Map<String, String> currentPageBlackListIpAddressWithMessagesMap) {
        this.currentPageBlackListIpAddressWithMessagesMap = currentPageBlackListIpAddressWithMessagesMap;
    }

    public String getClientIpRequestHeader() {
        return clientIpRequestHeader;
    }

    public void setClientIpRequestHeader(String clientIpRequestHeader) {
        this.clientIpRequestHeader = clientIpRequestHeader;
    }

    /**
     * Holds the request details that initializeAdaptiveAuthentication built for the current
     * request.
     */
    public Map<String, String> getDisplayRequestHeader() {
        return displayRequestHeader;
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
     * Returns "readwrite", "read" or the empty string, as decided in execute from the user's page
     * permissions.
     */
    public String getPageAccessType() {
        return pageAccessType;
    }

    public void setPageAccessType(String pageAccessType) {
        this.pageAccessType = pageAccessType;
    }

    /**
     * Returns the value from pluginHandler.isSystemAdministrator set in
     * initializeAdaptiveAuthentication; it stays null when execute ended in a redirect before that
     * call.
     */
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

    /**
     * Copied from settings during initializeAdaptiveAuthentication; it stays null when that method
     * did not run.
     */
    public Boolean getMultiLingualSupportToggle() {
        return multiLingualSupportToggle;
    }

    public void setMultiLingualSupportToggle(Boolean multiLingualSupportToggle) {
        this.multiLingualSupportToggle = multiLingualSupportToggle;
    }
}
