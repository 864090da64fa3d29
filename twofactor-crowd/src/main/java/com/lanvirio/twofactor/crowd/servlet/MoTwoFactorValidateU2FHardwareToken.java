/*
 * Serves the second-factor page for a hardware security key used as U2F, and records the result of
 * a key check made earlier in the same session. GET checks that the logged-in user may reach this
 * page. It sends users who have WebAuthn set up to the WebAuthn check page; everyone else gets the
 * template with their display name, remember-me options and a link to other methods. POST needs
 * both the "deviceValidated" form flag and the "validate_U2F_successfully" session flag. On
 * success it may store a remember-me device entry, marks the session verified and redirects; on
 * failure it writes audit entries, may lock the user out, and renders the page again with errors.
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
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One instance handles every request, so the collaborator fields are shared across requests. The
 * constructor sets all of them; setters can later replace the settings, handler and configuration,
 * but the renderer is final.
 */
public class MoTwoFactorValidateU2FHardwareToken extends HttpServlet {
    private static final Log LOGGER = LogFactory.getLog(MoTwoFactorValidateU2FHardwareToken.class);
    /**
     * Both the GET page and the failed-POST page render this same template, so both must fill the
     * same context keys.
     */
    private static final String VM_PATH = "/templates/com/lanvirio/twofactor/crowd/validate_u2fhardwareToken.vm";
    private final TemplateRenderer renderer;

    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorCrowdPluginSettings pluginSettings;

    public MoTwoFactorValidateU2FHardwareToken(TemplateRenderer renderer,
                                               MoTwoFactorCommonPluginSettings settings,
                                               MoTwoFactorPluginConfiguration pluginConfiguration,
                                               MoTwoFactorPluginHandler pluginHandler,
                                               MoTwoFactorCrowdPluginSettings pluginSettings){
        this.renderer = renderer;
        this.settings = settings;
        this.pluginHandler = pluginHandler;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginSettings = pluginSettings;
    }


    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorValidateU2FHardwareToken doGet called");

