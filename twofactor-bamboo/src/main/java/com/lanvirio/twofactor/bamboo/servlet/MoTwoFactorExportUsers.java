/*
 * Exports Bamboo users with their 2FA state as a CSV download for a user whose "User_Management"
 * page access contains "read". The "action" parameter, compared case-insensitively, selects one of
 * four exports; any other or missing value, like a caller without read access, ends in a redirect.
 * Three exports walk a username list from plugin settings and look each name up as a Bamboo user,
 * while the all-users export walks a Crowd search of every user. Each one builds the file in a
 * string as a date line, totals, a header and numbered rows, stores an admin audit entry, then
 * sets download headers and writes the bytes.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.atlassian.bamboo.user.BambooUser;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.bamboo.utility.MoTwoFactorUtility;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.StringJoiner;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.ServletActionContext;

/*
This is a user management feature using which 2FA admin can export users list
 */

public class MoTwoFactorExportUsers extends HttpServlet {

    private static Log LOGGER = LogFactory.getLog(MoTwoFactorExportUsers.class);

    private final TemplateRenderer renderer;
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorPluginHandler pluginHandler;
    /**
     * Read only by the all-users export, which searches Crowd directly instead of using the stored
     * username lists.
     */
    private CrowdService crowdService;
    private UserManager userManager;

    public MoTwoFactorExportUsers(TemplateRenderer renderer,
                         MoTwoFactorCommonPluginSettings settings,
                         MoTwoFactorPluginConfiguration pluginConfiguration,
                         MoTwoFactorPluginHandler pluginHandler,
                         CrowdService crowdService,
                         UserManager userManager) {
        this.renderer = renderer;
        this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginHandler = pluginHandler;
        this.crowdService = crowdService;
        this.userManager = userManager;
    }

