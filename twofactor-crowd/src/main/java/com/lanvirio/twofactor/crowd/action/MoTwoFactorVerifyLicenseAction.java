/*
 * Serves the two-factor plugin's license verification page. GET admits only logged-in admins, and
 * when no customer is registered it turns two-factor off and redirects to dologin; otherwise it
 * shows the form. POST repeats the admin check and goes straight to configure if a verified,
 * non-trial, unexpired license already exists. Otherwise POST reads the form: backToRegister
 * removes the customer account and returns to dologin. submitted checks the key through the plugin
 * handler, then either schedules the license update service and redirects to configure, or
 * re-renders the form with an error. Every rendered page takes its model from initializeConfig.
 */
package com.lanvirio.twofactor.crowd.action;

import com.atlassian.crowd.util.I18nHelper;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.user.UserRole;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.twofactor.crowd.MoTwoFactorCrowdPluginSettings;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.crowd.common.MoTwoFactorCommonPluginSettings;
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
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Servlet to render Verify License page in the 2fa plugin
 */
public class MoTwoFactorVerifyLicenseAction extends HttpServlet {

    private static final Log LOGGER = LogFactory.getLog(MoTwoFactorVerifyLicenseAction.class);
    /**
     * Template path shared by every render in this servlet.
     */
    private static final String VERIFYLICENSE_VM_PATH = "/templates/com/lanvirio/twofactor/crowd/verifylicense.vm";
    private I18nHelper i18nHelper;
    private UserManager userManager;
    private LoginUriProvider loginUriProvider;
    TemplateRenderer renderer;
    private MoTwoFactorCrowdPluginSettings pluginSettings;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginHandler pluginHandler;
    private UpdateLicenseService updateLicenseService;
    /**
     * Status text and error list read by initializeConfig. They are instance fields shared by all
     * requests on this servlet, and both handlers reset them on entry, so errors from an earlier
     * request are not shown.
     */
    public String message = "";
    public ArrayList errorMessage;

    /**
     * All collaborators arrive through the constructor and are kept unchanged.
     */
    public MoTwoFactorVerifyLicenseAction(final UserManager userManager, final LoginUriProvider loginUriProvider,
                                          final MoTwoFactorCommonPluginSettings settings,
                                          final I18nHelper i18nHelper,
                                          final MoTwoFactorPluginHandler pluginHandler,
                                          final MoTwoFactorCrowdPluginSettings pluginSettings,
                                          final UpdateLicenseService updateLicenseService,
                                          final TemplateRenderer renderer,
                                          final MoTwoFactorPluginConfiguration pluginConfiguration) {
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.settings = settings;
        this.i18nHelper = i18nHelper;
        this.pluginSettings = pluginSettings;
        this.pluginHandler = pluginHandler;
        this.updateLicenseService = updateLicenseService;
        this.renderer = renderer;
        this.pluginConfiguration = pluginConfiguration;
    }

