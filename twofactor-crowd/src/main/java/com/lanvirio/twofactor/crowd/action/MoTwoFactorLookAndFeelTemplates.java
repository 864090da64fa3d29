/*
 * Serves the admin page for editing the 2FA look-and-feel texts and security questions, and puts
 * the same gate in front of both GET and POST. Each handler first redirects to the login page
 * unless the remote user is an admin or has a non-empty page access for this page. It then turns
 * 2FA off and redirects when the customer is not registered, or when the license is unverified or
 * is an expired trial. A POST marked with settingsSubmitted reads every template field, merges up
 * to eleven security questions into the stored list, writes an audit entry for question changes
 * and hands everything to the plugin handler to save. Both handlers end by rendering one Velocity
 * template with the context built by initializeConfig, and the message and errorMessage fields are
 * reset in each request before that context is built.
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
import com.lanvirio.twofactor.crowd.utility.MoTwoFactorUtility;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 *
 * This class is a servlet that will handle all the requests and responses related to the look and feel of 2FA plugin.
 * The jobs of this servlet is to load and update the branding templates and manage the security questions and
 * inline 2FA registration templates.
 *
 * */
public class MoTwoFactorLookAndFeelTemplates extends HttpServlet {
    private static final Log LOGGER = LogFactory.getLog(MoTwoFactorLookAndFeelTemplates.class);

    // Path to the Velocity template used for the admin configuration view
    private static final String VM_PATH = "/templates/com/lanvirio/twofactor/crowd/lookandfeeltemplates.vm";
    private TemplateRenderer renderer;                                  // Renders the Velocity templates
    private MoTwoFactorCommonPluginSettings settings;                   // General plugin config settings
    private MoTwoFactorPluginHandler pluginHandler;                     // Central handler
    private MoTwoFactorPluginConfiguration pluginConfiguration;         // Holds plugin-level config
    private MoTwoFactorCrowdPluginSettings pluginSettings;              // Settings specific to Crowd plugin
    private MoTwoFactorCrowdPluginSettings crowdPluginSettings;         // Additional Crowd settings
    private UserManager userManager;                                    // Access/manage users
    private LoginUriProvider loginUriProvider;                          // Used to generate login URL redirects
    /**
     * doGet and doPost reset this field and errorMessage before initializeConfig copies them into
     * the template context, because one servlet instance holds these fields across requests.
     */
    public String message = "";                                         // Feedback message to display on UI
    public ArrayList errorMessage;                                      // Error messages for UI rendering


