/*
 * Serves CSV downloads of Crowd groups and their 2FA state to callers whose page access for
 * User_Management contains read. doGet picks an export from the action parameter. exportAllGroups
 * walks every group from a CrowdService search and marks each one Enabled or Disabled by looking
 * it up in the settings' 2FA group list. exportEnabledGroups lists only the entries of that
 * settings list. Each export builds the whole CSV in memory as one string, stores an admin audit
 * entry, then sets download headers and writes the bytes; an unknown action or missing access ends
 * in the handler's redirect.
 */
package com.lanvirio.twofactor.crowd.servlet;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.sal.api.user.UserManager;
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

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorExportGroups extends HttpServlet {
    private static final Log LOGGER = LogFactory.getLog(MoTwoFactorExportGroups.class);
    private final TemplateRenderer renderer;
    /**
     * Holds the 2FA group list, which both exports read again on every request, so a replacement
     * set through setSettings applies from the next download.
     */
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorPluginHandler pluginHandler;
    private CrowdService crowdService;
    private UserManager userManager;

    // Constructor
    public MoTwoFactorExportGroups(final TemplateRenderer renderer,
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
        LOGGER.debug("MoTwoFactorExportGroups doGet called");
        // Access is granted when the returned string contains read anywhere; the value is not
        // parsed further.
        String pageAccess = pluginHandler.getPageAccessForCurrentUser("User_Management");
        if(pageAccess.contains("read")) {
            LOGGER.debug("Valid Admin user found");

            // The action is compared case-insensitively, so allgroups and ALLGROUPS both select
            // the full export; a null value matches neither branch because
            // StringUtils.equalsIgnoreCase returns false against null.
            String action = MoTwoFactorUtility.sanitizeText(request.getParameter("action"));

            if(StringUtils.equalsIgnoreCase(action, "AllGroups")) {
                LOGGER.debug("Exporting All Groups");
                exportAllGroups(request, response);
                // Returning here keeps a finished export from falling through to the redirect
                // below after the body has already been written.
                return;
            }else if(StringUtils.equalsIgnoreCase(action, "EnabledGroups")){
                LOGGER.debug("Exporting Enabled Groups");
                exportEnabledGroups(request, response);
                return;
            }
            LOGGER.debug("Invalid Export action parameter");
        }
        LOGGER.debug("Invalid User or user is not an admin.");
        // Reached both when access lacks read and when the action matched no export; the debug
        // line above is logged in either case.
        pluginHandler.redirectToValidUrl(request, response);
    }

    private void exportEnabledGroups(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("exportEnabledGroups called");
        List<String> enabledList = settings.getEnable2FAForGroupsList();
        // The leading comma leaves the first column empty, so the label lands in the second; the
        // date is Date.toString in the server's default time zone.
        String csv = ",Date : " + new Date(System.currentTimeMillis()) + "\n";
        // The total is the size of the settings list, not a count of groups found in Crowd; the
        // double newline leaves a blank row before the header.
        csv = csv + ",Total 2FA Enabled Groups,: " + enabledList.size() + "\n\n";

        StringJoiner stringJoiner = new StringJoiner(",");
        stringJoiner.add("#");
        stringJoiner.add("Group Name");
        csv = csv + stringJoiner.toString() + "\n";

        // Rows are numbered from 1 in the order of the settings list, for example a list of three
        // names gives rows 1, 2 and 3.
        int i = 0;
        for(String groupName : enabledList){
            i++;
            stringJoiner = new StringJoiner(",");
            stringJoiner.add(i + "");
            stringJoiner.add(groupName);

            csv = csv + stringJoiner.toString() + "\n";
        }

        // The audit entry is stored before any header or byte is written, so it is recorded even
        // if writing the response fails afterwards.
        pluginHandler.storeAdminsAuditLogs("Enabled Groups", "Export Groups", "-", request);
        response.setHeader("Content-Disposition", "attachment; filename=\"Crowd_2FA_Enabled_Groups.csv\"");
        response.setHeader("Cache-Control", "max-age=0");
        response.setHeader("Pragma", "");
        response.setContentType("text/csv");
        // getBytes with no argument encodes in the JVM's default charset, so how non-ASCII group
        // names come out depends on that platform setting.
        response.getOutputStream().write(csv.getBytes());
    }

    private void exportAllGroups(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("exportAllGroups called");
        List<String> enabledList = settings.getEnable2FAForGroupsList();
        String csv = ",Date : " + new Date(System.currentTimeMillis()) + "\n";
        // Only one newline follows the count here, so the header row comes straight after it with
        // no blank row, unlike the enabled-groups export.
        csv = csv + ",Total 2FA Enabled Groups,: " + enabledList.size() + "\n";

        StringJoiner stringJoiner = new StringJoiner(",");
        stringJoiner.add("#");
        stringJoiner.add("Groups Name");
        stringJoiner.add("2FA Enabled");
        csv = csv + stringJoiner.toString() + "\n";

        // A limit of -1 is Crowd's value for returning all results, so every group is fetched in
        // this one search.
        EntityQuery<Group> query = QueryBuilder
                .queryFor(Group.class, EntityDescriptor.group())
                .returningAtMost(-1);
        LOGGER.debug("Query for Group : " + query);
        Iterable<Group> groupsFromSystem = crowdService.search(query);

        int i = 0;
        for(Group group : groupsFromSystem){
            i++;
            stringJoiner = new StringJoiner(",");
            stringJoiner.add(i + "");
            stringJoiner.add(group.getName());
            // List.contains compares names exactly, so a settings entry that differs from the
            // Crowd group name only in letter case is reported Disabled.
            if(enabledList.contains(group.getName()))
                stringJoiner.add("Enabled");
            else
                stringJoiner.add("Disabled");

            csv = csv + stringJoiner.toString() + "\n";
        }

        pluginHandler.storeAdminsAuditLogs("All Groups", "Export Groups", "-", request);
        response.setHeader("Content-Disposition", "attachment; filename=\"Crowd_Groups.csv\"");
        response.setHeader("Cache-Control", "max-age=0");
        response.setHeader("Pragma", "");
        response.setContentType("text/csv");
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
     * methods read these fields on each call rather than caching them.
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
