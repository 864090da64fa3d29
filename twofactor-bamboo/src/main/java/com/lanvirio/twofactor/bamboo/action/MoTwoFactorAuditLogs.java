/*
 * Serves the two-factor plugin's audit log page in Bamboo. It shows either end-user login events
 * or administrator setting changes, and it saves the audit log retention settings. Struts binds
 * the form fields through the setters before execute runs. execute checks access and licence,
 * picks a table, applies any submitted settings, fetches one 20-row page from the matching audit
 * service and turns each entity into a string-keyed map for the view. setAuditIndexes derives the
 * pager numbers, and the two initialize methods copy stored settings and licence details into the
 * fields the view reads.
 */
package com.lanvirio.twofactor.bamboo.action;

import com.atlassian.bamboo.security.xsrf.XsrfTokenUtils;
import com.atlassian.bamboo.ww2.BambooActionSupport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.bamboo.scheduler.AuditLogScheduler;
import com.lanvirio.twofactor.bamboo.utility.MoTwoFactorUtility;
import com.lanvirio.twofactor.common.MoAdminsAuditService;
import com.lanvirio.twofactor.common.MoAuditService;
import com.lanvirio.twofactor.common.MoOfflineLicenseSettings;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.common.entity.MoAdminsLogEntity;
import com.lanvirio.twofactor.crowd.common.entity.MoLogEntity;
import com.lanvirio.twofactor.common.dto.MoTwoFactorCommonAuditLogDetails;
import com.lanvirio.twofactor.common.exception.MoTwoFactorCommonPluginException;

import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.ServletActionContext;

/**
 * Extends BambooActionSupport, so the errors and messages that execute adds through addActionError
 * and addActionMessage are the ones the rendered page reports, and the getters below are what the
 * page reads.
 */
public class MoTwoFactorAuditLogs extends BambooActionSupport {

    /**
     * Used only for debug tracing of the filters, the counts and the scheduler calls made in
     * execute.
     */
    private static Log LOGGER = LogFactory.getLog(MoTwoFactorAuditLogs.class);
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoAuditService moAuditService;
    private UserManager userManager;
    private String xsrfToken;
    private LoginUriProvider loginUriProvider;
    private AuditLogScheduler auditLogScheduler;
    MoTwoFactorCommonAuditLogDetails backToObject;
    private MoAdminsAuditService moAdminsAuditService;

    /**
     * These flags tell execute which form was posted: the end-user search form, the admin search
     * form or the retention settings form. A missing parameter leaves a flag null, and
     * BooleanUtils.toBoolean reads null as false.
     */
    private Boolean auditLogsUserDetailsSubmitted;
    private Boolean adminsAuditLogsDetailsSubmitted;
    private Boolean autoDeleteAuditLogsDetailsSubmitted;
    /**
     * End-user search keywords. They are sanitized when non-blank, turned into an empty string
     * when blank and trimmed, so the audit service always gets a non-null value.
     */
    private String auditLogUsernameSearchKeyword;
    private String auditLogIpSearchKeyword;
    /**
     * Period filter shared by both tables. When it is still blank after binding and the request
     * parameters, it is set to "All Days".
     */
    private String filterUsersByPeriod;
    /**
     * Action filter for the end-user table. When it is blank it falls back to "All Actions", while
     * the admin table uses filterUsersByAdminsAction instead.
     */
    private String filterUsersByAction;
    private String filterUsersByAdminsAction;
    private String performedOnSearchKeyword;
    private String performedBySearchKeyword;
    private String moreDetailsSearchKeyword;

    private List<String> auditLogs;
    private List<MoAdminsLogEntity> aoAdminsAuditLogs = new ArrayList<>();
    private List<MoTwoFactorCommonAuditLogDetails> listOfAuditLogsObjects = new ArrayList<>();
    private List<MoTwoFactorCommonAuditLogDetails> auditLogsToDisplay = new ArrayList<>();
    private List<String> auditLogsAfterAllFilters = new ArrayList<>();

    private String exportAuditLogsUrl;
    private String exportAdminsAuditLogsUrl;
    /**
     * Holds the posted checkbox value while settings are saved, and the stored setting once
     * initializeAuditLogs reloads it for display.
     */
    private Boolean autoDeleteAuditLogs;
    /**
     * Day count kept as text because it comes straight from the form. It is parsed with
     * Integer.parseInt only when auto-delete is switched on and the text is not blank.
     */
    private String autoDeleteLogsAfterDays;
    private List<MoLogEntity> aoAuditLogs = new ArrayList<>();
    /**
     * Rows of the current page. Each map holds display strings keyed by column name; admin rows
     * hold the split detail array under "details".
     */
    private List<HashMap> moLogEntitesHashMap;

    private Boolean recordAuditLogsToggleButton;
    /**
     * Labels of the login events the user chose to record. These are the keys of
     * populateAuditLogHashMap, not the request parameter names.
     */
    private List<String> recordAuditLogFilter;
    /**
     * Time of day for the deletion job, as text. When the form sends none, the current server time
     * in "H:mm" form is stored instead.
     */
    private String customSchedulerTime;
    private String daysForInfo;

