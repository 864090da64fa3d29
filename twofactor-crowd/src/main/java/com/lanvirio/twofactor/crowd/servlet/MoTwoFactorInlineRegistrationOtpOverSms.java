/*
 * Runs inline registration of SMS one-time codes for a logged-in user who is allowed this method.
 * GET renders a form with the default country code, an empty number and a fresh CSRF token, and
 * sends no code. POST first reads the country code and number from the session, then checks the
 * token and either resends a code or checks the submitted one. The check uses the named remote
 * gateway or a code and expiry held in the session. On success POST stores the number, chooses
 * primary or backup role, saves user settings and redirects; otherwise it re-renders the form with
 * messages.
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

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorInlineRegistrationOtpOverSms extends HttpServlet {

    private static final Log LOGGER = LogFactory.getLog(MoTwoFactorInlineRegistrationOtpOverSms.class);
    /**
     * Bundled Velocity page, used only when the configured custom SMS template is blank.
     */
    private static final String REGISTRATION_VM_PATH = "/templates/com/lanvirio/twofactor/crowd/inlineregistration_otpoversms.vm";

    private final TemplateRenderer renderer;
    /**
     * Supplies CSRF tokens, the default country code, gateway choice, per-user settings and the
     * enabled method lists used by both handlers.
     */
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorCrowdPluginSettings pluginSettings;

    public MoTwoFactorInlineRegistrationOtpOverSms(TemplateRenderer renderer, MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginConfiguration pluginConfiguration, MoTwoFactorPluginHandler pluginHandler, MoTwoFactorCrowdPluginSettings pluginSettings) {
        this.renderer = renderer;
        this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginHandler = pluginHandler;
        this.pluginSettings=pluginSettings;
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorInlineRegistrationOtpOverSms doGet called");

        String username = pluginConfiguration.getCurrentLoggedInUser();
        // All three must hold: a non-blank logged-in user, the SMS method allowed for them, and
        // this registration URL being the one expected for them; any failure redirects instead of
        // rendering.
        if (StringUtils.isNotBlank(username) && pluginHandler.isPageAllowed("OtpOverSms", username) && MoTwoFactorUtility.isValidUrlForUser(username, settings, "InlineRegistration_OtpOverSms")) {
            LOGGER.debug("inside");
            UserProfile user = pluginConfiguration.getCrowdUser(username);
            // The login name from the profile is shown, not the full name, with the current
            // username as fallback when it is blank.
            String displayName = user.getUsername();

            if (StringUtils.isBlank(displayName)) {
                displayName = username;
            }

            HashMap<String, Object> context = new HashMap<>();
            context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());
            context.put("username", displayName);
            context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/console/logoff.action"));
            context.put("baseUrl", pluginConfiguration.getBaseUrl());

            // The form starts with the default country code and an empty number; in this class a
            // code is sent only by the resend branch of POST.
            context.put("countryCode", settings.getDefaultContryCode());
            context.put("mobileNumber", "");
            // The token is stored in the session and embedded in the form as minio_token, which
            // POST checks before doing anything.
            context.put("minio_token", settings.setCSRFTokenInSession(request));

            List<String> errorMessage = new ArrayList<String>();
            context.put("errorMessage", errorMessage);
            context.put("successMessage", "");

            String template = pluginSettings.getConfigureOtpOverSmsTemplate();
            if (StringUtils.isNotBlank(template)) {
                String result = renderer.renderFragment(template, context);
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().write(result);
                // Returning here keeps the bundled template from being written after the custom
                // one.
                return;
            }

            response.setContentType("text/html;charset=utf-8");
            renderer.render(REGISTRATION_VM_PATH, context, response.getWriter());
        }

        else {
            pluginHandler.redirectToValidUrl(request,response);
        }
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorInlineRegistrationOtpOverSms doPost called");

        String username = pluginConfiguration.getCurrentLoggedInUser();

        // Country code and number come from the session, not from form fields, and are read before
        // the guard, so they are present even when the request is later redirected.
        HttpSession session = request.getSession();
        String countryCode = (String) session.getAttribute("countryCode");
        countryCode = MoTwoFactorUtility.sanitizeText(countryCode);

        String mobileNumber = (String) session.getAttribute("mobileNumber");
        mobileNumber = MoTwoFactorUtility.sanitizeText(mobileNumber);

        // Combined without a separator, e.g. "+44" and "7700900123" give "+447700900123", which is
        // the value kept in the configured-numbers map.
        String mobileNumberWithCountryCode = countryCode + mobileNumber;

        LOGGER.debug("countryCode: " + countryCode);
        LOGGER.debug("mobileNumber: " + mobileNumber);

        // Besides the user and page checks, the posted minio_token must match the session token; a
        // mismatch redirects without rendering or sending anything.
        if (StringUtils.isNotBlank(username) && pluginHandler.isPageAllowed("OtpOverSms", username)
                && settings.isValidCSRFToken(request, request.getParameter("minio_token"))) {

            ArrayList<String> errorMessage = new ArrayList<>();
            String successMessage = "";

            if (BooleanUtils.toBoolean(request.getParameter("resendOtpLinkClicked"))) {
                LOGGER.debug("Resend OTP link clicked");
                try {
                    // Resending needs only a configured SMS gateway, and the code goes to the
                    // number held in the session; any exception becomes a generic message.
                    if (BooleanUtils.toBoolean(pluginHandler.isSmsGatewayConfigured())) {
                        pluginHandler.sendOtpOnSms(request, pluginConfiguration.getCrowdUser(username), countryCode, mobileNumber);
                        successMessage = "Successfully resent the OTP to your mobile.";
                    } else {
                        errorMessage.add("Issue with sending SMS on mobile. SMS gateway is not Configured. Please contact the administrator.");
                    }
                } catch (Exception e) {
                    errorMessage.add("Issue with sending SMS on mobile. Please contact to admin");
                }
            } else {
                LOGGER.debug("Checking OTP validation");
                // A missing parameter becomes "" and surrounding spaces are dropped before the
                // number-format check.
                String otp = StringUtils.trimToEmpty(request.getParameter("otpCode"));
                if (MoTwoFactorUtility.isValidNumberFormat(otp)) {
                    LOGGER.debug("OTP format is valid");
                    Boolean isValid = Boolean.FALSE;
                    // The gateway name picks the path: that gateway validates remotely using the
                    // session txId, while any other gateway compares against the code stored in
                    // the session.
                    if (StringUtils.equals(settings.getSmsGateway(), "lanviRio Gateway")) {
                        String txId = (String) session.getAttribute("txId");
                        txId = MoTwoFactorUtility.sanitizeText(txId);
                        LOGGER.debug("txId: " + txId);
                        try {
                            // An exception is only logged and leaves isValid false, so the user
                            // sees the same message as for a wrong code.
                            isValid = pluginHandler.validateOtpUsingLanviRioGateway(System.currentTimeMillis(), otp, txId);
                        } catch (Exception e) {
                            LOGGER.error("Error occurred while validating OTP via lanviRio Gateway");
                        }
                        if (!isValid) {
                            errorMessage.add("Invalid OTP Entered.");
                        }
                    } else {
                        String storedOtpCode = (String) session.getAttribute("sms_otp_code");
                        storedOtpCode = MoTwoFactorUtility.sanitizeText(storedOtpCode);
                        if (StringUtils.equalsIgnoreCase(otp, storedOtpCode)) {
                            long currentTimeInMili = System.currentTimeMillis();
                            // The cast assumes otp_expiry_time is stored whenever sms_otp_code
                            // matches.
                            long storedOtpExpiryTime = (Long) session.getAttribute("otp_expiry_time");
                            // Expiry is exclusive: with a stored expiry of 5000 ms, a submission
                            // at 4999 passes and one at 5000 is rejected.
                            if (currentTimeInMili < storedOtpExpiryTime) {
                                isValid = Boolean.TRUE;
                            } else {
                                isValid = Boolean.FALSE;
                                // An expired code stays in the session, so submitting it again
                                // gives the expiry message again until a resend.
                                errorMessage.add("OTP is Valid. But Time Expired.");
                            }
                        } else {
                            isValid = Boolean.FALSE;
                            errorMessage.add("Invalid OTP Entered");
                            // A wrong guess clears the stored code and expiry, so every later
                            // submission fails until a new code is sent.
                            session.removeAttribute("sms_otp_code");
                            session.removeAttribute("otp_expiry_time");
                        }
                    }
                    if (isValid) {
                        pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), "2FA Configuration Successful", "OTP Over SMS");

                        LOGGER.debug("OTP validated Successfully...");
                        // Registration state is cleared from the session, including the pending
                        // number, before the number is saved to settings below.
                        session.removeAttribute("txId");
                        session.removeAttribute("otp_expiry_time");
                        session.removeAttribute("last_otp_sent_time");
                        session.removeAttribute("countryCode");
                        session.removeAttribute("mobileNumber");

                        MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
                        twoFactorUserClass.setConfigured2FAMethodsByUser("OtpOverSms");
                        // The number and country code are kept separately on the user as well as
                        // combined in the map below.
                        twoFactorUserClass.setMobileNumber(mobileNumber);
                        twoFactorUserClass.setCountryCode(countryCode);
                        LOGGER.debug("twoFactorUserClass: " + twoFactorUserClass);

                        Map<String, String> configuredMobileNumbers = settings.getConfiguredMobileNumbers();
                        // Keyed by username, so registering again replaces the user's earlier
                        // number; the map is written back to settings afterwards.
                        configuredMobileNumbers.put(username, mobileNumberWithCountryCode);
                        settings.setConfiguredMobileNumbers(configuredMobileNumbers);

                        List<String> enabledBackupMethodList = settings.getBackupMethodForUserList();
                        List<String> enabledMethodList = settings.get2FAMethodForUserList();
                        // Treat as primary method unless a backup method is being configured or a valid primary method already exists
                        if (session.getAttribute("considering_backup_method") == null && (!StringUtils.isNotBlank(twoFactorUserClass.getCurrent2FAMethod()) || !enabledMethodList.contains(twoFactorUserClass.getCurrent2FAMethod()))) {
                            // When backup methods are enabled, settings are saved before the
                            // redirect because returning skips the later save; a blank URL falls
                            // through and finishes here.
                            if (enabledBackupMethodList.size() != 0) {
                                LOGGER.debug("Backup Method is enabled. Redirecting to Backup Method.");
                                twoFactorUserClass.setCurrent2FAMethod("OtpOverSms");
                                settings.setUserSettings(username, twoFactorUserClass);
                                String url = pluginHandler.getInlineRegistrationBackupMethodUrl(request, twoFactorUserClass.getConfigured2FAMethodsByUser(), username);
                                if (StringUtils.isNotBlank(url)) {
                                    response.sendRedirect(url);
                                    return;
                                }
                            } else {
                                LOGGER.debug("Setting up Otp over sms ad primary method");
                                twoFactorUserClass.setCurrent2FAMethod("OtpOverSms");
                            }
                        } else {
                            LOGGER.debug("Configured Otp over sms as a Backup Method");
                            // Clearing the marker lets the next registration in this session be
                            // judged as a primary again.
                            session.removeAttribute("considering_backup_method");
                        }

                        LOGGER.debug("2FA is Configured successfully");
                        // Marks the session as verified and ends the running 2FA flow before the
                        // final redirect.
                        session.setAttribute("2fa_verification", true);
                        session.removeAttribute("executing_2fa_flow");
                        // Counts enabled methods not yet configured, e.g. 3 primary plus 1 backup
                        // minus 2 configured gives 2, so the remaining methods are offered.
                        if (settings.getShowRemaining2FAMethodsAfterInlineRegistration() && settings.get2FAMethodForUserList().size() + settings.getBackupMethodForUserList().size() - twoFactorUserClass.getConfigured2FAMethodsByUser().size() > 0) {
                            session.setAttribute("2fa_show_remaining_methods", true);
                        }


                        // Saved after every change above, so stored settings and the
                        // configured-users list reflect the final state.
                        settings.setUserSettings(username, twoFactorUserClass);
                        settings.addTo2FAConfiguredUsersList(username);
                        pluginHandler.redirectToValidUrl(request, response);
                        return;
                    }
                    // Reached on any failed check with a valid format, after a specific reason may
                    // already be recorded.
                    pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), "2FA Configuration Failed", "OTP Over SMS");
                    // The generic message appears only when no specific reason such as expiry or
                    // mismatch was added.
                    if (errorMessage.size() == 0)
                        errorMessage.add("OTP is not valid");
                } else {
                    // Logged as a failed attempt without touching the stored code, so a malformed
                    // entry does not cost the user their current code.
                    pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), "2FA Configuration Failed", "OTP Over SMS");
                    LOGGER.debug("OTP is Not valid");
                    errorMessage.add("Invalid OTP entered. Please enter valid OTP.");
                }
            }
            // Failed or resent attempts re-render the same page as GET, with messages.
            UserProfile user = pluginConfiguration.getCrowdUser(username);
            String displayName = user.getUsername();

            if (StringUtils.isBlank(displayName)) {
                displayName = username;
            }
            HashMap<String, Object> context = new HashMap<>();
            context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());
            context.put("username", displayName);
            context.put("errorMessage", errorMessage);
            context.put("successMessage", successMessage);
            context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/console/logoff.action"));
            context.put("baseUrl", pluginConfiguration.getBaseUrl());
            // The session-held country code and number are shown again, so the form reflects the
            // number the code was sent to.
            context.put("countryCode", countryCode);
            context.put("mobileNumber", mobileNumber);
            // A new token is issued on each render, replacing the one just checked.
            context.put("minio_token", settings.setCSRFTokenInSession(request));

            String template = pluginSettings.getConfigureOtpOverSmsTemplate();
            if (StringUtils.isNotBlank(template)) {
                String result = renderer.renderFragment(template, context);
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().write(result);
                return;
            }
            response.setContentType("text/html;charset=utf-8");
            renderer.render(REGISTRATION_VM_PATH, context, response.getWriter());
        }
        else {
            pluginHandler.redirectToValidUrl(request,response);
        }
    }

    /**
     * The renderer is final and has no setter; the setters below replace collaborators used by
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