    /**
     * Takes every collaborator by constructor injection. pluginSettings and crowdPluginSettings
     * share a type but are used for different jobs: pluginSettings supplies the template texts in
     * initializeConfig, while crowdPluginSettings answers the registration and license checks and
     * supplies the license values shown on the page.
     */
    public MoTwoFactorLookAndFeelTemplates(UserManager userManager, TemplateRenderer renderer,
                                           MoTwoFactorCommonPluginSettings settings, LoginUriProvider loginUriProvider,
                                           MoTwoFactorPluginHandler pluginHandler, MoTwoFactorPluginConfiguration pluginConfiguration,
                                           MoTwoFactorCrowdPluginSettings pluginSettings, MoTwoFactorCrowdPluginSettings crowdPluginSettings) {
        this.userManager = userManager;
        this.renderer = renderer;
        this.settings = settings;
        this.loginUriProvider = loginUriProvider;
        this.pluginHandler = pluginHandler;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginSettings = pluginSettings;
        this.crowdPluginSettings = crowdPluginSettings;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorLookAndFeelTemplates Servlet doGet() called.");
        // Fetch the current user (logged-in user session)
        UserProfile user = userManager.getRemoteUser();
        // Get page access type for user (e.g., permissions or role-based access)
        String pageAccessType = pluginHandler.getPageAccessForCurrentUser("LookAndFeel");
        // Any admin gets through, and a non-admin gets through only when the page access lookup
        // for LookAndFeel is not the empty string. A missing remote user is redirected before
        // isAdmin is ever called, so getUserKey is not reached on null.
        if (user == null || (!userManager.isAdmin(user.getUserKey()) && "".equals(pageAccessType))) {
            // Redirect unauthorized users to login page
            response.sendRedirect(loginUriProvider.getLoginUriForRole(getUri(request), UserRole.ADMIN).toASCIIString());
            // The return stops the handler so nothing is written to the response after the
            // redirect.
            return;
        }
        // Redirect to login if customer is not registered
        if (!crowdPluginSettings.isCustomerRegistered()) {
            LOGGER.debug("Customer is not registered");
            settings.setEnableTwoFactor(Boolean.FALSE); // Disable 2FA
            // The target path is appended to the configured base URL rather than to the host of
            // the incoming request.
            response.sendRedirect(pluginConfiguration.getBaseUrl() + "/plugins/servlet/twofactor/dologin");
            return;
        }
        // Redirect to verification page if license not verified or expired trial
        if (!crowdPluginSettings.getLicenseVerified() || (crowdPluginSettings.getLicenseVerified() && crowdPluginSettings.isTrialLicense()
                && crowdPluginSettings.isLicenseExpired())) {
            // Reached when the license is not verified, or when it is a verified trial that has
            // expired. For example, verified=true, trial=true, expired=false passes, and
            // verified=true, trial=false, expired=true also passes, because only expired trials
            // are stopped here.
            settings.setEnableTwoFactor(Boolean.FALSE);
            response.sendRedirect(pluginConfiguration.getBaseUrl() + "/plugins/servlet/twofactor/doverify");
            return;
        }
        // reset messages and render the Velocity template
        message = "";
        // A fresh list on every GET keeps messages from an earlier request on this shared instance
        // off the page.
        errorMessage = new ArrayList<String>();
        // The charset has to be set before getWriter is called, or the writer would not encode in
        // UTF-8.
        response.setContentType("text/html;charset=utf-8");
        // Renders straight into the response writer using the context from initializeConfig, which
        // may also seed default security questions.
        renderer.render(VM_PATH, initializeConfig(), response.getWriter());
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorLookAndFeelTemplates Servlet doPost() called.");
        // Fetch the current user (logged-in user session)
        UserProfile user = userManager.getRemoteUser();
        // Unlike doGet, the reset happens before the access checks, so the fields are cleared even
        // for requests that end in a redirect.
        message = "";
        errorMessage = new ArrayList<String>();
        // Get page access type for user (e.g., permissions or role-based access)
        String pageAccessType = pluginHandler.getPageAccessForCurrentUser("LookAndFeel");
        // These are the same access, registration and license gates as doGet, in the same order,
        // and each one returns before any form field is read.
        if (user == null || (!userManager.isAdmin(user.getUserKey()) && "".equals(pageAccessType))) {
            // Redirect unauthorized users to login page
            response.sendRedirect(loginUriProvider.getLoginUriForRole(getUri(request), UserRole.ADMIN).toASCIIString());
            return;
        }
        // Redirect to login if customer is not registered
        if (!crowdPluginSettings.isCustomerRegistered()) {
            LOGGER.debug("Customer is not registered");
            settings.setEnableTwoFactor(Boolean.FALSE);
            response.sendRedirect(pluginConfiguration.getBaseUrl() + "/plugins/servlet/twofactor/dologin");
            return;
        }
        // Redirect to verification page if license not verified or expired trial
        if (!crowdPluginSettings.getLicenseVerified() || (crowdPluginSettings.getLicenseVerified() && crowdPluginSettings.isTrialLicense()
                && crowdPluginSettings.isLicenseExpired())) {
            settings.setEnableTwoFactor(Boolean.FALSE);
            response.sendRedirect(pluginConfiguration.getBaseUrl() + "/plugins/servlet/twofactor/doverify");
            return;
        }
        // BooleanUtils.toBoolean on a String is true only for words such as "true", "on" or "yes"
        // in any case, so a form without such a value just renders the page and saves nothing.
        Boolean settingsSubmitted = BooleanUtils.toBoolean(MoTwoFactorUtility.sanitizeText(request.getParameter("settingsSubmitted")));
        List<String> securityQuestionsList = new ArrayList<>();
        if (BooleanUtils.toBoolean(settingsSubmitted)) {
            // Fetch all HTML template parameters from form submission
            String welcomeMessageTemplate = (String) StringUtils.defaultIfBlank(request.getParameter("welcomeMessageTemplate"), "");
            String configureGoogleAuthenticatorTemplate = (String) StringUtils.defaultIfBlank(request.getParameter("configureGoogleAuthenticatorTemplate"), "");
            String validateGoogleAuthenticatorTemplate = (String) StringUtils.defaultIfBlank(request.getParameter("validateGoogleAuthenticatorTemplate"), "");
            String configureSecurityQuestionTemplate = (String) StringUtils.defaultIfBlank(request.getParameter("configureSecurityQuestionTemplate"), "");
            String validateSecurityQuestionTemplate = (String) StringUtils.defaultIfBlank(request.getParameter("validateSecurityQuestionTemplate"), "");
            String configureOtpOverEmailTemplate = (String) StringUtils.defaultIfBlank(request.getParameter("configureOtpOverEmailTemplate"), "");
            String validateOtpOverEmailTemplate = (String) StringUtils.defaultIfBlank(request.getParameter("validateOtpOverEmailTemplate"), "");
            String configureOtpOverSmsTemplate = (String) StringUtils.defaultIfBlank(request.getParameter("configureOtpOverSmsTemplate"), "");
            String validateOtpOverSmsTemplate = (String) StringUtils.defaultIfBlank(request.getParameter("validateOtpOverSmsTemplate"), "");
            String configureBackupCodeTemplate = (String) StringUtils.defaultIfBlank(request.getParameter("configureBackupCodeTemplate"), "");
            String validateBackupCodeTemplate = (String) StringUtils.defaultIfBlank(request.getParameter("validateBackupCodeTemplate"), "");
            String lockedUsersTemplate = (String) StringUtils.defaultIfBlank(request.getParameter("lockedUsersTemplate"), "");
            String blocklistIpTemplate = (String) StringUtils.defaultIfBlank(request.getParameter("blocklistIpTemplate"), "");
            // The form field names keep the U2F prefix for the hardware token templates while the
            // local variables drop it; initializeConfig puts the values back under the U2F names.
            String configureHardwareTokenTemplate = (String) StringUtils.defaultIfBlank(request.getParameter("configureU2FHardwareTokenTemplate"), "");
            String validateHardwareTokenTemplate = (String) StringUtils.defaultIfBlank(request.getParameter("validateU2FHardwareTokenTemplate"), "");
            String configureDuoPushNotificationTemplate = (String) StringUtils.defaultIfBlank(request.getParameter("configureDuoPushNotificationTemplate"), "");
            String validateDuoPushNotificationTemplate = (String) StringUtils.defaultIfBlank(request.getParameter("validateDuoPushNotificationTemplate"), "");
            String configureWebAuthenticationTemplate = (String) StringUtils.defaultIfBlank(request.getParameter("configureWebAuthenticationTemplate"), "");
            String validateWebAuthenticationTemplate = (String) StringUtils.defaultIfBlank(request.getParameter("validateWebAuthenticationTemplate"), "");
            String inlineRegistration_2faMethodListTemplate = (String) StringUtils.defaultIfBlank(request.getParameter("inlineRegistration_2faMethodListTemplate"), "");
            String inlineRegistration_backupMethodListTemplate = (String) StringUtils.defaultIfBlank(request.getParameter("inlineRegistration_backupMethodListTemplate"), "");
            String inlineRegistration_remaining2faMethodsListTemplate = (String) StringUtils.defaultIfBlank(request.getParameter("inlineRegistration_remaining2faMethodsListTemplate"), "");
            String validate_2faMethodListTemplate = (String) StringUtils.defaultIfBlank(request.getParameter("validate_2faMethodListTemplate"), "");
            // Questions are fetched only when the form was submitted; the loop below edits this
            // list by index, and the same list is then passed to the save call.
            securityQuestionsList = settings.getSecurityQuestionsList(); // Get current questions
            // Set to 1 when at least one question is replaced, so the audit entry below is written
            // once per submission rather than once per question.
            Integer flagForSecurityQuestionAuditLog = 0; // Used to track audit log requirement

            // Update only non-empty input questions not already in the list
            for (int i = 0; i <= 10; i++) {
                try {
                    // The loop runs i from 0 to 10, so the fields question_0 through question_10,
                    // eleven in all, are checked, and absent fields are skipped.
                    if (request.getParameter("question_" + i) != null) {
                        // The raw value is trimmed before it is sanitized, and trimmed again when
                        // it is stored.
                        String question = MoTwoFactorUtility.sanitizeText(request.getParameter("question_" + i).trim());
                        if (StringUtils.isNotBlank(question)) {
                            LOGGER.debug("question_" + i + " value :" + question);
                            // The contains check runs against the list as it stands at that step,
                            // so order matters. Example: with stored ["A","B"], question_0="B"
                            // changes nothing because "B" is still at index 1, and question_1="C"
                            // then gives ["A","C"].
                            if (!securityQuestionsList.contains(question)) {
                                // set replaces the entry at slot i and never grows the list. An
                                // index past the end throws, for example question_5 against a
                                // two-entry list, and the catch below logs it and moves on to the
                                // next field.
                                securityQuestionsList.set(i, question.trim());
                                flagForSecurityQuestionAuditLog = 1;
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failure on one field is only logged, so the remaining questions are still
                    // processed and the save call still runs.
                    LOGGER.error("error while saving security questions in look and feel Tab");
                }
            }

            // The audit entry only records that questions were updated. It is written before the
            // template save call, so it exists even if that call later fails.
            if (flagForSecurityQuestionAuditLog == 1) {
                pluginHandler.storeAdminsAuditLogs("-", "Updated Security Questions", "", request);
            }

            // Save all updated template values to plugin settings
            pluginHandler.save2FATemplateSettings(welcomeMessageTemplate,
                    configureGoogleAuthenticatorTemplate, validateGoogleAuthenticatorTemplate,
                    configureSecurityQuestionTemplate, validateSecurityQuestionTemplate,
                    configureOtpOverEmailTemplate, validateOtpOverEmailTemplate,
                    configureOtpOverSmsTemplate, validateOtpOverSmsTemplate,
                    configureDuoPushNotificationTemplate, validateDuoPushNotificationTemplate,
                    configureHardwareTokenTemplate, validateHardwareTokenTemplate,
                    configureWebAuthenticationTemplate, validateWebAuthenticationTemplate,
                    configureBackupCodeTemplate, validateBackupCodeTemplate,
                    lockedUsersTemplate, blocklistIpTemplate,
                    inlineRegistration_2faMethodListTemplate, inlineRegistration_backupMethodListTemplate,
                    inlineRegistration_remaining2faMethodsListTemplate, validate_2faMethodListTemplate, securityQuestionsList, request);
            // Logged only when save2FATemplateSettings returns normally; the security question
            // list goes in the same call as all the templates.
            LOGGER.info("Successfully save configuration");
        }
        // Render the updated Velocity page
        response.setContentType("text/html;charset=utf-8");
        // Runs whether or not settings were submitted, and initializeConfig reads values back from
        // the settings objects rather than from the request.
        renderer.render(VM_PATH, initializeConfig(), response.getWriter());
    }

    // function returns the uri of the current request.
    private URI getUri(HttpServletRequest request) {
        // getRequestURL returns a new buffer holding scheme, host, port and path but no query
        // string, so appending to it leaves the request untouched.
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null) {
            // Adding the query string keeps any parameters in the URI that the login page sends
            // the user back to.
            builder.append("?").append(request.getQueryString());
        }
        // URI.create throws IllegalArgumentException if the combined text is not a valid URI.
        return URI.create(builder.toString());
    }

    // This funtion is used to initialize all the necessary parameters for the admin console UI.
    private Map<String, Object> initializeConfig() {

        // Each entry becomes a variable available to the Velocity template, and values are read
        // fresh from the settings objects on every call.
        Map<String, Object> context = new HashMap<String, Object>();
        // message and errorMessage come from the instance fields, so callers have to reset them
        // first, as both handlers do.
        context.put("message", message);
        context.put("errorMessage", errorMessage);
        // contextPath carries the configured base URL, not the servlet context path.
        context.put("contextPath", pluginConfiguration.getBaseUrl());

        // for look and feel
        context.put("welcomeMessageTemplate", pluginSettings.getWelcomeMessageTemplate());
        context.put("configureGoogleAuthenticatorTemplate", pluginSettings.getConfigureGoogleAuthenticatorTemplate());
        context.put("validateGoogleAuthenticatorTemplate", pluginSettings.getValidateGoogleAuthenticatorTemplate());
        context.put("configureSecurityQuestionTemplate", pluginSettings.getConfigureSecurityQuestionTemplate());
        context.put("validateSecurityQuestionTemplate", pluginSettings.getValidateSecurityQuestionTemplate());
        context.put("configureOtpOverEmailTemplate", pluginSettings.getConfigureOtpOverEmailTemplate());
        context.put("validateOtpOverEmailTemplate", pluginSettings.getValidateOtpOverEmailTemplate());
        // SMS templates are put here under keys spelled with SMS in capitals and again further
        // down under Sms keys, so the template can read them under either spelling.
        context.put("configureOtpOverSMSTemplate", pluginSettings.getConfigureOtpOverSmsTemplate());
        context.put("validateOtpOverSMSTemplate", pluginSettings.getValidateOtpOverSmsTemplate());
        context.put("configureBackupCodeTemplate", pluginSettings.getConfigureBackupCodeTemplate());
        context.put("validateBackupCodeTemplate", pluginSettings.getValidateBackupCodeTemplate());
        context.put("lockedUsersTemplate", pluginSettings.getLockedUserTemplate());
        context.put("blocklistIpTemplate", pluginSettings.getBlocklistIpTemplate());
        context.put("configureU2FHardwareTokenTemplate", pluginSettings.getConfigureU2FHardwareTokenTemplate());
        context.put("validateU2FHardwareTokenTemplate", pluginSettings.getValidateWebAuthnHardwareTokenTemplate());
        context.put("configureDuoPushNotificationTemplate", pluginSettings.getConfigureDuoPushNotificationTemplate());
        context.put("validateDuoPushNotificationTemplate", pluginSettings.getValidateDuoPushNotificationTemplate());
        context.put("configureWebAuthenticationTemplate", pluginSettings.getConfigureWebAuthnAs2faMethodTemplate());
        context.put("validateWebAuthenticationTemplate", pluginSettings.getValidateWebAuthnAs2faMethodTemplate());
        context.put("inlineRegistration_2faMethodListTemplate", pluginSettings.getInlineRegistration_2faMethodListTemplate());
        context.put("inlineRegistration_backupMethodListTemplate", pluginSettings.getInlineRegistration_backupMethodListTemplate());
        context.put("inlineRegistration_remaining2faMethodsListTemplate", pluginSettings.getInlineRegistration_remaining2faMethodsListTemplate());
        context.put("validate_2faMethodListTemplate", pluginSettings.getValidate_2faMethodListTemplate());
        // These repeat the values under the capitalised SMS keys above, using the same spelling as
        // the form field names read in doPost.
        context.put("configureOtpOverSmsTemplate",pluginSettings.getConfigureOtpOverSmsTemplate());
        context.put("validateOtpOverSmsTemplate",pluginSettings.getValidateOtpOverSmsTemplate());

        // for security questions list pre-set by admin
        List<String> securityQuestionsList  = new ArrayList<>();
        // The empty list created just above is replaced straight away by the stored list.
        securityQuestionsList = settings.getSecurityQuestionsList();
        LOGGER.debug("securityQuestionsList :"+settings.getSecurityQuestionsList());
        // When nothing is stored, the default questions from MoTwoFactorUtility are saved into the
        // settings, so even rendering the page on a GET can write settings.
        if(securityQuestionsList.isEmpty()){
            LOGGER.debug("hi");
            securityQuestionsList = MoTwoFactorUtility.getQuestionList();
            settings.setSecurityQuestionsList(securityQuestionsList);
            LOGGER.debug("securityQuestionsList :"+settings.getSecurityQuestionsList());
        }
        // Reads the list back from the settings after any seeding rather than using the local
        // variable.
        context.put("securityQuestionsList",settings.getSecurityQuestionsList());

        context.put("multiLingualSupportToggle",settings.getMultiLingualSupportToggle());
        // Per-user access data is worked out again here; pageAccessType repeats the lookup that
        // the handlers made for the gate.
        context.put("pageAccessType", pluginHandler.getPageAccessForCurrentUser("LookAndFeel"));
        context.put("isAdmin", pluginHandler.isSystemAdmin());
        context.put("pagesAccessibleToUser", pluginHandler.getUserAccessiblePages());
        // License values for the page come from crowdPluginSettings, the same object the handlers
        // checked before rendering.
        context.put("licenseType", crowdPluginSettings.getLicenseType());
        context.put("licenseExpireDate", crowdPluginSettings.getLicenseExpireDate());
        context.put("isNoOfUserExceed", crowdPluginSettings.isNoOfUserExceed());
        context.put("daysLeftToExpire", crowdPluginSettings.getDaysLeftToExpire());
        context.put("isLicenseExpired", crowdPluginSettings.isLicenseExpired());
        return context;
    }

    /**
     * The getters and setters expose the injected collaborators. Because one servlet instance
     * serves all requests, a setter changes the dependency for every later request.
     */
    public UserManager getUserManager() {
        return userManager;
    }

    public void setUserManager(UserManager userManager) {
        this.userManager = userManager;
    }

    public TemplateRenderer getRenderer() {
        return renderer;
    }

    public void setRenderer(TemplateRenderer renderer) {
        this.renderer = renderer;
    }

    public MoTwoFactorCommonPluginSettings getSettings() {
        return settings;
    }

    /**
     * Replacing settings also changes where the security questions are read from and seeded into,
     * and where the 2FA switch is turned off.
     */
    public void setSettings(MoTwoFactorCommonPluginSettings settings) {
        this.settings = settings;
    }

    public LoginUriProvider getLoginUriProvider() {
        return loginUriProvider;
    }

    public void setLoginUriProvider(LoginUriProvider loginUriProvider) {
        this.loginUriProvider = loginUriProvider;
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

    /**
     * pluginSettings feeds only the template texts in initializeConfig, so changing it has no
     * effect on the license gates, which use crowdPluginSettings.
     */
    public void setPluginSettings(MoTwoFactorCrowdPluginSettings pluginSettings) {
        this.pluginSettings = pluginSettings;
    }

    public MoTwoFactorCrowdPluginSettings getCrowdPluginSettings() {
        return crowdPluginSettings;
    }

    /**
     * crowdPluginSettings drives the registration and license redirects in both handlers and the
     * license values in the page context.
     */
    public void setCrowdPluginSettings(MoTwoFactorCrowdPluginSettings crowdPluginSettings) {
        this.crowdPluginSettings = crowdPluginSettings;
    }
}
