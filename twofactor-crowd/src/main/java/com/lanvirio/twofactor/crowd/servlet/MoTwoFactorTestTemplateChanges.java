/*
 * Previews an edited page template with sample data, using two requests. A POST from a logged-in
 * user with read-write access to the LookAndFeel page stores the submitted template text in the
 * HTTP session. The following GET by a logged-in user takes the text out of the session, disables
 * its forms, fills a context with placeholder values for every 2FA method, and renders it with the
 * TemplateRenderer. Because the GET removes the attribute, each stored template renders once; a
 * repeat GET, or a GET with no prior POST, gets a plain error message.
 */
package com.lanvirio.twofactor.crowd.servlet;

import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.crowd.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.utility.MoTwoFactorUtility;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorTestTemplateChanges extends HttpServlet {
    private static final Log LOGGER = LogFactory.getLog(MoTwoFactorTestTemplateChanges.class);

    private final TemplateRenderer renderer;

    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorPluginHandler pluginHandler;

    public MoTwoFactorTestTemplateChanges(TemplateRenderer renderer
    , MoTwoFactorCommonPluginSettings settings
    , MoTwoFactorPluginConfiguration pluginConfiguration
    , MoTwoFactorPluginHandler pluginHandler) {
        this.renderer = renderer;
        this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginHandler = pluginHandler;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorTestTemplateChanges doGet called");

        String username = pluginConfiguration.getCurrentLoggedInUser();
        if (StringUtils.isNotBlank(username)) {

            HttpSession session = request.getSession();
            // The attribute is removed before its value is checked, so even a blank stored value
            // is used up by this request.
            String templatePage = (String) session.getAttribute("templatePage");

            session.removeAttribute("templatePage");

            if (StringUtils.isNotBlank(templatePage)) {

                // The display name falls back to the login name when Crowd has no full name for
                // the user.
                UserProfile userProfile = pluginConfiguration.getCrowdUser(username);

                String displayName = userProfile.getFullName();

                if(StringUtils.isBlank(displayName)){
                    displayName = username;
                }

                // Turning submit buttons into plain buttons keeps previewed forms from posting
                // anywhere, and the decorator meta tag is stripped from the preview output. Both
                // are exact string matches, so variants with other quoting or spacing stay as they
                // are.
                templatePage = templatePage.replace("type=\"submit\"","type=\"button\"");
                templatePage = templatePage.replace("<meta name='decorator' content='atl.general'>","");

                HashMap<String, Object> context = new HashMap<>();

                context.put("username", displayName);
                // Every link target in the preview context is "#", so nothing on the page
                // navigates away.
                context.put("logoutUrl","#");
                context.put("nextPage","#");

                /* For Google Authenticator QR code need to generate */
                String secretKey = "0123456789";
                // The secret is a fixed literal, so the QR image is for display only and is
                // identical for every preview of a given user and app label.
                String qrcode = MoTwoFactorUtility.generateQrCode(secretKey, username, settings.getAppLabel("Crowd"));
                context.put("qrcode", qrcode);
                context.put("secretKey", secretKey);

                /* For Backup Code List */
                List<String> backupCodes = generateTestBackUpCodes();
                // Each preview gets a freshly generated set of sample backup codes.
                context.put("backupCodes", backupCodes);
                context.put("downloadBackupCodeUrl","#");


                /* For Security Questions */
                if (settings.getSecurityQuestionsList().isEmpty()) {
                    // When no questions are stored, the default list is written into the plugin
                    // settings, so this preview leaves a lasting change beyond the request.
                    settings.setSecurityQuestionsList(MoTwoFactorUtility.getQuestionList());
                }
                context.put("questionList",settings.getSecurityQuestionsList());
                // With a count of 2 this yields ["Question 1", "Question 2"].
                context.put("securityQuestionNumber",getSecurityQuestionNumber(2));
                context.put("successMessage","");
                context.put("warningMessage",new ArrayList<>());
                context.put("errorMessage", new ArrayList<>());

                context.put("countryCode", settings.getDefaultContryCode());
                // A masked sample number is shown, so no real user number appears in the preview.
                context.put("mobileNumber", "74********");

                context.put("shouldShowLinkToValidateListMethod","#");

                //For 2FA listing page
                context.put("validate2faMethodListUrl","#");

                context.put("questionsListForUser",getSecurityQuestionForUsers());

                // A placeholder OTP fills the code field.
                context.put("otp","$$$");

                // Every method is flagged enabled and configured, so every section of the template
                // shows.
                context.put("googleAuthenticatorEnabled", true);
                context.put("otpOverSmsEnabled", true);
                context.put("securityQuestionEnabled", true);
                context.put("backupCodeEnabled", true);
                // This replaces the empty list stored under errorMessage earlier, so the template
                // receives an empty string for that key.
                context.put("errorMessage", "");

                context.put("continueConfigurationUrl", "#");
                context.put("skipConfigurationUrl", "#");

                context.put("googleAuthenticatorConfigured", true);
                context.put("otpOverSmsConfigured", true);
                context.put("securityQuestionConfigured", true);

                // renderFragment treats the string itself as the template source rather than as a
                // resource path.
                String result = renderer.renderFragment(templatePage, context);
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().write(result);
                return;
            }
        }
        LOGGER.debug("user is not logged in ");
        // This point is reached both when no user is logged in and when the session holds no
        // template.
        response.setContentType("text/html;charset=utf-8");
        response.getWriter().write("Issue with page rendering. Please try again.");
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        LOGGER.debug("MoTwoFactorTestTemplateChanges doPost called");

        String username = pluginConfiguration.getCurrentLoggedInUser();

        // StringUtils.equals is null-safe, so a null access level fails the check and the request
        // ends with status 500.
        if (StringUtils.isNotBlank(username) && StringUtils.equals(pluginHandler.getPageAccessForCurrentUser("LookAndFeel"), "readwrite")) {

            // A missing parameter stores null, which the next GET treats as having no template.
            String templatePage = request.getParameter("templatePage");
            HttpSession session = request.getSession();
            session.setAttribute("templatePage",templatePage);
            response.setStatus(200);
            return;
        }

        response.setStatus(500);
    }

    /**
     * Returns two fixed sample questions for the answer form.
     */
    private List<String> getSecurityQuestionForUsers(){
        List<String> list= new ArrayList<String>();
        list.add("This is Question 1");
        list.add("This is Question 2");

        return list;
    }

    /**
     * Returns the labels "Question 1" through "Question n". A count of 0 or less gives an empty
     * list.
     */
    private List<String> getSecurityQuestionNumber(int securityQuestionCount){
        //securityQuestionCount count total number of security Questions
        List<String> list= new ArrayList<String>();
        for(int i = 1; i <= securityQuestionCount; i++) {

            list.add("Question " + i);
        }
        return list;
    }

    /**
     * Produces 15 sample codes of 15 characters each.
     */
    private List<String> generateTestBackUpCodes(){

        List<String> backupCode = new ArrayList<String>();
        for(int i=0;i<15;i++) {
            backupCode.add(randomAlphaNumericString(15));
        }
        return backupCode;
    }

    /**
     * The post-decrement tests the old value, so the loop runs exactly count times: for 3 it sees
     * 3, 2 and 1, then stops at 0. Math.random() lies in [0,1), so multiplying by 36 and
     * truncating gives an index from 0 to 35, which is always in range.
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
