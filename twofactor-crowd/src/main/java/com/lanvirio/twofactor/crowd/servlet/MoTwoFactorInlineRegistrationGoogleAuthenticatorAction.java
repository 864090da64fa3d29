/*
 * Serves the inline registration page for the mobile authenticator method and completes that
 * registration. A GET checks that the logged-in user may see the page. It keeps one generated
 * secret and its QR code in the HTTP session across reloads, and renders the page from a stored
 * Velocity template or the bundled one. A POST checks a passcode against that session secret, or
 * against a 16-character secret the user typed, then either saves the secret and method and
 * redirects onward, or re-renders the page with errors. Both handlers share the session keys
 * 2fa_secret and 2fa_qrcode, and the QR path of a POST reads the secret a prior GET stored there.
 */
package com.lanvirio.twofactor.crowd.servlet;

import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.twofactor.crowd.MoTwoFactorCrowdPluginSettings;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.crowd.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.common.dto.MoTwoFactorCommonUserSettings;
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
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorInlineRegistrationGoogleAuthenticatorAction extends HttpServlet {

    private static final Log LOGGER = LogFactory.getLog(MoTwoFactorInlineRegistrationGoogleAuthenticatorAction.class);
    /**
     * Bundled classpath template, rendered whenever the template stored in the plugin settings is
     * blank.
     */
    private static final String REGISTRATION_VM_PATH = "/templates/com/lanvirio/twofactor/crowd/inlineregistration_googleauthenticator.vm";

    private final TemplateRenderer renderer;
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorPluginHandler pluginHandler;

    private MoTwoFactorCrowdPluginSettings pluginSettings;

    /**
     * All collaborators come in through the constructor; every one except the renderer can later
     * be replaced through its setter.
     */
    public MoTwoFactorInlineRegistrationGoogleAuthenticatorAction(TemplateRenderer renderer,
                                                                  MoTwoFactorCommonPluginSettings settings,
                                                                  MoTwoFactorPluginConfiguration pluginConfiguration,
                                                                  MoTwoFactorPluginHandler pluginHandler,
                                                                  MoTwoFactorCrowdPluginSettings pluginSettings) {
        this.renderer = renderer;
        this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginHandler = pluginHandler;
        this.pluginSettings = pluginSettings;
    }

    /**
     * Renders the registration page for the current user, or redirects to the base URL when any
     * access check fails.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException{

        LOGGER.debug("MoTwoFactorInlineRegistrationGoogleAuthenticatorAction doGet called");
        String username = pluginConfiguration.getCurrentLoggedInUser();

        // The page is shown only when all three hold: the user name is non-blank, the
        // GoogleAuthenticator page is allowed for this user, and the
        // InlineRegistration_GoogleAuthenticator URL is valid for the user under the common
        // settings.
        if(StringUtils.isNotBlank(username) && pluginHandler.isPageAllowed("GoogleAuthenticator",username) && MoTwoFactorUtility.isValidUrlForUser(username, settings, "InlineRegistration_GoogleAuthenticator")){

            HttpSession session = req.getSession();
            String secret, qrcode = null;

            // A secret is generated only once per session, so reloading the page shows the same QR
            // code. The later POST on the QR path verifies against this same stored secret.
            if(session.getAttribute("2fa_secret") == null){

                // Generate New Secret Key
                secret = MoTwoFactorUtility.generateKey();
                // The QR code encodes the new secret, the login name and the Crowd application
                // label from the settings.
                qrcode = MoTwoFactorUtility.generateQrCode(secret, username, settings.getAppLabel("Crowd"));
                session.setAttribute("2fa_qrcode", qrcode);
                session.setAttribute("2fa_secret", secret);
            }
            else{
                // Get Existing Secret Key
                secret = (String)session.getAttribute("2fa_secret");
                qrcode = (String)session.getAttribute("2fa_qrcode");
            }

            // The page greets the user by full name and falls back to the login name when the
            // profile has a blank full name.
            UserProfile userProfile = pluginConfiguration.getCrowdUser(username);
            String username_full = userProfile.getFullName();
            if(StringUtils.isBlank(username_full)){
                username_full = username;
            }

            Map<String, Object> context = new HashMap<String, Object>();
            context.put("multiLingualSupportToggle",settings.getMultiLingualSupportToggle());
            context.put("username", username_full);
            context.put("shouldShowSupportedApps",settings.getShowSupportedAppPopup());
            // A GET always starts with an empty error list and the QR-code registration mode; the
            // POST fills these in when it re-renders.
            context.put("errorMessage", new ArrayList<>());
            context.put("qrcode", qrcode);
            context.put("secretKey", secret);
            context.put("shareSecretKey",settings.getEnableShareSecretKey());
            context.put("flagToDifferentiateMethodOfRegistration","registrationUsingQrCode");
            // The logout link is built by appending /console/logoff.action to the configured base
            // URL.
            context.put("logoutUrl",pluginConfiguration.getBaseUrl().concat("/console/logoff.action"));
            context.put("contextPath",pluginConfiguration.getBaseUrl());
            context.put("req",req);

            // A non-blank template saved in the plugin settings takes precedence and is rendered
            // as a fragment into a string. Otherwise the bundled file is streamed straight to the
            // response writer.
            String templateFromDb = pluginSettings.getConfigureGoogleAuthenticatorTemplate();
            if(StringUtils.isNotBlank(templateFromDb)) {
                String renderedVelocity = renderer.renderFragment(templateFromDb, context);
                res.setContentType("text/html;charset=utf-8");
                res.getWriter().write(renderedVelocity);
            } else {
                res.setContentType("text/html;charset=utf-8");
                renderer.render(REGISTRATION_VM_PATH, context, res.getWriter());
            }
        }
        else{
            res.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * Verifies the submitted passcode and, on success, stores the method and redirects. On failure
     * it re-renders the page with an error, and without access it redirects to the base URL.
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException{
        LOGGER.debug("MoTwoFactorInlineRegistrationGoogleAuthenticatorAction doPost called");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        HttpSession session = req.getSession(true);

        // The login, page-allowed and per-user URL checks guard this path, as in doGet.
        if(StringUtils.isNotBlank(username) && pluginHandler.isPageAllowed("GoogleAuthenticator",username) && MoTwoFactorUtility.isValidUrlForUser(username, settings, "InlineRegistration_GoogleAuthenticator")){

            ArrayList<String> errorMessage = new ArrayList<String>();
            String secret, qrcode  = null;
            // Stays empty unless the user supplied a usable own secret, in which case it holds the
            // QR code built from that secret.
            String qrcodeUsingOwnSecretKey = "";
            // Becomes false only when a passcode was sent for the own-key form without a
            // 16-character key, which selects the secret-key error message below.
            Boolean statusOfSecretKey = true;
            //otp is the entered token
            String otp = StringUtils.trimToEmpty(req.getParameter("qrCodeOtp"));
            String ownSecretKey = StringUtils.trimToEmpty(req.getParameter("ownSecretKey"));
            String flagToDifferentiateMethodOfRegistration = "registrationUsingQrCode";

            // Exactly 16 characters after trimming selects the own-key path; for example a
            // 16-character key together with a passcode in otpUsingOwnSecretKey switches the
            // passcode source to that field. Any other length falls through.
            if(ownSecretKey != null && ownSecretKey != "" && ownSecretKey.length() == 16) {
                otp = StringUtils.trimToEmpty(req.getParameter("otpUsingOwnSecretKey"));
                qrcodeUsingOwnSecretKey = MoTwoFactorUtility.generateQrCode(ownSecretKey, username, settings.getAppLabel("Crowd"));
                flagToDifferentiateMethodOfRegistration = "registrationUsingOwnSecretKey";
            }
            else if(StringUtils.isNotBlank(StringUtils.trimToEmpty(req.getParameter("otpUsingOwnSecretKey")))){
                otp = "";
                statusOfSecretKey = false;
                LOGGER.debug("Clearing otp as no valid secret key found.");
                flagToDifferentiateMethodOfRegistration = "registrationUsingOwnSecretKey";
            }
            if(MoTwoFactorUtility.isValidNumberFormat(otp)){

                LOGGER.debug("OTP is Valid");
                // Parsed only after isValidNumberFormat accepted the passcode, since it is passed
                // to the verifier as a Long.
                Long otp_cast = Long.parseLong(otp);

                // The own-key path verifies against the typed key; the QR path verifies against
                // the secret and QR code a prior GET stored in the session.
                if(flagToDifferentiateMethodOfRegistration == "registrationUsingOwnSecretKey") {
                    secret = ownSecretKey;
                    qrcode = qrcodeUsingOwnSecretKey;
                }
                else{
                    qrcode = (String)session.getAttribute("2fa_qrcode");
                    secret = (String)session.getAttribute("2fa_secret");
                }

                MoTwoFactorUtility moTwoFactorUtility = new MoTwoFactorUtility();
                Long time = moTwoFactorUtility.get_interval_time();
                Boolean is_otp_valid = false;

                // Any exception from verification is logged and leaves is_otp_valid false, so it
                // is handled like a wrong passcode.
                try{
                    is_otp_valid = moTwoFactorUtility.code_verification(secret, otp_cast, time);
                    LOGGER.debug("IS OTP VALID After 2fa : "+is_otp_valid);
                }catch (Exception e){
                    LOGGER.error("Error "+e);
                }

                if(is_otp_valid){

                    pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(req, settings), "2FA Configuration Successful", "Mobile Authenticator");

                    LOGGER.debug("OTP validated Successfully...");

                    // After a successful own-key registration the session keys are overwritten, so
                    // later pages show the key the user chose rather than the generated one.
                    if(flagToDifferentiateMethodOfRegistration == "registrationUsingOwnSecretKey") {
                        session.setAttribute("2fa_secret", secret);
                        session.setAttribute("2fa_qrcode", qrcode);
                    }

                    MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);

                    // Configured 2fa method for inline registration
                    twoFactorUserClass.setConfigured2FAMethodsByUser("GoogleAuthenticator");

                    //salting and encrypting totp secret
                    String userSalt = (String)StringUtils.defaultIfBlank(twoFactorUserClass.getUserSalt(),"");
                    String secretWithSalt = "";
                    if(StringUtils.isNotBlank(userSalt)) {
                        secretWithSalt = secret + userSalt;
                        String encryptedString = MoTwoFactorUtility.encryptString(secretWithSalt,settings.getEncryptionKey());
                        LOGGER.debug("TOTP secret encrypted");
                        secret = encryptedString;
                    }
                    twoFactorUserClass.setTotpSecret(secret);

                    List<String> enabledBackupMethodList = settings.getBackupMethodForUserList();
                    List<String> enabledMethodList = settings.get2FAMethodForUserList();


                    // This is treated as adding a backup method when the session marks a backup
                    // flow, or when the user's current method is non-blank and still in the
                    // enabled primary list. In that case the current method is left as it is and
                    // only the marker is removed.
                    if(session.getAttribute("considering_backup_method") != null || (StringUtils.isNotBlank(twoFactorUserClass.getCurrent2FAMethod()) && enabledMethodList.contains(twoFactorUserClass.getCurrent2FAMethod()))){
                        LOGGER.debug("Configured Mobile Authentication as a Backup Method");
                        session.removeAttribute("considering_backup_method");
                    }
                    else{
                        // With backup methods enabled, this becomes the current method and is
                        // saved before redirecting to the backup setup page. If that URL is blank,
                        // control falls through and completes registration here.
                        if(enabledBackupMethodList.size() != 0) {
                            LOGGER.debug("Backup Method is enabled. Redirecting to Backup Method.");
                            twoFactorUserClass.setCurrent2FAMethod("GoogleAuthenticator");
                            settings.setUserSettings(username,twoFactorUserClass);
                            String url = pluginHandler.getInlineRegistrationBackupMethodUrl(req,twoFactorUserClass.getConfigured2FAMethodsByUser(),username);
                            if(StringUtils.isNotBlank(url)){
                                res.sendRedirect(url);
                                return;
                            }
                        }
                        else{
                            LOGGER.debug("Setting up Mobile Authentication  primary method");
                            twoFactorUserClass.setCurrent2FAMethod("GoogleAuthenticator");
                        }
                    }

                    LOGGER.debug("2FA is Configured successfully");

                    // Gets the session created at the start of this method, then marks 2FA as
                    // verified and ends the running 2FA flow.
                    session = req.getSession();
                    session.setAttribute("2fa_verification", true);
                    session.removeAttribute("executing_2fa_flow");

                    // Counts enabled primary plus backup methods minus those the user has
                    // configured. For example, 3 + 2 - 1 = 4 is above zero, so the
                    // remaining-methods flag is set when that display setting is on.
                    if(settings.getShowRemaining2FAMethodsAfterInlineRegistration() && (settings.get2FAMethodForUserList().size() + settings.getBackupMethodForUserList().size() - twoFactorUserClass.getConfigured2FAMethodsByUser().size()) > 0){
                        session.setAttribute("2fa_show_remaining_methods", true);
                    }

                    // Add username in the list of 2fa configured users
                    settings.addTo2FAConfiguredUsersList(username);
                    // User settings are saved again here, so the salted secret and method choice
                    // persist even on the paths that skipped the earlier save.
                    settings.setUserSettings(username,twoFactorUserClass);
                    pluginHandler.redirectToValidUrl(req,res);
                    return;
                }
                else{
                    // A wrong passcode keeps the secret and QR code chosen above, so the
                    // re-rendered page still shows the key that was just tried.
                    pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(req, settings), "2FA Configuration Failed", "Mobile Authenticator");

                    errorMessage.add("Passcode is not valid");
                }
            }
            else{
                pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(req, settings), "2FA Configuration Failed", "Mobile Authenticator");

                LOGGER.debug("OTP is Not valid");

                if(!statusOfSecretKey){
                    errorMessage.add("Please enter a valid Secret Key");
                    LOGGER.debug("No valid secret key entered.");
                }
                else {
                    errorMessage.add("Please enter valid OTP code. (Make sure that your mobile time is synced to your network time.)");
                    LOGGER.debug("OTP is Not valid");
                }
                // When the passcode format was rejected, the page falls back to the session secret
                // and QR code from the GET.
                secret = (String)session.getAttribute("2fa_secret");
                qrcode = (String)session.getAttribute("2fa_qrcode");
            }

            UserProfile userProfile = pluginConfiguration.getCrowdUser(username);
            String username_full = userProfile.getFullName();
            if(StringUtils.isBlank(username_full)){
                username_full = username;
            }

            Map<String, Object> context = new HashMap<String, Object>();
            context.put("multiLingualSupportToggle",settings.getMultiLingualSupportToggle());
            context.put("username", username_full);
            // Unlike the GET, a re-rendered page never shows the supported-apps popup, and it
            // keeps the registration mode the user submitted.
            context.put("shouldShowSupportedApps",Boolean.FALSE);
            context.put("errorMessage", errorMessage);
            context.put("qrcode", qrcode);
            context.put("secretKey", secret);
            context.put("shareSecretKey",settings.getEnableShareSecretKey());
            context.put("flagToDifferentiateMethodOfRegistration",flagToDifferentiateMethodOfRegistration);
            context.put("logoutUrl",pluginConfiguration.getBaseUrl().concat("/console/logoff.action"));
            context.put("contextPath",pluginConfiguration.getBaseUrl());
            context.put("req",req);

            // Same template choice as in doGet: a stored non-blank fragment wins over the bundled
            // file.
            String templateFromDb = pluginSettings.getConfigureGoogleAuthenticatorTemplate();
            if(StringUtils.isNotBlank(templateFromDb)) {
                String renderedVelocity = renderer.renderFragment(templateFromDb, context);
                res.setContentType("text/html;charset=utf-8");
                res.getWriter().write(renderedVelocity);
            } else {
                res.setContentType("text/html;charset=utf-8");
                renderer.render(REGISTRATION_VM_PATH, context, res.getWriter());
            }
        }
        else{
            res.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * Plain accessors for the injected collaborators; the setters replace the instance used by
     * later requests.
     */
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

    public MoTwoFactorCrowdPluginSettings getPluginSettings() {
        return pluginSettings;
    }

    public void setPluginSettings(MoTwoFactorCrowdPluginSettings pluginSettings) {
        this.pluginSettings = pluginSettings;
    }
}
