/*
 * Previews an edited two-factor page template with sample data, in two steps. A POST from a
 * logged-in user whose accessible pages include LookAndFeel_readwrite stores the submitted
 * template text in the HTTP session; the next GET reads that text, removes it from the session and
 * renders it as a fragment. Before rendering, doGet turns submit buttons into plain buttons, drops
 * the decorator meta tag and fills a context with the user's name and email, a QR code, random
 * backup codes, security question lists, a masked mobile number, method flags and '#' link
 * targets. A stored template serves one GET only; a second GET without a new POST gets the error
 * text.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.bamboo.utility.MoTwoFactorUtility;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * Servlet class for previewing changed templates with sample data.
 *
 */
public class MoTwoFactorTestTemplateChanges extends HttpServlet {
    private static Log LOGGER = LogFactory.getLog(MoTwoFactorTestTemplateChanges.class);
    /**
     * Set once in the constructor; it has a getter but no setter.
     */
    private final TemplateRenderer renderer;

    private MoTwoFactorCommonPluginSettings settings;

    private MoTwoFactorPluginConfiguration pluginConfiguration;

    private MoTwoFactorPluginHandler pluginHandler;

    public MoTwoFactorTestTemplateChanges(TemplateRenderer renderer, MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginConfiguration pluginConfiguration, MoTwoFactorPluginHandler pluginHandler) {
        this.renderer = renderer;
        this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginHandler = pluginHandler;
    }

    /**
     * Sends the rendered template only when a user is logged in and the session holds a non-blank
     * template. Every other case falls through to the plain error text at the end.
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorTestTemplateChanges doGet called");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        if (StringUtils.isNotBlank(username)) {
            /* get the context variables from saved html */
            HttpSession session = req.getSession();
            String templatePage = (String) session.getAttribute("templatePage");
            // Removed straight after reading, even when blank, so each POST yields at most one
            // rendered preview.
            session.removeAttribute("templatePage");