    @Override
    public void doGet(HttpServletRequest request, javax.servlet.http.HttpServletResponse response) throws java.io.IOException, javax.servlet.ServletException {
        LOGGER.debug("MoTwoFactorExportUsers doGet called");

        // A substring check, so an access string of "read" or "readwrite" both allow exporting.
        String pageAccessType = pluginHandler.getPageAccesForCurrentUser("User_Management");
        if (pageAccessType.contains("read")) {
            if(!settings.isLicenseValid())
            {
                try {
                    ServletActionContext.getResponse().sendRedirect(pluginConfiguration.getManageAddOnURL());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            LOGGER.debug("Valid Admin user found");

            String action = request.getParameter("action");
            // Each matched export writes the response and returns, which keeps the redirect at the
            // end of doGet from running after the body is sent. For example, "enabledusers"
            // matches the second branch.
            if (StringUtils.equalsIgnoreCase(action, "AllUsers")) {
                LOGGER.debug("Exporting All Users");
                exportAllUsers(request, response);
                return;
            } else if (StringUtils.equalsIgnoreCase(action, "EnabledUsers")) {
                LOGGER.debug("Exporting Enabled Users");
                exportEnabledUsers(request, response);
                return;
            } else if (StringUtils.equalsIgnoreCase(action, "ConfiguredUsers")) {
                LOGGER.debug("Exporting Configured Users");
                exportConfiguredUsers(request, response);
                return;
            } else if (StringUtils.equalsIgnoreCase(action, "DisabledUsers")) {
                LOGGER.debug("Exporting Disabled Users");
                exportDisabledUsers(request, response);
                return;
            }
            // An unknown action drops out of this block and gets the same redirect as a caller
            // without access.
            LOGGER.debug("Invalid Export action parameter");

        }
        LOGGER.debug("Invalid User or user is not an admin.");
        pluginHandler.redirectToValidUrl(request,response);
    }

    /**
     * Lists users who have configured 2FA, with a last column telling whether each name is also in
     * the 2FA-enabled list.
     */
    private void exportConfiguredUsers(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("exportConfiguredUsers called");
        String csv = "";
        List<String> enabled2FAForUsersList = settings.getEnable2FAForUsersList();
        List<String> listOf2FAConfiguredUsers = settings.getListOf2FAConfiguredUsers();

        //set date
        csv += ",,Date : " + new Date(System.currentTimeMillis()) + "\n";
        //set configured users size
        csv += ",,Total 2FA Configured Users,: " + listOf2FAConfiguredUsers.size() + "\n\n";

        StringJoiner sj;

        //set index and header for csv
        sj = new StringJoiner(",");
        sj.add("#");
        sj.add("Username");
        sj.add("Email");
        sj.add("Status");
        sj.add("2FA Enabled");
        csv += sj.toString() + "\n";

        // Counts only rows actually written: a name with no Bamboo user is skipped, yet the totals
        // line above counted it, so three stored names with one unknown give a total of 3 and rows
        // numbered 1 and 2.
        int i = 0;
        for (String username : listOf2FAConfiguredUsers) {
            BambooUser user = pluginConfiguration.getBambooUserFromManager(username);
            // Names that no longer resolve to a Bamboo user are left out of the file.
            if(user!=null)
            {
                i++;
                sj = new StringJoiner(",");
                sj.add(""+i);
                sj.add(MoTwoFactorUtility.escapeCsvValue(username));
                sj.add(MoTwoFactorUtility.escapeCsvValue(user.getEmail()));
                // Status reflects the Bamboo account's enabled flag and is independent of any 2FA
                // state.
                if(user.isEnabled()) {
                    sj.add("Active");
                }
                else{
                    sj.add("Inactive");
                }
                // contains on the settings list is an exact, case-sensitive string match on the
                // username.
                if(enabled2FAForUsersList.contains(username)) {
                  sj.add("Enabled");
                }
                else{
                    sj.add("Disabled");
                }

                csv += sj.toString() + "\n";
            }

        }
        // The audit entry is stored before the headers and body are written, so it is kept even if
        // writing the response fails.
        pluginHandler.storeAdminsAuditLogs("User Management","Exported Configured Users","-",request);

        response.setHeader("Content-Disposition", "attachment; filename=\"Bamboo_2FA_Configured_Users.csv\"");
        response.setHeader("Cache-Control", "max-age=0");
        response.setHeader("Pragma", "");
        response.setContentType("text/csv");
        response.getOutputStream().write(csv.getBytes());
    }


    /**
     * Same layout as the configured export but driven by the 2FA-enabled list, with a last column
     * telling whether each user has configured 2FA. The total counts every listed name, including
     * names later skipped because no Bamboo user is found.
     */
    private void exportEnabledUsers(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("exportEnabledUsers called");
        String csv = "";
        List<String> enabled2FAForUsersList = settings.getEnable2FAForUsersList();
        List<String> listOf2FAConfiguredUsers = settings.getListOf2FAConfiguredUsers();

        //set date
        csv += ",,Date : " + new Date(System.currentTimeMillis()) + "\n";
        //set enabled users size
        csv += ",,Total 2FA Enabled Users,: " + enabled2FAForUsersList.size() + "\n\n";

        StringJoiner sj;

        //set index and header for csv
        sj = new StringJoiner(",");
        sj.add("#");
        sj.add("Username");
        sj.add("Email");
        sj.add("Status");
        sj.add("2FA Configured");
        csv += sj.toString() + "\n";

        int i = 0;
        for (String username : enabled2FAForUsersList) {
            BambooUser user = pluginConfiguration.getBambooUserFromManager(username);
            if(user!=null)
            {
                i++;
                sj = new StringJoiner(",");
                sj.add(""+i);
                sj.add(MoTwoFactorUtility.escapeCsvValue(username));
                sj.add(MoTwoFactorUtility.escapeCsvValue(user.getEmail()));
                if(user.isEnabled()) {
                    sj.add("Active");
                }
                else{
                    sj.add("Inactive");
                }
                // A user can be in the enabled list without having configured a method, which this
                // column shows as "Not Configured".
                if(listOf2FAConfiguredUsers.contains(username)) {
                    sj.add("Configured");
                }
                else{
                    sj.add("Not Configured");
                }

                csv += sj.toString() + "\n";
            }

        }
        pluginHandler.storeAdminsAuditLogs("User Management","Exported Enabled Users","-",request);

        response.setHeader("Content-Disposition", "attachment; filename=\"Bamboo_2FA_Enabled_Users.csv\"");
        response.setHeader("Cache-Control", "max-age=0");
        response.setHeader("Pragma", "");
        response.setContentType("text/csv");
        response.getOutputStream().write(csv.getBytes());
    }


    /**
     * Driven by the list of users for whom 2FA is disabled; as in the enabled export, the last
     * column shows whether each user has configured 2FA, and unknown names are skipped while still
     * counted in the total.
     */
    private void exportDisabledUsers(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("exportDisabledUsers called");
        String csv = "";
        List<String> disabled2FAForUsersList = settings.getDisable2FAForUsersList();
        List<String> listOf2FAConfiguredUsers = settings.getListOf2FAConfiguredUsers();

        //set date
        csv += ",,Date : " + new Date(System.currentTimeMillis()) + "\n";
        //set disabled users size
        csv += ",,Total 2FA Disabled Users,: " + disabled2FAForUsersList.size() + "\n\n";

        StringJoiner sj;

        //set index and header for csv
        sj = new StringJoiner(",");
        sj.add("#");
        sj.add("Username");
        sj.add("Email");
        sj.add("Status");
        sj.add("2FA Configured");
        csv += sj.toString() + "\n";

        int i = 0;
        for (String username : disabled2FAForUsersList) {
            BambooUser user = pluginConfiguration.getBambooUserFromManager(username);
            if(user!=null)
            {
                i++;
                sj = new StringJoiner(",");
                sj.add(""+i);
                sj.add(MoTwoFactorUtility.escapeCsvValue(username));
                sj.add(MoTwoFactorUtility.escapeCsvValue(user.getEmail()));
                if(user.isEnabled()) {
                    sj.add("Active");
                }
                else{
                    sj.add("Inactive");
                }
                if(listOf2FAConfiguredUsers.contains(username)) {
                    sj.add("Configured");
                }
                else{
                    sj.add("Not Configured");
                }

                csv += sj.toString() + "\n";
            }

        }
        // Stored before the response is written, like the other exports, so the entry exists even
        // if the download fails.
        pluginHandler.storeAdminsAuditLogs("User Management","Exported Disabled Users","-",request);
        response.setHeader("Content-Disposition", "attachment; filename=\"Bamboo_2FA_Disabled_Users.csv\"");
        response.setHeader("Cache-Control", "max-age=0");
        response.setHeader("Pragma", "");
        response.setContentType("text/csv");
        response.getOutputStream().write(csv.getBytes());
    }


    /**
     * Unlike the other exports this covers every user the Crowd search returns, so users absent
     * from both 2FA lists still appear, marked "Disabled" and "Not Configured".
     */
    private void exportAllUsers(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("exportAllUsers called");
        String csv = "";
        List<String> enabled2FAForUsersList = settings.getEnable2FAForUsersList();
        List<String> listOf2FAConfiguredUsers = settings.getListOf2FAConfiguredUsers();

        //set date
        csv += ",,Date : " + new Date(System.currentTimeMillis()) + "\n";
        //set enabled and configured users size
        csv += ",,Total 2FA Enabled Users,: " + enabled2FAForUsersList.size() + "\n";
        csv += ",,Total 2FA Configured Users,: " + listOf2FAConfiguredUsers.size() + "\n\n";

        StringJoiner sj;

        //set index and header for csv
        sj = new StringJoiner(",");
        sj.add("#");
        sj.add("Username");
        sj.add("Email");
        sj.add("Status");
        sj.add("2FA Enabled");
        sj.add("2FA Configured");
        csv += sj.toString() + "\n";

        //get all users
        EntityQuery<User> query = QueryBuilder.queryFor(User.class, EntityDescriptor.user()).returningAtMost(-1);
        LOGGER.debug("Query for User : " + query);
        // The query above uses a limit of -1, Crowd's value for returning all results, so every
        // user comes back from this one search.
        Iterable<User> list = crowdService.search(query);

        // Starts at 1 and is incremented after each row; no user is skipped here, so the number of
        // rows equals the number of users returned.
        int i = 1;
        for (User user : list) {
            sj = new StringJoiner(",");
            sj.add("" + i);
            sj.add(user.getName());
            sj.add(user.getEmailAddress());

            // Status here comes from the Crowd user's active flag rather than from a Bamboo user
            // lookup.
            if (user.isActive()) {
                sj.add("Active");
            } else {
                sj.add("Inactive");
            }

            // Both 2FA columns match the Crowd user name exactly against the stored lists, so a
            // name stored with different letter case shows as "Disabled" and "Not Configured".
            if (enabled2FAForUsersList.contains(user.getName())) {
                sj.add("Enabled");
            } else {
                sj.add("Disabled");
            }

            if (listOf2FAConfiguredUsers.contains(user.getName())) {
                sj.add("Configured");
            } else {
                sj.add("Not Configured");
            }
            csv += sj.toString() + "\n";
            i++;
        }

        pluginHandler.storeAdminsAuditLogs("User Management","Exported All Users","-",request);
        // This file name lacks the "Bamboo_2FA_" prefix the other three exports use.
        response.setHeader("Content-Disposition", "attachment; filename=\"Bamboo_Users.csv\"");
        response.setHeader("Cache-Control", "max-age=0");
        response.setHeader("Pragma", "");
        response.setContentType("text/csv");
        // As in the other exports, getBytes() encodes the CSV with the platform default charset.
        response.getOutputStream().write(csv.getBytes());

    }

    public TemplateRenderer getRenderer() {
        return renderer;
    }

    public MoTwoFactorCommonPluginSettings getSettings() {
        return settings;
    }

    /**
     * doGet and each export read this field on every call, so a replacement takes effect in the
     * next request's license check and user lists.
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
