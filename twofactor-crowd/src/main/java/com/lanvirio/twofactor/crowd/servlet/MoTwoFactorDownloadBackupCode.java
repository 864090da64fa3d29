/*
 * Sends the signed-in user's backup codes as a downloadable text attachment. doGet asks
 * pluginConfiguration for the current user, loads that user's settings and goes on only if their
 * configured methods include "BackupCode". generateUsersBackupCodeFile then reads the stored
 * codes, passes each through decryptString with the configuration's secretKey, and numbers them
 * under a fixed notice. A blank user name, or a user without backup codes configured, gets the
 * plugin handler's redirect instead of a file.
 */
package com.lanvirio.twofactor.crowd.servlet;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.crowd.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.common.dto.MoTwoFactorCommonUserSettings;
import com.lanvirio.twofactor.crowd.utility.MoTwoFactorUtility;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorDownloadBackupCode extends HttpServlet {

    private static final Log LOGGER = LogFactory.getLog(MoTwoFactorDownloadBackupCode.class);
    private final TemplateRenderer renderer;
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorPluginHandler pluginHandler;

    /**
     * The servlet keeps the injected settings, configuration and handler, and uses them on every
     * request; the setters below can swap the mutable ones later.
     */
    public MoTwoFactorDownloadBackupCode(TemplateRenderer renderer, final MoTwoFactorCommonPluginSettings settings, final MoTwoFactorPluginConfiguration pluginConfiguration, MoTwoFactorPluginHandler pluginHandler) {
        this.renderer = renderer;
        this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginHandler = pluginHandler;
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        LOGGER.debug("MoTwoFactorDownloadBackupCode doGet called");

        // A null or blank result is treated as nobody signed in and skips straight to the redirect
        // at the end of the method.
        String username = pluginConfiguration.getCurrentLoggedInUser();
        if (StringUtils.isNotBlank(username)) {
            MoTwoFactorCommonUserSettings userSettings = settings.getUserSettings(username);
            // This is an exact element match on the list of method names, so the file is served
            // only when "BackupCode" appears there with that spelling and case.
            if (userSettings.getConfigured2FAMethodsByUser().contains("BackupCode")) {
                LOGGER.info("Downloading Backup Code.");
                String backupCodeString = "These are emergency one time backup codes that you can use to get access to your account. It can be used when you arer not able to login using two factor. \nYou are advised to use one backup code at a time.\n\n" + generateUsersBackupCodeFile(username);
                LOGGER.debug("Backup code file generated.");
                // The download name is built from the user name, so user u1 receives
                // u1_crowd_backupcode.txt.
                response.setHeader("Content-Disposition", "attachment; filename=\"" + username + "_crowd_backupcode.txt\"");
                response.setHeader("Cache-Control", "max-age=0");
                response.setHeader("Pragma", "");
                response.setContentType("application/json");
                // getBytes() without an argument encodes with the platform default charset.
                response.getOutputStream().write(backupCodeString.getBytes());
                // Returning here keeps the redirect below from running after the body has already
                // been written.
                return;
            } else {
                LOGGER.debug("Backup Code is not enabled.");
            }
        }
        pluginHandler.redirectToValidUrl(request, response);
    }

    /**
     * Builds the numbered list from the user's stored codes. Two codes give "1. <first>\n\n2.
     * <second>\n\n", while an empty list gives an empty string, which leaves only the notice in
     * the downloaded file.
     */
    private String generateUsersBackupCodeFile(String username) {
        String file = "";
        // Settings are loaded again by user name rather than being passed in from doGet.
        MoTwoFactorCommonUserSettings userSettings = settings.getUserSettings(username);
        List<String> backupCodes = userSettings.getBackupCodes();
        LOGGER.debug("Backup Code count : " + backupCodes.size());
        if (backupCodes.size() > 0) {
            int i = 1;
            for (String backupCode : backupCodes) {
                // Numbering starts at 1 and follows the list order; each stored value goes through
                // decryptString with the configuration's secretKey before it is appended.
                file = file + (i) + ". " + MoTwoFactorUtility.decryptString(backupCode, pluginConfiguration.secretKey) + "\n\n";
                i++;
            }
            return file;
        } else {
            LOGGER.debug("Empty backup code found.");
            return "";
        }
    }

    public TemplateRenderer getRenderer() {
        return renderer;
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

    public MoTwoFactorPluginHandler getPluginHandler() {
        return pluginHandler;
    }

    public void setPluginHandler(MoTwoFactorPluginHandler pluginHandler) {
        this.pluginHandler = pluginHandler;
    }
}