            if (StringUtils.isNotBlank(templatePage)) {
                // The profile's full name is shown, and the username is used when the full name is
                // blank.
                UserProfile userProfile = pluginConfiguration.getBambooUser(username);
                String displayName = userProfile.getFullName();
                if (StringUtils.isBlank(displayName)) {
                    displayName = username;
                }

                /* make submit button as button to dont redirect the page on submit */
                templatePage = templatePage.replace("type=\"submit\"", "type=\"button\"");
                /* remove decorator content to clear the header and all */
                templatePage = templatePage.replace("<meta name='decorator' content='atl.general'>", "");

                HashMap<String, Object> context = new HashMap<>();
                context.put("username", displayName);
                context.put("logoutUrl", "#");
                // '#' is the target of every link in the context, so links in the preview stay on
                // the page.
                context.put("nextPage", "#");

                context.put("email", userProfile.getEmail());

                /* Google Authenticator Code start */

                String secretKey = "0123456789";
                // The QR code is built from the fixed secretKey, the username rather than the
                // display name, and the app label from settings. The same key is also put in the
                // context so it can be shown beside the code.
                String qrcode = MoTwoFactorUtility.generateQrCode(secretKey, username, settings.getAppLabel("Jira"));
                context.put("qrcode", qrcode);
                context.put("secretKey", secretKey);
                context.put("shareSecretKey", settings.getEnableShareSecretKey());

                /* Google Authenticator Code end */

                /* Backup Codes start */

                List<String> backupCodes = generateTestBackUpCodes();
                // Fifteen new random codes of 15 characters each are made on every preview.
                context.put("backupCodes", backupCodes);
                context.put("downloadBackupCodeUrl" , "#");
                /* Backup Codes end */

                /* Security Questions start */

                if (settings.getSecurityQuestionsList().size() == 0) {
                    // An empty configured question list falls back to the default list from
                    // MoTwoFactorUtility.
                    context.put("questionList", MoTwoFactorUtility.getQuestionList());
                } else {
                    context.put("questionList", settings.getSecurityQuestionsList());
                }

                // With a count of 2 this gives ["Question 1", "Question 2"].
                context.put("securityQuestionNumber", getSecurityQuestionNumber(2));

                /* Security Questions end */

                context.put("successMessage", "");
                context.put("warningMessage", new ArrayList<String>());
                context.put("errorMessage", new ArrayList<String>());

                /* OTP Over SMS start*/

                context.put("countryCode", settings.getDefaultContryCode());
                // A fixed, already masked number, so no real user number is shown.
                String mobileNo = "74********";

                context.put("mobileNumber", mobileNo);
                context.put("shouldShowLinkToValidateListMethod", "#");
                context.put("validate2faMethodListUrl", "#");

                /* OTP Over SMS end*/

                /* Two Factor Validation start*/

                context.put("questionsListForUser", getSecurityQuestionForUsers());
                context.put("otp", "$$$");
                // Every method flag here is true: four enabled flags and three configured flags.
                // No key is set for backup code configuration.
                context.put("googleAuthenticatorEnabled", true);
                context.put("otpOverSmsEnabled", true);
                context.put("securityQuestionEnabled", true);
                context.put("backupCodeEnabled", true);
                // Replaces the empty list stored earlier under errorMessage, so the template
                // receives an empty string for that key.
                context.put("errorMessage", "");
                context.put("continueConfigurationUrl", "#");
                context.put("skipConfigurationUrl", "#");
                context.put("googleAuthenticatorConfigured", true);
                context.put("otpOverSmsConfigured", true);
                context.put("securityQuestionConfigured", true);

                /* Two Factor Validation end */
                final String result = renderer.renderFragment(templatePage, context);
                // The edited text is rendered from the string itself, not from a named resource.
                // The method returns before the error text below is written.
                resp.setContentType("text/html;charset=utf-8");
                resp.getWriter().write(result);
                return;
            }
        }
        // Reached both when no user is logged in and when no template was stored; the same log
        // line is written in both cases.
        LOGGER.debug("user is not logged in ");
        resp.setContentType("text/html;charset=utf-8");
        resp.getWriter().write("Issue with page rendering. Please try again.");
    }

    /**
     * Stores the posted templatePage parameter in the session under the key doGet reads. Status
     * 200 means it was stored; 500 means the user is not logged in or lacks LookAndFeel_readwrite.
     * A missing parameter leaves doGet nothing to render.
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorTestTemplateChanges doPost called");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        if (StringUtils.isNotBlank(username) && pluginHandler.getUserAccessiblePages().contains("LookAndFeel_readwrite")) {
            String templatePage = req.getParameter("templatePage");

            /* set this templatePage in session to open this next time when do get call is made */
            HttpSession session = req.getSession();
            session.setAttribute("templatePage", templatePage);
            resp.setStatus(200);
        } else {
            resp.setStatus(500);
        }
    }

    /**
     * Two fixed question texts, used as the user's questions on the validation part of the
     * preview.
     */
    private List<String> getSecurityQuestionForUsers() {
        List<String> securityQuestions = new ArrayList<>();
        securityQuestions.add("This is Question 1");
        securityQuestions.add("This is Question 2");
        return securityQuestions;
    }

    /**
     * Builds the labels "Question 1" to "Question N". A count below 1 gives an empty list.
     */
    private List<String> getSecurityQuestionNumber(int securityQuestionCount) {
        List<String> securityQuestionNumber = new ArrayList<>();
        for(int i = 1; i <= securityQuestionCount; i++){
            securityQuestionNumber.add("Question "+i);
        }
        return securityQuestionNumber;
    }

    /**
     * Each of the fifteen entries comes from randomAlphaNumericString(15).
     */
    private List<String> generateTestBackUpCodes(){
        List<String> backupCode = new ArrayList<>();
        for (int i=0; i<15; i++)
        {
            backupCode.add(randomAlphaNumericString(15));
        }
        return backupCode;
    }

    /**
     * Each pass picks an index as floor(Math.random() * 36), which always falls between 0 and 35,
     * from 26 uppercase letters and 10 digits. A count of 3 gives three characters, such as "K7B";
     * a count of 0 returns an empty string.
     */
    private String randomAlphaNumericString(int count) {
        String ALPHA_NUMERIC_STRING = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder builder = new StringBuilder();
        while (count-- != 0) {
            int character = (int)(Math.random()*ALPHA_NUMERIC_STRING.length());
            builder.append(ALPHA_NUMERIC_STRING.charAt(character));
        }
        return builder.toString();
    }

    public TemplateRenderer getRenderer() {
        return renderer;
    }

    public MoTwoFactorCommonPluginSettings getSettings() {
        return settings;
    }

    /**
     * Setters swap the collaborator used by every later request; the renderer is final and can
     * only be read.
     */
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
}