    /**
     * Page number of the visible table, counted from 1. Both tables read this field for their
     * query offset and their pager.
     */
    private Integer currentIndex = 1;
    private Integer adminsAuditLogsCurrentIndex = 1;
    /**
     * startIndex and endIndex bound the group of page links around the current page, prevIndex and
     * nextIndex are the neighbouring pages, and lastIndex is the page count. setAuditIndexes sets
     * all five.
     */
    private Integer startIndex;
    private Integer prevIndex;
    private Integer nextIndex;
    private Integer endIndex;
    private Integer lastIndex;
    /**
     * Count of entries matching the active filters, not the full table size, so the pager only
     * covers filtered results.
     */
    private Integer totalLogs;
    /**
     * Zero-based offsets of the first shown entry and one past the last shown entry, used for the
     * "showing x to y" style range.
     */
    private Integer start;
    private Integer end;
    /**
     * Today's date plus the configured number of auto-delete days, in LocalDate ISO form
     * (yyyy-MM-dd).
     */
    private String deletionScheduleDate;
    private MoOfflineLicenseSettings offlineLicenseSettings;
    private Boolean isDatacenter;
    private Boolean isValidOfflineLicenseConfigured;
    private int daysLeftToExpire;
    private String licenseExpiryDate;
    private Boolean isAdmin;
    /**
     * Page permissions come from pluginHandler. Only the two Audit_Logs entries matter here, and
     * they decide pageAccessType.
     */
    private List<String> pagesAccessibleToUser;
    private String pageAccessType;
    private Boolean multiLingualSupportToggle;

    /**
     * Chooses between the end-user table and the admin table. A request parameter takes
     * precedence, and the stored setting is used when the parameter is empty.
     */
    private String auditLogSelectedAction;
    /**
     * Number of entries to keep when old logs are deleted. It may be null when the form omits it,
     * and it is stored even then.
     */
    private Integer numberOfLogsToBeRetained;

    /**
     * All collaborators are injected. The end-user export URL is read here once and read again in
     * initializeAuditLogs, so the view gets it on the end-user path.
     */
    public MoTwoFactorAuditLogs(MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginHandler pluginHandler, MoTwoFactorPluginConfiguration pluginConfiguration, UserManager userManager, LoginUriProvider loginUriProvider, AuditLogScheduler auditLogScheduler, MoAuditService moAuditService, MoOfflineLicenseSettings offlineLicenseSettings, MoAdminsAuditService moAdminsAuditService) {
        this.settings = settings;
        this.pluginHandler = pluginHandler;
        this.pluginConfiguration = pluginConfiguration;
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.auditLogScheduler = auditLogScheduler;
        this.moAuditService = moAuditService;
        this.offlineLicenseSettings = offlineLicenseSettings;
        this.moAdminsAuditService = moAdminsAuditService;
        exportAuditLogsUrl = pluginConfiguration.getExportAuditLogsUrl();
    }


