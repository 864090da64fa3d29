/*
 * Renders the knowledge base page for admins only. doGet applies its gates in order: an anonymous
 * or non-admin user goes to the admin login URI, an unregistered customer goes to dologin, and an
 * unverified license or expired trial goes to doverify. In the last two cases two-factor is
 * switched off in the common settings first. Requests that pass get knowledgeBase.vm with the
 * license and page-access values from initializeConfig.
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

public class MoTwoFactorKnowledgeBaseAction extends HttpServlet {

    private static final Log LOGGER = LogFactory.getLog(MoTwoFactorKnowledgeBaseAction.class);

    private static final String KNOWLEDGE_BASE_VM_PATH = "/templates/com/lanvirio/twofactor/crowd/knowledgeBase.vm";

    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorCrowdPluginSettings pluginSettings;
    private UserManager userManager;
    private TemplateRenderer renderer;
    private MoTwoFactorPluginHandler pluginHandler;
    private LoginUriProvider loginUriProvider;

    /**
     * Feedback fields reset on each request. Nothing in this servlet adds to them, so the template
     * receives an empty message and an empty list.
     */
    public String message = "";
    public ArrayList errorMessage;

    public MoTwoFactorKnowledgeBaseAction(MoTwoFactorCommonPluginSettings settings,
                                          MoTwoFactorPluginConfiguration pluginConfiguration,
                                          MoTwoFactorCrowdPluginSettings pluginSettings,
                                          UserManager userManager,
                                          TemplateRenderer renderer,
                                          MoTwoFactorPluginHandler pluginHandler,
                                          LoginUriProvider loginUriProvider) {
        this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginSettings = pluginSettings;
        this.userManager = userManager;
        this.renderer = renderer;
        this.loginUriProvider = loginUriProvider;
        this.pluginHandler = pluginHandler;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("Knowledge Base Servlet doGet() called.");
        UserProfile user = userManager.getRemoteUser();
        message = "";
        errorMessage = new ArrayList();
        if (user == null || !userManager.isAdmin(user.getUserKey())) {
            // The login URI is requested for the ADMIN role, with the current URL from getUri as
            // the return target.
            response.sendRedirect(loginUriProvider.getLoginUriForRole(getUri(request), UserRole.ADMIN).toASCIIString());
            return;
        }
        if (!pluginSettings.isCustomerRegistered()) {
            LOGGER.debug("Customer is not registered");
            // Disabling two-factor before the redirect keeps it off while no customer account is
            // registered.
            settings.setEnableTwoFactor(Boolean.FALSE);
            response.sendRedirect(pluginConfiguration.getBaseUrl() + "/plugins/servlet/twofactor/dologin");
            return;
        }
        // Same as "not verified, or a trial license that has expired". Example: a verified,
        // expired non-trial license still renders this page.
        if (!pluginSettings.getLicenseVerified() || (pluginSettings.getLicenseVerified() && pluginSettings.isTrialLicense() && pluginSettings.isLicenseExpired())) {
            settings.setEnableTwoFactor(Boolean.FALSE);
            response.sendRedirect(pluginConfiguration.getBaseUrl() + "/plugins/servlet/twofactor/doverify");
            return;
        }
        // Charset is set before getWriter so the output is UTF-8.
        response.setContentType("text/html;charset=utf-8");
        renderer.render(KNOWLEDGE_BASE_VM_PATH, initializeConfig(), response.getWriter());
        return;

    }

    /**
     * Raw HashMap holding the template context. multiLingualSupportToggle comes from the common
     * settings, and contextPath takes the same base URL as crowdBaseUrl. It dereferences
     * getRemoteUser() without a null check, so it relies on doGet having confirmed a user.
     */
    private Map<String, Object> initializeConfig() {
        HashMap context = new HashMap<String, Object>();
        context.put("message", message);
        context.put("errorMessage", errorMessage);
        context.put("multiLingualSupportToggle", this.settings.getMultiLingualSupportToggle());
        context.put("crowdBaseUrl", pluginSettings.getBaseUrl());
        context.put("contextPath", pluginSettings.getBaseUrl());
        context.put("daysLeftToExpire", pluginSettings.getDaysLeftToExpire());
        context.put("licenseType", pluginSettings.getLicenseType());
        context.put("licenseExpireDate", pluginSettings.getLicenseExpireDate());
        context.put("isLicenseVerified", pluginSettings.getLicenseVerified());
        context.put("isNoOfUserExceed", pluginSettings.isNoOfUserExceed());
        context.put("isAdmin", userManager.isAdmin(userManager.getRemoteUser().getUserKey()));
        context.put("pagesAccessibleToUser", pluginHandler.getUserAccessiblePages());

        return context;
    }

    /**
     * Adds "?" and the query string only when one is present, so the returned URI matches the
     * address the user requested.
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
