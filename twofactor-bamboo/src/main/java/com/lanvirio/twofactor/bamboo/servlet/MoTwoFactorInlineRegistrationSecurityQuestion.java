/*
 * Serves the inline-registration page where a logged-in user sets up security questions as a
 * second factor. doGet renders the form, using an admin-supplied template fragment when one is set
 * and the bundled Velocity file otherwise. doPost validates the submitted predefined
 * question/answer pairs plus one custom pair, hashes each lower-cased answer and stores the
 * resulting map in the user's settings. On success it writes an audit entry, uses session
 * attributes and the user's current method to decide between primary and backup setup, and hands
 * off to the handler's redirect; on failure it audits and re-renders the same form with its error
 * messages. Both handlers send callers who are not logged in, or who fail the URL check, to the
 * base URL.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.atlassian.bamboo.security.xsrf.XsrfTokenUtils;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.twofactor.bamboo.MoTwoFactorBambooPluginSettings;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.bamboo.utility.MoTwoFactorUtility;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginConstants;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.common.dto.MoTwoFactorCommonUserSettings;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorInlineRegistrationSecurityQuestion extends HttpServlet {

    private static Log LOGGER = LogFactory.getLog(MoTwoFactorInlineRegistrationSecurityQuestion.class);

    /**
     * Bundled Velocity form, rendered only when pluginSettings holds no custom template.
     */
    private static final String BACKUPMETHOD_VM_PATH = "/templates/com/lanvirio/twofactor/bamboo/inlineregistration_securityquestion.vm";

    private final TemplateRenderer renderer;
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorBambooPluginSettings pluginSettings;


    /**
     * Collaborators are injected here; the setters below can replace every one except the
     * renderer, which is final.
     */
    public MoTwoFactorInlineRegistrationSecurityQuestion(TemplateRenderer renderer,MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginConfiguration pluginConfiguration
            , MoTwoFactorPluginHandler pluginHandler, MoTwoFactorBambooPluginSettings pluginSettings) {
        this.renderer  = renderer;
        this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginHandler = pluginHandler;
        this.pluginSettings = pluginSettings;
    }




    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorInlineRegistrationSecurityQuestion doGet called");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        // The form is shown only for a non-blank user for whom the URL check passes; everyone else
        // falls to the redirect at the end.
        if (StringUtils.isNotBlank(username) && MoTwoFactorUtility.isValidUrlForUser(username, settings, "InlineRegistration_SecurityQuestion")) {
            // Number of predefined-question slots on the form: total questions minus custom ones.
            // For example, totals of 3 and 1 give 2 dropdowns, with the custom question handled by
            // separate fields.
            int securityQuestionCount = MoTwoFactorCommonPluginConstants.MO2FA_SECURITY_QUESTION_COUNT - MoTwoFactorCommonPluginConstants.MO2FA_SECURITY_CUSTOM_QUESTION_COUNT;
            UserProfile userProfile = pluginConfiguration.getBambooUser(username);
            String displayName = userProfile.getFullName();

            // A blank full name falls back to the login name, so the page always has something to
            // greet.
            if (StringUtils.isBlank(displayName)) {
                displayName = username;
            }
            Map<String, Object> context = new HashMap<String, Object>();

            // An admin-configured question list takes precedence; only an empty one falls back to
            // the utility's default list.
            if (settings.getSecurityQuestionsList().size() == 0) {
                context.put("questionList", MoTwoFactorUtility.getQuestionList());
            } else {
                context.put("questionList", settings.getSecurityQuestionsList());
            }

            context.put("username", displayName);
            // The XSRF token goes into the context so the rendered form can send it back with the
            // post.
            context.put("xsrfToken", XsrfTokenUtils.getXsrfToken(request));
            // An empty list rather than none, so the template always receives an error collection.
            context.put("errorMessage", new ArrayList<>());
            // Labels "Question 1" to "Question n", one for each predefined slot.
            context.put("securityQuestionNumber", getSecurityQuestionNumber(securityQuestionCount));
            context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/userLogout.action"));
            context.put("contextpath", pluginConfiguration.getBaseUrl());
            context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());

            String template = pluginSettings.getConfigureSecurityQuestionTemplate();

            // A non-blank custom template is rendered to a string and written out. The content
            // type is set before getWriter in both branches so the writer encodes UTF-8.
            if(StringUtils.isNotBlank(template)) {
                String result = renderer.renderFragment(template, context);
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().write(result);
            } else {
                response.setContentType("text/html;charset=utf-8");
                renderer.render(BACKUPMETHOD_VM_PATH, context, response.getWriter());
            }
        } else {
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorInlineRegistrationSecurityQuestion doPost called");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        if (StringUtils.isNotBlank(username) && MoTwoFactorUtility.isValidUrlForUser(username, settings, "InlineRegistration_SecurityQuestion")) {
            int securityQuestionCount = MoTwoFactorCommonPluginConstants.MO2FA_SECURITY_QUESTION_COUNT - MoTwoFactorCommonPluginConstants.MO2FA_SECURITY_CUSTOM_QUESTION_COUNT;
            // Collects validation messages; any entry at all makes the post a failure.
            List errorMessage = new ArrayList<>();
            // Case-insensitive keys make "Pet name?" and "pet name?" count as the same question in
            // the uniqueness checks below.
            Map<String, String> securityQuestionAnswer = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            // Each failure breaks out of the loop, so the predefined slots add at most one
            // message.
            for (int i = 0; i < securityQuestionCount; i++) {
                // Both parameters of a slot must be present; a missing one stops validation of the
                // remaining slots.
                if (request.getParameter("question_" + i) != null && request.getParameter("answer_" + i) != null) {
                    String key = request.getParameter("question_" + i).trim();
                    String value = request.getParameter("answer_" + i).trim();
                    // Empty text, or the dropdown placeholder "Select Security Question" in any
                    // case, counts as no selection.
                    if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value) && !StringUtils.equalsIgnoreCase(key, "Select Security Question")) {
                        if (BooleanUtils.toBoolean(securityQuestionAnswer.containsKey(key))) {
                            errorMessage.add("Security Questions must be unique");
                            break;
                        } else {
                            try {
                                // Answers are lower-cased before hashing, so the stored hash does
                                // not depend on the letter case the user typed.
                                value = MoTwoFactorUtility.hashString(value.toLowerCase());
                            } catch (NoSuchAlgorithmException e) {
                                e.printStackTrace();
                            }
                            securityQuestionAnswer.put(key, value);
                        }
                    } else {
                        errorMessage.add("Please select valid question answer");
                        break;
                    }
                } else {
                    errorMessage.add("Please enter unique and valid question-answers");
                    break;
                }

            }

            // The custom pair is checked even when the loop has already failed, so the error list
            // can end up with two messages.
            String key = request.getParameter("custom_question").trim();
            String value = request.getParameter("custom_answer").trim();
            LOGGER.debug("hash Custom Question Value received");
            if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value)) {
                // The custom question must also differ, ignoring case, from every predefined
                // question already accepted.
                if (BooleanUtils.toBoolean(securityQuestionAnswer.containsKey(key))) {
                    errorMessage.add("Security Questions must be unique");
                } else {
                    try {
                        value = MoTwoFactorUtility.hashString(value.toLowerCase());
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }
                    securityQuestionAnswer.put(key, value);
                }
            } else {
                errorMessage.add("Please enter valid Custom question answer");
            }


            // The answer map is committed only when no validation message was recorded.
            if (errorMessage.isEmpty()) {
                LOGGER.debug("2FA is Configured successfully");
                pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), "2FA Configuration Successful", "Security Question");
                HttpSession session = request.getSession();
                // User settings are read, changed in memory and written back with setUserSettings
                // before any redirect.
                MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
                twoFactorUserClass.setSecurityQuestionAnswer(securityQuestionAnswer);
                twoFactorUserClass.setConfigured2FAMethodsByUser("SecurityQuestion");
                List<String> enabledBackupMethodList = settings.getBackupMethodForUserList();
                LOGGER.debug("CONSIDERING_BACKUP_METHOD : " + session.getAttribute("considering_backup_method"));
                // Primary setup applies when the session has no backup flag and the user has no
                // current method; otherwise this is a backup setup and the flag is cleared.
                if (session.getAttribute("considering_backup_method") == null && !StringUtils.isNotBlank(twoFactorUserClass.getCurrent2FAMethod())) {
                    // With backup methods enabled, settings are saved here because the return
                    // below skips the later save. If the backup URL is blank, control falls
                    // through and finishes the setup here.
                    if (!(enabledBackupMethodList.size() == 0)) {
                        LOGGER.debug("Backup Method is enabled. Redirecting to Backup Method.");
                        twoFactorUserClass.setCurrent2FAMethod("SecurityQuestion");
                        settings.setUserSettings(username, twoFactorUserClass);
                        String url = pluginHandler.getInlineRegistrationBackupMethodUrl(request, twoFactorUserClass.getConfigured2FAMethodsByUser());
                        if (StringUtils.isNotBlank(url)) {
                            response.sendRedirect(url);
                            return;
                        }
                    }else {
                        LOGGER.debug("Setting up Security method as primary method");
                        twoFactorUserClass.setCurrent2FAMethod("SecurityQuestion");
                    }
                } else{
                    LOGGER.debug("Configured Security method as a Backup Method");
                    session.removeAttribute("considering_backup_method");
                }

                session = request.getSession();
                // Marks the session as verified and ends the 2FA flow before the final redirect.
                session.setAttribute("2fa_verification", true);
                session.removeAttribute("executing_2fa_flow");

                // Example: 2 enabled methods plus 1 backup method minus 1 configured gives 2,
                // which is above 0, so the remaining-methods page is flagged.
                if (settings.getShowRemaining2FAMethodsAfterInlineRegistration() &&
                        ((settings.get2FAMethodForUserList().size() + settings.getBackupMethodForUserList().size() - twoFactorUserClass.getConfigured2FAMethodsByUser().size()) > 0)) {
                    session.setAttribute("2fa_show_remaining_methods", true);
                }

                // Persists the answers and method, then records the user as configured before
                // redirecting.
                settings.setUserSettings(username, twoFactorUserClass);
                settings.addTo2FAConfiguredUsersList(username);
                pluginHandler.redirectToValidUrl(request,response);

            } else {
                // The failure path audits, then rebuilds the doGet context with the collected
                // messages in place of the empty list.
                LOGGER.error("Failed to configure Security Questions");
                pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), "2FA Configuration Failed", "Security Question");
                UserProfile userProfile = pluginConfiguration.getBambooUser(username);
                String displayName = userProfile.getFullName();

                if (StringUtils.isBlank(displayName)) {
                    displayName = username;
                }
                Map<String, Object> context = new HashMap<String, Object>();

                if (settings.getSecurityQuestionsList().size() == 0) {
                    context.put("questionList", MoTwoFactorUtility.getQuestionList());
                } else {
                    context.put("questionList", settings.getSecurityQuestionsList());
                }

                context.put("username", displayName);
                context.put("xsrfToken", XsrfTokenUtils.getXsrfToken(request));
                context.put("errorMessage", errorMessage);
                context.put("securityQuestionNumber", getSecurityQuestionNumber(securityQuestionCount));
                context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/userLogout.action"));
                context.put("contextpath", pluginConfiguration.getBaseUrl());
                context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());

                String template = pluginSettings.getConfigureSecurityQuestionTemplate();

                if(StringUtils.isNotBlank(template)) {
                    String result = renderer.renderFragment(template, context);
                    response.setContentType("text/html;charset=utf-8");
                    response.getWriter().write(result);
                } else {
                    response.setContentType("text/html;charset=utf-8");
                    renderer.render(BACKUPMETHOD_VM_PATH, context, response.getWriter());
                }
            }
        } else {
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }


    /**
     * Returns "Question 1" up to "Question n"; a count of zero or less gives an empty list.
     */
    private List<String> getSecurityQuestionNumber(int securityQuestionCount) {
        List<String> securityQuestionNumber = new ArrayList<String>();
        for (int i = 1; i <= securityQuestionCount; i++) {
            securityQuestionNumber.add("Question " + i);
        }
        return securityQuestionNumber;
    }



    /**
     * Plain accessors for the injected collaborators.
     */
    public MoTwoFactorCommonPluginSettings getSettings() {
        return settings;
    }

    public void setSettings(MoTwoFactorCommonPluginSettings settings) {
        this.settings = settings;
    }

    public TemplateRenderer getRenderer() {
        return renderer;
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