    /**
     * Returns SUCCESS after building one page of either table, INPUT when an exception was caught,
     * and null when a redirect was already sent. A null result makes Struts render no view,
     * because the response is already committed.
     */
    public String execute() throws Exception {
        LOGGER.debug("MoTwoFactorAuditLogs doExecute called");
        UserProfile user = userManager.getRemoteUser();
        HttpServletRequest request = ServletActionContext.getRequest();
        HttpServletResponse response = ServletActionContext.getResponse();
        // The XSRF token is exposed through getXsrfToken so the page's forms can echo it back.
        xsrfToken = XsrfTokenUtils.getXsrfToken(request);
        pagesAccessibleToUser = pluginHandler.getUserAccessiblePages();
        // Read-write is checked first, so a user holding both entries gets "readwrite". An empty
        // string means the user has no page-level access.
        if (pagesAccessibleToUser.contains("Audit_Logs_readwrite")) {
            pageAccessType = "readwrite";
        } else if (pagesAccessibleToUser.contains("Audit_Logs_read")) {
            pageAccessType = "read";
        } else {
            pageAccessType = "";
        }
        // A Bamboo admin or any user with read or read-write page access may view the page.
        // Everyone else is sent to the login page in the else branch.
        if (user != null && userManager.isAdmin(user.getUserKey()) || pageAccessType != "") {
            // Only admins and read-write users may change settings. Read-only users can still
            // search and page through both tables.
            boolean hasWriteAccess = (user != null && userManager.isAdmin(user.getUserKey()))
                    || StringUtils.equals(pageAccessType, "readwrite");
            try {
                // An invalid licence sends the user to the add-on management page before any log
                // is read or any setting is changed.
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
                auditLogSelectedAction = request.getParameter("auditLogSelectedAction");
                // Falling back to the stored selection keeps the same table visible when the
                // request carries no selection, for example on the first load.
                if (StringUtils.isEmpty(auditLogSelectedAction)) {
                    auditLogSelectedAction = settings.getAuditLogsSelectedAction();
                }
                // The comparison ignores case. Any other value, including null, leads to the
                // admin-table code after this block.
                if (StringUtils.equalsIgnoreCase(auditLogSelectedAction, "EndUserAuditLogAction")) {
                    // Becomes true when at least one submitted setting differs from the stored
                    // one, so an admin log entry is only written for real changes.
                    Boolean toStoreAuditLog = Boolean.FALSE;
                    // Turning blank keywords into an empty string here is what keeps the later
                    // trim calls and the service calls free of null.
                    if (StringUtils.isBlank(auditLogUsernameSearchKeyword)){
                        auditLogUsernameSearchKeyword = "";
                    } else {
                        auditLogUsernameSearchKeyword = MoTwoFactorUtility.sanitizeText(auditLogUsernameSearchKeyword);
                    }
                    if (StringUtils.isBlank(auditLogIpSearchKeyword)) {
                        auditLogIpSearchKeyword = "";
                    } else {
                        auditLogIpSearchKeyword = MoTwoFactorUtility.sanitizeText(auditLogIpSearchKeyword);
                    }
                    // A search submit uses the bound keyword fields as they are. The keyword
                    // values carried in the query string are only read on a plain load, in the
                    // final branch below.
                    if (BooleanUtils.toBoolean(auditLogsUserDetailsSubmitted)) {
                        startIndexAsString = "";
                        endIndexAsString = "";
                    } else if (BooleanUtils.toBoolean(autoDeleteAuditLogsDetailsSubmitted) && !hasWriteAccess) {
                        addActionError("You do not have permission to update the Audit Logs settings.");
                    } else if (BooleanUtils.toBoolean(autoDeleteAuditLogsDetailsSubmitted)) {
                        // Collects one "label :value////" segment per changed setting. The admin
                        // table later splits on these slashes to show each change on its own line.
                        StringBuilder builder = new StringBuilder();
                        if (BooleanUtils.toBoolean(recordAuditLogsToggleButton) != settings.getRecordAuditLogsToggleButton()) {
                            toStoreAuditLog = Boolean.TRUE;
                            builder.append("Record Audit Logs :" + BooleanUtils.toBoolean(recordAuditLogsToggleButton) + "////");
                            settings.setRecordAuditLogsToggleButton(BooleanUtils.toBoolean(recordAuditLogsToggleButton));
                        }
                        // The recorded-events list is rebuilt only while recording is on. When
                        // recording is switched off, the stored list is left unchanged.
                        if (BooleanUtils.toBoolean(recordAuditLogsToggleButton)) {
                            recordAuditLogFilter =  settings.getRecordAuditLogFilter();
                            HashMap<String,String> auditLogsHashMap = populateAuditLogHashMap();
                            List<String> recordAuditLogConsent = new ArrayList<>();
                            // Each map value is the name of a checkbox parameter. An event label
                            // is kept only when its parameter equals "true", ignoring case.
                            for (String s:auditLogsHashMap.keySet()) {
                                String auditLogAction = MoTwoFactorUtility.sanitizeText(request.getParameter(auditLogsHashMap.get(s)));
                                if (StringUtils.isNotBlank(auditLogAction) && StringUtils.equalsIgnoreCase(auditLogAction,"true")) {
                                    recordAuditLogConsent.add(s);
                                }
                            }
                            LOGGER.debug("recordAuditLogConsent :" + recordAuditLogConsent);
                            // List.equals compares order too. The new list follows the HashMap's
                            // iteration order, so a list stored in a different order also counts
                            // as a change.
                            if (!recordAuditLogConsent.equals(settings.getRecordAuditLogFilter())) {
                                toStoreAuditLog = Boolean.TRUE;
                                builder.append("Record Audit Logs list: Updated " + "////");
                            }
                           settings.setRecordAuditLogFilter(recordAuditLogConsent);
                        }

                        if (BooleanUtils.toBoolean(autoDeleteAuditLogs)) {
                            if (StringUtils.isNotBlank(autoDeleteLogsAfterDays)) {
                                // Non-numeric text makes parseInt throw NumberFormatException. The
                                // generic catch then reports "An error occurred." and returns
                                // INPUT, and settings saved above this point stay saved.
                                int days = Integer.parseInt(autoDeleteLogsAfterDays);
                                // Zero or a negative count switches auto-delete off and schedules
                                // nothing, so old logs are kept.
                                if (days < 1) {
                                    addActionError("Invalid number of days entered. Days must be greater than 1.");
                                    settings.setAutoDeleteAuditLogs(false);
                                } else {
                                    LOGGER.debug("Auto delete audit logs after given days = " + days);
                                    if (!settings.getDaysForAutoDeleteLogs().equals(days)) {
                                        toStoreAuditLog = Boolean.TRUE;
                                        builder.append("Auto Delete Audit Logs Days" + " :" + days + "////");
                                    }
                                    settings.setDaysForAutoDeleteLogs(days);
                                    // Logs the enable step only when auto-delete was off before,
                                    // so re-saving an already active setup adds no "Auto Delete
                                    // Audit Logs" segment.
                                    if (!settings.getAutoDeleteAuditLogs()) {
                                        toStoreAuditLog = Boolean.TRUE;
                                        builder.append("Auto Delete Audit Logs" + " :" + BooleanUtils.toBoolean(autoDeleteAuditLogs) + "////");
                                    }
                                    settings.setAutoDeleteAuditLogs(true);
                                    LOGGER.debug("numberOfLogsToBeRetained :" + numberOfLogsToBeRetained);
                                    // A null retention count records no change, but it is still
                                    // written to settings by the next statement.
                                    if (numberOfLogsToBeRetained != null) {
                                        if (!numberOfLogsToBeRetained.equals(settings.getNumberOfLogsToBeRetained())) {
                                            toStoreAuditLog = Boolean.TRUE;
                                            builder.append("Entries to be Retained :" + numberOfLogsToBeRetained + "////");
                                        }
                                    }
                                    settings.setNumberOfLogsToBeRetained(numberOfLogsToBeRetained);
                                    // A submitted time is stored as given. Without one, the
                                    // current server time becomes the run time, so the first run
                                    // comes roughly a day after saving.
                                    if (StringUtils.isNotBlank(customSchedulerTime)) {
                                        LOGGER.debug("customScheduler Time :" + customSchedulerTime);
                                        if (!StringUtils.equals(customSchedulerTime, settings.getCustomSchedulerTime())) {
                                            toStoreAuditLog = Boolean.TRUE;
                                            builder.append("Custom Scheduler time" + " :" + customSchedulerTime + "////");
                                        }
                                            settings.setCustomSchedulerTime(customSchedulerTime);

                                    } else {
                                        // The hour is not padded but the minutes are. At 9 hours
                                        // and 5 minutes this gives "9:05", and at 14 hours and 30
                                        // minutes it gives "14:30".
                                        Calendar cal = Calendar.getInstance();
                                        int currentHour = cal.get(Calendar.HOUR_OF_DAY);
                                        int currentMinutes = cal.get(Calendar.MINUTE);
                                        String currentTime = "";
                                        if (currentMinutes < 10) {
                                            currentTime = currentHour + ":0" + currentMinutes;
                                        } else {
                                            currentTime = currentHour + ":" + currentMinutes;
                                        }
                                        LOGGER.debug("currentTime :" + currentTime);
                                        builder.append("Custom Scheduler time" + " :" + currentTime + "////");
                                        settings.setCustomSchedulerTime(currentTime);
                                    }

                                    addActionMessage("Audit Logs settings updated. We have started removing the old audit logs.");
                                    LOGGER.debug("Scheduling Task");
                                    // schedule is called only after every retention setting above
                                    // has been written, and on every valid save, whether or not
                                    // anything changed.
                                    auditLogScheduler.schedule();

                                }
                                // Runs for both valid and rejected day counts, using whatever day
                                // count settings currently hold.
                                LocalDate localDate = LocalDate.now(); // Obtaining the current date
                                deletionScheduleDate = localDate.plusDays(settings.getDaysForAutoDeleteLogs()).toString();
                            } else {
                                // A blank day count is treated like an invalid one: auto-delete is
                                // switched off, and the scheduler is neither started nor stopped.
                                addActionError("No.of days cannot be blank! Please enter a valid number greater than or equal to 1.");
                                settings.setAutoDeleteAuditLogs(false);
                            }
                        } else {
                            // Unchecking auto-delete always calls unschedule and saves the
                            // disabled state, even if it was already off, but no audit entry
                            // records this.
                            settings.setAutoDeleteAuditLogs(false);
                            addActionMessage("Audit Logs settings updated. We have stopped removing the old audit logs.");
                            LOGGER.debug("Un-scheduling Task");
                            auditLogScheduler.unschedule();
                        }
                        if (toStoreAuditLog) {
                        // All changes from one save go into a single admin log entry with "-" as
                        // the performed-on value; the request is passed along to
                        // pluginHandler.storeAdminsAuditLogs.
                        pluginHandler.storeAdminsAuditLogs("-", "Updated Audit Log settings", builder.toString(),request);
                        }
                    } else {
                        // On a plain load, the stored retention values are shown, and any filters
                        // carried as query parameters replace the bound values.
                        autoDeleteAuditLogs = settings.getAutoDeleteAuditLogs();
                        autoDeleteLogsAfterDays = settings.getDaysForAutoDeleteLogs().toString();
                        String usernameSearchKeyword = MoTwoFactorUtility.sanitizeText(request.getParameter("logsUsernameSearchKeywordUrl"));
                        String ipSearchKeyword = MoTwoFactorUtility.sanitizeText(request.getParameter("logsIpSearchKeywordUrl"));
                        String actionSearchFilter = request.getParameter("actionSearchFilter");
                        String periodSearchFilter = request.getParameter("periodSearchFilter");
                        // Query parameters overwrite a filter only when non-blank, so an absent
                        // parameter keeps whatever Struts bound or the defaults set above.
                        if (StringUtils.isNotBlank(usernameSearchKeyword)) {
                            auditLogUsernameSearchKeyword = usernameSearchKeyword.trim();
                        }
                        if (StringUtils.isNotBlank(ipSearchKeyword)) {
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
                    // Safe because both keywords were turned into non-null strings at the start of
                    // this branch.
                    auditLogUsernameSearchKeyword = auditLogUsernameSearchKeyword.trim();
                    auditLogIpSearchKeyword = auditLogIpSearchKeyword.trim();
                    // These defaults are the filter values for no filtering, and the same strings
                    // are passed to both getLogs and getSize.
                    if (StringUtils.isBlank(filterUsersByAction)) {
                        filterUsersByAction = "All Actions";
                    }
                    if (StringUtils.isBlank(filterUsersByPeriod)) {
                        filterUsersByPeriod = "All Days";
                    }

                    LOGGER.debug("auditLogUsernameSearchKeyword =  " + auditLogUsernameSearchKeyword);
                    LOGGER.debug("auditLogIpSearchKeyword =  " + auditLogIpSearchKeyword);
                    LOGGER.debug("filterUsersByAction=  " + filterUsersByAction);
                    LOGGER.debug("filterUsersByPeriod =  " + filterUsersByPeriod);
                    LOGGER.debug("autoDeleteAuditLogs = " + autoDeleteAuditLogs);
                    LOGGER.debug("autoDeleteLogsAfterDays = " + autoDeleteLogsAfterDays);

                    // Asks for page currentIndex with a page size of 20. The filters here must
                    // match the getSize call below, or the pager and the rows would disagree.
                    aoAuditLogs = moAuditService.getLogs(currentIndex, filterUsersByAction, filterUsersByPeriod, auditLogUsernameSearchKeyword, auditLogIpSearchKeyword,20);
                    LocalDate localDate = LocalDate.now();  // Obtaining the current date
                    deletionScheduleDate = localDate.plusDays(settings.getDaysForAutoDeleteLogs()).toString();
                    List<HashMap> filteredLogs = new ArrayList<>();
                    // Null entities are skipped, so a page can hold fewer maps than the service
                    // returned.
                    for (int i = 0; i < aoAuditLogs.size(); i++) {
                        MoLogEntity moLogEntity = aoAuditLogs.get(i);

                        if (moLogEntity != null) {
                            HashMap<String, String> moLogEntityHash = new HashMap<>();
                            moLogEntityHash.put("user", moLogEntity.getUserName());
                            // The pattern gives day, short month name, year, 24-hour time and
                            // zone, with a leading space, in the server's default locale and time
                            // zone.
                            SimpleDateFormat formatter = new SimpleDateFormat(" dd MMM yyyy HH:mm:ss z");
                            moLogEntityHash.put("dateTime", formatter.format(moLogEntity.getDateAndTime()));
                            moLogEntityHash.put("ipAddress", moLogEntity.getIpAddress());
                            moLogEntityHash.put("action", moLogEntity.getAction());
                            moLogEntityHash.put("type", moLogEntity.getLoginMethod());
                            filteredLogs.add(moLogEntityHash);
                        }
                    }

                    // Counts only entries matching the same four filters, so lastIndex reflects
                    // the filtered result.
                    totalLogs = moAuditService.getSize(filterUsersByAction, filterUsersByPeriod, auditLogUsernameSearchKeyword, auditLogIpSearchKeyword);
                    LOGGER.debug("\n filtered logs size :" + filteredLogs);

                    setAuditIndexes(currentIndex, totalLogs);
                    // For page 3 with 5 rows, start is (3 - 1) * 20 = 40 and end is 40 + min(20,
                    // 5) = 45.
                    start = (currentIndex - 1) * (20);
                    end = start + Math.min(20, filteredLogs.size());

                    moLogEntitesHashMap = new ArrayList<>();
                    int count = 0;
                    // Because count always equals i, add(count, ...) appends, and the rows keep
                    // the order the service returned.
                    for (int i = 0; i < filteredLogs.size(); i++) {
                        {
                            moLogEntitesHashMap.add(count, filteredLogs.get(i));
                            count++;
                        }
                    }
                    // Reloads from settings after any save, so the form shows what was actually
                    // stored, not what was posted.
                    initializeAuditLogs();
                    LOGGER.debug("Filter" + recordAuditLogFilter);
                    return SUCCESS;
                }
                // Admin keywords get the same blank-to-empty and sanitize-and-trim handling as the
                // end-user ones, so the admin service never gets null.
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
                } else {
                    moreDetailsSearchKeyword = MoTwoFactorUtility.sanitizeText(moreDetailsSearchKeyword).trim();
                }
                // An admin search submit keeps the bound fields. Otherwise the request parameters
                // below may replace them.
                if (BooleanUtils.toBoolean(adminsAuditLogsDetailsSubmitted)) {
                    startIndexAsString = "";
                    endIndexAsString = "";
                } else {
                    // These locals hide the fields of the same name, so the copy statements below
                    // write through this. to update the fields the query uses.
                    String performedOnSearchKeyword = MoTwoFactorUtility.sanitizeText(request.getParameter("performedOnSearchKeyword"));
                    String performedBySearchKeyword = MoTwoFactorUtility.sanitizeText(request.getParameter("performedBySearchKeyword"));
                    String filterUsersByAdminsAction = request.getParameter("filterUsersByAdminsAction");
                    String filterUsersByPeriod = request.getParameter("filterUsersByPeriod");
                    String moreDetailsSearchKeyword = MoTwoFactorUtility.sanitizeText(request.getParameter("moreDetailsSearchKeyword"));
                    if(StringUtils.isNotBlank(performedOnSearchKeyword)) {
                        this.performedOnSearchKeyword = performedOnSearchKeyword.trim();
                    }
                    if(StringUtils.isNotBlank(performedBySearchKeyword)) {
                        this.performedBySearchKeyword = performedBySearchKeyword.trim();
                    }
                    if(StringUtils.isNotBlank(moreDetailsSearchKeyword)) {
                        this.moreDetailsSearchKeyword = moreDetailsSearchKeyword.trim();
                    }
                    if(StringUtils.isNotBlank(filterUsersByAdminsAction)) {
                        this.filterUsersByAdminsAction = filterUsersByAdminsAction.trim();
                    }
                    if(StringUtils.isNotBlank(filterUsersByPeriod)) {
                        this.filterUsersByPeriod = filterUsersByPeriod.trim();
                    }
                    startIndexAsString = request.getParameter("startIndex");
                    endIndexAsString = request.getParameter("endIndex");
                }

                // Uses the same defaults as the end-user table. filterUsersByPeriod is a shared
                // field, so a period chosen for one table also applies to the other.
                if (StringUtils.isBlank(filterUsersByAdminsAction)) {
                    filterUsersByAdminsAction = "All Actions";
                }
                if (StringUtils.isBlank(filterUsersByPeriod)) {
                    filterUsersByPeriod = "All Days";
                }

                LOGGER.debug("moreDetailsSearchKeyword :" + moreDetailsSearchKeyword);
                LOGGER.debug("filterUsersByAdminsAction :" + filterUsersByAdminsAction);
                // Queries the admin log with the same page size of 20, and also uses currentIndex
                // for the page number.
                aoAdminsAuditLogs = moAdminsAuditService.getLogs(currentIndex,filterUsersByAdminsAction,performedOnSearchKeyword,performedBySearchKeyword,filterUsersByPeriod,moreDetailsSearchKeyword,20);
                LOGGER.debug("Admins Audit Logs :" + aoAdminsAuditLogs);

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
                        // StringUtils.split treats each '/' as a separator and merges adjacent
                        // ones, so every "////" segment becomes one detail line. A null detail
                        // text stays null.
                        moAdminsLogEntityHash.put("details", StringUtils.split(moAdminsLogEntity.getMoreDetails(), "////"));
                        moAdminsLogEntityHash.put("action", moAdminsLogEntity.getAction());
                        moAdminsLogEntityHash.put("performedBy", moAdminsLogEntity.getPerformedBy());
                        filteredLogs.add(moAdminsLogEntityHash);
                    }
                }
                LOGGER.debug("filtered logs size :" + filteredLogs.size());

                // Total for the pager, filtered the same way as the page query above.
                totalLogs = moAdminsAuditService.getSize(filterUsersByAdminsAction,performedOnSearchKeyword,performedBySearchKeyword,filterUsersByPeriod,moreDetailsSearchKeyword);

                setAuditIndexes(currentIndex, totalLogs);
                // The same offset arithmetic as the end-user table: page 2 with 20 rows gives
                // start 20 and end 40.
                start = (currentIndex - 1) * (20);
                end = start + Math.min(20, filteredLogs.size());

                moLogEntitesHashMap = new ArrayList<>();
                int count = 0;
                for (int i = 0; i < filteredLogs.size(); i++) {
                    {
                        moLogEntitesHashMap.add(count, filteredLogs.get(i));
                        count++;
                    }
                }
                // Unlike initializeAuditLogs, this leaves the retention and recording fields
                // unset, because the admin view does not use them.
                initializeAdminsAuditLogs();
                return SUCCESS;
            } catch (MoTwoFactorCommonPluginException e) {
                e.printStackTrace();
                addActionError(e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                addActionError("An error occurred.");
            }
            return INPUT;
        } else {
            // Sends unauthorised users to the login page with the full current URL as the return
            // target, so they land back on the same table and filters.
            response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
            return null;
        }
    }



