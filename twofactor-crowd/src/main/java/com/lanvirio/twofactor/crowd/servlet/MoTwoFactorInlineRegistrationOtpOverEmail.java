/*
 * Serves the inline registration page where a signed-in Crowd user sets up one-time codes sent by
 * email as a second factor. doGet checks access, emails a code only when the session holds no
 * "otp_code" attribute, and renders the page. doPost either resends a code or checks the submitted
 * code against the "otp_code" and "otp_expiry_time" session attributes. On success it records the
 * method in the user's settings, sets session flags and redirects, possibly to backup-method
 * registration. Every other outcome re-renders the same template with error or success messages.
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

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorInlineRegistrationOtpOverEmail extends HttpServlet {

    private static final Log LOGGER = LogFactory.getLog(MoTwoFactorInlineRegistrationOtpOverEmail.class);

    /**
     * Classpath Velocity template, used only when the plugin settings hold no custom template
     * text.
     */
    private static final String REGISTRATION_VM_PATH = "/templates/com/lanvirio/twofactor/crowd/inlineregistration_otpoveremail.vm";

    private final TemplateRenderer renderer;
    /**
     * Unlike the renderer, these dependencies are not final and can be replaced through the
     * setters below.
     */
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorCrowdPluginSettings pluginSettings;

    public MoTwoFactorInlineRegistrationOtpOverEmail(TemplateRenderer renderer, MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginConfiguration pluginConfiguration, MoTwoFactorPluginHandler pluginHandler, MoTwoFactorCrowdPluginSettings pluginSettings) {
        this.renderer = renderer;
        this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginHandler = pluginHandler;
        this.pluginSettings = pluginSettings;
    }

    /**
     * Shows the registration page and sends the first code, collecting failures as page messages
     * instead of throwing.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorInlineRegistrationOtpOverEmail doGet called");

        String username = this.pluginConfiguration.getCurrentLoggedInUser();
        // The user must be signed in, allowed the "OtpOverEmail" page and on a valid URL for
        // "InlineRegistration_OtpOverEmail". Otherwise the user is redirected, and the return
        // stops anything from being written after the redirect.
        if (!StringUtils.isNotBlank(username) || !this.pluginHandler.isPageAllowed("OtpOverEmail", username) || !MoTwoFactorUtility.isValidUrlForUser(username, this.settings, "InlineRegistration_OtpOverEmail")) {
            this.pluginHandler.redirectToValidUrl(request, response);
            return;
        }

        //Getting LoggedIn UserName
        UserProfile userProfile = this.pluginConfiguration.getCrowdUser(username);
        // Falls back to the login name when the full name is blank, so a user "jdoe" with an empty
        // full name is greeted as "jdoe".
        String displayName = userProfile.getFullName();
        if (StringUtils.isBlank(displayName))
            displayName = username;

        // Adding User details and Displaying
        HashMap<String, Object> context = new HashMap<>();
        context.put("username", displayName);
        context.put("email", userProfile.getEmail());
        context.put("logoutUrl", this.pluginConfiguration.getBaseUrl().concat("/console/logoff.action"));
        context.put("baseUrl", this.pluginConfiguration.getBaseUrl());
        context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());

        List<String> errorMessage = new ArrayList<>();
        //Send OTP on Email
        HttpSession session = request.getSession();
        // Sends only when no code is stored in the session, so reloading the page does not email a
        // new code each time; a new code comes from the resend branch of doPost.
        if (session.getAttribute("otp_code") == null) {
            try {
                // BooleanUtils treats a null SMTP flag as false, so mail goes out only if SMTP is
                // reported configured or a custom mail server is enabled. Any exception from
                // sending becomes a page message, so the page still renders.
                if (BooleanUtils.toBoolean(this.pluginHandler.isSmtpConfigured()) || this.settings.getCustomMailServer())
                    this.pluginHandler.sendOtpOnEmail(request, this.pluginConfiguration.getCrowdUser());
                else
                    errorMessage.add("Issue with sending email. Mail Server is not Configured. Please contact to administrator.");
            } catch (Exception e) {
                errorMessage.add("Issue with sending Email. Please contact to administrator.");
            }
        }

        // The list is always put in the context and is empty when sending worked; a GET never
        // shows a success message.
        context.put("errorMessage", errorMessage);
        context.put("successMessage", "");


        // Custom template text is rendered as a fragment and written directly; a blank value falls
        // back to the bundled template path.
        String template = this.pluginSettings.getConfigureOtpOverEmailTemplate();
        if (StringUtils.isNotBlank(template)) {
            String result = this.renderer.renderFragment(template, context);
            response.setContentType("text/html;charset=utf-8");
            response.getWriter().write(result);
        } else {
            response.setContentType("text/html;charset=utf-8");
            this.renderer.render(REGISTRATION_VM_PATH, context, response.getWriter());
        }
    }

    /**
     * Handles both the resend link and code submission; only a successful check leaves by
     * redirect, and every other path re-renders the page.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        LOGGER.debug("MoTwoFactorInlineRegistrationOtpOverEmail doPost called");
        String username = this.pluginConfiguration.getCurrentLoggedInUser();
        // This check has two conditions and omits the URL-validity check that doGet makes.
        if (!StringUtils.isNotBlank(username) || !this.pluginHandler.isPageAllowed("OtpOverEmail", username)) {
            this.pluginHandler.redirectToValidUrl(request, response);
            return;
        }

        ArrayList<String> errorMessage = new ArrayList<>();
        String successMessage = "";

        // Handle Resend Otp
        if (BooleanUtils.toBoolean(request.getParameter("resendOtpLinkClicked"))) {
            LOGGER.debug("Reset OTP link clicked");
            try {
                if (BooleanUtils.toBoolean(this.pluginHandler.isSmtpConfigured()) || this.settings.getCustomMailServer()) {
                    this.pluginHandler.sendOtpOnEmail(request, this.pluginConfiguration.getCrowdUser());
                    // The success message is set only when sending returns without an exception.
                    successMessage = "Successfully resend the OTP to your email.";
                } else
                    errorMessage.add("Issue with sending email. Mail Server is not Configured. Please contact to administrator.");
            } catch (Exception e) {
                errorMessage.add("Issue with sending Email. Please contact to admin");
            }
        }
        // Handle Submitted Otp
        else {
            LOGGER.debug("Checking OTP validation");
            // trimToEmpty turns a missing parameter into "", so otp is never null in the checks
            // below.
            String otp = StringUtils.trimToEmpty(request.getParameter("otpCode"));
            if (MoTwoFactorUtility.isValidNumberFormat(otp)) {

                LOGGER.debug("OTP format is valid");

                HttpSession session= request.getSession();
                String storedOtpCode = (String) session.getAttribute("otp_code");
                Boolean isValid = Boolean.FALSE;
                // The comparison ignores case; when no code is stored the stored value is null and
                // never matches the non-null otp.
                if (StringUtils.equalsIgnoreCase(otp, storedOtpCode)) {
                    long currentTimeInMili = System.currentTimeMillis();
                    // The cast unboxes the stored expiry in milliseconds. The check is strictly
                    // less, so a code expiring at 1000 ms counts as expired when the time is
                    // exactly 1000.
                    long storedOtpExpiryTime= (long) session.getAttribute("otp_expiry_time");
                    if (currentTimeInMili < storedOtpExpiryTime ) {
                        isValid = Boolean.TRUE;
                    } else {
                        // On expiry the stored code and expiry stay in the session.
                        isValid = Boolean.FALSE;
                        errorMessage.add("OTP is Valid. But Time Expired.");
                    }
                } else {
                    isValid = Boolean.FALSE;
                    errorMessage.add("Invalid OTP Entered");
                    // A mismatch drops the stored code and expiry, so the next GET finds no
                    // "otp_code" and emails a fresh one.
                    session.removeAttribute("otp_code");
                    session.removeAttribute("otp_expiry_time");
                }

                if (isValid) {
                    pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), "2FA Configuration Successful", 
                    "OTP Over Email");

                    LOGGER.debug("OTP validated Successfully...");

                    //removing OTP from session after successful validation
                    session.removeAttribute("otp_code");
                    session.removeAttribute("otp_expiry_time");
                    session.removeAttribute("last_email_otp_sent_time");

                    // Storing 2FA Status for User
                    MoTwoFactorCommonUserSettings twoFactorUserClass = this.settings.getUserSettings(username);

                    // Records "OtpOverEmail" through the user settings object, which is saved
                    // below once the primary or backup choice is made.
                    twoFactorUserClass.setConfigured2FAMethodsByUser("OtpOverEmail");
                    List<String> enabledBackupMethodList = this.settings.getBackupMethodForUserList();
                    List<String> enabledMethodList = this.settings.get2FAMethodForUserList();
                    // Treated as primary setup when the session is not marked as choosing a backup
                    // method and the user has no current method or it is no longer enabled.
                    // Otherwise this registration counts as a backup, and only the marker is
                    // removed.
                    if (session.getAttribute("considering_backup_method") == null
                            && (!StringUtils.isNotBlank(twoFactorUserClass.getCurrent2FAMethod()) || 
                            !enabledMethodList.contains(twoFactorUserClass.getCurrent2FAMethod()))) {
                        // With backup methods enabled, settings are saved here because the
                        // redirect returns before the save near the end. If the backup URL is
                        // blank, the flow falls through to the normal completion with the current
                        // method already set.
                        if (enabledBackupMethodList.size() != 0) {
                            LOGGER.debug("Backup Method is enabled. Redirecting to Backup Method.");
                            twoFactorUserClass.setCurrent2FAMethod("OtpOverEmail");
                            this.settings.setUserSettings(username, twoFactorUserClass);
                            String url = this.pluginHandler.getInlineRegistrationBackupMethodUrl(request, twoFactorUserClass.getConfigured2FAMethodsByUser(), username);
                            if (StringUtils.isNotBlank(url)) {
                                response.sendRedirect(url);
                                return;
                            }
                        } else {
                            // Without backup methods, email becomes the primary method; it is
                            // saved with the rest of the settings below.
                            LOGGER.debug("Setting otp over email as primary method");
                            twoFactorUserClass.setCurrent2FAMethod("OtpOverEmail");
                        }
                    } else {
                        LOGGER.debug("Configured Otp over email as a Backup Method");
                        session.removeAttribute("considering_backup_method");
                    }

                    LOGGER.debug("2FA is Configured successfully");
                    // Marks the session as having passed second-factor verification and ends the
                    // in-progress flow flag.
                    session = request.getSession();
                    session.setAttribute("2fa_verification", true);
                    session.removeAttribute("executing_2fa_flow");
                    // Marking that remaining 2FA methods should be shown
                    if (this.settings.getShowRemaining2FAMethodsAfterInlineRegistration() && 
                            (this.settings.get2FAMethodForUserList().size() + this.settings
                            .getBackupMethodForUserList().size() -
                            twoFactorUserClass.getConfigured2FAMethodsByUser().size()) > 0) {
                        session.setAttribute("2fa_show_remaining_methods", true);
                    }
                    // Saves the settings, adds the user to the configured-users list and
                    // redirects; the return skips the page rendering below.
                    this.settings.setUserSettings(username, twoFactorUserClass);
                    this.settings.addTo2FAConfiguredUsersList(username);
                    this.pluginHandler.redirectToValidUrl(request, response);
                    return;
                }
                
                // Reached when the format was valid but the code did not verify; a generic message
                // is added only if no specific one was set.
                pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), "2FA Configuration Failed",
                "OTP Over Email");
                if (errorMessage.size() == 0)
                    errorMessage.add("OTP is not valid");
            }
            //OTP Number Format is not Valid
            else {
                // A malformed code is logged as a failed configuration without touching the stored
                // session code.
                pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), "2FA Configuration Failed",
                "OTP Over Email");
                LOGGER.debug("OTP is Not valid");
                errorMessage.add("Invalid OTP entered. Please enter valid OTP.");
            }
        }
        
        // Getting LoggedIN UserName
        UserProfile userProfile = this.pluginConfiguration.getCrowdUser(username);
        // Rendering is reached only after a resend or a failed check, so the page shows the
        // collected messages with the user's details.
        String displayName = userProfile.getFullName();
        if (StringUtils.isBlank(displayName))
            displayName = username;

        //Adding User details
        HashMap<String, Object> context = new HashMap<>();
        context.put("username", displayName);
        context.put("email", userProfile.getEmail());
        context.put("errorMessage", errorMessage);
        context.put("successMessage", successMessage);
        context.put("logoutUrl", this.pluginConfiguration.getBaseUrl().concat("/console/logoff.action"));
        context.put("baseUrl", this.pluginConfiguration.getBaseUrl());
        context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());

        // Display Template
        String template = this.pluginSettings.getConfigureOtpOverEmailTemplate();
        // Uses the same template choice as doGet: custom fragment text when present, otherwise the
        // bundled template.
        if (StringUtils.isNotBlank(template)) {
            String result = this.renderer.renderFragment(template, context);
            response.setContentType("text/html;charset=utf-8");
            response.getWriter().write(result);
        } else {
            response.setContentType("text/html;charset=utf-8");
            this.renderer.render(REGISTRATION_VM_PATH, context, response.getWriter());
        }
    }

    public TemplateRenderer getRenderer() {
        return renderer;
    }

    public MoTwoFactorCommonPluginSettings getSettings() {
        return settings;
    }

    /**
     * A replaced dependency is used by every later request this servlet instance handles.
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

    public MoTwoFactorCrowdPluginSettings getPluginSettings() {
        return pluginSettings;
    }

    public void setPluginSettings(MoTwoFactorCrowdPluginSettings pluginSettings) {
        this.pluginSettings = pluginSettings;
    }
}
