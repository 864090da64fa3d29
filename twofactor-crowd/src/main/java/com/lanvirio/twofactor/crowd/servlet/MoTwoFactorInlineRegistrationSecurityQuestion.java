/*
 * Runs the inline-registration step where a logged-in user sets up security questions as a 2FA
 * method. doGet checks that the user may see the page, then renders the question form from a
 * shared question list, using a configured template if one is set and the bundled one if not.
 * doPost checks each fixed question and the custom question, and stores lowercased, hashed answers
 * in the user's settings. It then decides whether the method is the user's primary method or a
 * backup, updates session flags and hands off to the backup-method page or the next URL. If any
 * check fails, it re-renders the form with the errors.
 */
package com.lanvirio.twofactor.crowd.servlet;

import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.twofactor.crowd.MoTwoFactorCrowdPluginSettings;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginConstants;
import com.lanvirio.twofactor.crowd.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.common.dto.MoTwoFactorCommonUserSettings;
import com.lanvirio.twofactor.crowd.utility.MoTwoFactorUtility;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorInlineRegistrationSecurityQuestion extends HttpServlet {

    private static final Log LOGGER = LogFactory.getLog(MoTwoFactorInlineRegistrationSecurityQuestion.class);

    private final TemplateRenderer renderer;

    /**
     * Bundled template, used only when pluginSettings returns a blank custom security-question
     * template.
     */
    private static final String BACKUPMETHOD_VM_PATH = "/templates/com/lanvirio/twofactor/crowd/inlineregistration_securityquestion.vm";

    private MoTwoFactorCommonPluginSettings settings;

    private MoTwoFactorPluginConfiguration pluginConfiguration;

    private MoTwoFactorPluginHandler pluginHandler;

    private MoTwoFactorCrowdPluginSettings pluginSettings;

    public MoTwoFactorInlineRegistrationSecurityQuestion(TemplateRenderer renderer, MoTwoFactorCommonPluginSettings settings,
                                                         MoTwoFactorPluginConfiguration pluginConfiguration,
                                                         MoTwoFactorPluginHandler pluginHandler, MoTwoFactorCrowdPluginSettings pluginSettings) {
        this.renderer = renderer;
        this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginHandler = pluginHandler;
        this.pluginSettings = pluginSettings;
    }


    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        LOGGER.debug("MoTwoFactorInlineRegistrationSecurityQuestion doGet called");

        // A blank name means no one is logged in, and every branch then redirects to the base URL.
        String username = pluginConfiguration.getCurrentLoggedInUser();

        // Three gates must all pass: a logged-in user, the handler allowing the SecurityQuestion
        // page, and the utility accepting this inline-registration URL for the user.
        if (StringUtils.isNotBlank(username) && pluginHandler.isPageAllowed("SecurityQuestion", username) &&
        		MoTwoFactorUtility.isValidUrlForUser(username, settings, "InlineRegistration_SecurityQuestion")){

            // Number of fixed questions picked from the list: the total question count minus the
            // custom ones, which the custom_question and custom_answer fields supply.
            int securityQuestionCount = MoTwoFactorCommonPluginConstants.MO2FA_SECURITY_QUESTION_COUNT -
                    MoTwoFactorCommonPluginConstants.MO2FA_SECURITY_CUSTOM_QUESTION_COUNT;

            UserProfile userProfile = pluginConfiguration.getCrowdUser(username);

            // Shows the full name when set and falls back to the login name when it is blank.
            String displayName = userProfile.getFullName();
            if (StringUtils.isBlank(displayName)) {
            	displayName = username;
            }

            Map<String, Object> context = new HashMap<String, Object>();
            context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());
            context.put("username", displayName);
            // Seeds the shared question list with the default list when it is empty, so this
            // writes to plugin settings for all users, not just this request.
            if (settings.getSecurityQuestionsList().isEmpty()) {
                settings.setSecurityQuestionsList(MoTwoFactorUtility.getQuestionList());
            }
            context.put("questionList", settings.getSecurityQuestionsList());
            // An empty list is passed rather than leaving the key out, so the template gets the
            // same shape as the failure path in doPost.
            context.put("errorMessage", new ArrayList<String>());
            // Form labels, one per fixed question: a count of 3 would give "Question 1", "Question
            // 2", "Question 3".
            context.put("securityQuestionNumber", getSecurityQuestionNumber(securityQuestionCount));
            context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/console/logoff.action"));
            context.put("contextPath", pluginConfiguration.getBaseUrl());

            String template = pluginSettings.getConfigureSecurityQuestionTemplate();
            // A configured template is rendered as a string fragment and written out, and the
            // return skips the bundled template below.
            if(StringUtils.isNotBlank(template)){
                String result = renderer.renderFragment(template,context);
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().write(result);
                return;
            }

            response.setContentType("text/html;charset=utf-8");
            renderer.render(BACKUPMETHOD_VM_PATH, context, response.getWriter());

        } else {
            // Users who fail any gate are sent back to the base URL without a form.
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        LOGGER.debug("MoTwoFactorInlineRegistrationSecurityQuestion doPost called");

        String username = pluginConfiguration.getCurrentLoggedInUser();

        if (StringUtils.isNotBlank(username)) {

            // Applies the same page and URL gates as doGet, so a direct POST cannot bypass them.
            if (!pluginHandler.isPageAllowed("SecurityQuestion", username) ||
                    !MoTwoFactorUtility.isValidUrlForUser(username, settings, "InlineRegistration_SecurityQuestion")) {
                response.sendRedirect(pluginConfiguration.getBaseUrl());
                return;
            }

            int securityQuestionCount = MoTwoFactorCommonPluginConstants.MO2FA_SECURITY_QUESTION_COUNT -
                    MoTwoFactorCommonPluginConstants.MO2FA_SECURITY_CUSTOM_QUESTION_COUNT;

            List<String> errorMessage = new ArrayList<String>();

            // Case-insensitive keys, so "What is your pet?" and "what is your PET?" count as the
            // same question and trigger the uniqueness error.
            Map<String, String> securityQuestionAnswer = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

            // Each index i reads the question_i and answer_i fields. The first failing pair adds
            // one message and breaks, so at most one fixed-question error is reported.
            for (int i = 0; i < securityQuestionCount; i++) {

                // A missing field, as opposed to an empty one, is reported with its own message
                // before any trim is tried.
                if (request.getParameter("question_" + i) == null || request.getParameter("answer_" + i) == null) {
                    errorMessage.add("Please enter unique and valid question-answers");
                    break;
                }

                String key = request.getParameter("question_" + i).trim();
                String value = request.getParameter("answer_" + i).trim();

                // Rejects an empty question or answer after trimming, as well as the dropdown
                // placeholder text matched ignoring case.
                if (!StringUtils.isNotEmpty(key) || !StringUtils.isNotEmpty(value) ||
                        StringUtils.equalsIgnoreCase(key, "Select Security Question")) {
                    errorMessage.add("Please select valid question answer");
                    break;
                }

                if (BooleanUtils.toBoolean(securityQuestionAnswer.containsKey(key))) {
                    errorMessage.add("Security Question must be unique");
                    break;
                }

                try {
                    // The answer is lowercased before hashing, so "Rex" and "rex" give the same
                    // stored hash.
                    value = MoTwoFactorUtility.hashString(value.toLowerCase());
                } catch (NoSuchAlgorithmException e) {
                    LOGGER.error("Error " + e);
                }

                // Keeps the question text as entered, mapped to the hashed answer.
                securityQuestionAnswer.put(key, value);
            }


            // Runs even after a fixed-question error, so one response can carry both a
            // fixed-question and a custom-question message.
            String key = request.getParameter("custom_question").trim();
            String value = request.getParameter("custom_answer").trim();

            LOGGER.debug("hash Custom Question Value");

            if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value)) {
                // Checks the custom question against the fixed ones with the same case-insensitive
                // map.
                if (BooleanUtils.toBoolean(securityQuestionAnswer.containsKey(key))) {
                    errorMessage.add("Security Question must be unique");
                } else {
                    try {
                        value = MoTwoFactorUtility.hashString(value.toLowerCase());
                    } catch (NoSuchAlgorithmException e) {
                        LOGGER.error("Error " + e);
                    }
                    securityQuestionAnswer.put(key, value);
                }
            } else {
                errorMessage.add("Please enter valid Custom question answer");
            }

            // Only an error-free submission is stored: map, method and user-list membership are
            // all written together below.
            if (errorMessage.isEmpty()) {

                LOGGER.debug("2FA is Configured successfully");
                pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings),
                        "2FA Configuration Successful", "Security Question");

                HttpSession session = request.getSession();

                MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
                twoFactorUserClass.setSecurityQuestionAnswer(securityQuestionAnswer);
                // Records SecurityQuestion among the user's configured methods before the primary
                // or backup decision reads that list.
                twoFactorUserClass.setConfigured2FAMethodsByUser("SecurityQuestion");

                List<String> enabledBackupMethodList = settings.getBackupMethodForUserList();

                LOGGER.debug("CONSIDERING_BACKUP_METHOD : " + session.getAttribute("considering_backup_method"));

                List<String> enabledMethodList = settings.get2FAMethodForUserList();

                // Treated as primary setup when no backup flow is in progress and the user's
                // current method is blank or no longer among the enabled primary methods;
                // otherwise this call is completing a backup-method registration.
                if(session.getAttribute("considering_backup_method") == null &&
                        (!StringUtils.isNotBlank(twoFactorUserClass.getCurrent2FAMethod()) ||
                                !enabledMethodList.contains(twoFactorUserClass.getCurrent2FAMethod()))) {
                    if(enabledBackupMethodList.size() != 0) {
                        LOGGER.debug("Backup Method is enabled. Redirecting to Backup Method.");
                        twoFactorUserClass.setCurrent2FAMethod("SecurityQuestion");
                        // Saved here because the redirect below returns before the save further
                        // down.
                        settings.setUserSettings(username, twoFactorUserClass);
                        String url = pluginHandler.getInlineRegistrationBackupMethodUrl(request, twoFactorUserClass.getConfigured2FAMethodsByUser(), username);
                        // A blank backup URL falls through, so setup finishes as normal without a
                        // backup step.
                        if(StringUtils.isNotBlank(url)) {
                            response.sendRedirect(url);
                            return;
                        }
                    } else {
                        LOGGER.debug("Setting up security questions as primary method");
                        // With no backup methods enabled, security questions become the current
                        // method and are saved further down.
                        twoFactorUserClass.setCurrent2FAMethod("SecurityQuestion");
                    }
                } else {
                    LOGGER.debug("Configured Security questions as a Backup Method");
                    // Clears the marker so a later registration is not mistaken for a backup
                    // setup.
                    session.removeAttribute("considering_backup_method");
                }

                session = request.getSession();
                // Marks the session as passed 2FA and ends the in-progress flow marker.
                session.setAttribute("2fa_verification", true);
                session.removeAttribute("executing_2fa_flow");

                // Sets the flag when enabled primary plus backup methods outnumber the user's
                // configured ones: 2 primary + 1 backup − 2 configured = 1 > 0 sets it.
                if(settings.getShowRemaining2FAMethodsAfterInlineRegistration() &&
                        (settings.get2FAMethodForUserList().size() + settings.getBackupMethodForUserList().size()
                            - twoFactorUserClass.getConfigured2FAMethodsByUser().size() > 0)) {

                    session.setAttribute("2fa_show_remaining_methods", true);
                }

                // Stores the updated user settings and adds the user to the configured-users list
                // before leaving the page.
                settings.setUserSettings(username, twoFactorUserClass);
                settings.addTo2FAConfiguredUsersList(username);

                pluginHandler.redirectToValidUrl(request, response);

            } else {
                // Failure path: the attempt is logged to the audit log, then the form is rebuilt
                // with the same context as doGet plus the collected errors.
                LOGGER.error("Failed to configure Security Questions");

                pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings),
                        "2FA Configuration Failed", "Security Question");

                UserProfile userProfile = pluginConfiguration.getCrowdUser(username);

                String displayName = userProfile.getFullName();
                if (StringUtils.isBlank(displayName)) {
                	displayName = username;
                }

                Map<String, Object> context = new HashMap<String, Object>();
                context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());
                context.put("username", displayName);
                if (settings.getSecurityQuestionsList().isEmpty()) {
                    settings.setSecurityQuestionsList(MoTwoFactorUtility.getQuestionList());
                }
                context.put("questionList", settings.getSecurityQuestionsList());
                context.put("errorMessage", errorMessage);
                context.put("securityQuestionNumber", getSecurityQuestionNumber(securityQuestionCount));
                context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/console/logoff.action"));
                context.put("contextPath", pluginConfiguration.getBaseUrl());

                String template = pluginSettings.getConfigureSecurityQuestionTemplate();
                if(StringUtils.isNotBlank(template)){
                    String result = renderer.renderFragment(template,context);
                    response.setContentType("text/html;charset=utf-8");
                    response.getWriter().write(result);
                    return;
                }

                response.setContentType("text/html;charset=utf-8");
                renderer.render(BACKUPMETHOD_VM_PATH, context, response.getWriter());
            }

        } else {
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * Builds labels numbered from 1, so a count of zero or less gives an empty list.
     */
    private List<String> getSecurityQuestionNumber(int securityQuestionCount) {
        List<String> securityQuestionNumber = new ArrayList<>();
        for (int i = 1; i <= securityQuestionCount; i++) {
            securityQuestionNumber.add("Question " + i);
        }
        return securityQuestionNumber;
    }

    public MoTwoFactorCommonPluginSettings getSettings() { return settings; }

    public void setSettings(MoTwoFactorCommonPluginSettings settings) { this.settings = settings; }

    public TemplateRenderer getRenderer() { return renderer; }

    public MoTwoFactorPluginConfiguration getPluginConfiguration() { return pluginConfiguration; }

    public void setPluginConfiguration(MoTwoFactorPluginConfiguration pluginConfiguration) {
        this.pluginConfiguration = pluginConfiguration;
    }

    public MoTwoFactorPluginHandler getPluginHandler() { return pluginHandler; }

    public void setPluginHandler(MoTwoFactorPluginHandler pluginHandler) { this.pluginHandler = pluginHandler; }

    public MoTwoFactorCrowdPluginSettings getPluginSettings() { return pluginSettings; }

    public void setPluginSettings(MoTwoFactorCrowdPluginSettings pluginSettings) {
        this.pluginSettings = pluginSettings;
    }
}