    /**
     * Rebuilds the requested URL and appends the query string when there is one, so the login page
     * can return to the exact same address.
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
     * Fills only the shared display fields: the selected table, licence data, admin status and
     * language toggle.
     */
    private void initializeAdminsAuditLogs() {
        LOGGER.debug("inside initialize Admins AuditLogs...");
        auditLogSelectedAction = settings.getAuditLogsSelectedAction();
        isDatacenter = offlineLicenseSettings.isDatacenter();
        isValidOfflineLicenseConfigured = offlineLicenseSettings.getIsValidLicenseFileConfigured();
        daysLeftToExpire = offlineLicenseSettings.getDaysLeftToExpire(offlineLicenseSettings.getMOLicenseExpiryDate());
        // Keeps only the text before the first space of the stored expiry value for display.
        licenseExpiryDate = offlineLicenseSettings.getMOLicenseExpiryDate().split(" ")[0];
        isAdmin = pluginHandler.isSystemAdministrator();
        multiLingualSupportToggle = settings.getMultiLingualSupportToggle();
    }

    /**
     * Copies every stored audit setting into the bound fields the settings form reads, so the form
     * shows the stored state after a save or a rejected submit.
     */
    private void initializeAuditLogs() {
        LOGGER.debug("inside initializeAuditLogs...");
        autoDeleteAuditLogs = settings.getAutoDeleteAuditLogs();
        autoDeleteLogsAfterDays = settings.getDaysForAutoDeleteLogs().toString();
        exportAuditLogsUrl = pluginConfiguration.getExportAuditLogsUrl();
        isDatacenter = offlineLicenseSettings.isDatacenter();
        isValidOfflineLicenseConfigured = offlineLicenseSettings.getIsValidLicenseFileConfigured();
        daysLeftToExpire = offlineLicenseSettings.getDaysLeftToExpire(offlineLicenseSettings.getMOLicenseExpiryDate());
        licenseExpiryDate = offlineLicenseSettings.getMOLicenseExpiryDate().split(" ")[0];
        isAdmin = pluginHandler.isSystemAdministrator();
        multiLingualSupportToggle = settings.getMultiLingualSupportToggle();
        numberOfLogsToBeRetained = settings.getNumberOfLogsToBeRetained();
        auditLogSelectedAction = settings.getAuditLogsSelectedAction();
        recordAuditLogsToggleButton = settings.getRecordAuditLogsToggleButton();
        recordAuditLogFilter = settings.getRecordAuditLogFilter();
        daysForInfo = settings.getDaysForAutoDeleteLogs().toString();
        customSchedulerTime = settings.getCustomSchedulerTime();
    }