        String username = pluginConfiguration.getCurrentLoggedInUser();
        // All three gates must pass: a non-blank user, the handler allowing the "WebAuthn" page,
        // and the URL check for "Validate_U2FHardwareToken". If any fails, the user is only
        // redirected to the base URL.
        if(StringUtils.isNotBlank(username) && pluginHandler.isPageAllowed("WebAuthn", username) && MoTwoFactorUtility.isValidUrlForUser(username, settings, "Validate_U2FHardwareToken")){
            LOGGER.debug("Valid User");
            UserProfile userProfile = pluginConfiguration.getCrowdUser(username);
            String displayName = userProfile.getFullName();
            // Users with no full name are shown by their username instead.
            if(StringUtils.isBlank(displayName)){
                displayName = username;
            }

            MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
            List<String> configuredMethodList = twoFactorUserClass.getConfigured2FAMethodsByUser();

            LOGGER.debug("\n\n\ngetIsWebAuthnConfigured tab is configured :- "+ settings.getIsWebAuthnConfigured(username));

            // WebAuthn takes precedence over this page. The redirect and return happen before any
            // context is built or output written, so the template is never rendered here.
            if(settings.getIsWebAuthnConfigured(username)){
                LOGGER.debug("\nredirecting to url :- "+ "/plugins/servlet/twofactor/validate_webauthnhardwaretoken" +"\n\n");
                response.sendRedirect(pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_webauthnhardwaretoken"));
                return;
            }

            HashMap<String, Object> context = new HashMap<>();
            context.put("username",displayName);
            // The template gets an empty error list and an empty success message, so a first visit
            // shows no messages.
            context.put("errorMessage", new ArrayList<String>());
            context.put("successMessage", "");
            context.put("logoutUrl", pluginConfiguration.getLogoutActionUrl());
            context.put("baseUrl",pluginConfiguration.getBaseUrl());
            context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());

            // A browser detected as Internet Explorer never sees the remember-me options, even
            // when they are enabled in settings.
            Boolean enableRememberMeDevice = BooleanUtils.toBoolean(settings.getEnableRememberMeDevice()) && !BooleanUtils.toBoolean(isInternetExplorer(request));
            context.put("enableRememberMeDevice", enableRememberMeDevice);
            Boolean allowUserSpecificRememberMeDeviceDuration = BooleanUtils.toBoolean(settings.getAllowUserSpecificRememberMeDeviceDuration()) && !BooleanUtils.toBoolean(isInternetExplorer(request));
            context.put("allowUserSpecificRememberMeDeviceDuration", allowUserSpecificRememberMeDeviceDuration);

            int userSpecificRememberMeDeviceDuration =  twoFactorUserClass.getUserSpecificRememberMeDeviceDuration();
            // Zero means the user has no duration of their own. For example, with a user value of
            // 0 and a global value of 30, the page shows 30; with a user value of 7, it shows 7.
            if(userSpecificRememberMeDeviceDuration == NumberUtils.INTEGER_ZERO) {
                context.put("userSpecificRememberMeDeviceDuration", settings.getRememberMeDeviceDuration());
            } else {
                context.put("userSpecificRememberMeDeviceDuration", userSpecificRememberMeDeviceDuration);
            }

            context.put("contextPath", pluginConfiguration.getBaseUrl());

            // removeAll drops every occurrence of this page's own method, so the count covers only
            // other methods. For example, [YubikeyHardwareTokenAsU2F, TOTP] becomes [TOTP], size
            // 1, and the link to the method list is shown.
            configuredMethodList.removeAll(Collections.singleton("YubikeyHardwareTokenAsU2F"));

            Boolean shouldShowLinkToListMethod = Boolean.FALSE;
            if(configuredMethodList.size()>=1){
                shouldShowLinkToListMethod = Boolean.TRUE;
                context.put("validate2faMethodListUrl", pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_2famethodlist"));
            }
            context.put("shouldShowLinkToValidateListMethod", shouldShowLinkToListMethod);
            response.setContentType("text/html;charset=utf-8");
            renderer.render(VM_PATH, context, response.getWriter());
        }else {

            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }

        return;
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorValidateU2FHardwareToken doPost called");

        String username = pluginConfiguration.getCurrentLoggedInUser();
        // Unlike GET, POST checks only the user and the page permission before acting.
        if(StringUtils.isNotBlank(username) && pluginHandler.isPageAllowed("WebAuthn", username)){
            LOGGER.debug("User is valid user");
            ArrayList<String> errorMessage = new ArrayList<String>();
            String deviceValidated = request.getParameter("deviceValidated");
            MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);

            // The form flag alone is not enough; the session flag must also be true.
            // BooleanUtils.toBoolean accepts values such as "true", "yes" or "on", ignoring case.
            if(BooleanUtils.toBoolean(deviceValidated) && successfullyPerformedU2FValidation(request)){
                pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request,settings), "Login Successful", "Yubikey Hardware Token");
                // Boolean.parseBoolean counts only "true" (any case), which is stricter than the
                // check used for deviceValidated.
                Boolean rememberMeOnThisDevice = Boolean.parseBoolean(request.getParameter("rememberMeOnThisDevice"));
                if(BooleanUtils.toBoolean(rememberMeOnThisDevice)){
                    String deviceDetails = MoTwoFactorUtility.getDeviceDetails(request);
                    LOGGER.debug("Current Device Details : " + deviceDetails);

                    List<String> rememberMeDeviceDetails = twoFactorUserClass.getRememberMeDeviceDetails();
                    if(StringUtils.isNotBlank(deviceDetails)) {
                        LOGGER.debug("Device details is not a blank");
                        LOGGER.debug("Stored Device Details : " + rememberMeDeviceDetails);
                        // The expiry is today plus a number of days: by default the global
                        // duration, for example now plus 30 days.
                        int rememberDeviceDuration = settings.getRememberMeDeviceDuration();
                        Calendar calendar = Calendar.getInstance();
                        if(settings.getAllowUserSpecificRememberMeDeviceDuration()) {

                            LOGGER.debug("Inside AllowUserSpecificRememberMeDeviceDuration");

                            String userSpecificRememberMeDeviceDurationString = request.getParameter("userSpecificRememberMeDeviceDuration");
                            LOGGER.debug("userSpecificRememberMeDeviceDurationString" + userSpecificRememberMeDeviceDurationString);
                            // A posted number that parses replaces the global duration and is also
                            // saved on the user's settings. A blank or unparsable value falls back
                            // to the global duration.
                            if(StringUtils.isNotBlank(userSpecificRememberMeDeviceDurationString)) {
                                try{
                                    int userSpecificRememberMeDeviceDuration = Integer.parseInt(userSpecificRememberMeDeviceDurationString);
                                    calendar.add(Calendar.DATE, userSpecificRememberMeDeviceDuration);
                                    // This change is persisted only through the settings save
                                    // below, which runs only when the device details are
                                    // non-blank.
                                    twoFactorUserClass.setUserSpecificRememberMeDeviceDuration(userSpecificRememberMeDeviceDuration);
                                } catch (NumberFormatException e){
                                    calendar.add(Calendar.DATE, rememberDeviceDuration);
                                }
                            }else {
                                calendar.add(Calendar.DATE, rememberDeviceDuration);
                            }

                        }else {
                            calendar.add(Calendar.DATE, rememberDeviceDuration);
                        }
                        Date date = calendar.getTime();
                        // The expiry is stored as epoch milliseconds in the device entry.
                        long newTimeInMili = date.getTime();

                        // Stored entries have the form "<device details>=====<expiry time in millis>"
                        Boolean containsDeviceInList = Boolean.FALSE;
                        // A stored entry matches when it contains the current details, ignoring
                        // case. Only the first match gets the fresh expiry; any later duplicates
                        // keep their old times.
                        for (int i = 0; i < rememberMeDeviceDetails.size(); i++) {
                            String device = rememberMeDeviceDetails.get(i);
                            if (StringUtils.containsIgnoreCase(device, deviceDetails)) {
                                LOGGER.debug("Changing device details time : " + newTimeInMili);
                                containsDeviceInList = Boolean.TRUE;
                                rememberMeDeviceDetails.set(i, deviceDetails.concat("=====" + newTimeInMili));

                                break;
                            }
                        }

                        if(!BooleanUtils.toBoolean(containsDeviceInList)){
                            // A new entry is added only when splitting on "||" gives more than two
                            // parts. For example, "a||b||c" gives 3 and is stored, while "a||b"
                            // gives 2 and is only logged. Because split drops trailing empty
                            // strings, "a||b||" also gives 2.
                            if(deviceDetails.split("\\|\\|").length > 2){
                                LOGGER.debug("Adding device details with time : " + newTimeInMili);
                                rememberMeDeviceDetails.add(deviceDetails.concat("=====" + newTimeInMili));
                            } else {
                                LOGGER.debug("Invalid Device Details : " + deviceDetails);
                            }
                        }
                        // The list is written back and the whole user settings object is saved.
                        // That save also persists any user-specific duration set above.
                        twoFactorUserClass.setRememberMeDeviceDetails(rememberMeDeviceDetails);
                        LOGGER.debug("After change Device Details : " + rememberMeDeviceDetails);
                        settings.setUserSettings(username, twoFactorUserClass);
                    }
                }

