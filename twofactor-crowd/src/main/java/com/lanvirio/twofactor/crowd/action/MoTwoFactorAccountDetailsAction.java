/*
 * Serves the account details page of the two-factor plugin to admins and to users given non-empty
 * access to the User_Management page. Both handlers check the same gates in order: a missing or
 * unauthorized user goes to the login URI, an unregistered customer goes to dologin, and an
 * unverified license or an expired trial license goes to doverify. Only a request that passes
 * every gate renders account.vm. A POST can also remove the customer account and unschedule the
 * license update job (reregister), or refresh licensed-user data (checklicense). The message and
 * errorMessage fields carry per-request feedback into the template context built by
 * initializeConfig.
 */
package com.lanvirio.twofactor.crowd.action;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.twofactor.crowd.MoTwoFactorCrowdPluginSettings;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.crowd.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.common.exception.MoTwoFactorCommonPluginException;
import com.lanvirio.twofactor.crowd.scheduler.UpdateLicenseService;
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
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorAccountDetailsAction extends HttpServlet {

    private UserManager userManager;
    private LoginUriProvider loginUriProvider;
    private TemplateRenderer renderer;
    private MoTwoFactorCrowdPluginSettings pluginSettings;
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginHandler pluginHandler;
    private UpdateLicenseService updateLicenseService;
    private MoTwoFactorPluginConfiguration pluginConfiguration;

    private static final Log LOGGER = LogFactory.getLog(MoTwoFactorAccountDetailsAction.class);
    /**
     * Template rendered by both handlers, including the generic error fallback in doPost.
     */
    private static final String ACCOUNTDETAILS_VM_PATH = "/templates/com/lanvirio/twofactor/crowd/account.vm";

    /**
     * Feedback shown on the page. Each handler resets it and errorMessage at the start of the
     * request so text from an earlier request is not rendered, and initializeConfig copies both
     * into the template context.
     */
    public String message = "";
    public ArrayList errorMessage;

    /**
     * Keeps each collaborator for the handlers; no argument is checked here, so a null one only
     * fails when a handler first uses it.
     */
    public MoTwoFactorAccountDetailsAction(UserManager userManager,
                                           LoginUriProvider loginUriProvider,
                                           MoTwoFactorCommonPluginSettings settings,
                                           MoTwoFactorCrowdPluginSettings pluginSettings,
                                           MoTwoFactorPluginHandler pluginHandler,
                                           UpdateLicenseService updateLicenseService,
                                           MoTwoFactorPluginConfiguration pluginConfiguration,
                                           TemplateRenderer renderer) {
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.settings = settings;
        this.pluginSettings = pluginSettings;
        this.pluginHandler = pluginHandler;
        this.updateLicenseService = updateLicenseService;
        this.pluginConfiguration = pluginConfiguration;
        this.renderer = renderer;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorAccountDetailsAction Servlet doGet() called.");
        UserProfile user = userManager.getRemoteUser();
        // The page-access value is fetched before the null-user check. An empty string means no
        // access, so a non-admin passes the gate only when the value is non-empty.
        String pageAccessType = pluginHandler.getPageAccessForCurrentUser("User_Management");
        message = "";
        errorMessage = new ArrayList();
        // Example: a non-admin whose access value is "" is redirected, while the same user with
        // any non-empty access value, or any admin, continues.
        if (user == null || (!userManager.isAdmin(user.getUserKey()) && "".equals(pageAccessType))) {
            // The login URI is given the current URL, including its query string, as built by
            // getUri.
            response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
            return;
        }
        if (!pluginSettings.isCustomerRegistered()) {
            LOGGER.debug("Customer is not registered");
            // Two-factor is switched off in the common settings before the redirect, so it stays
            // disabled while no customer is registered.
            settings.setEnableTwoFactor(Boolean.FALSE);
            response.sendRedirect(pluginConfiguration.getBaseUrl() + "/plugins/servlet/twofactor/dologin");
            return;
        }
        // Reduces to "not verified, or a trial license that has expired". Example: verified=true,
        // trial=true, expired=false passes; verified=true, trial=false, expired=true also passes,
        // because expiry is only checked for trial licenses here.
        if (!pluginSettings.getLicenseVerified() || (pluginSettings.getLicenseVerified() && pluginSettings.isTrialLicense() && pluginSettings.isLicenseExpired())) {
            settings.setEnableTwoFactor(Boolean.FALSE);
            response.sendRedirect(pluginConfiguration.getBaseUrl() + "/plugins/servlet/twofactor/doverify");
            return;
        }
        // Content type and charset are set before getWriter so the writer uses UTF-8.
        response.setContentType("text/html;charset=utf-8");
        renderer.render(ACCOUNTDETAILS_VM_PATH, initializeConfig(), response.getWriter());
        return;
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.info("Account Details Action: execute() called");
        message = "";
        errorMessage = new ArrayList();
        UserProfile user = userManager.getRemoteUser();
        String pageAccessType = pluginHandler.getPageAccessForCurrentUser("User_Management");
        try {
            // Same gate as doGet, but inside the try, so a failing handler call lands in the catch
            // clauses below.
            if (user == null || (!userManager.isAdmin(user.getUserKey()) && "".equals(pageAccessType))) {
               response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
               return;
            }
            if (!pluginSettings.isCustomerRegistered()) {
                LOGGER.debug("Customer is not registered");
                response.sendRedirect(pluginConfiguration.getBaseUrl() + "/plugins/servlet/twofactor/dologin");
                return;
            }
            // BooleanUtils.toBoolean returns true only for words such as "true", "yes" or "on" in
            // any case; null and any other text count as false.
            String reregister = MoTwoFactorUtility.sanitizeText(request.getParameter("reregister"));
            String checklicense = MoTwoFactorUtility.sanitizeText(request.getParameter("checklicense"));

            // Checked before the license gate, so a registered customer whose license is
            // unverified or expired can still remove the account and start over at dologin.
            if (reregister != null && BooleanUtils.toBoolean(reregister)) {
                LOGGER.debug("deactivating customer account");
                pluginHandler.deactivateAndRemoveCustomerAccount();
                // The license update job is unscheduled after the account is removed.
                updateLicenseService.unschedule();
                response.sendRedirect(pluginConfiguration.getBaseUrl() + "/plugins/servlet/twofactor/dologin");
                return;
            }
            if (!pluginSettings.getLicenseVerified() || (pluginSettings.getLicenseVerified() && pluginSettings.isTrialLicense() && pluginSettings.isLicenseExpired())) {
                response.sendRedirect(pluginConfiguration.getBaseUrl() + "/plugins/servlet/twofactor/doverify");
                return;
            }
            // Runs only after every gate has passed. The success message is set only if
            // getLicencedUsers returns without throwing; otherwise the catch clauses decide the
            // response.
            if (pluginSettings.isCustomerRegistered() && BooleanUtils.toBoolean(checklicense)) {
                LOGGER.debug("check license...");
                pluginHandler.getLicencedUsers(pluginSettings);
                message = "License check success";
            }

            response.setContentType("text/html;charset=utf-8");
            renderer.render(ACCOUNTDETAILS_VM_PATH, initializeConfig(), response.getWriter());
            return;

        } catch (MoTwoFactorCommonPluginException e) {
            pluginHandler.deactivateAndRemoveCustomerAccount();
            LOGGER.error(e.getMessage());
            errorMessage.add("License Not Found. Please contact support@vendor.example for more details.");
            response.sendRedirect(pluginConfiguration.getBaseUrl() + "/plugins/servlet/twofactor/dologin");
            return;
        } catch (Exception e) {
            LOGGER.error("An error occurred while while verifying license against registered account ", e);
            initializeConfig();
            errorMessage.add("An error occurred please check logs for more information");
            response.setContentType("text/html;charset=utf-8");
            renderer.render(ACCOUNTDETAILS_VM_PATH, initializeConfig(), response.getWriter());
            return;
        }
    }

    /**
     * Builds the template context for account.vm from the stored customer and license values plus
     * this request's feedback. It must only be called after a remote user has been confirmed,
     * because it calls getUserKey on getRemoteUser() without a null check.
     */
    private Map<String, Object> initializeConfig() {
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("email", pluginSettings.getCustomerEmail());
        context.put("customerId", pluginSettings.getCustomerID());
        context.put("message", message);
        context.put("errorMessage", errorMessage);
        context.put("crowdBaseUrl", pluginSettings.getBaseUrl());
        context.put("licenseType", pluginSettings.getLicenseType());
        context.put("licenseExpireDate", pluginSettings.getLicenseExpireDate());
        context.put("licensedUser", pluginSettings.getLicencedUsers());
        context.put("daysLeftToExpire", pluginSettings.getDaysLeftToExpire());
        context.put("isNoOfUserExceed", pluginSettings.isNoOfUserExceed());
        context.put("isAdmin", userManager.isAdmin(userManager.getRemoteUser().getUserKey()));
        context.put("pagesAccessibleToUser",this.pluginHandler.getUserAccessiblePages());
        context.put("multiLingualSupportToggle", this.pluginSettings.getMultiLingualSupportToggle());
        context.put("contextPath", this.pluginConfiguration.getBaseUrl());
        return context;
    }

    /**
     * Rebuilds the full request address as the login return target. Example: a request URL ending
     * /x with query string a=1 yields .../x?a=1; with no query string, no "?" is added.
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
