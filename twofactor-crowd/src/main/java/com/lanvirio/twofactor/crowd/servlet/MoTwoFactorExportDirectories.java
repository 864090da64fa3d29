/*
 * Exports the 2FA enablement of user directories as CSV for users whose "User_Management" page
 * access contains "read". doGet compares the sanitized action parameter, ignoring case, with
 * "AllDirectories" or "EnabledDirectories" and calls the matching export; any other value, or
 * missing access, leads to the plugin handler's redirect. Both exports read the same
 * enabled-directory name list from settings and write a date row and a count row before the table.
 * The full export walks the directory mappings of the application named "crowd" and marks each
 * directory as Enabled or Disabled by membership in that list. Each export also records an admin
 * audit entry before the file is written.
 */
package com.lanvirio.twofactor.crowd.servlet;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.manager.application.ApplicationManager;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.application.Application;
import com.atlassian.crowd.model.application.ApplicationDirectoryMapping;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorExportDirectories extends HttpServlet {
    private static final Log LOGGER = LogFactory.getLog(MoTwoFactorExportDirectories.class);
    private final TemplateRenderer renderer;
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorPluginHandler pluginHandler;
    private CrowdService crowdService;
    private UserManager userManager;

    private DirectoryManager directoryManager;
    private ApplicationManager applicationManager;


    /**
     * Only settings and pluginHandler are used by the export paths; the other collaborators are
     * kept and exposed through accessors.
     */
    public MoTwoFactorExportDirectories(TemplateRenderer renderer, final MoTwoFactorCommonPluginSettings settings, final MoTwoFactorPluginConfiguration pluginConfiguration, MoTwoFactorPluginHandler pluginHandler, CrowdService crowdService, UserManager userManager,DirectoryManager directoryManager,ApplicationManager applicationManager) {
        this.renderer = renderer;
        this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginHandler = pluginHandler;
        this.crowdService = crowdService;
        this.userManager = userManager;
        this.directoryManager=directoryManager;
        this.applicationManager=applicationManager;
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        LOGGER.debug("MoTwoFactorExportDirectories doGet called");
        String pageAccess = pluginHandler.getPageAccessForCurrentUser("User_Management");
        // The access check uses contains, so any access string holding "read" passes.
        if (pageAccess.contains("read")) {
            LOGGER.debug("Valid Admin user found");
            String action = MoTwoFactorUtility.sanitizeText(request.getParameter("action"));

            // StringUtils.equalsIgnoreCase returns false for a null action, so a missing parameter
            // reaches the else branch.
            if (StringUtils.equalsIgnoreCase(action, "AllDirectories")) {
                LOGGER.debug("Exporting All Directories");
                exportAllDirectories(request, response);
                // Returning after a successful export stops the redirect below from also being
                // applied to the response.
                return;
            } else if (StringUtils.equalsIgnoreCase(action, "EnabledDirectories")) {
                LOGGER.debug("Exporting Enabled Directories");
                exportEnabledDirectories(request, response);
                return;
            } else {
                // An unknown action falls through, so the "not an admin" debug line and the
                // redirect after this block run as well.
                LOGGER.debug("Invalid Export action parameter");
            }
        }
        LOGGER.debug("Invalid User or user is not an admin.");
        pluginHandler.redirectToValidUrl(request, response);
    }

    private void exportEnabledDirectories(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("exportEnabledDirectories called");
        // The list holds directory names, and the rows are written in the list's order.
        List<String> enabledList = settings.getEnable2FAForDirectoriesList();
        String str = ",Date : " + new Date(System.currentTimeMillis()) + "\n";
        // The count is the size of the settings list, followed by a blank line before the table
        // header.
        str += ",Total 2FA Enabled Directories,: " + enabledList.size() + "\n\n";

        StringJoiner stringJoiner = new StringJoiner(",");
        stringJoiner.add("#");
        stringJoiner.add("Directory Name");
        str += stringJoiner.toString() + "\n";

        // Row numbers start at 1, so three enabled directories are numbered 1, 2 and 3.
        int i = 0;
        for (String directoryName : enabledList) {
            i++;
            stringJoiner = new StringJoiner(",");
            stringJoiner.add("" + i);
            stringJoiner.add(directoryName);
            str += stringJoiner.toString() + "\n";
        }

        // The audit entry is stored before the response is written, so it is recorded even if
        // writing the body later throws.
        pluginHandler.storeAdminsAuditLogs("Enabled Directories", "Export Directories", "-", request);

        response.setHeader("Content-Disposition", "attachment; filename=\"Crowd_2FA_Enabled_Directories.csv\"");
        response.setHeader("Cache-Control", "max-age=0");
        response.setHeader("Pragma", "");
        response.setContentType("text/csv");
        response.getOutputStream().write(str.getBytes());
    }

    private void exportAllDirectories(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("exportAllDirectories called");
        List<String> enabledList = settings.getEnable2FAForDirectoriesList();
        String str = ",Date : " + new Date(System.currentTimeMillis()) + "\n";

        // This count comes from the enabled list, not from the rows below; five mapped directories
        // with two enabled still show 2.
        str += ",Total 2FA Enabled Directories,: " + enabledList.size() + "\n";

        StringJoiner stringJoiner = new StringJoiner(",");
        stringJoiner.add("#");
        stringJoiner.add("Directories Name");
        stringJoiner.add("2FA Enabled");
        str += stringJoiner.toString() + "\n";


        // Only directories mapped to the Crowd application itself are exported
        List<Application> applications = applicationManager.findAll();
        List<Directory> filteredDirectories = new ArrayList<>();
        for (Application application : applications) {
            List<ApplicationDirectoryMapping> directoryMappings = application.getApplicationDirectoryMappings();
            // Objects.equals makes this an exact, case-sensitive match that is safe for a null
            // name; if no application is named "crowd", only the date, count and header rows are
            // exported.
            if(Objects.equals(application.getName(), "crowd")) {
                for (ApplicationDirectoryMapping mapping : directoryMappings) {
                    Directory directory = mapping.getDirectory();
                    // A directory mapped more than once under that application would be added, and
                    // listed, more than once.
                    filteredDirectories.add(directory);
                }
            }
        }


        int i = 0;
        for (Directory directory : filteredDirectories) {
            i++;
            stringJoiner = new StringJoiner(",");
            stringJoiner.add("" + i);
            stringJoiner.add(directory.getName());

            // The Enabled or Disabled status is decided by an exact match of the directory name
            // against the stored list.
            if (enabledList.contains(directory.getName())) {
                stringJoiner.add("Enabled");
            } else {
                stringJoiner.add("Disabled");
            }

            str += stringJoiner.toString() + "\n";
        }

        // The audit entry names the "All Directories" variant so that the two exports can be told
        // apart in the admin log.
        pluginHandler.storeAdminsAuditLogs("All Directories", "Export Directories", "-", request);

        response.setHeader("Content-Disposition", "attachment; filename=\"Crowd_Directories.csv\"");
        response.setHeader("Cache-Control", "max-age=0");
        response.setHeader("Pragma", "");
        response.setContentType("text/csv");
        response.getOutputStream().write(str.getBytes());
    }

    public TemplateRenderer getRenderer() {
        return renderer;
    }

    public MoTwoFactorCommonPluginSettings getSettings() {
        return settings;
    }

    /**
     * Replacing the settings changes the enabled-directory list that both exports read on later
     * requests.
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

    /**
     * The handler set here is the one used for the access check, the audit entries and the
     * redirect on the next request.
     */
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
