/*
 * Serves the two-factor plugin's troubleshooting page as a servlet, with GET and POST running
 * nearly the same checks. Each request passes three gates in order. First, the caller must be
 * logged in and be either an admin or have page access for TroubleShooting. Second, a customer
 * must be registered. Third, the license must be verified and not an expired trial. Failing a gate
 * redirects to the login page, dologin or doverify. When all three pass, initializeConfig builds
 * the template model from the plugin settings, the handler and the current user, and the
 * troubleshooting template is written to the response.
 */
package com.lanvirio.twofactor.crowd.action;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.user.UserRole;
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
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Servlet for rendering the troubleshooting page in the 2fa plugin
 */
public class MoTwoFactorTroubleshootingAction extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Log LOGGER = LogFactory.getLog(MoTwoFactorTroubleshootingAction.class);

    /**
     * Template path used by doPost; doGet passes the same path as a literal string.
     */
    private static final String TROUBLESHOOTING_VM_PATH = "/templates/com/lanvirio/twofactor/crowd/troubleshooting.vm";
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorCrowdPluginSettings pluginSettings;
    private UserManager userManager;
    private TemplateRenderer renderer;
    private MoTwoFactorPluginHandler pluginHandler;
    private LoginUriProvider loginUriProvider;
    /**
     * Status text and error list handed to the template. They are instance fields, so every
     * request served by this servlet instance shares them, and only doGet resets them before
     * rendering.
     */
    public String message = "";
    public ArrayList errorMessage;

    /**
     * All collaborators arrive through the constructor and are kept for the servlet's lifetime; no
     * method reassigns them.
     */
    public MoTwoFactorTroubleshootingAction(final MoTwoFactorCommonPluginSettings settings,
                                            final MoTwoFactorPluginConfiguration pluginConfiguration,
                                            final MoTwoFactorCrowdPluginSettings pluginSettings,
                                            final MoTwoFactorPluginHandler pluginHandler,
                                            final UserManager userManager,
                                            final LoginUriProvider loginUriProvider,
                                            final TemplateRenderer renderer) {
        this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginSettings = pluginSettings;
        this.pluginHandler = pluginHandler;
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.renderer = renderer;
    }

    /**
     * Responsible for Get Request on the Troubleshooting page
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("Troubleshooting Servlet doGet() called.");

        UserProfile user = userManager.getRemoteUser();

        message = "";
        errorMessage = new ArrayList();
        String pageAccessType = pluginHandler.getPageAccessForCurrentUser("TroubleShooting");

        // Admins always pass this gate; for a non-admin the outcome depends on the page-access
        // value returned for TroubleShooting. The null check comes first, so getUserKey is never
        // called on a missing user.
        if (user == null || (!userManager.isAdmin(user.getUserKey()) && (pageAccessType == ""))) {
            // The login URI is requested for the ADMIN role and carries the full current URL as
            // its return target.
            response.sendRedirect(loginUriProvider.getLoginUriForRole(getUri(request), UserRole.ADMIN).toASCIIString());
            return;
        }
        if (!pluginSettings.isCustomerRegistered()) {
            LOGGER.debug("Customer is not registered");
            // Two-factor is switched off before the redirect, so a plain page view without a
            // registered customer changes this setting.
            settings.setEnableTwoFactor(Boolean.FALSE);
            response.sendRedirect(pluginConfiguration.getBaseUrl() + "/plugins/servlet/twofactor/dologin");
            return;
        }

        // Blocks when the license is unverified, or when it is a verified trial that has expired.
        // For example, verified=true, trial=false, expired=true evaluates to false || (true &&
        // false && true) = false, so a non-trial license passes even when it is marked expired.
        if(!pluginSettings.getLicenseVerified() ||
                (pluginSettings.getLicenseVerified() && pluginSettings.isTrialLicense() && pluginSettings.isLicenseExpired())){
            settings.setEnableTwoFactor(Boolean.FALSE);
            response.sendRedirect(pluginConfiguration.getBaseUrl() + "/plugins/servlet/twofactor/doverify");
            return;
        }
        // The content type is set before getWriter so the writer encodes the page as UTF-8.
        response.setContentType("text/html;charset=utf-8");
        renderer.render("/templates/com/lanvirio/twofactor/crowd/troubleshooting.vm", initializeConfig(), response.getWriter());
    }

    /**
     * Post request from the troubleshooting page
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.info("doPost is called from MoTwoFactorTroubleshootingAction");

        UserProfile user = userManager.getRemoteUser();
        String pageAccessType = pluginHandler.getPageAccessForCurrentUser("TroubleShooting");
        if (user == null || (!userManager.isAdmin(user.getUserKey()) && pageAccessType == "")) {
            // Same gate as doGet, but here the login URI is requested without a role.
            response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
            return;
        }
        
        LOGGER.info("Configure Action doExecute called. ");
        // Unlike doGet, this branch redirects to dologin without changing the two-factor setting.
        if (!pluginSettings.isCustomerRegistered()) {
            LOGGER.debug("customer is not registered.");
            response.sendRedirect(pluginConfiguration.getBaseUrl() + "/plugins/servlet/twofactor/dologin");
            return;
        }
        if(!pluginSettings.getLicenseVerified() ||
                (pluginSettings.getLicenseVerified() && pluginSettings.isTrialLicense() && pluginSettings.isLicenseExpired())){
            settings.setEnableTwoFactor(Boolean.FALSE);
            response.sendRedirect(pluginConfiguration.getBaseUrl() + "/plugins/servlet/twofactor/doverify");
            return;
        }
        response.setContentType("text/html;charset=utf-8");
        // message and errorMessage are not reassigned on this path, so the template receives
        // whatever the fields last held on this instance.
        renderer.render(TROUBLESHOOTING_VM_PATH, initializeConfig(), response.getWriter());
    }


    /**
     * Builds a fresh model on each call from the two instance fields plus license, URL and access
     * values read at render time; crowdBaseUrl and contextPath both take
     * pluginSettings.getBaseUrl().
     */
    private Map<String, Object> initializeConfig() {
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("message", message);
        context.put("errorMessage", errorMessage);
        context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());
        context.put("crowdBaseUrl", pluginSettings.getBaseUrl());
        context.put("contextPath", pluginSettings.getBaseUrl());
        context.put("daysLeftToExpire", pluginSettings.getDaysLeftToExpire());
        context.put("licenseType", pluginSettings.getLicenseType());
        context.put("licenseExpireDate", pluginSettings.getLicenseExpireDate());
        context.put("isLicenseVerified", pluginSettings.getLicenseVerified());
        context.put("isNoOfUserExceed", pluginSettings.isNoOfUserExceed());
        // getRemoteUser is called again and dereferenced; both handlers reach this only after they
        // have rejected a null user.
        context.put("isAdmin", userManager.isAdmin(userManager.getRemoteUser().getUserKey()));
        context.put("pagesAccessibleToUser", pluginHandler.getUserAccessiblePages());

        return context;
    }

    /**
     * Rebuilds the full requested URL, appending "?" and the raw query string when one exists, so
     * ".../troubleshooting" with query tab=2 becomes ".../troubleshooting?tab=2".
     */
    private URI getUri(HttpServletRequest request) {
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null) {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }
}
