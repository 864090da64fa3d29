/*
 * Runs the inline registration step that sets up one-time codes sent by email as a user's
 * two-factor method. GET checks that the logged-in user may open this page and emails a code
 * unless the session already holds otp_code. It then renders the entry form. POST either resends
 * the code or compares the entered code with the session's otp_code and otp_expiry_time, which
 * this class reads but never sets. On a match, it records OtpOverEmail in the user's settings and
 * clears the OTP session attributes. It then either redirects to backup-method registration or
 * marks the session as verified and redirects on.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.atlassian.bamboo.security.xsrf.XsrfTokenUtils;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.twofactor.bamboo.MoTwoFactorBambooPluginSettings;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.common.dto.MoTwoFactorCommonUserSettings;
import com.lanvirio.twofactor.bamboo.utility.MoTwoFactorUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds its collaborators in fields and builds a fresh template context on every request, so one
 * instance can serve many requests without per-user state.
 */
public class MoTwoFactorInlineRegistrationOtpOverEmail extends HttpServlet {

    private static Log LOGGER = LogFactory.getLog(MoTwoFactorInlineRegistrationOtpOverEmail.class);

    /**
     * Bundled form, used only when the plugin settings hold no custom OTP-over-email template.
     */
    private static final String REGISTRATION_VM_PATH = "/templates/com/lanvirio/twofactor/bamboo/inlineregistration_otpoveremail.vm";

    private final TemplateRenderer renderer;
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorBambooPluginSettings pluginSettings;