    // Pages hold 20 entries; the pager shows page links in groups of 5
    private void setAuditIndexes(Integer currentIndex, Integer tableSize) {
        // Rounds the page count up: 45 entries leave a remainder of 5, so lastIndex is 45 / 20 + 1
        // = 3. With 40 entries it is exactly 2, and with 0 entries it is 0.
        if (tableSize % 20 != 0) {
            lastIndex = (tableSize / 20) + 1;
        } else {
            lastIndex = (tableSize / 20);
        }
        // With exactly 20 entries the division already gives 1, so this branch yields the same
        // value.
        if (tableSize == 20) {
            lastIndex = 1;
        }
        // Keeps prev at 1 on the first page and next at lastIndex on the last page. equals is used
        // because both values are boxed Integers.
        prevIndex = (currentIndex == 1) ? 1 : (currentIndex - 1);
        nextIndex = (currentIndex.equals(lastIndex)) ? lastIndex : (currentIndex + 1);

        // Groups pages in fives: page 7 gives 7 % 5 = 2, startIndex 7 - 1 = 6 and endIndex
        // min(lastIndex, 7 + 3 = 10). Page 5 gives a window from 1 to 5, capped at lastIndex.
        startIndex = (currentIndex % 5 == 0) ? currentIndex - 4 : currentIndex - ((currentIndex % 5) - 1);
        endIndex = Integer.min(lastIndex, (currentIndex % 5 == 0) ? currentIndex : (currentIndex + (5 - currentIndex % 5)));
    }