    /**
     * Loads the Verify License Page
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorCustomerLoginAction Servlet doGet() called.");
        LOGGER.info("Register Action validate");
        UserProfile user = userManager.getRemoteUser();

        message = "";
        errorMessage = new ArrayList();

        //If not System Administrator redirect to login page were user can log in using their crowd account
        if (user == null || !userManager.isAdmin(user.getUserKey())) {
            // The login URI here carries no role, whereas doPost requests one for the ADMIN role.
            response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
            return;
        }
        //If user not customer redirect to login page
        if (!pluginSettings.isCustomerRegistered()) {
            LOGGER.debug("Customer is not registered");
            // Two-factor is switched off before the redirect, so opening this page without a
            // registered customer changes the setting.
            settings.setEnableTwoFactor(Boolean.FALSE);
            response.sendRedirect(pluginConfiguration.getBaseUrl() + "/plugins/servlet/twofactor/dologin");
            return;
        }
        // GET does not look at the license state, so the form is shown whatever the current
        // license status is.
        response.setContentType("text/html;charset=utf-8");
        renderer.render(VERIFYLICENSE_VM_PATH, initializeConfig(), response.getWriter());
    }

    /**
     * Post Request from the Verify License Page
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String key, submitted, backToRegister;
        LOGGER.info("verify license action execute called.");
        UserProfile user = userManager.getRemoteUser();

        message = "";
        errorMessage = new ArrayList();

        //If not System Administrator redirect to login page were user can log in using their crowd account
        if (user == null || !userManager.isAdmin(user.getUserKey())) {
            response.sendRedirect(loginUriProvider.getLoginUriForRole(getUri(request), UserRole.ADMIN).toASCIIString());
            return;
        }
        pluginSettings.getLicenseType();

        // A registered customer reaches the form unless the license is verified, not a trial and
        // not expired. For example, a verified trial that has not expired still reaches the form,
        // because !isTrialLicense() is false.
        if(pluginSettings.isCustomerRegistered()){
            if(pluginSettings.getLicenseVerified() && !pluginSettings.isTrialLicense() && !pluginSettings.isLicenseExpired()){
                LOGGER.debug("customer is registered with valid license, redirecting to the configuration page");
                response.sendRedirect(pluginConfiguration.getBaseUrl()+"/plugins/servlet/twofactor/configure");
                return;
            }
        }else {
            LOGGER.debug("customer is not registered.");
            // This path redirects without touching the two-factor setting.
            response.sendRedirect(pluginConfiguration.getBaseUrl() + "/plugins/servlet/twofactor/dologin");
            return;
        }

        //Getting values from the vm file
        submitted = MoTwoFactorUtility.sanitizeText(request.getParameter("submitted"));
        // All three form values pass through sanitizeText; the key is trimmed later, just before
        // verification.
        backToRegister = MoTwoFactorUtility.sanitizeText(request.getParameter("backToRegister"));
        key = MoTwoFactorUtility.sanitizeText(request.getParameter("key"));
        // BooleanUtils.toBoolean treats values such as true, yes, on, y and t (in any case) as
        // true, and null as false. backToRegister is checked before submitted, so a request
        // carrying both removes the customer account and never verifies the key.
        if (BooleanUtils.toBoolean(backToRegister)) {
            LOGGER.debug("back to login page");
            pluginSettings.removeCustomerAccount();
            response.sendRedirect(pluginConfiguration.getBaseUrl() + "/plugins/servlet/twofactor/dologin");
            return;
        }
        if (BooleanUtils.toBoolean(submitted)) {
            LOGGER.debug("verify license action submitted");
            //Error if field is blank
            if (StringUtils.isBlank(key)) {
                // StringUtils.isBlank catches null, empty and whitespace-only keys, so these never
                // reach verifyLicense; the form is re-rendered with the empty-key message.
                errorMessage.add(i18nHelper.getText("2fa.error.verify.license.empty"));
                response.setContentType("text/html;charset=utf-8");
                renderer.render(VERIFYLICENSE_VM_PATH, initializeConfig(), response.getWriter());
                return;
            }
            //Verifying if valid key is entered
            LOGGER.debug("verifying license key");
            // The handler receives the settings object along with the trimmed key, so "  ABC  " is
            // checked as "ABC".
            Boolean valid = pluginHandler.verifyLicense(pluginSettings, key.trim());
            LOGGER.debug("valid = " + valid);
            if (valid) {
                // Scheduling happens only after a successful check, and before the redirect to
                // configure.
                updateLicenseService.schedule();
                response.sendRedirect(pluginConfiguration.getBaseUrl() + "/plugins/servlet/twofactor/configure");
                return;
            } else {
                // An invalid key re-renders the form with the invalid-key message added to
                // errorMessage.
                errorMessage.add(i18nHelper.getText("2fa.error.verify.license.invalid"));
                response.setContentType("text/html;charset=utf-8");
                renderer.render(VERIFYLICENSE_VM_PATH, initializeConfig(), response.getWriter());
                return;
            }
        }
        // Reached when neither flag reads as true, for example a POST with no parameters; the form
        // is shown again with an empty error list.
        response.setContentType("text/html;charset=utf-8");
        renderer.render(VERIFYLICENSE_VM_PATH, initializeConfig(), response.getWriter());

    }

    /**
     * Builds a fresh model on each call from the instance fields, the customer email, the license
     * values, and the current user's admin status and accessible pages; crowdBaseUrl and
     * contextPath both take pluginSettings.getBaseUrl().
     */
    private Map<String, Object> initializeConfig() {
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("message", message);
        context.put("errorMessage", errorMessage);
        context.put("email", pluginSettings.getCustomerEmail());
        context.put("crowdBaseUrl", pluginSettings.getBaseUrl());
        context.put("contextPath", pluginSettings.getBaseUrl());
        context.put("licenseType", pluginSettings.getLicenseType());
        context.put("licenseExpireDate", pluginSettings.getLicenseExpireDate());
        context.put("isLicenseVerified", pluginSettings.getLicenseVerified());
        context.put("isNoOfUserExceed", pluginSettings.isNoOfUserExceed());
        // Dereferences getRemoteUser again; every caller reaches this only after it has rejected a
        // null user.
        context.put("isAdmin", userManager.isAdmin(userManager.getRemoteUser().getUserKey()));
        context.put("pagesAccessibleToUser", pluginHandler.getUserAccessiblePages());

        return context;
    }

    /**
     * Rebuilds the full requested URL, adding "?" and the raw query string when present, to serve
     * as the return target passed to the login URI provider.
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
