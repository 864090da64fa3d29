/*
 * Shows the customer login page and links an existing customer account to the plugin. Only admins
 * get through. When a customer is already registered with a verified, non-trial, unexpired
 * license, both handlers send the admin to configure instead. A POST with submitted set checks
 * that email and password are non-blank, then calls fetchCustomer and stores the returned id,
 * email, API key and token key in the plugin settings before continuing to doverify. Any failure
 * renders login.vm again with an error. Feedback reaches the template through the message and
 * errorMessage fields, which are reset at the start of each request.
 */
package com.lanvirio.twofactor.crowd.action;

import com.atlassian.crowd.util.I18nHelper;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.user.UserRole;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.twofactor.crowd.Customer;
import com.lanvirio.twofactor.crowd.MoTwoFactorCrowdPluginSettings;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.common.exception.MoTwoFactorCommonPluginException;
import com.lanvirio.twofactor.crowd.utility.MoTwoFactorUtility;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorCustomerLoginAction extends HttpServlet {

    private static final Log LOGGER = LogFactory.getLog(MoTwoFactorCustomerLoginAction.class);

    private static final String CUSTOMERLOGINACCOUNT_VM_PATH = "/templates/com/lanvirio/twofactor/crowd/login.vm";

    private UserManager userManager;
    private LoginUriProvider loginUriProvider;
    private MoTwoFactorCrowdPluginSettings pluginSettings;
    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private I18nHelper i18nHelper;
    private TemplateRenderer renderer;

    /**
     * Per-request feedback fields, cleared by each handler before use and copied into the template
     * context by initializeConfig.
     */
    public String message = "";
    public ArrayList errorMessage;

    public MoTwoFactorCustomerLoginAction(UserManager userManager, LoginUriProvider loginUriProvider,
                                          I18nHelper i18nHelper, MoTwoFactorPluginHandler pluginHandler,
                                          MoTwoFactorCrowdPluginSettings pluginSettings, MoTwoFactorPluginConfiguration pluginConfiguration,
                                          TemplateRenderer renderer) {
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.i18nHelper = i18nHelper;
        this.pluginSettings = pluginSettings;
        this.pluginHandler = pluginHandler;
        this.pluginConfiguration = pluginConfiguration;
        this.renderer = renderer;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorCustomerLoginAction Servlet doGet() called.");
        LOGGER.info("Register Action validate");
        UserProfile user = userManager.getRemoteUser();
        message = "";
        errorMessage = new ArrayList();
        // No page-access grant counts here; only admins are let in.
        if (user == null || !userManager.isAdmin(user.getUserKey())) {
            response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
            return;
        }
        // Example: registered, verified, trial=false and expired=false redirects to configure. A
        // trial license, even an unexpired one, stays on this login page.
        if(this.pluginSettings.isCustomerRegistered() && pluginSettings.getLicenseVerified() && (!pluginSettings.isTrialLicense() && !pluginSettings.isLicenseExpired())) {
            LOGGER.debug("customer is registered, redirecting to the configure action");
            response.sendRedirect(this.pluginConfiguration.getBaseUrl() + "/plugins/servlet/twofactor/configure");
            return;

        }
        // Charset is set before getWriter so the page is written as UTF-8.
        response.setContentType("text/html;charset=utf-8");
        renderer.render(CUSTOMERLOGINACCOUNT_VM_PATH, initializeConfig(), response.getWriter());

    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.info("Login action execute submitted");
        message = "";
        errorMessage = new ArrayList();
        UserProfile user = userManager.getRemoteUser();
        if (user == null || !userManager.isAdmin(user.getUserKey())) {
            // The POST handler asks the login provider for a URI tied to the ADMIN role, whereas
            // doGet uses the plain login URI.
            response.sendRedirect(loginUriProvider.getLoginUriForRole(getUri(request), UserRole.ADMIN).toASCIIString());
            return;
        }
        // Same redirect rule as doGet, applied before any form field is read, so the stored
        // customer fields of an already licensed setup are never replaced by this form.
        if(this.pluginSettings.isCustomerRegistered() && pluginSettings.getLicenseVerified() && (!pluginSettings.isTrialLicense() && !pluginSettings.isLicenseExpired())) {

            LOGGER.debug("customer is registered, redirecting to the configure action");
            response.sendRedirect(this.pluginConfiguration.getBaseUrl() + "/plugins/servlet/twofactor/configure");
            return;

        }

        String submitted = MoTwoFactorUtility.sanitizeText(request.getParameter("submitted"));
        String email = MoTwoFactorUtility.sanitizeText(request.getParameter("email"));
        String password = MoTwoFactorUtility.sanitizeText(request.getParameter("password"));

        // A null or unrecognized "submitted" value counts as false, so the form is ignored and the
        // page is simply rendered again at the end.
        if (BooleanUtils.toBoolean(submitted)) {
            // Email is checked before password and each check returns, so if both are blank only
            // the email error is shown.
            if (StringUtils.isBlank(email)) {
                this.errorMessage.add(this.i18nHelper.getText("2fa.error.register.email.empty"));
                response.setContentType("text/html;charset=utf-8");
                renderer.render(CUSTOMERLOGINACCOUNT_VM_PATH, initializeConfig(), response.getWriter());
                return;
            }
            if (StringUtils.isBlank(password)) {
                this.errorMessage.add(this.i18nHelper.getText("2fa.error.register.password.empty"));
                response.setContentType("text/html;charset=utf-8");
                renderer.render(CUSTOMERLOGINACCOUNT_VM_PATH, initializeConfig(), response.getWriter());
                return;
            }

            // The outer try also covers the inner catch block, so a failure while rendering the
            // invalid-credentials page falls into the generic handler below.
            try {
                try {
                    // Settings are written only after fetchCustomer returns. The customer id must
                    // be non-null because toString is called on it.
                    Customer customer = pluginHandler.fetchCustomer(email, password);
                    this.pluginSettings.setCustomerId(customer.getCustomerId().toString());
                    this.pluginSettings.setCustomerEmail(customer.getEmail());
                    this.pluginSettings.setCustomerAPIKey(customer.getApiKey());
                    this.pluginSettings.setCustomerTokenKey(customer.getTokenKey());
                    initializeConfig();
                    // Once the account fields are stored, the admin moves on to license
                    // verification at doverify.
                    response.sendRedirect(this.pluginConfiguration.getBaseUrl() + "/plugins/servlet/twofactor/doverify");
                    return;
                } catch (MoTwoFactorCommonPluginException e) {
                    errorMessage.add("Invalid username and password.");
                    response.setContentType("text/html;charset=utf-8");
                    renderer.render(CUSTOMERLOGINACCOUNT_VM_PATH, initializeConfig(), response.getWriter());
                    return;
                }
            } catch (Exception e) {
                LOGGER.error("An error occurred while verifying account details", e);
                errorMessage.add("An unknown error occurred. Please check logs and contact us at support@vendor.example.");
                response.setContentType("text/html;charset=utf-8");
                renderer.render(CUSTOMERLOGINACCOUNT_VM_PATH, initializeConfig(), response.getWriter());
                return;
            }
        }
        // Reached by a POST whose submitted flag is not true.
        response.setContentType("text/html;charset=utf-8");
        renderer.render(CUSTOMERLOGINACCOUNT_VM_PATH, initializeConfig(), response.getWriter());
    }

    /**
     * Context for login.vm. It calls getUserKey on getRemoteUser() directly, so callers must check
     * for a user first, which both handlers do.
     */
    private Map<String, Object> initializeConfig() {
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("message", message);
        context.put("errorMessage", errorMessage);
        context.put("crowdBaseUrl", pluginSettings.getBaseUrl());
        context.put("licenseType", pluginSettings.getLicenseType());
        context.put("licenseExpireDate", pluginSettings.getLicenseExpireDate());
        context.put("isLicenseVerified", this.pluginSettings.getLicenseVerified());
        context.put("isNoOfUserExceed", this.pluginSettings.isNoOfUserExceed());
        context.put("isAdmin", userManager.isAdmin(userManager.getRemoteUser().getUserKey()));
        context.put("pagesAccessibleToUser", this.pluginHandler.getUserAccessiblePages());
        context.put("multiLingualSupportToggle", this.pluginSettings.getMultiLingualSupportToggle());
        context.put("contextPath", this.pluginConfiguration.getBaseUrl());
        return context;
    }

    /**
     * Appends "?" and the query string only when one exists. Example: a URL ending /dologin with
     * query a=1 becomes .../dologin?a=1.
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
