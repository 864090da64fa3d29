/*
 * Shows the account-locked page to a user who is listed in the locked-user table. doGet reads the
 * current user name; if it is set but missing from settings.getLockedUserDetails, the user is
 * redirected to the base URL. Otherwise pluginHandler logs the user out, and the epoch
 * milliseconds at the start of their lock entry are turned into a local date-time string. That
 * string and the user name go into the template context. The context is rendered with the template
 * text from pluginSettings when one exists, or with the bundled Velocity file otherwise.
 */
package com.lanvirio.twofactor.crowd.servlet;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.twofactor.crowd.MoTwoFactorCrowdPluginSettings;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.crowd.common.MoTwoFactorCommonPluginSettings;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorTemporaryUserLocked extends HttpServlet {

    private static final Log LOGGER = LogFactory.getLog(MoTwoFactorTemporaryUserLocked.class);

    /**
     * Bundled template, used only when getLockedUserTemplate returns a blank value.
     */
    private static final String USERLOCKED_VM_PATH = "/templates/com/lanvirio/twofactor/crowd/userlocked_showinfo.vm";

    private final TemplateRenderer renderer;
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorCrowdPluginSettings pluginSettings;

    public MoTwoFactorTemporaryUserLocked(TemplateRenderer renderer
            ,MoTwoFactorCommonPluginSettings settings
            ,MoTwoFactorPluginHandler pluginHandler
            ,MoTwoFactorPluginConfiguration pluginConfiguration
            ,MoTwoFactorCrowdPluginSettings pluginSettings){

        this.renderer = renderer;
        this.settings = settings;
        this.pluginHandler = pluginHandler;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginSettings = pluginSettings;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorTemporaryUserLocked doGet called");

        String username = pluginConfiguration.getCurrentLoggedInUser();

        HashMap<String,Object> context = new HashMap<>();


        if (StringUtils.isNotBlank(username)) {
            Map<String, String> lockedUserDetails = settings.getLockedUserDetails();

            // Returning here keeps the locked page and the logout away from a user who is not
            // locked.
            if(!lockedUserDetails.containsKey(username)){
                response.sendRedirect(pluginConfiguration.getBaseUrl());
                return;
            }

            // Logout happens after the lock check and before rendering, so only users found in the
            // lock table are logged out.
            pluginHandler.performUserLogout(request, response, username);
        }

        // Stays empty when no user name is known; the template then gets an empty expiryTime and a
        // null username.
        String expiryTime = "";
        if(StringUtils.isNotBlank(username)) {
            Map<String, String> lockedUserDetails = settings.getLockedUserDetails();
            LOGGER.debug("lockedUserDetails : "+lockedUserDetails);
            String fieldValue = lockedUserDetails.get(username);
            LOGGER.debug("fieldValue : "+fieldValue);
            // The number comes from the text before the first "=====" separator, so an entry
            // "1500=====x" gives 1500 ms after the epoch. An entry that does not start with a
            // number makes parseLong throw NumberFormatException.
            long storedTime = Long.parseLong(fieldValue.split("=====")[0]);
            Instant instant = Instant.ofEpochMilli(storedTime);
            // Converted in the server's default time zone, so the shown time follows the server
            // clock. toString gives the ISO-8601 local form without a zone.
            LocalDateTime date = instant.atZone(ZoneId.systemDefault()).toLocalDateTime();
            expiryTime = date.toString();
        }

        context.put("expiryTime",expiryTime);
        context.put("username",username);

        String template = pluginSettings.getLockedUserTemplate();


        if (StringUtils.isNotBlank(template)) {
            // A custom template is Velocity source text rendered as a fragment, not a path to a
            // file.
            String result = renderer.renderFragment(template, context);

            response.setContentType("text/html;charset=utf-8");
            response.getWriter().write(result);
        }
        else{
            response.setContentType("text/html;charset=utf-8");
            // Renders straight into the response writer, after the content type has been set.
            renderer.render(USERLOCKED_VM_PATH, context, response.getWriter());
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

    public MoTwoFactorCrowdPluginSettings getPluginSettings() {
        return pluginSettings;
    }

    public void setPluginSettings(MoTwoFactorCrowdPluginSettings pluginSettings) {
        this.pluginSettings = pluginSettings;
    }
}
