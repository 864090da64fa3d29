/*
 * Serves CSV downloads of Crowd users and their 2FA state to callers whose User_Management access
 * contains read, choosing among four exports by the action parameter. The all-users export walks a
 * CrowdService search and checks each name against the settings' enabled and configured lists. The
 * enabled, disabled and configured exports take their rows from a settings list instead and pass
 * it to createUsersCsvString. That method builds one row per name concurrently through
 * createUserRow and appends the rows in list order. Every export writes a date and count preamble
 * and a header row, stores an admin audit entry, then sends the CSV as an attachment; an unknown
 * action or missing access ends in a redirect.
 */
package com.lanvirio.twofactor.crowd.servlet;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.crowd.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.utility.MoTwoFactorUtility;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorExportUsers extends HttpServlet {
    private static final Log LOGGER = LogFactory.getLog(MoTwoFactorExportUsers.class);
    private final TemplateRenderer renderer;
    /**
     * Supplies the enabled, disabled and configured user lists; each export reads them at request
     * time, so changes made through setSettings apply to the next download.
     */
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorPluginHandler pluginHandler;
    private CrowdService crowdService;
    private UserManager userManager;

    // Constructor
    public MoTwoFactorExportUsers(final TemplateRenderer renderer,
                                  final MoTwoFactorCommonPluginSettings settings,
                                  final MoTwoFactorPluginConfiguration pluginConfiguration,
                                  final MoTwoFactorPluginHandler pluginHandler,
                                  final CrowdService crowdService,
                                  final UserManager userManager) {

        this.renderer = renderer;
        this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginHandler = pluginHandler;
        this.crowdService = crowdService;
        this.userManager = userManager;
    }

    @Override
    public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException {
        LOGGER.debug("MoTwoFactorExportUsers doGet called");
        // Access is granted when the returned string contains read anywhere; the value is also
        // logged at debug level below.
        String pageAccess = pluginHandler.getPageAccessForCurrentUser("User_Management");
        LOGGER.debug("\n pageAccess :"+pageAccess);

        if(pageAccess.contains("read")) {
            LOGGER.debug("Valid Admin user found");

            // The action is compared case-insensitively against four names, and a null value
            // matches none of them because StringUtils.equalsIgnoreCase returns false against
            // null.
            String action = MoTwoFactorUtility.sanitizeText(request.getParameter("action"));
            LOGGER.debug("\n action :"+action);
            if(StringUtils.equalsIgnoreCase(action, "AllUsers")) {
                LOGGER.debug("Exporting All Users");
                exportAllUsers(request, response);
                // Each branch returns so that a finished export never falls through to the
                // redirect after its body has been written.
                return;
            }else if(StringUtils.equalsIgnoreCase(action, "EnabledUsers")){
                LOGGER.debug("Exporting Enabled Users");
                exportEnabledUsers(request,response);
                return;
            }
            else if(StringUtils.equalsIgnoreCase(action, "DisabledUsers")){
                LOGGER.debug("Exporting Disabled Users");
                exportDisabledUsers(request,response);
                return;
            }
            else if(StringUtils.equalsIgnoreCase(action, "ConfiguredUsers")){
                LOGGER.debug("Exporting Configured Users");
                exportConfiguredUsers(request, response);
                return;
            }
            LOGGER.debug("Invalid Export action parameter");
        }
        LOGGER.debug("Invalid User or user is not an admin.");
        // Reached both when access lacks read and when the action named no export.
        pluginHandler.redirectToValidUrl(request, response);
    }

    private void exportConfiguredUsers(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("exportConfiguredUsers called");
        // In this export the rows come from the configured list, and enabledList serves only as
        // the lookup for the last column.
        List<String> enabledList = settings.getEnable2FAForUsersList();
        List<String> configuredList = settings.getListOf2FAConfiguredUsers();
        // Two leading commas put the preamble labels in the third column, which lines up with
        // Email in the header row below.
        String csv = ",,Date : " + new Date(System.currentTimeMillis()) + "\n";
        csv = csv + ",,Total 2FA Configured Users,: " + configuredList.size() + "\n\n";

        StringJoiner stringJoiner = new StringJoiner(",");
        stringJoiner.add("#");
        stringJoiner.add("Username");
        stringJoiner.add("Email");
        stringJoiner.add("Status");
        stringJoiner.add("2FA Enabled");
        csv = csv + stringJoiner.toString() + "\n";

        // Passing true makes createUserRow treat the third argument as the enabled list and write
        // Enabled or Disabled; swapping the two list arguments would list a different set of
        // users.
        csv = createUsersCsvString(csv, configuredList, enabledList, true);
        pluginHandler.storeAdminsAuditLogs("Configured Users", "Export Users", "-", request);

        response.setHeader("Content-Disposition", "attachment; filename=\"Crowd_2FA_Configured_Users.csv\"");
        response.setHeader("Cache-Control", "max-age=0");
        response.setHeader("Pragma", "");
        response.setContentType("text/csv");
        response.setStatus(200);
        response.getOutputStream().write(csv.getBytes());
    }

    private void exportEnabledUsers(HttpServletRequest request, HttpServletResponse response) {
        // Unlike the other exports, any failure here is caught and logged rather than thrown, so
        // the servlet returns normally with whatever headers or bytes were already written.
        try {
            LOGGER.debug("exportEnabledUsers called");
            List<String> enabledList = settings.getEnable2FAForUsersList();
            List<String> configuredList = settings.getListOf2FAConfiguredUsers();

            String csv = ",,Date : " + new Date(System.currentTimeMillis()) + "\n";
            // With an empty enabled list the total is 0 and the file holds only the preamble and
            // the header row.
            csv = csv + ",,Total 2FA Enabled Users,: " + enabledList.size() + "\n\n";

            StringJoiner stringJoiner = new StringJoiner(",");
            stringJoiner.add("#");
            stringJoiner.add("Username");
            stringJoiner.add("Email");
            stringJoiner.add("Status");
            stringJoiner.add("2FA Configured");
            csv = csv + stringJoiner.toString() + "\n";

            // Passing false selects the Configured or Not Configured column, with configuredList
            // as the lookup.
            csv = createUsersCsvString(csv, enabledList, configuredList, false);
            pluginHandler.storeAdminsAuditLogs("Enabled Users", "Export Users", "-", request);

            response.setHeader("Content-Disposition", "attachment; filename=\"Crowd_2FA_Enabled_Users.csv\"");
            response.setHeader("Cache-Control", "max-age=0");
            response.setHeader("Pragma", "");
            response.setContentType("text/csv");
            response.setStatus(200);
            response.getOutputStream().write(csv.getBytes());

            LOGGER.debug("\n\n File ready");

        }catch(Exception e){
            LOGGER.error("Error while exporting enabled users :", e);
        }
    }

    private void exportDisabledUsers(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("exportDisabledUsers called");
        // Rows come from the settings' disabled list, and the columns match the enabled export;
        // the enabled list is not read here.
        List<String> DisabledList = settings.getDisable2FAForUsersList();
        List<String> configuredList = settings.getListOf2FAConfiguredUsers();

        String csv = ",,Date : " + new Date(System.currentTimeMillis()) + "\n";
        csv = csv + ",,Total 2FA Disabled Users,: " + DisabledList.size() + "\n\n";

        StringJoiner stringJoiner = new StringJoiner(",");
        stringJoiner.add("#");
        stringJoiner.add("Username");
        stringJoiner.add("Email");
        stringJoiner.add("Status");
        stringJoiner.add("2FA Configured");
        csv = csv + stringJoiner.toString() + "\n";

        csv = createUsersCsvString(csv, DisabledList, configuredList, false);

        pluginHandler.storeAdminsAuditLogs("Disabled Users", "Export Users", "-", request);

        response.setHeader("Content-Disposition", "attachment; filename=\"Crowd_2FA_Disabled_Users.csv\"");
        response.setHeader("Cache-Control", "max-age=0");
        response.setHeader("Pragma", "");
        response.setContentType("text/csv");
        response.setStatus(200);
        response.getOutputStream().write(csv.getBytes());
    }

    // Builds the user rows asynchronously and appends them to the CSV string in list order
    public String createUsersCsvString(String csv, List<String> enabledList, List<String> configuredList, Boolean isConfiguredList) {
        try {
            // Each row number is the name's first position in the list plus one, so a list a, b, a
            // numbers its rows 1, 2, 1 rather than 1, 2, 3.
            List<CompletableFuture<String>> futures = enabledList.stream()
                    .map(username -> {
                        int index = enabledList.indexOf(username) + 1;
                        return createUserRow(username, index, configuredList, isConfiguredList);
                    })
                    .collect(Collectors.toList());

            // allOf completes only once every row task has finished, so the joins inside thenApply
            // never wait; mapping futures in their original order keeps the rows in list order
            // whatever order they finished in.
            CompletableFuture<Void> allOf = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));

            CompletableFuture<List<String>> resultFuture = allOf.thenApply(v ->
                    futures.stream()
                            .map(CompletableFuture::join)
                            .collect(Collectors.toList())
            );

            // get blocks the request thread until all rows exist; if any row task failed it throws
            // before the loop appends anything, and the catch below returns the csv as passed in,
            // with only the preamble and header.
            for (String result : resultFuture.get()) {
                csv += result + "\n";
            }
            return csv;
        } catch (Exception e) {
            LOGGER.error("Error while exporting users :", e);
        }
        return csv;
    }

    // The last column depends on isConfiguredList: 2FA enabled status for configured users, otherwise configuration status
    public CompletableFuture<String> createUserRow(String username, int index, List<String> userList, Boolean isConfiguredList) {
        // supplyAsync with no executor runs each row on ForkJoinPool.commonPool(), so profile
        // lookups for different users can run at the same time; the lists are only read inside the
        // task.
        return CompletableFuture.supplyAsync(() -> {
            // A null profile blanks the email and marks the row Inactive, so Active here means
            // only that a profile was returned, not the Crowd active flag used by exportAllUsers.
            UserProfile userProfile = pluginConfiguration.getCrowdUserFromManager(username);

            // isConfiguredList is unboxed in the tests below, so a null value fails this task, and
            // createUsersCsvString then returns its input without any rows.
            StringJoiner stringJoiner = new StringJoiner(",");
            stringJoiner.add("" + index);
            stringJoiner.add(MoTwoFactorUtility.escapeCsvValue(username));
            stringJoiner.add(userProfile != null ? MoTwoFactorUtility.escapeCsvValue(userProfile.getEmail()) : "");

            if (userProfile != null) {
                stringJoiner.add("Active");
            } else {
                stringJoiner.add("Inactive");
            }

            // Enabled or disabled users list: userList holds the configured users
            if (!isConfiguredList) {
                if (userList.contains(username)) {
                    stringJoiner.add("Configured");
                } else {
                    stringJoiner.add("Not Configured");
                }
            }

            // Configured users list: userList holds the 2FA enabled users
            else if (isConfiguredList) {
                if (userList.contains(username)) {
                    stringJoiner.add("Enabled");
                } else {
                    stringJoiner.add("Disabled");
                }
            }
            return stringJoiner.toString();
        });
    }

    private void exportAllUsers(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("exportAllUsers called");
        List<String> enabledList = settings.getEnable2FAForUsersList();
        List<String> configuredList = settings.getListOf2FAConfiguredUsers();

        // The preamble here has one total per settings list, and each total is the list's size
        // rather than a count of users found by the search.
        String csv = ",,Date : " + new Date(System.currentTimeMillis()) + "\n";
        csv = csv + ",,Total 2FA Enabled Users,: " + enabledList.size() + "\n";
        csv = csv + ",,Total 2FA Configured Users,: " + configuredList.size() + "\n\n";


        StringJoiner stringJoiner = new StringJoiner(",");
        stringJoiner.add("#");
        stringJoiner.add("Username");
        stringJoiner.add("Email");
        stringJoiner.add("Status");
        stringJoiner.add("2FA Enabled");
        stringJoiner.add("2FA Configured");
        csv = csv + stringJoiner.toString() + "\n";


        // A limit of -1 is Crowd's value for returning all results, so every user is fetched in
        // this one search.
        EntityQuery<User> query = QueryBuilder
                .queryFor(User.class, EntityDescriptor.user())
                .returningAtMost(-1);
        LOGGER.debug("Query for User : " + query);
        Iterable<User> usersFromSystem = crowdService.search(query);

        int i = 0;
        // Rows follow the order the search returns them and are numbered by the local counter
        // starting at 1.
        for(User user : usersFromSystem){
            i++;
            stringJoiner = new StringJoiner(",");
            stringJoiner.add("" + i);
            stringJoiner.add(MoTwoFactorUtility.escapeCsvValue(user.getName()));
            stringJoiner.add(MoTwoFactorUtility.escapeCsvValue(user.getEmailAddress()));
            if(user.isActive())
                stringJoiner.add("Active");
            else
                stringJoiner.add("Inactive");

            // Both lookups use List.contains, an exact case-sensitive match of the name that scans
            // the settings list for every user.
            if(enabledList.contains(user.getName()))
                stringJoiner.add("Enabled");
            else
                stringJoiner.add("Disabled");

            if(configuredList.contains(user.getName()))
                stringJoiner.add("Configured");
            else
                stringJoiner.add("Not Configured");

            csv = csv + stringJoiner.toString() + "\n";
        }
        // The audit entry is stored before the headers and body, so it is recorded even if writing
        // the response fails.
        pluginHandler.storeAdminsAuditLogs("All Users", "Export Users", "-", request);
        response.setHeader("Content-Disposition", "attachment; filename=\"Crowd_Users.csv\"");
        response.setHeader("Cache-Control", "max-age=0");
        response.setHeader("Pragma", "");
        response.setContentType("text/csv");
        // No status is set here, unlike the other three exports; getBytes encodes in the JVM's
        // default charset.
        response.getOutputStream().write(csv.getBytes());
    }

    // Getters and Setters
    public TemplateRenderer getRenderer() {
        return renderer;
    }

    public MoTwoFactorCommonPluginSettings getSettings() {
        return settings;
    }

    /**
     * Every collaborator except the final renderer can be replaced after construction; the export
     * methods read these fields on each call.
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

    public MoTwoFactorPluginHandler getPluginHandler() {
        return pluginHandler;
    }

    public void setPluginHandler(MoTwoFactorPluginHandler pluginHandler) {
        this.pluginHandler = pluginHandler;
    }

    public CrowdService getCrowdService() {
        return crowdService;
    }

    public void setCrowdService(CrowdService crowdService) {
        this.crowdService = crowdService;
    }

    public UserManager getUserManager() {
        return userManager;
    }

    public void setUserManager(UserManager userManager) {
        this.userManager = userManager;
    }
}