                // The session is marked verified and the in-progress flag is cleared. Removing the
                // U2F success flag means a later POST in this session fails the check above unless
                // the key is validated again.
                HttpSession session = request.getSession();
                session.setAttribute("2fa_verification", Boolean.valueOf(true));
                session.removeAttribute("executing_2fa_flow");
                session.removeAttribute("validate_U2F_successfully");

                settings.addTo2FAConfiguredUsersList(username);
                // The handler decides where to send the user, and the return stops any further
                // writing to the response.
                pluginHandler.redirectToValidUrl(request, response);
                return;

            }else {
                // The failed attempt is audited first, before any lockout decision.
                pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request,settings), "Login Failed", "Yubikey Hardware Token");
                // The lockout check runs only when checkBruteForceInvalidAttemptAction does not
                // return true. In that case a user over the limit gets a "Temporarily Locked"
                // audit entry, is locked, is logged out, and is then sent to the user_locked page.
                if(!BooleanUtils.toBoolean(pluginHandler.checkBruteForceInvalidAttemptAction(request))){

                    if(BooleanUtils.toBoolean(pluginHandler.shouldLockedOutUser(username))){
                        LOGGER.debug("User has exceeded number of invalid attempts");

                        pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request,settings), "Temporarily Locked", "Yubikey Hardware Token");
                        pluginHandler.performBruteForceUserLockAction(username, request);
                        pluginHandler.performUserLogout(request, response, username);
                        response.sendRedirect(pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/user_locked"));
                        return;

                    }
                }
                errorMessage.add("Invalid Hardware Token Key. Please add valid one.");
                LOGGER.debug("Invalid Hardware Token Key. Please add valid one.");

                // Warnings are added only when exactly 2 or 1 attempts remain; any other count
                // adds no extra message.
                Integer loginAttemptsLeft = pluginHandler.checkNumberOfLoginAttemptsLeft(request, username);
                if(loginAttemptsLeft==2){
                    LOGGER.debug("Only a last 2 login attempts left");
                    errorMessage.add("You will be locked out of your account after next 2 invalid login attempts!");
                }else if(loginAttemptsLeft==1){
                    LOGGER.debug("Last login attempt");
                    errorMessage.add("This is your last login attempt! Incorrect answers will lock you out of your account.");
                }

                UserProfile userProfile = pluginConfiguration.getCrowdUser(username);
                String displayName = userProfile.getFullName();
                if(StringUtils.isBlank(displayName)){
                    displayName = username;
                }

                HashMap<String, Object> context = new HashMap<>();
                context.put("username",displayName);
                context.put("errorMessage", errorMessage);
                // Here the logout URL is the base URL plus a fixed console path, while GET uses
                // the configuration's logout action URL. The failure context also sets no
                // successMessage.
                context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/console/logoff.action"));
                context.put("contextPath", pluginConfiguration.getBaseUrl());
                context.put("baseUrl",pluginConfiguration.getBaseUrl());
                context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());

                // The remember-me flags and the duration fallback repeat the GET logic, so the
                // form looks the same after an error.
                Boolean enableRememberMeDevice = BooleanUtils.toBoolean(settings.getEnableRememberMeDevice()) && !BooleanUtils.toBoolean(isInternetExplorer(request));
                context.put("enableRememberMeDevice", enableRememberMeDevice);
                Boolean allowUserSpecificRememberMeDeviceDuration = BooleanUtils.toBoolean(settings.getAllowUserSpecificRememberMeDeviceDuration()) && !BooleanUtils.toBoolean(isInternetExplorer(request));
                context.put("allowUserSpecificRememberMeDeviceDuration", allowUserSpecificRememberMeDeviceDuration);
                int userSpecificRememberMeDeviceDuration =  twoFactorUserClass.getUserSpecificRememberMeDeviceDuration();
                if(userSpecificRememberMeDeviceDuration == NumberUtils.INTEGER_ZERO) {
                    context.put("userSpecificRememberMeDeviceDuration", settings.getRememberMeDeviceDuration());
                } else {
                    context.put("userSpecificRememberMeDeviceDuration", userSpecificRememberMeDeviceDuration);
                }

                List<String> configuredMethodList = twoFactorUserClass.getConfigured2FAMethodsByUser();
                // This filters the same way as GET, so the method-list link appears only when
                // another method is configured.
                configuredMethodList.removeAll(Collections.singleton("YubikeyHardwareTokenAsU2F"));

                Boolean shouldShowLinkToListMethod = Boolean.FALSE;
                if(configuredMethodList.size()>=1){
                    shouldShowLinkToListMethod = Boolean.TRUE;
                    context.put("validate2faMethodListUrl", pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_2famethodlist"));
                }
                context.put("shouldShowLinkToValidateListMethod", shouldShowLinkToListMethod);
                response.setContentType("text/html;charset=utf-8");
                renderer.render(VM_PATH, context, response.getWriter());
            }
        }else{
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }

        return;
    }

    /**
     * getSession() creates a session if there is none, and a new session has no flag, so the
     * result is false. The result is true only when the attribute is present and is Boolean true.
     */
    private boolean successfullyPerformedU2FValidation(HttpServletRequest request) {
        HttpSession session = request.getSession();

        return (session.getAttribute("validate_U2F_successfully") != null && BooleanUtils.toBoolean((Boolean)session.getAttribute("validate_U2F_successfully")));
    }

    private Boolean isInternetExplorer(HttpServletRequest request) {
        String userAgent = request.getHeader("user-agent");
        // A missing header gives -1 from both lookups, so the result is FALSE. A user agent such
        // as "Mozilla/5.0 (Windows NT 10.0; Trident/7.0; rv:11.0)" has "Trident/" at a positive
        // index, so the result is TRUE.
        if(StringUtils.indexOfIgnoreCase(userAgent, "MSIE")<=0 && StringUtils.indexOfIgnoreCase(userAgent, "Trident/")<=0){
            return Boolean.FALSE;
        }
        LOGGER.debug("Browser is IE");
        return Boolean.TRUE;
    }

    public TemplateRenderer getRenderer() {
        return renderer;
    }

    public MoTwoFactorCommonPluginSettings getSettings() {
        return settings;
    }

    /**
     * Because the servlet is shared, a replaced collaborator applies to every later request, on
     * both GET and POST.
     */
    public void setSettings(MoTwoFactorCommonPluginSettings settings) {
        this.settings = settings;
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
}
