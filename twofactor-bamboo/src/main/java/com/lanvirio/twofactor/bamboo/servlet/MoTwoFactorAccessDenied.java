/*
 * Serves the page shown to a caller whose IP address is on the stored blocklist, and redirects
 * everyone else. doGet works out the caller's address through MoTwoFactorUtility using the common
 * settings. It asks the plugin handler whether that address is among the settings' blocked
 * addresses, and renders a denial page only on a match. A custom template stored in the Bamboo
 * settings takes priority over the bundled Velocity template. The injected collaborators are kept
 * in fields, can be replaced through setters, and are read fresh on every request.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.twofactor.bamboo.MoTwoFactorBambooPluginSettings;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.bamboo.utility.MoTwoFactorUtility;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorAccessDenied extends HttpServlet{
    private static Log LOGGER = LogFactory.getLog(MoTwoFactorAccessDenied.class);

    /**
     * Classpath location of the bundled Velocity page, used only when no custom blocklist template
     * is configured.
     */
    private static final String ACCESSDENIED_VM_PATH = "/templates/com/lanvirio/twofactor/bamboo/accessdenied.vm";

    private final TemplateRenderer renderer;
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorBambooPluginSettings pluginSettings;

    public MoTwoFactorAccessDenied(TemplateRenderer renderer, MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginHandler pluginHandler,
                                   MoTwoFactorPluginConfiguration pluginConfiguration, MoTwoFactorBambooPluginSettings pluginSettings) {
        this.renderer = renderer;
        this.settings = settings;
        this.pluginHandler = pluginHandler;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginSettings = pluginSettings;
    }


    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorAccessDenied doGet called");
        // The same common settings supply both the means of reading the address and the blocklist
        // it is then checked against.
        String currentIpAddress = MoTwoFactorUtility.getCurrentIpAddress(request, settings);
        Map<String, String> blacklistIpAddresses = settings.getBlacklistIpAddressWithMessages();
        // The handler returns a Boolean that may be null; BooleanUtils.toBoolean turns null into
        // false, so an undetermined result leads to the redirect rather than the denial page.
        Boolean isBlacklistIp = pluginHandler.isInStoredIpAddress(currentIpAddress, blacklistIpAddresses);
        if(BooleanUtils.toBoolean(isBlacklistIp)){

            // The custom template is rendered with this empty context, so it receives no values
            // from the server.
            HashMap<String, Object> context = new HashMap<>();
            // Add any necessary data to the context to pass to the template
            String template = pluginSettings.getBlocklistIpTemplate();
            // A null, empty or whitespace-only stored template counts as unset and falls through
            // to the bundled page.
            if(StringUtils.isNotBlank(template)) {
                // renderFragment takes the stored string itself as template source rather than a
                // path; the output is written whole and the early return ends handling.
                String result = renderer.renderFragment(template, context);
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().write(result);
                return;
            }else {
                // Only the bundled page receives the multi-lingual toggle.
                context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());
                response.setContentType("text/html;charset=utf-8");
                renderer.render(ACCESSDENIED_VM_PATH, context, response.getWriter());
            }
        } else {
            // Callers not on the blocklist, including anyone who opens this URL directly, are sent
            // back to the base URL.
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * The renderer is final and has no setter, unlike the other collaborators.
     */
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

    public MoTwoFactorBambooPluginSettings getPluginSettings() {
        return pluginSettings;
    }

    public void setPluginSettings(MoTwoFactorBambooPluginSettings pluginSettings) {
        this.pluginSettings = pluginSettings;
    }
}
