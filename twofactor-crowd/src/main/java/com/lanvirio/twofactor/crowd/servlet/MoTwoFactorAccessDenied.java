/*
 * Serves the page shown to a denied visitor. doGet works out the caller's IP address and looks it
 * up among the blocklisted addresses kept in the common settings, then either renders a block page
 * or redirects to the base URL. The block page comes from template text stored in the Crowd plugin
 * settings when one is set, otherwise from the bundled template. All collaborators arrive through
 * the constructor, and the getters and setters only expose or replace them.
 */
package com.lanvirio.twofactor.crowd.servlet;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.twofactor.crowd.MoTwoFactorCrowdPluginSettings;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.crowd.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.utility.MoTwoFactorUtility;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class handles Access Denied
 */
@UnrestrictedAccess
public class MoTwoFactorAccessDenied extends HttpServlet{

    private static final Log LOGGER= LogFactory.getLog(MoTwoFactorAccessDenied.class);
    /**
     * Classpath location of the bundled block page, used only when no custom template text is
     * stored.
     */
    private static final String ACCESSDENIED_VM_PATH="/templates/com/lanvirio/twofactor/crowd/accessdenied.vm";

    private final TemplateRenderer renderer;

    /**
     * Unlike the renderer, these four collaborators are not final, so the setters can swap them
     * after construction; doGet reads whichever instances are current at request time.
     */
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorCrowdPluginSettings pluginSettings;

    public MoTwoFactorAccessDenied(TemplateRenderer renderer, MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginHandler pluginHandler, MoTwoFactorPluginConfiguration pluginConfiguration, MoTwoFactorCrowdPluginSettings pluginSettings) {
        this.renderer = renderer;
        this.settings = settings;
        this.pluginHandler = pluginHandler;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginSettings = pluginSettings;
    }


    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorAccessDenied doGet called");
        // The address is resolved with the same common settings that hold the blocklist, so one
        // settings object decides both how the IP is read and which addresses are blocked.
        String currentIpAddress= MoTwoFactorUtility.getCurrentIpAddress(request,settings);
        // Keys are blocked addresses and values are per-address messages, which this servlet does
        // not put into the page.
        Map<String, String> blacklistIpAddresses=settings.getBlacklistIpAddressWithMessages();
        Boolean isBlacklistIp=pluginHandler.isInStoredIpAddress(currentIpAddress,blacklistIpAddresses);
        // BooleanUtils.toBoolean treats a null lookup result as false, so an undetermined outcome
        // leads to the redirect rather than the block page.
        if(BooleanUtils.toBoolean(isBlacklistIp)){
            //Handle Ip Block templates
            HashMap<String, Object> context = new HashMap<>();

            String template=pluginSettings.getBlocklistIpTemplate();
            // A blank or whitespace-only setting counts as no custom template and falls back to
            // the bundled page.
            if(StringUtils.isNotBlank(template)){
                // renderFragment treats the stored setting as template source rather than a
                // resource path.
                String result=renderer.renderFragment(template,context);
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().write(result);
                return;
            }else {
                response.setContentType("text/html;charset=utf-8");
                renderer.render(ACCESSDENIED_VM_PATH, context, response.getWriter());
            }
        }else{
            //HandlePlugin page
            response.sendRedirect(pluginConfiguration.getBaseUrl());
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
