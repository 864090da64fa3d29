/*
 * Serves an admin page that lists two-factor audit logs, either end-user login events or records
 * of admin changes, twenty rows per page, and lets the admin change audit-log recording and
 * auto-deletion settings. doGet and doPost apply the same gate in the same order: a user who is
 * neither admin nor granted page access goes to login, an unregistered customer goes to the
 * registration page, and an unverified or expired-trial license disables two-factor and goes to
 * the verify page. Otherwise auditLogSelectedAction routes the request to performDisplayLogs or
 * perfromDisplayAdminUsersLogs. Each of those queries its service, calls setAuditIndexes to fill
 * the paging fields, and passes them to initializeConfig, which builds the context rendered from
 * the auditLogs template. message, errorMessage and the paging fields are instance fields that
 * each request resets or rewrites and then reads back when the context is built.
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
import com.lanvirio.twofactor.crowd.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.common.entity.MoAdminsLogEntity;
import com.lanvirio.twofactor.crowd.common.entity.MoLogEntity;
import com.lanvirio.twofactor.crowd.common.service.MoAdminsAuditService;
import com.lanvirio.twofactor.crowd.common.service.MoLogEntityService;
import com.lanvirio.twofactor.crowd.scheduler.AuditLogScheduler;
import com.lanvirio.twofactor.crowd.utility.MoTwoFactorUtility;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorAuditLogs extends HttpServlet {
    private static final Log LOGGER = LogFactory.getLog(MoTwoFactorAuditLogs.class);
    MoTwoFactorCrowdPluginSettings pluginSettings;
    /**
     * Both views render this one template, fed the common keys from initializeConfig plus keys
     * specific to each view.
     */
    private static final String AUDITLOGS_VM_PATH = "/templates/com/lanvirio/twofactor/crowd/auditLogs.vm";
    private TemplateRenderer renderer;
    UserManager userManager;
    LoginUriProvider loginUriProvider;
    MoTwoFactorCommonPluginSettings settings;
    MoTwoFactorPluginHandler pluginHandler;
    MoTwoFactorPluginConfiguration pluginConfiguration;
    MoLogEntityService service;
    MoAdminsAuditService moAdminsAuditService;
    AuditLogScheduler auditLogScheduler;

    /**
     * Status text for the page. It is cleared at the start of doGet, doPost and the admin view,
     * set by the settings branch of performDisplayLogs, and copied into the template context.
     */
    public String message = "";
    /**
     * Validation messages collected during one request. doGet and doPost recreate it empty each
     * time, so perfromDisplayAdminUsersLogs can call isEmpty on it.
     */
    public ArrayList errorMessage;

    /**
     * One-based page number of the current view, read from the currentIndex parameter and
     * defaulting to 1.
     */
    private Integer currentIndex = 1;
    private Integer adminsAuditLogsCurrentIndex = 1;
    /**
     * setAuditIndexes writes these paging values and the display methods pass them to
     * initializeConfig. startIndex and endIndex bound the window of up to five page links,
     * prevIndex and nextIndex are the clamped neighbouring pages, and lastIndex is the final page.
     */
    private Integer startIndex;
    private Integer prevIndex;
    private Integer nextIndex;
    private Integer endIndex;
    private Integer lastIndex;
    /**
     * totalLogs is the count of rows matching the filters, taken from the service. start and end
     * are the zero-based row offsets of the current page.
     */
    private Integer totalLogs;
    private Integer start;
    private Integer end;
    /**
     * ISO date from LocalDate.toString, computed as today plus a configured number of days in
     * performDisplayLogs.
     */
    private String deletionScheduleDate;


    /**
     * Receives every collaborator by constructor injection and only stores them; no work happens
     * until a request arrives.
     */
    public MoTwoFactorAuditLogs(MoTwoFactorCrowdPluginSettings pluginSettings, MoLogEntityService moLogEntityService, MoAdminsAuditService moAdminsAuditService, MoTwoFactorCommonPluginSettings settings,
                                MoTwoFactorPluginHandler pluginHandler, AuditLogScheduler auditLogScheduler, UserManager userManager, LoginUriProvider loginUriProvider, MoTwoFactorPluginConfiguration pluginConfiguration, TemplateRenderer renderer) {

        this.service = moLogEntityService;
        this.moAdminsAuditService = moAdminsAuditService;
        this.pluginSettings = pluginSettings;
        this.settings = settings;
        this.pluginHandler = pluginHandler;
        this.auditLogScheduler = auditLogScheduler;
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.pluginConfiguration = pluginConfiguration;
        this.renderer = renderer;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("AuditLogs Servlet doGet() called.");
        UserProfile user = userManager.getRemoteUser();
        // Resets the per-request messages held in fields so that text from an earlier request is
        // not shown again.
        message = "";
        errorMessage = new ArrayList();
        Map<String, Object> context;
        // An empty access type means the user has no delegated access to the Audit_Logs page, so
        // only admins pass the check below.
        String pageAccessType = pluginHandler.getPageAccessForCurrentUser("Audit_Logs");
        if (user == null || (!userManager.isAdmin(user.getUserKey()) && pageAccessType == "")) {
            // Redirects to the admin-role login and carries the full original URL from getUri, so
            // the user can return to this page.
            response.sendRedirect(loginUriProvider.getLoginUriForRole(getUri(request), UserRole.ADMIN).toASCIIString());
        } else if (!pluginSettings.isCustomerRegistered()) {
            LOGGER.debug("Customer is not registered");
            // Two-factor is switched off until registration is done, and the user is then sent to
            // the registration login page.
            settings.setEnableTwoFactor(Boolean.FALSE);
            response.sendRedirect(pluginConfiguration.getBaseUrl() + "/plugins/servlet/twofactor/dologin");
            return;
        } else if (!pluginSettings.getLicenseVerified() ||
                (pluginSettings.getLicenseVerified() && pluginSettings.isTrialLicense() && pluginSettings.isLicenseExpired())) {
            // An unverified license, or a verified trial that has expired, disables two-factor and
            // sends the user to license verification.
            settings.setEnableTwoFactor(Boolean.FALSE);
            response.sendRedirect(pluginConfiguration.getBaseUrl() + "/plugins/servlet/twofactor/doverify");
            return;
        } else {
            // The choice of view comes from the request and falls back to the stored setting. Any
            // value other than EndUserAuditLogAction, including null, selects the admin actions
            // view.
            String auditLogSelectedAction = MoTwoFactorUtility.sanitizeText(request.getParameter("auditLogSelectedAction"));
            if (StringUtils.isEmpty(auditLogSelectedAction)) {
                auditLogSelectedAction = settings.getAuditLogsSelectedAction();
            }
            LOGGER.debug("auditLogSelectedAction is : " + auditLogSelectedAction);
            if (StringUtils.equalsIgnoreCase(auditLogSelectedAction, "EndUserAuditLogAction")) {
                context = performDisplayLogs(request, response);
            } else {
                context = perfromDisplayAdminUsersLogs(request, response);
            }
            // The content type is set before getWriter is called, so the writer uses UTF-8.
            response.setContentType("text/html;charset=utf-8");
            renderer.render(AUDITLOGS_VM_PATH, context, response.getWriter());

        }
    }


    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("Execute called in MoTwoFactorAuditLogs..." );
        UserProfile user = userManager.getRemoteUser();
        message = "";
        errorMessage = new ArrayList();
        String pageAccessType = pluginHandler.getPageAccessForCurrentUser("Audit_Logs");

        if (user != null && (userManager.isAdmin(user.getUserKey()) || pageAccessType != "")) {
            if (!pluginSettings.isCustomerRegistered()) {
                LOGGER.debug("customer is not registered.");
                response.sendRedirect(pluginConfiguration.getBaseUrl() + "/plugins/servlet/twofactor/dologin");
                return;
            }
            if (!pluginSettings.getLicenseVerified() ||
                    (pluginSettings.getLicenseVerified() && pluginSettings.isTrialLicense() && pluginSettings.isLicenseExpired())) {
                settings.setEnableTwoFactor(Boolean.FALSE);
                response.sendRedirect(pluginConfiguration.getBaseUrl() + "/plugins/servlet/twofactor/doverify");
            } else {

                Map<String, Object> context;
                // Unlike doGet, this uses the raw parameter. It is only compared against
                // EndUserAuditLogAction, so any other value picks the admin view.
                String auditLogSelectedAction = request.getParameter("auditLogSelectedAction");
                if (StringUtils.isEmpty(auditLogSelectedAction)) {
                    auditLogSelectedAction = settings.getAuditLogsSelectedAction();
                }
                if (StringUtils.equalsIgnoreCase(auditLogSelectedAction, "EndUserAuditLogAction")) {
                    context = performDisplayLogs(request, response);
                } else {
                    context = perfromDisplayAdminUsersLogs(request, response);
                }
                response.setContentType("text/html;charset=utf-8");
                renderer.render(AUDITLOGS_VM_PATH, context, response.getWriter());
            }
        } else {
            response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
        }
    }


    /**
     * Builds the end-user log view. Flags pick one of three request kinds: a fresh search
     * (auditLogsUserDetailsSubmitted), a settings save (autoDeleteAuditLogsDetailsSubmitted), or
     * paging, with the filters carried in the ...Url and ...SearchFilter parameters. In every
     * case, the query for the current page runs afterwards with whatever filters result. An
     * exception inside the try is logged and reported as a generic error, and the context is still
     * built from the field values.
     */
    private Map<String, Object> performDisplayLogs(HttpServletRequest request, HttpServletResponse response) {
        LOGGER.debug("performDisplayLogs called");
        String startIndexAsString = "";
        String endIndexAsString = "";
        // Becomes true whenever a setting actually changes, so an admin audit entry is written
        // only when something really changed.
        Boolean toStoreAuditLog = Boolean.FALSE;
        String pageAccessType = pluginHandler.getPageAccessForCurrentUser("Audit_Logs");
        List<HashMap> moLogEntitesHashMap = new ArrayList();
        String auditLogUsernameSearchKeyword = MoTwoFactorUtility.sanitizeText(request.getParameter("auditLogUsernameSearchKeyword"));
        String auditLogIpSearchKeyword = MoTwoFactorUtility.sanitizeText(request.getParameter("auditLogIpSearchKeyword"));
        String filterUsersByAction = request.getParameter("filterUsersByAction");
        String filterUsersByPeriod = request.getParameter("filterUsersByPeriod");
        Boolean auditLogsUserDetailsSubmitted = BooleanUtils.toBoolean(request.getParameter("auditLogsUserDetailsSubmitted"));
        Boolean autoDeleteAuditLogsDetailsSubmitted = BooleanUtils.toBoolean(request.getParameter("autoDeleteAuditLogsDetailsSubmitted"));
        Boolean autoDeleteAuditLogsSubmitted = BooleanUtils.toBoolean(request.getParameter("autoDeleteAuditLogsSubmitted"));
        Boolean autoDeleteAuditLogs = BooleanUtils.toBoolean(request.getParameter("autoDeleteAuditLogs"));
        String autoDeleteLogsAfterDays = request.getParameter("autoDeleteLogsAfterDays");
        // An absent or empty retention count defaults to 20000. This parse sits outside the try,
        // so non-numeric text throws out of the method instead of becoming the generic error.
        String numberOfLogsToBeRetaine = request.getParameter("numberOfLogsToBeRetained");
        if (numberOfLogsToBeRetaine == null || numberOfLogsToBeRetaine.isEmpty()) {
            numberOfLogsToBeRetaine = "20000";
        }
        Integer numberOfLogsToBeRetained = Integer.parseInt(numberOfLogsToBeRetaine);
        String customSchedulerTime = request.getParameter("customSchedulerTime");
        Boolean recordAuditLogsToggleButton = BooleanUtils.toBoolean(request.getParameter("recordAuditLogsToggleButton"));
        try {
            /* if username is null or empty, take it as empty */
            if (StringUtils.isBlank(auditLogUsernameSearchKeyword)) {
                auditLogUsernameSearchKeyword = "";
            }
            if (StringUtils.isBlank(auditLogIpSearchKeyword)) {
                auditLogIpSearchKeyword = "";
            }
            if (StringUtils.isBlank(filterUsersByAction)) {
                filterUsersByAction = "All Actions";
            }
            /* if period is null or empty, select all days */
            if (StringUtils.isBlank(filterUsersByPeriod)) {
                filterUsersByPeriod = "All Days";
            }
            // currentIndex is parsed inside the try. Non-numeric text therefore becomes the
            // generic error message, and the field keeps its previous value.
            if (request.getParameter("currentIndex") == null) {
                currentIndex = 1;
            } else {
                currentIndex = Integer.parseInt(request.getParameter("currentIndex"));
            }

            // A fresh search uses only the keywords from the search form and ignores the paging
            // parameters.
            if (BooleanUtils.toBoolean(auditLogsUserDetailsSubmitted)) {
                startIndexAsString = "";
                endIndexAsString = "";
            } else if (BooleanUtils.toBoolean(autoDeleteAuditLogsDetailsSubmitted)) {
                // Collects one entry for each changed setting, each ending in ////. The admin view
                // later splits the stored details on that separator into separate lines.
                StringBuilder builder = new StringBuilder();
                // The stored toggle is updated only when the submitted value differs from it, and
                // that difference is what gets logged.
                if (BooleanUtils.toBoolean(recordAuditLogsToggleButton) != settings.getRecordAuditLogsToggleButton()) {
                    toStoreAuditLog = Boolean.TRUE;
                    builder.append("Record Audit Logs :" + BooleanUtils.toBoolean(recordAuditLogsToggleButton) + "////");
                    settings.setRecordAuditLogsToggleButton(BooleanUtils.toBoolean(recordAuditLogsToggleButton));
                }
                if (BooleanUtils.toBoolean(recordAuditLogsToggleButton)) {
                    // Each action label maps to the form field that carries its checkbox, and a
                    // field equal to true (ignoring case) adds the label to the consent list.
                    // List.equals checks position, so the comparison with the stored filter also
                    // depends on the key order the HashMap yields.
                    HashMap<String, String> auditLogsHashMap = populateAuditLogHashMap();
                    List<String> recordAuditLogConsent = new ArrayList<>();
                    for (String s : auditLogsHashMap.keySet()) {
                        String auditLogAction = MoTwoFactorUtility.sanitizeText(request.getParameter(auditLogsHashMap.get(s)));
                        if (StringUtils.isNotBlank(auditLogAction)) {
                            if (StringUtils.equalsIgnoreCase(auditLogAction, "true")) {
                                recordAuditLogConsent.add(s);
                            }
                        }
                    }
                    LOGGER.debug("recordAuditLogConsent :" + recordAuditLogConsent);
                    if (!recordAuditLogConsent.equals(settings.getRecordAuditLogFilter())) {
                        toStoreAuditLog = Boolean.TRUE;
                        builder.append("Record Audit Logs list: Updated ////");
                    }
                    // The filter is saved whether or not it changed, but only while recording is
                    // enabled.
                    settings.setRecordAuditLogFilter(recordAuditLogConsent);
                }
                // When auto-delete is requested, the days field must be present and at least 1.
                // Otherwise an error is queued and auto-delete is turned off without calling the
                // scheduler.
                if (BooleanUtils.toBoolean(autoDeleteAuditLogs)) {
                    if (StringUtils.isNotBlank(autoDeleteLogsAfterDays)) {
                        int days = Integer.parseInt(autoDeleteLogsAfterDays);
                        // For example, 0 or -3 fails this check. Non-numeric text already threw in
                        // parseInt above and becomes the generic error.
                        if (days < 1) {
                            errorMessage.add("Invalid number of days entered. Days must be greater than 1.");
                            settings.setAutoDeleteAuditLogs(false);
                        } else {
                            LOGGER.debug("Auto delete audit logs after given days = " + days);
                            if (!settings.getDaysForAutoDeleteLogs().equals(days)) {
                                toStoreAuditLog = Boolean.TRUE;
                                builder.append("Auto Delete Audit Logs Days :" + days + "////");
                            }
                            settings.setDaysForAutoDeleteLogs((days));
                            // This is logged only when auto-delete was previously off, since it is
                            // turned on just below.
                            if (!settings.getAutoDeleteAuditLogs()) {
                                toStoreAuditLog = Boolean.TRUE;
                                builder.append("Auto Delete Audit Logs :" + BooleanUtils.toBoolean(autoDeleteAuditLogs) + "////");
                            }
                            settings.setAutoDeleteAuditLogs(true);
                            LOGGER.debug("numberOfLogsToBeRetained :" + numberOfLogsToBeRetained);
                            // The retention count was parsed earlier, so here it is compared with
                            // the stored value only to decide whether to log the change.
                            if (numberOfLogsToBeRetained != null && !numberOfLogsToBeRetained.equals(settings.getNumberOfLogsToBeRetained())) {
                                toStoreAuditLog = Boolean.TRUE;
                                builder.append("Entries to be Retained :" + numberOfLogsToBeRetained + "////");
                            }
                            settings.setNumberOfLogsToBeRetained(numberOfLogsToBeRetained);
                            // An explicit time is stored as given. Without one, the current local
                            // time is stored and always logged.
                            if (StringUtils.isNotBlank(customSchedulerTime)) {
                                LOGGER.debug("customScheduler Time :" + customSchedulerTime);
                                if (!StringUtils.equals(customSchedulerTime, settings.getCustomSchedulerTime())) {
                                    toStoreAuditLog = Boolean.TRUE;
                                    builder.append("Custom Scheduler time :" + customSchedulerTime + "////");
                                }
                                settings.setCustomSchedulerTime(customSchedulerTime);
                            } else {
                                Calendar cal = Calendar.getInstance();
                                int currentHour = cal.get(Calendar.HOUR_OF_DAY);
                                int currentMinutes = cal.get(Calendar.MINUTE);
                                String currentTime = "";
                                // Minutes are zero-padded but hours are not, so 9 hours 5 minutes
                                // gives "9:05" and 14 hours 30 minutes gives "14:30".
                                if (currentMinutes < 10)
                                    currentTime = currentHour + ":" + '0' + currentMinutes;
                                else
                                    currentTime = currentHour + ":" + currentMinutes;
                                LOGGER.debug("currentTime :" + currentTime);
                                builder.append("Custom Scheduler time :" + currentTime + "////");
                                settings.setCustomSchedulerTime(currentTime);
                            }
                            message = "Audit Logs settings updated. We have started removing the audit logs.";
                            LOGGER.debug("Scheduling Task");
                            // Called only after the new days, retention count and time have been
                            // stored.
                            auditLogScheduler.schedule();
                        }
                        // Runs for both valid and invalid day counts, using whatever days value is
                        // currently stored.
                        LocalDate localDate = LocalDate.now();
                        deletionScheduleDate = localDate.plusDays(settings.getDaysForAutoDeleteLogs()).toString();
                    } else {
                        errorMessage.add("No.of days cannot be blank! Please enter a valid number greater than or equal to 1.");
                        settings.setAutoDeleteAuditLogs(false);
                    }
                } else {
                    // Turning auto-delete off is logged only if it was on, but every such save
                    // unschedules the task.
                    if (settings.getAutoDeleteAuditLogs()) {
                        toStoreAuditLog = Boolean.TRUE;
                        builder.append("Auto Delete Audit Logs :" + BooleanUtils.toBoolean(autoDeleteAuditLogs) + "////");
                    }
                    message = "Audit Logs settings updated. We have stopped removing the audit logs.";
                    settings.setAutoDeleteAuditLogs(false);
                    LOGGER.debug("Un-scheduling Task");
                    auditLogScheduler.unschedule();
                }
                if (toStoreAuditLog) {
                    // The dash fills the performed-on column because these changes target settings
                    // rather than a user.
                    pluginHandler.storeAdminsAuditLogs("-", "Updated Audit Log settings", builder.toString(), request);
                }
            } else {
                // Paging requests carry the filters in separate parameters. A non-null keyword
                // replaces the search-form value, while the action and period filters replace it
                // only when non-blank.
                String usernameSearchKeyword = MoTwoFactorUtility.sanitizeText(request.getParameter("logsUsernameSearchKeywordUrl"));
                String ipSearchKeyword = MoTwoFactorUtility.sanitizeText(request.getParameter("logsIpSearchKeywordUrl"));
                String actionSearchFilter = request.getParameter("actionSearchFilter");
                String periodSearchFilter = request.getParameter("periodSearchFilter");

                if (usernameSearchKeyword != null) {
                    auditLogUsernameSearchKeyword = usernameSearchKeyword.trim();
                }
                if (ipSearchKeyword != null) {
                    auditLogIpSearchKeyword = ipSearchKeyword.trim();
                }
                if (StringUtils.isNotBlank(actionSearchFilter)) {
                    filterUsersByAction = actionSearchFilter.trim();
                }
                if (StringUtils.isNotBlank(periodSearchFilter)) {
                    filterUsersByPeriod = periodSearchFilter.trim();
                }

                startIndexAsString = request.getParameter("startIndex");
                endIndexAsString = request.getParameter("endIndex");
            }

            LOGGER.debug("Username:" + auditLogUsernameSearchKeyword);
            List<MoLogEntity> aoAuditLogs = new ArrayList<>();

            /* Get detailed logs */
            aoAuditLogs = service.getLogs(currentIndex, filterUsersByAction, filterUsersByPeriod, auditLogUsernameSearchKeyword, auditLogIpSearchKeyword, 20);

            totalLogs = service.getSize(filterUsersByAction, filterUsersByPeriod, auditLogUsernameSearchKeyword, auditLogIpSearchKeyword);

            LocalDate localDate = LocalDate.now();
            // Recomputes the date from getAutoDeleteAuditLogsAfterDays, replacing any value set in
            // the settings branch.
            deletionScheduleDate = localDate.plusDays(settings.getAutoDeleteAuditLogsAfterDays()).toString();

            List<HashMap> filteredLogs = new ArrayList<>();

            // Each entity becomes a string map for the template, and null entries are skipped. A
            // new formatter for each row writes a leading space, then day, short month, year,
            // 24-hour time and zone.
            for (int i = 0; i < aoAuditLogs.size(); i++) {
                MoLogEntity moLogEntity = aoAuditLogs.get(i);
                if (moLogEntity != null) {
                    HashMap<String, String> moLogEntityHash = new HashMap<>();
                    moLogEntityHash.put("user", moLogEntity.getUserName());
                    SimpleDateFormat formatter = new SimpleDateFormat(" dd MMM yyyy HH:mm:ss z");
                    moLogEntityHash.put("dateTime", formatter.format(moLogEntity.getDateAndTime()));
                    moLogEntityHash.put("ipAddress", moLogEntity.getIpAddress());
                    moLogEntityHash.put("action", moLogEntity.getAction());
                    moLogEntityHash.put("type", moLogEntity.getLoginMethod());
                    filteredLogs.add(moLogEntityHash);
                }
            }
            // Must run before initializeConfig, because the paging values it sets are passed on
            // from the fields.
            setAuditIndexes(currentIndex, totalLogs);
            // With currentIndex 3 and 7 rows returned, start is 40 and end is 47.
            start = (currentIndex - 1) * 20;
            end = start + Math.min(20, filteredLogs.size());
            int count = 0;
            // count always equals i, so this appends the rows in their original order.
            for (int i = 0; i < filteredLogs.size(); i++) {
                moLogEntitesHashMap.add(count, filteredLogs.get(i));
                count++;
            }

        } catch (Exception e) {
            LOGGER.error("Error " + e);
            errorMessage.add("An error occurred.");
        }
        // Built outside the try, so the page still renders after an error. In that case the list
        // may be empty, and the paging values are whatever was last stored in the fields.
        Map<String, Object> context = initializeConfig(currentIndex, startIndex, prevIndex, nextIndex, endIndex, lastIndex, totalLogs, start, end, auditLogUsernameSearchKeyword, auditLogIpSearchKeyword, filterUsersByAction, filterUsersByPeriod, moLogEntitesHashMap);
        context.put("pageAccessType", pageAccessType);
        context.put("exportAuditLogsUrl", pluginSettings.getExportAuditLogsUrl());
        // Adds settings values. autoDeleteLogsAfterDays writes again the value initializeConfig
        // already put under the same key.
        context.put("autoDeleteLogsAfterDays", settings.getDaysForAutoDeleteLogs().toString());
        context.put("numberOfLogsToBeRetained", settings.getNumberOfLogsToBeRetained());
        context.put("recordAuditLogFilter", settings.getRecordAuditLogFilter());
        context.put("customSchedulerTime", settings.getCustomSchedulerTime());
        context.put("recordAuditLogsToggleButton", settings.getRecordAuditLogsToggleButton());
        return context;
    }

    /**
     * Returns a new map of eleven entries. Each key is a recordable action label, as stored in the
     * consent filter, and each value is the request parameter name of that label's checkbox.
     */
    public HashMap<String, String> populateAuditLogHashMap(){

        HashMap<String, String> auditLoghashMap = new HashMap<String, String>();
        auditLoghashMap.put("Login Successful", "loginSuccessful");
        auditLoghashMap.put("Login Failed", "loginFailed");
        auditLoghashMap.put("2FA Configuration Successful", "ConfigurationSuccessful");
        auditLoghashMap.put("2FA Configuration Failed", "ConfigurationFailed");
        auditLoghashMap.put("Skipped 2FA (Remembered Device)", "loginFromRememberedDevice");
        auditLoghashMap.put("Temporarily Locked", "temporarilyLocked");
        auditLoghashMap.put("Skipped 2FA (Based on group)", "skipped2FABasedOnGroup");
        auditLoghashMap.put("Skipped 2FA (Whitelisted IP)", "skipped2FAWhitelistedIP");
        auditLoghashMap.put("Skipped 2FA (on SSO)", "skipped2FAOnSSO");
        auditLoghashMap.put("Skipped 2FA (on Crowd SSO)", "skipped2FAOnCrowdSSO");
        auditLoghashMap.put("Skipped 2FA (One time 2FA)", "skipped2FAOnOneTime2fa");

        return auditLoghashMap;
    }


    /**
     * Builds the admin-actions view, which lists changes made by administrators and filters them
     * by performed-on, performed-by, details and period. It has no try block, so a non-numeric
     * currentIndex or a service failure propagates to doGet or doPost.
     */
    private Map<String, Object> perfromDisplayAdminUsersLogs(HttpServletRequest request, HttpServletResponse httpServletResponse) {
        LOGGER.debug("perfromDisplayAdminUsersLogs called");
        String startIndexAsString = "";
        String endIndexAsString = "";
        // message is cleared here, so this view never shows the settings confirmation text.
        message = "";

        if (request.getParameter("currentIndex") == null) {
            currentIndex = 1;
        } else {
            currentIndex = Integer.parseInt(request.getParameter("currentIndex"));
        }
        String pageAccessType = pluginHandler.getPageAccessForCurrentUser("Audit_Logs");
        String filterUsersByAdminsAction = MoTwoFactorUtility.sanitizeText(request.getParameter("filterUsersByAdminsAction"));
        String performedOnSearchKeyword = MoTwoFactorUtility.sanitizeText(request.getParameter("performedOnSearchKeyword"));
        String performedBySearchKeyword = request.getParameter("performedBySearchKeyword");
        String moreDetailsSearchKeyword = request.getParameter("moreDetailsSearchKeyword");
        Boolean adminsAuditLogsDetailsSubmitted = BooleanUtils.toBoolean(request.getParameter("adminsAuditLogsDetailsSubmitted"));
        String filterUsersByPeriod = request.getParameter("filterUsersByPeriod");

        // Blank keywords become empty strings, and the others are sanitized and trimmed, so the
        // service always receives non-null search text.
        if (StringUtils.isBlank(performedOnSearchKeyword)) {
            performedOnSearchKeyword = "";
        } else {
            performedOnSearchKeyword = MoTwoFactorUtility.sanitizeText(performedOnSearchKeyword).trim();
        }
        if (StringUtils.isBlank(performedBySearchKeyword)) {
            performedBySearchKeyword = "";
        } else {
            performedBySearchKeyword = MoTwoFactorUtility.sanitizeText(performedBySearchKeyword).trim();
        }
        if (StringUtils.isBlank(moreDetailsSearchKeyword)) {
            moreDetailsSearchKeyword = "";
        } else{
            moreDetailsSearchKeyword = MoTwoFactorUtility.sanitizeText(moreDetailsSearchKeyword).trim();
        }
        // A fresh search from the form keeps the keywords as read. Otherwise the same parameters
        // act as paging filters and are trimmed again.
        if (BooleanUtils.toBoolean(adminsAuditLogsDetailsSubmitted)) {
            startIndexAsString = "";
            endIndexAsString = "";
        }else{
            if (StringUtils.isNotBlank(performedOnSearchKeyword)) {
                performedOnSearchKeyword = performedOnSearchKeyword.trim();
            }
            if (StringUtils.isNotBlank(performedBySearchKeyword)) {
                performedBySearchKeyword= performedBySearchKeyword.trim();
            }
            if (StringUtils.isNotBlank(moreDetailsSearchKeyword)) {
                moreDetailsSearchKeyword = moreDetailsSearchKeyword.trim();
            }
            if (StringUtils.isNotBlank(filterUsersByAdminsAction)) {
                filterUsersByAdminsAction = filterUsersByAdminsAction.trim();
            }
            if (StringUtils.isNotBlank(filterUsersByPeriod)) {
                filterUsersByPeriod = filterUsersByPeriod.trim();
            }
            startIndexAsString = request.getParameter("startIndex");
            endIndexAsString = request.getParameter("endIndex");
        }
        // The defaults are applied after either branch, so a blank action or period always means
        // all.
        if (StringUtils.isBlank(filterUsersByAdminsAction)) {
            filterUsersByAdminsAction = "All Actions";
        }
        if (StringUtils.isBlank(filterUsersByPeriod)) {
            filterUsersByPeriod = "All Days";
        }
        LOGGER.debug("moreDetailsSearchKeyword :" + moreDetailsSearchKeyword);
        LOGGER.debug("filterUsersByAdminsAction :" + filterUsersByAdminsAction);
        List<MoAdminsLogEntity> aoAdminsAuditLogs = new ArrayList<>();
        // Fetches one page of 20 rows. getSize below counts all matches and takes the same filters
        // in the same argument order.
        aoAdminsAuditLogs = moAdminsAuditService.getLogs(currentIndex, filterUsersByAdminsAction, performedOnSearchKeyword, performedBySearchKeyword, filterUsersByPeriod, moreDetailsSearchKeyword, 20);
        LOGGER.debug("Admins Audit Logs :" + aoAdminsAuditLogs);
        // all() is called here only to produce this debug count.
        LOGGER.debug("Admins audit log size :" + moAdminsAuditService.all().size());
        LOGGER.debug(" Admins aoAuditLogs size :" + aoAdminsAuditLogs.size());
        LOGGER.debug(" currentIndex :" + currentIndex);

        List<HashMap> filteredLogs = new ArrayList<>();

        for (int i = 0; i < aoAdminsAuditLogs.size(); i++) {
            MoAdminsLogEntity moAdminsLogEntity = aoAdminsAuditLogs.get(i);
            if (moAdminsLogEntity != null) {
                LOGGER.debug("moAdminsLogEntity :" + moAdminsLogEntity);
                HashMap<String, Object> moAdminsLogEntityHash = new HashMap<>();
                moAdminsLogEntityHash.put("performedOn", moAdminsLogEntity.getPerformedOn());
                SimpleDateFormat formatter = new SimpleDateFormat(" dd MMM yyyy HH:mm:ss z");
                moAdminsLogEntityHash.put("dateTime", formatter.format(moAdminsLogEntity.getDateAndTime()));
                // Details stored as one string with //// separators become an array with one
                // element per changed setting. For example, "Record Audit Logs :true////Auto
                // Delete Audit Logs :false////" gives two elements.
                moAdminsLogEntityHash.put("details", StringUtils.splitByWholeSeparator(moAdminsLogEntity.getMoreDetails(), "////"));
                moAdminsLogEntityHash.put("action", moAdminsLogEntity.getAction());
                moAdminsLogEntityHash.put("performedBy", moAdminsLogEntity.getPerformedBy());
                filteredLogs.add(moAdminsLogEntityHash);
            }
        }
        LOGGER.debug("filtered logs size :" + filteredLogs.size());

        totalLogs = moAdminsAuditService.getSize(filterUsersByAdminsAction, performedOnSearchKeyword, performedBySearchKeyword, filterUsersByPeriod, moreDetailsSearchKeyword);

        setAuditIndexes(currentIndex, totalLogs);

        // Uses the same offsets as the end-user view: page 2 with 20 rows gives start 20 and end
        // 40.
        start = (currentIndex - 1) * 20;
        end = start + Math.min(20, filteredLogs.size());
        List<HashMap> moLogEntitesHashMap = new ArrayList();
        int count = 0;
        for (int i = 0; i < filteredLogs.size(); i++) {
            moLogEntitesHashMap.add(count, filteredLogs.get(i));
            count++;
        }

        // The end-user username, IP and action keys are set empty here. The admin filters are
        // added below under their own keys, and filterUsersByPeriod is written again with the same
        // value.
        Map<String, Object> context = initializeConfig(currentIndex, startIndex, prevIndex, nextIndex, endIndex, lastIndex, totalLogs, start, end, "", "", "", filterUsersByPeriod, moLogEntitesHashMap);
        context.put("exportAuditLogsUrl", pluginConfiguration.getExportAuditLogsUrl());
        context.put("filterUsersByAdminsAction", filterUsersByAdminsAction);
        context.put("performedOnSearchKeyword", performedOnSearchKeyword);
        context.put("performedBySearchKeyword", performedBySearchKeyword);
        context.put("moreDetailsSearchKeyword", moreDetailsSearchKeyword);
        context.put("filterUsersByPeriod", filterUsersByPeriod);
        context.put("aoAdminsAuditLogs", aoAdminsAuditLogs);
        context.put("moLogEntitesHashMap", moLogEntitesHashMap);
        context.put("pageAccessType", pageAccessType);
        if (StringUtils.isNotBlank(message)) {
            context.put("message", message);
        }
        if (!errorMessage.isEmpty()) {
            context.put("errorMessage", errorMessage);
        }
        return context;
    }


    /**
     * Builds the context keys shared by both views from the given paging values and filters, plus
     * license, settings and access data read at call time. The parameters shadow the fields of the
     * same names, so callers pass the fields explicitly. It needs a logged-in user, because
     * isAdmin is computed from getRemoteUser().getUserKey().
     */
    private Map<String, Object> initializeConfig(Integer currentIndex, Integer startIndex, Integer prevIndex, Integer nextIndex, Integer endIndex, Integer lastIndex, Integer totalLogs, Integer start, Integer end, String auditLogUsernameSearchKeyword, String auditLogIpSearchKeyword, String filterUsersByAction, String filterUsersByPeriod, List<HashMap> moLogEntitesHashMap) {
        HashMap<String, Object> context = new HashMap();
        context.put("auditLogUsernameSearchKeyword", auditLogUsernameSearchKeyword);
        context.put("auditLogIpSearchKeyword", auditLogIpSearchKeyword);
        context.put("filterUsersByAction", filterUsersByAction);
        context.put("filterUsersByPeriod", filterUsersByPeriod);
        context.put("currentIndex", currentIndex);
        context.put("startIndex", startIndex);
        context.put("endIndex", endIndex);
        context.put("prevIndex", prevIndex);
        context.put("nextIndex", nextIndex);
        context.put("totalLogs", totalLogs);
        context.put("lastIndex", lastIndex);
        context.put("start", start);
        context.put("end", end);
        context.put("message", message);
        context.put("errorMessage", errorMessage);
        context.put("auditLogSelectedAction", settings.getAuditLogsSelectedAction());
        context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());
        // crowdBaseUrl and contextPath both receive the base URL.
        context.put("crowdBaseUrl", pluginSettings.getBaseUrl());
        context.put("contextPath", pluginSettings.getBaseUrl());
        context.put("filterUsersByPeriod", filterUsersByPeriod);
        context.put("moLogEntitesHashMap", moLogEntitesHashMap);
        context.put("autoDeleteAuditLogs", settings.getAutoDeleteAuditLogs());
        context.put("autoDeleteLogsAfterDays", settings.getDaysForAutoDeleteLogs().toString());
        context.put("licenseType", pluginSettings.getLicenseType());
        context.put("licenseExpireDate", pluginSettings.getLicenseExpireDate());
        context.put("daysLeftToExpire", pluginSettings.getDaysLeftToExpire());
        context.put("isLicenseVerified", pluginSettings.getLicenseVerified());
        context.put("isNoOfUserExceed", pluginSettings.isNoOfUserExceed());
        context.put("isAdmin", userManager.isAdmin(userManager.getRemoteUser().getUserKey()));
        context.put("pagesAccessibleToUser", pluginHandler.getUserAccessiblePages());
        context.put("daysForInfo", settings.getDaysForAutoDeleteLogs().toString());
        return context;
    }

    /**
     * Derives the paging values from the one-based page number and the total count, using 20 rows
     * per page and link windows of five pages. For 47 logs, 47 % 20 is 7, so lastIndex is 3; on
     * page 3, prevIndex is 2, nextIndex stays 3, startIndex is 1 and endIndex is min(3, 5) = 3.
     * For 300 logs on page 10, lastIndex is 15, the window runs from 6 to 10, prevIndex is 9 and
     * nextIndex is 11.
     */
    private void setAuditIndexes(Integer currentIndex, Integer tableSize) {
        if (tableSize % 20 != 0) {
            lastIndex = tableSize / 20 + 1;
        } else {
            lastIndex = tableSize / 20;
        }
        if (tableSize == 20) {
            lastIndex = 1;
        }
        prevIndex = currentIndex == 1 ? 1 : currentIndex - 1;
        // equals compares the Integer values, so nextIndex is clamped only when currentIndex is
        // exactly lastIndex.
        nextIndex = currentIndex.equals(lastIndex) ? lastIndex : currentIndex + 1;
        // The window start is the first page of the current block of five: page 7 gives 7 - (2 -
        // 1) = 6, and page 5 gives 1.
        startIndex = currentIndex % 5 == 0 ? (currentIndex - 4) : currentIndex - ((currentIndex % 5) - 1);
        // The window end is the last page of the block, clamped to lastIndex: page 7 gives
        // min(lastIndex, 10).
        endIndex = Integer.min(lastIndex, currentIndex % 5 == 0 ? currentIndex : (currentIndex + (5 - currentIndex % 5)));
    }

    /**
     * Rebuilds the full request URL, including any query string, to serve as the return address
     * for the login redirect. URI.create throws IllegalArgumentException if the result is not a
     * valid URI.
     */
    private URI getUri(HttpServletRequest request) {
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null) {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }
}