    /**
     * The renderer is final and has no setter; the other four dependencies can later be replaced
     * through the setters below.
     */
    public MoTwoFactorInlineRegistrationOtpOverEmail(TemplateRenderer renderer, MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginConfiguration pluginConfiguration, MoTwoFactorPluginHandler pluginHandler, MoTwoFactorBambooPluginSettings pluginSettings) {
        this.renderer = renderer;
        this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginHandler = pluginHandler;
        this.pluginSettings = pluginSettings;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorInlineRegistrationOtpOverEmail doGet called");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        // The page key "InlineRegistration_OtpOverEmail" must match what the utility expects for
        // this page; a blank user or a refused key skips all rendering and goes to
        // redirectToValidUrl.
        if (StringUtils.isNotBlank(username) && MoTwoFactorUtility.isValidUrlForUser(username, settings, "InlineRegistration_OtpOverEmail")) {
            UserProfile userProfile = pluginConfiguration.getBambooUser(username);
            String displayName = userProfile.getFullName();
            // Users without a full name are greeted by their username instead.
            if (StringUtils.isBlank(displayName))
                displayName = username;

            HashMap<String, Object> context = new HashMap<String, Object>();
            context.put("username", displayName);
            // The XSRF token is handed to the form so its POST can carry it back.
            context.put("xsrfToken", XsrfTokenUtils.getXsrfToken(request));
            context.put("email", userProfile.getEmail());
            context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/userLogout.action"));
            context.put("baseUrl", pluginConfiguration.getBaseUrl());

            List<String> errorMessage = new ArrayList<String>();
            HttpSession session = request.getSession();
            // A code is emailed only when none is pending in the session, so reloading the page
            // does not send another mail. A failed POST removes otp_code, so the next GET sends a
            // fresh code.
            if (session.getAttribute("otp_code") == null) {
                try {
                    // Sending is allowed if SMTP is configured or a custom mail server is set;
                    // BooleanUtils turns a null result from isSmtpConfigured into false.
                    if(BooleanUtils.toBoolean(pluginHandler.isSmtpConfigured()) || settings.getCustomMailServer()) {
                        String message = pluginHandler.sendOtpOnEmail(request, pluginConfiguration.getBambooUser());
                        // Any reply other than "Success", compared case-insensitively, including
                        // null, is shown as a send error; the form is still rendered.
                        if (!StringUtils.equalsIgnoreCase(message, "Success")) {
                            errorMessage.add("Issue with sending Email. Please contact to administrator.");
                        }
                    } else {
                        errorMessage.add("Issue with sending email. Mail Server is not Configured. Please contact to administrator.");
                    }
                } catch (Exception e) {
                    errorMessage.add("Issue with sending Email. Please contact to administrator.");
                }
            }

            context.put("errorMessage", errorMessage);
            // A GET never has a success message; only a POST resend sets one.
            context.put("successMessage", "");
            context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());

            // A non-blank custom template is rendered to a string and written out; otherwise the
            // bundled VM file is streamed straight to the response writer.
            String template = pluginSettings.getConfigureOtpOverEmailTemplate();
            if (StringUtils.isNotBlank(template)) {
                String result = renderer.renderFragment(template, context);
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().write(result);
            } else {
                response.setContentType("text/html;charset=utf-8");
                renderer.render(REGISTRATION_VM_PATH, context, response.getWriter());
            }
        } else {
            pluginHandler.redirectToValidUrl(request, response);
        }
    }

    /**
     * Handles both the resend link and code submission; the only check before either is a
     * non-blank logged-in user.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorInlineRegistrationOtpOverEmail doPost called");

        String username = pluginConfiguration.getCurrentLoggedInUser();
        if (StringUtils.isNotBlank(username)) {

            ArrayList<String> errorMessage = new ArrayList<>();
            String successMessage = "";

            // Only a value BooleanUtils reads as true, such as "true", triggers a resend; a
            // missing or other value leads to code verification.
            if (BooleanUtils.toBoolean(MoTwoFactorUtility.sanitizeText(request.getParameter("resendOtpLinkClicked")))) {
                LOGGER.debug("Reset OTP link clicked");
                try{
                    if (BooleanUtils.toBoolean(pluginHandler.isSmtpConfigured()) || settings.getCustomMailServer()) {
                        String message = pluginHandler.sendOtpOnEmail(request, pluginConfiguration.getBambooUser());
                        // Both branches fall through to re-render the form, carrying either the
                        // success text or an error.
                        if (StringUtils.equalsIgnoreCase(message, "Success")) {
                            successMessage = "Successfully resent the OTP to your email.";
                        } else {
                            errorMessage.add("Issue with sending email. Please contact to admin");
                        }
                    } else {
                        errorMessage.add("Issue with sending email. Mail Server is not Configured. Please contact to administrator.");
                    }
                } catch (Exception e) {
                    errorMessage.add("Issue with sending Email. Please contact to admin");
                }
            } else {
                LOGGER.debug("Checking OTP validation");
                // A missing otpCode becomes an empty string, so later checks never see null.
                String otp = StringUtils.trimToEmpty(MoTwoFactorUtility.sanitizeText(request.getParameter("otpCode")));
                // Input that fails the number-format check is rejected without touching the
                // session, so the pending code stays valid for another try.
                if (MoTwoFactorUtility.isValidNumberFormat(otp)) {
                    LOGGER.debug("OTP format is valid");

                    /* get value from session */
                    HttpSession session = request.getSession();
                    // If no code was ever sent, this is null and the case-insensitive comparison
                    // below fails, reporting "Invalid OTP Entered".
                    String storedOtpCode = (String) session.getAttribute("otp_code");
                    storedOtpCode = MoTwoFactorUtility.sanitizeText(storedOtpCode);

                    Boolean isValid = false;
                    if (StringUtils.equalsIgnoreCase(otp, storedOtpCode)) {
                        long currentTimeInMili = System.currentTimeMillis();
                        // Expiry is read only after the codes match. The test is strict, so a code
                        // entered at exactly otp_expiry_time counts as expired.
                        long storedOtpExpiryTime = (Long) session.getAttribute("otp_expiry_time");
                        if (currentTimeInMili < storedOtpExpiryTime) {
                            isValid = true;
                        } else {
                            isValid = false;
                            errorMessage.add("OTP is Valid. But Time Expired.");
                        }

                    } else {
                        isValid = false;
                        errorMessage.add("Invalid OTP Entered");
                    }
                    if (isValid) {
                        pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), "2FA Configuration Successful", "OTP Over Email");
                        LOGGER.debug("OTP validated Successfully...");
                        // Removing the code and its timing keys means the same code cannot
                        // complete registration a second time.
                        session.removeAttribute("otp_code");
                        session.removeAttribute("otp_expiry_time");
                        session.removeAttribute("last_otp_sent_time");

                        MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
                        // Adds OtpOverEmail to the methods this user has configured.
                        twoFactorUserClass.setConfigured2FAMethodsByUser("OtpOverEmail");
                        List<String> enabledBackupMethodList = settings.getBackupMethodForUserList();

                        // No backup flag in the session and a blank current method mean this is
                        // the user's primary setup; otherwise this registration is for a backup
                        // method.
                        if (session.getAttribute("considering_backup_method") == null && !StringUtils.isNotBlank(twoFactorUserClass.getCurrent2FAMethod())) {
                            // With backup methods enabled, the settings are saved here because the
                            // redirect returns before the save further down. A blank URL falls
                            // through to the normal finish.
                            if (enabledBackupMethodList.size() != 0) {
                                LOGGER.debug("Backup Method is enabled. Redirecting to Backup Method.");
                                twoFactorUserClass.setCurrent2FAMethod("OtpOverEmail");
                                settings.setUserSettings(username, twoFactorUserClass);

                                String url = pluginHandler.getInlineRegistrationBackupMethodUrl(request, twoFactorUserClass.getConfigured2FAMethodsByUser());
                                if (StringUtils.isNotBlank(url)) {
                                    response.sendRedirect(url);
                                    return;
                                }
                            } else {
                                LOGGER.debug("Setting up Otp over email as primary method");
                                twoFactorUserClass.setCurrent2FAMethod("OtpOverEmail");
                            }
                        } else {
                            // The flag is removed so it cannot steer a later registration.
                            LOGGER.debug("Configured Otp over email as a Backup Method");
                            session.removeAttribute("considering_backup_method");
                        }
                        LOGGER.debug("2FA is Configured successfully");
                        session = request.getSession();
                        // Marks two-factor as passed for this session and ends the in-progress
                        // flow marker.
                        session.setAttribute("2fa_verification", true);
                        session.removeAttribute("executing_2fa_flow");
                        // For example, 2 enabled methods plus 1 backup method minus 1 configured
                        // gives 2, which is above 0, so the remaining-methods page is flagged.
                        if (settings.getShowRemaining2FAMethodsAfterInlineRegistration() && (settings.get2FAMethodForUserList().size() + settings.getBackupMethodForUserList().size() - twoFactorUserClass.getConfigured2FAMethodsByUser().size() > 0)) {
                            session.setAttribute("2fa_show_remaining_methods", true);
                        }

                        // Persists the updated user settings and records the user among those who
                        // have configured 2FA.
                        settings.setUserSettings(username, twoFactorUserClass);
                        settings.addTo2FAConfiguredUsersList(username);

                        // Returning right after the redirect keeps the form from also being
                        // written to the response.
                        pluginHandler.redirectToValidUrl(request, response);
                        return;
                    } else {
                        // A wrong or expired code is logged and the pending code is discarded, so
                        // the next GET emails a new one; last_otp_sent_time is kept.
                        pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), "2FA Configuration Failed", "OTP Over Email");
                        session.removeAttribute("otp_code");
                        session.removeAttribute("otp_expiry_time");
                        // Ensures the failure page always shows at least one message.
                        if (errorMessage.size() == 0)
                            errorMessage.add("OTP is not valid");
                    }
                } else {
                    // A badly formatted entry is logged as a failed configuration, but the session
                    // code is left in place.
                    pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), "2FA Configuration Failed", "OTP Over Email");
                    LOGGER.debug("OTP is Not valid");
                    errorMessage.add("Invalid OTP entered. Please enter valid OTP.");
                }
            }

            // Reached after a resend or any failed check; the form is rebuilt with the messages
            // gathered above.
            UserProfile userProfile = pluginConfiguration.getBambooUser(username);
            String displayName = userProfile.getFullName();
            if (StringUtils.isBlank(displayName))
                displayName = username;

            HashMap<String, Object> context = new HashMap<String, Object>();
            context.put("username", displayName);
            context.put("xsrfToken", XsrfTokenUtils.getXsrfToken(request));
            context.put("email", userProfile.getEmail());
            context.put("errorMessage", errorMessage);
            context.put("successMessage", successMessage);
            context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/userLogout.action"));
            context.put("baseUrl", pluginConfiguration.getBaseUrl());
            context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());

            // Same template choice as in doGet: the custom template when set, otherwise the
            // bundled file.
            String template = pluginSettings.getConfigureOtpOverEmailTemplate();
            if (StringUtils.isNotBlank(template)) {
                String result = renderer.renderFragment(template, context);
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().write(result);
            } else {
                response.setContentType("text/html;charset=utf-8");
                renderer.render(REGISTRATION_VM_PATH, context, response.getWriter());
            }
        } else {
            pluginHandler.redirectToValidUrl(request, response);
        }
    }

    /**
     * Accessors for the injected collaborators; a setter only replaces the field, and requests
     * that follow use the new object.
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

    public MoTwoFactorBambooPluginSettings getPluginSettings() {
        return pluginSettings;
    }

    public void setPluginSettings(MoTwoFactorBambooPluginSettings pluginSettings) {
        this.pluginSettings = pluginSettings;
    }
}
