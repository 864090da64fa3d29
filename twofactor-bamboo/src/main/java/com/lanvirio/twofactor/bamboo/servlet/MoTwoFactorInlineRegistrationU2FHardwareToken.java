/*
 * Serves the inline-registration page for a hardware token used as a U2F device. doGet renders the
 * page from a custom template fragment or the bundled Velocity file. doPost does not register the
 * device itself; it accepts the setup only when the request carries a true deviceRegistered flag
 * and the user's stored settings already hold U2F device details listed under
 * YubikeyHardwareTokenAsU2F. On success it audits, chooses primary or backup setup from session
 * attributes, marks the session verified, saves the settings and redirects; on failure it audits
 * and re-renders the page with one error. Callers who are not logged in or fail the URL check go
 * through the handler's redirect.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.twofactor.bamboo.MoTwoFactorBambooPluginSettings;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.bamboo.utility.MoTwoFactorUtility;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.common.dto.MoTwoFactorCommonUserSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorInlineRegistrationU2FHardwareToken extends HttpServlet {

    private static Log LOGGER = LogFactory.getLog(MoTwoFactorInlineRegistrationU2FHardwareToken.class);

    /**
     * Bundled Velocity page, used when pluginSettings holds no custom template.
     */
    private static final String VM_PATH = "/templates/com/lanvirio/twofactor/bamboo/inlineregistration_u2fhardwaretoken.vm";

    private final TemplateRenderer renderer;
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorBambooPluginSettings pluginSettings;


    /**
     * Collaborators are injected here; the setters below can replace every one except the final
     * renderer.
     */
    public MoTwoFactorInlineRegistrationU2FHardwareToken(TemplateRenderer renderer, MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginConfiguration pluginConfiguration
            , MoTwoFactorPluginHandler pluginHandler, MoTwoFactorBambooPluginSettings pluginSettings) {
        this.renderer = renderer;
        this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginHandler = pluginHandler;
        this.pluginSettings = pluginSettings;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorInlineRegistrationU2FHardwareToken doGet called");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        // Only a non-blank user who passes the URL check for this page sees it; others are handed
        // to redirectToValidUrl.
        if (StringUtils.isNotBlank(username) && MoTwoFactorUtility.isValidUrlForUser(username, settings,"InlineRegistration_U2FHardwareToken")) {

            UserProfile userProfile = pluginConfiguration.getBambooUser(username);
            String displayName = userProfile.getFullName();

            // A blank full name falls back to the login name.
            if (StringUtils.isBlank(displayName)) {
                displayName = username;
            }

            Map<String, Object> context = new HashMap<String, Object>();
            context.put("username", displayName);
            context.put("errorMessage", new ArrayList<>());
            // The logout link comes straight from the configuration rather than being built from
            // the base URL.
            context.put("logoutUrl", pluginConfiguration.getLogoutActionUrl());
            context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());

            String template = pluginSettings.getConfigureU2FHardwareTokenTemplate();

            // A non-blank custom template is rendered to a string; otherwise the bundled file is
            // streamed. The content type is set before getWriter so output is UTF-8.
            if (StringUtils.isNotBlank(template)) {
                String result = renderer.renderFragment(template, context);
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().write(result);
            } else {
                response.setContentType("text/html;charset=utf-8");
                renderer.render(VM_PATH, context, response.getWriter());
            }

        } else {
            pluginHandler.redirectToValidUrl(request,response);
        }

    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorInlineRegistrationU2FHardwareToken doPost called");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        // Holds at most one message, since each failing branch below adds exactly one.
        ArrayList<String> errorMessage = new ArrayList<>();
        if (StringUtils.isNotBlank(username) && MoTwoFactorUtility.isValidUrlForUser(username, settings,"InlineRegistration_U2FHardwareToken")) {
            String deviceRegistered = request.getParameter("deviceRegistered");
            // BooleanUtils accepts values such as "true", "yes" or "on" in any case; a missing or
            // other value counts as false and leads to the failure branch.
            if (BooleanUtils.toBoolean(deviceRegistered)) {
                MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
                // Both conditions must already hold in the stored settings when this post arrives:
                // at least one stored device record, and YubikeyHardwareTokenAsU2F among the
                // configured methods.
                Boolean isValid = (!twoFactorUserClass.getHardwareTokenU2FDeviceDetails().isEmpty() && twoFactorUserClass.getConfigured2FAMethodsByUser().contains("YubikeyHardwareTokenAsU2F")) ? Boolean.TRUE : Boolean.FALSE;
                if (BooleanUtils.toBoolean(isValid)) {
                    LOGGER.debug("Yubikey is configured as U2F Successfully");
                    pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), "2FA Configuration Successful", "Yubikey Hardware Token");
                    twoFactorUserClass.setConfigured2FAMethodsByUser("YubikeyHardwareTokenAsU2F");
                    List<String> enabledBackupMethodList = settings.getBackupMethodForUserList();
                    HttpSession session = request.getSession();
                    // Primary setup applies when the session has no backup flag and no current
                    // method is set; otherwise this counts as a backup setup and the flag is
                    // cleared.
                    if (session.getAttribute("considering_backup_method") == null && !StringUtils.isNotBlank(twoFactorUserClass.getCurrent2FAMethod())) {
                        if (!(enabledBackupMethodList.size() == 0)) {
                            LOGGER.debug("Backup Method is enabled. Redirecting to Backup Method.");
                            twoFactorUserClass.setCurrent2FAMethod("YubikeyHardwareTokenAsU2F");
                            // Saved here because the return below skips the later save; a blank
                            // backup URL falls through and finishes the setup on this page.
                            settings.setUserSettings(username, twoFactorUserClass);
                            String url = pluginHandler.getInlineRegistrationBackupMethodUrl(request, twoFactorUserClass.getConfigured2FAMethodsByUser());
                            if (StringUtils.isNotBlank(url)) {
                                response.sendRedirect(url);
                                return;
                            }
                        }else {
                            LOGGER.debug("Setting up primary method");
                            twoFactorUserClass.setCurrent2FAMethod("YubikeyHardwareTokenAsU2F");
                        }
                    } else {
                        LOGGER.debug("Configured as a Backup Method");
                        session.removeAttribute("considering_backup_method");
                    }

                    LOGGER.debug("2FA is Configured successfully");
                    // Marks the session as verified and leaves the 2FA flow.
                    session.setAttribute("2fa_verification", true);
                    session.removeAttribute("executing_2fa_flow");
                    // Example: 3 enabled methods plus 0 backup methods minus 1 configured gives 2,
                    // which is above 0, so the remaining methods are offered.
                    if (settings.getShowRemaining2FAMethodsAfterInlineRegistration() &&
                            ((settings.get2FAMethodForUserList().size() + settings.getBackupMethodForUserList().size() - twoFactorUserClass.getConfigured2FAMethodsByUser().size()) > 0)) {
                        session.setAttribute("2fa_show_remaining_methods", true);
                    }
                    settings.addTo2FAConfiguredUsersList(username);
                    settings.setUserSettings(username, twoFactorUserClass);
                    pluginHandler.redirectToValidUrl(request,response);
                    // The return keeps the success path from falling through to the re-render
                    // below.
                    return;
                } else {
                    // The device check failed even though the client reported a registration; this
                    // is audited under the same label as a missing flag.
                    pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), "2FA Configuration Failed", "Yubikey Hardware Token");
                    LOGGER.debug("Hardware Token U2F is Not valid");
                    errorMessage.add("Hardware Token U2F is Not valid. Please enter valid Hardware Token.");
                }
            } else {
                // The flag was absent or false, so nothing is read from the stored settings.
                pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), "2FA Configuration Failed", "Yubikey Hardware Token");
                LOGGER.debug("Hardware Token is Not valid");
                errorMessage.add("Hardware Token is Not valid. Please enter valid Hardware Token.");
            }


            // Both failure branches end here and re-render the page with the same context as
            // doGet, except for the single error message.
            UserProfile userProfile = pluginConfiguration.getBambooUser(username);
            String displayName = userProfile.getFullName();

            if (StringUtils.isBlank(displayName)) {
                displayName = username;
            }
            Map<String, Object> context = new HashMap<String, Object>();
            context.put("username", displayName);
            context.put("errorMessage", errorMessage);
            context.put("logoutUrl", pluginConfiguration.getLogoutActionUrl());
            context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());

            String template = pluginSettings.getConfigureU2FHardwareTokenTemplate();

            if (StringUtils.isNotBlank(template)) {
                String result = renderer.renderFragment(template, context);
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().write(result);
            } else {
                response.setContentType("text/html;charset=utf-8");
                renderer.render(VM_PATH, context, response.getWriter());
            }

        } else {
            pluginHandler.redirectToValidUrl(request,response);
        }

    }


    /**
     * Plain accessors for the injected collaborators.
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

    public MoTwoFactorBambooPluginSettings getPluginSettings() {
        return pluginSettings;
    }

    public void setPluginSettings(MoTwoFactorBambooPluginSettings pluginSettings) {
        this.pluginSettings = pluginSettings;
    }
}