    /**
     * Maps each event label, as stored in the recording filter, to the request parameter name of
     * its checkbox. execute iterates over this map to build the new filter list.
     */
    public HashMap<String,String> populateAuditLogHashMap(){
        HashMap<String, String> auditLoghashMap = new HashMap<>();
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
        return  auditLoghashMap;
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

    /**
     * Set by Struts when the end-user search form is posted. This flag causes execute to use the
     * bound keywords as they are.
     */
    public Boolean getAuditLogsUserDetailsSubmitted() {
        return auditLogsUserDetailsSubmitted;
    }

    public void setAuditLogsUserDetailsSubmitted(Boolean auditLogsUserDetailsSubmitted) {
        this.auditLogsUserDetailsSubmitted = auditLogsUserDetailsSubmitted;
    }

    public Boolean getAutoDeleteAuditLogsDetailsSubmitted() {
        return autoDeleteAuditLogsDetailsSubmitted;
    }

    public void setAutoDeleteAuditLogsDetailsSubmitted(Boolean autoDeleteAuditLogsDetailsSubmitted) {
        this.autoDeleteAuditLogsDetailsSubmitted = autoDeleteAuditLogsDetailsSubmitted;
    }

    public List<String> getAuditLogs() {
        return auditLogs;
    }

    public void setAuditLogs(List<String> auditLogs) {
        this.auditLogs = auditLogs;
    }

    public List<MoTwoFactorCommonAuditLogDetails> getListOfAuditLogsObjects() {
        return listOfAuditLogsObjects;
    }

    public void setListOfAuditLogsObjects(List<MoTwoFactorCommonAuditLogDetails> listOfAuditLogsObjects) {
        this.listOfAuditLogsObjects = listOfAuditLogsObjects;
    }

    public List<MoTwoFactorCommonAuditLogDetails> getAuditLogsToDisplay() {
        return auditLogsToDisplay;
    }

    public void setAuditLogsToDisplay(List<MoTwoFactorCommonAuditLogDetails> auditLogsToDisplay) {
        this.auditLogsToDisplay = auditLogsToDisplay;
    }

    public MoTwoFactorCommonAuditLogDetails getBackToObject() {
        return backToObject;
    }

    public void setBackToObject(MoTwoFactorCommonAuditLogDetails backToObject) {
        this.backToObject = backToObject;
    }

    /**
     * Filled by form binding or by the logsUsernameSearchKeywordUrl query parameter, and returned
     * sanitized and trimmed for redisplay.
     */
    public String getAuditLogUsernameSearchKeyword() {
        return auditLogUsernameSearchKeyword;
    }

    public void setAuditLogUsernameSearchKeyword(String auditLogUsernameSearchKeyword) {
        this.auditLogUsernameSearchKeyword = auditLogUsernameSearchKeyword;
    }

    public String getAuditLogIpSearchKeyword() {
        return auditLogIpSearchKeyword;
    }

    public void setAuditLogIpSearchKeyword(String auditLogIpSearchKeyword) {
        this.auditLogIpSearchKeyword = auditLogIpSearchKeyword;
    }

    public String getFilterUsersByPeriod() {
        return filterUsersByPeriod;
    }

    public void setFilterUsersByPeriod(String filterUsersByPeriod) {
        this.filterUsersByPeriod = filterUsersByPeriod;
    }

    public String getFilterUsersByAction() {
        return filterUsersByAction;
    }

    public void setFilterUsersByAction(String filterUsersByAction) {
        this.filterUsersByAction = filterUsersByAction;
    }

    public List<String> getAuditLogsAfterAllFilters() {
        return auditLogsAfterAllFilters;
    }

    public void setAuditLogsAfterAllFilters(List<String> auditLogsAfterAllFilters) {
        this.auditLogsAfterAllFilters = auditLogsAfterAllFilters;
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

    public String getExportAuditLogsUrl() {
        return exportAuditLogsUrl;
    }

    public void setExportAuditLogsUrl(String exportAuditLogsUrl) {
        this.exportAuditLogsUrl = exportAuditLogsUrl;
    }

    /**
     * On display this holds the stored flag, because initializeAuditLogs runs after any save.
     */
    public Boolean getAutoDeleteAuditLogs() {
        return autoDeleteAuditLogs;
    }

    public void setAutoDeleteAuditLogs(Boolean autoDeleteAuditLogs) {
        this.autoDeleteAuditLogs = autoDeleteAuditLogs;
    }

    public String getAutoDeleteLogsAfterDays() {
        return autoDeleteLogsAfterDays;
    }

    public void setAutoDeleteLogsAfterDays(String autoDeleteLogsAfterDays) {
        this.autoDeleteLogsAfterDays = autoDeleteLogsAfterDays;
    }

    /**
     * Rows of the current page only, at most 20, in service order.
     */
    public List<HashMap> getMoLogEntitesHashMap() {
        return moLogEntitesHashMap;
    }

    public void setMoLogEntitesHashMap(List<HashMap> moLogEntitesHashMap) {
        this.moLogEntitesHashMap = moLogEntitesHashMap;
    }

    /**
     * Bound from the request for paging. When absent it stays 1, the first page.
     */
    public Integer getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(Integer currentIndex) {
        this.currentIndex = currentIndex;
    }

    public Integer getPrevIndex() {
        return prevIndex;
    }

    public void setPrevIndex(Integer prevIndex) {
        this.prevIndex = prevIndex;
    }

    public Integer getNextIndex() {
        return nextIndex;
    }

    public void setNextIndex(Integer nextIndex) {
        this.nextIndex = nextIndex;
    }

    public Integer getLastIndex() {
        return lastIndex;
    }

    public void setLastIndex(Integer lastIndex) {
        this.lastIndex = lastIndex;
    }

    public Integer getTotalLogs() {
        return totalLogs;
    }

    public void setTotalLogs(Integer totalLogs) {
        this.totalLogs = totalLogs;
    }

    /**
     * A zero-based offset. With end it gives the visible range, for example 40 and 45 on page 3.
     */
    public Integer getStart() {
        return start;
    }

    public void setStart(Integer start) {
        this.start = start;
    }

    public Integer getEnd() {
        return end;
    }

    public void setEnd(Integer end) {
        this.end = end;
    }

    /**
     * Set only on the end-user path, so it stays null when the admin table is shown.
     */
    public String getDeletionScheduleDate() {
        return deletionScheduleDate;
    }

    public void setDeletionScheduleDate(String deletionScheduleDate) {
        this.deletionScheduleDate = deletionScheduleDate;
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

    public int getDaysLeftToExpire() {
        return daysLeftToExpire;
    }

    public void setDaysLeftToExpire(int daysLeftToExpire) {
        this.daysLeftToExpire = daysLeftToExpire;
    }

    /**
     * Only the part before the first space of the stored expiry value.
     */
    public String getLicenseExpiryDate() {
        return licenseExpiryDate;
    }

    public void setLicenseExpiryDate(String licenseExpiryDate) {
        this.licenseExpiryDate = licenseExpiryDate;
    }

    /**
     * Either "readwrite", "read" or an empty string, as derived at the start of execute.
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

    public Boolean getAdminsAuditLogsDetailsSubmitted() {
        return adminsAuditLogsDetailsSubmitted;
    }

    public void setAdminsAuditLogsDetailsSubmitted(Boolean adminsAuditLogsDetailsSubmitted) {
        this.adminsAuditLogsDetailsSubmitted = adminsAuditLogsDetailsSubmitted;
    }

    /**
     * Bound from the admin search form. execute also accepts a non-blank request parameter of the
     * same name, and blank falls back to "All Actions".
     */
    public void setFilterUsersByAdminsAction(String filterUsersByAdminsAction) {
        this.filterUsersByAdminsAction = filterUsersByAdminsAction;
    }

    public String getFilterUsersByAdminsAction() {
        return filterUsersByAdminsAction;
    }

    public String getPerformedOnSearchKeyword() {
        return performedOnSearchKeyword;
    }

    public void setPerformedOnSearchKeyword(String performedOnSearchKeyword) {
        this.performedOnSearchKeyword = performedOnSearchKeyword;
    }

    public String getPerformedBySearchKeyword() {
        return performedBySearchKeyword;
    }

    public void setPerformedBySearchKeyword(String performedBySearchKeyword) {
        this.performedBySearchKeyword = performedBySearchKeyword;
    }

    public String getMoreDetailsSearchKeyword() {
        return moreDetailsSearchKeyword;
    }

    public void setMoreDetailsSearchKeyword(String moreDetailsSearchKeyword) {
        this.moreDetailsSearchKeyword = moreDetailsSearchKeyword;
    }

    public String getExportAdminsAuditLogsUrl() {
        return exportAdminsAuditLogsUrl;
    }

    public void setExportAdminsAuditLogsUrl(String exportAdminsAuditLogsUrl) {
        this.exportAdminsAuditLogsUrl = exportAdminsAuditLogsUrl;
    }

    public Integer getAdminsAuditLogsCurrentIndex() {
        return adminsAuditLogsCurrentIndex;
    }

    public void setAdminsAuditLogsCurrentIndex(Integer adminsAuditLogsCurrentIndex) {
        this.adminsAuditLogsCurrentIndex = adminsAuditLogsCurrentIndex;
    }

    public String getAuditLogSelectedAction() {
        return auditLogSelectedAction;
    }

    public void setAuditLogSelectedAction(String auditLogSelectedAction) {
        this.auditLogSelectedAction = auditLogSelectedAction;
    }

    /**
     * Bound from the settings form on submit. On display it holds the stored value loaded by
     * initializeAuditLogs.
     */
    public Integer getNumberOfLogsToBeRetained() {
        return numberOfLogsToBeRetained;
    }

    public void setNumberOfLogsToBeRetained(Integer numberOfLogsToBeRetained) {
        this.numberOfLogsToBeRetained = numberOfLogsToBeRetained;
    }

    public Boolean getRecordAuditLogsToggleButton() {
        return recordAuditLogsToggleButton;
    }

    public void setRecordAuditLogsToggleButton(Boolean recordAuditLogsToggleButton) {
        this.recordAuditLogsToggleButton = recordAuditLogsToggleButton;
    }

    /**
     * Holds event labels, not parameter names. The view can compare them with the keys of
     * populateAuditLogHashMap to tick the checkboxes.
     */
    public List<String> getRecordAuditLogFilter() {
        return recordAuditLogFilter;
    }

    public void setRecordAuditLogFilter(List<String> recordAuditLogFilter) {
        this.recordAuditLogFilter = recordAuditLogFilter;
    }

    public MoAuditService getMoAuditService() {
        return moAuditService;
    }

    public void setMoAuditService(MoAuditService moAuditService) {
        this.moAuditService = moAuditService;
    }

    public MoAdminsAuditService getMoAdminsAuditService() {
        return moAdminsAuditService;
    }

    public void setMoAdminsAuditService(MoAdminsAuditService moAdminsAuditService) {
        this.moAdminsAuditService = moAdminsAuditService;
    }

    /**
     * Expects the same text form that execute stores, such as "9:05" when the form left it blank.
     */
    public void setCustomSchedulerTime(String customSchedulerTime) {
        this.customSchedulerTime = customSchedulerTime;
    }

    public String getCustomSchedulerTime() {
        return customSchedulerTime;
    }
    /**
     * The stored day count as text, set only by initializeAuditLogs on the end-user path.
     */
    public String getDaysForInfo() {
        return daysForInfo;
    }

    public void setDaysForInfo(String daysForInfo) {
        this.daysForInfo = daysForInfo;
    }
}
