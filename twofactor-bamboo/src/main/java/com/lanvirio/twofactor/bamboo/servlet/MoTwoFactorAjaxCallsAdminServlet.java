/*
 * Handles admin AJAX actions chosen by the "action" request parameter, treating POST and GET
 * alike. Every request passes two gates in order. First, the plugin handler must report that the
 * session's second factor is verified or disabled; second, that the current user is a system
 * administrator. Failing either gate answers HTTP 500 with a short message. Recognised actions
 * either turn off the welcome prompt or clear the offline licence settings, then answer "Success"
 * or an error body. Bodies go straight to the output stream, which is closed after writing, so
 * each request produces one response.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorAjaxCallsAdminServlet extends HttpServlet{
    private static Log LOGGER = LogFactory.getLog(MoTwoFactorAjaxCallsAdminServlet.class);
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorPluginConfiguration pluginConfiguration;

    public MoTwoFactorAjaxCallsAdminServlet( MoTwoFactorCommonPluginSettings settings,
                                            MoTwoFactorPluginHandler pluginHandler, MoTwoFactorPluginConfiguration pluginConfiguration) {
        this.settings = settings;
        this.pluginHandler = pluginHandler;
        this.pluginConfiguration = pluginConfiguration;
    }

    /**
     * POST is passed to doGet so both verbs go through the same gates and dispatch.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("Calling Ajax servlet for admin access");
        // A missing parameter gives null; StringUtils.equals is null-safe, so null simply matches
        // no action.
        String action = request.getParameter("action");
        LOGGER.debug("action to perform :" + action);
        // The licence result is only logged; the request continues to the checks below either way.
        if (!settings.isLicenseValid()) { // no add on license
            LOGGER.error("Invalid License Found");
        }

        // This gate runs before the administrator check, and the return stops a second response
        // from being written.
        if(!pluginHandler.isTwoFactorVerifiedOrIsTwoFactorDisabled(request)) {
            LOGGER.error("Either 2FA is not verified by the user or 2FA is disabled for them");
            sendErrorResponse("Not enough permission", response);
            return;
        }

        if(!pluginHandler.isSystemAdministrator()){
           sendErrorResponse("Not enough permissions", response);
        } else{

            // Actions are compared exactly and case-sensitively, so "disablewelcomeprompt" matches
            // nothing.
            if (StringUtils.equals(action, "disableWelcomePrompt")) {
                disableWelcomePrompt(request, response);
                return;
            }
            else if (StringUtils.equals(action, "removeOfflineLicense")) {
                removeOfflineLicense(request, response);
                return ;
            }

        }

    }

    private void disableWelcomePrompt(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            // Any exception while saving the flag is logged and turned into an error response
            // instead of propagating to the container.
            settings.setShowWelcomePrompt(false);
            sendSuccessFullResponse("Success", response);
        }
        catch (Exception e){
            LOGGER.error("Error with WelcomePrompt:" + e);
            sendErrorResponse("Error:", response);
        }
    }

    private void removeOfflineLicense(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            LOGGER.debug("Calling removeOfflineLicense function");
            // Clears the offline licence values in the common settings; a failure is logged with
            // its stack trace and answered with "Error".
            settings.clearMiniOLicenseSettings();
            LOGGER.debug("Successfully Removed Offline Licensing");
            sendSuccessFullResponse("Success", response);
        }catch (Exception e){
            LOGGER.error("Issue with removing offline license : ",e);
            sendErrorResponse("Error", response);
        }
    }

    /**
     * A null result still sets status 200 and the content type but writes no body; getBytes uses
     * the platform default charset.
     */
    private void sendSuccessFullResponse(String result, HttpServletResponse resp) throws IOException {
        LOGGER.debug("sendSuccessFullResponse");
        resp.setContentType("application/json");
        resp.setStatus(HttpServletResponse.SC_OK);
        if (result != null) {
            resp.getOutputStream().write(result.getBytes());
            resp.getOutputStream().close();
        }
    }

    /**
     * The status is always 500 whatever the cause, and the message must be non-null because
     * getBytes is called on it directly.
     */
    private void sendErrorResponse(String errorMessages, HttpServletResponse resp) throws IOException {
        LOGGER.debug("sendErrorResponse");
        resp.setContentType("application/json");
        resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        resp.getOutputStream().write(errorMessages.getBytes());
        resp.getOutputStream().close();
    }

    /**
     * Setters let each collaborator be replaced after construction; doGet reads the fields on
     * every call, so a replacement affects later requests.
     */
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
}
