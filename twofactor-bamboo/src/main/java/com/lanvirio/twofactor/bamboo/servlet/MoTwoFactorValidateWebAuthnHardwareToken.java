/*
 * Shows and handles the sign-in step where a user who is already logged in confirms a hardware
 * security key before the session counts as second-factor verified. GET renders the key prompt
 * only when the key method is enabled as a primary or backup method and the URL is allowed for the
 * user. It uses a custom template stored in plugin settings, or the bundled Velocity file when
 * none is stored. POST never checks the key itself: it trusts a session flag set earlier in the
 * flow. On success it records the login, may remember the device, and redirects onward. On failure
 * it logs the attempt, may lock the user out, and otherwise renders the prompt again with an
 * error, using the same context layout as GET.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.twofactor.bamboo.MoTwoFactorBambooPluginSettings;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.bamboo.utility.MoTwoFactorUtility;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.common.dto.MoTwoFactorCommonUserSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The type MoTwoFactorValidateWebAuthnHardwareToken.
 */
public class MoTwoFactorValidateWebAuthnHardwareToken extends HttpServlet {

    /**
     * The constant LOGGER.
     */
    private static final Log LOGGER = LogFactory.getLog(MoTwoFactorValidateWebAuthnHardwareToken.class);
    /**
     * Classpath Velocity template rendered whenever the plugin settings hold no custom template
     * text.
     */
    private static final String VM_PATH = "/templates/com/lanvirio/twofactor/bamboo/validate_webauthnhardwareToken.vm";
    private final TemplateRenderer renderer;
    /**
     * Non-final so the setters below can replace collaborators after construction; only the
     * renderer is fixed.
     */
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorBambooPluginSettings pluginSettings;


    /**
     * Stores the injected collaborators exactly as given, with no null checks, so a missing one
     * fails only when a request handler first uses it.
     */
    public MoTwoFactorValidateWebAuthnHardwareToken(TemplateRenderer renderer, MoTwoFactorCommonPluginSettings settings,
                                                   MoTwoFactorPluginConfiguration pluginConfiguration,
                                                   MoTwoFactorPluginHandler pluginHandler,
                                                   MoTwoFactorBambooPluginSettings pluginSettings) {
        this.renderer = renderer;
        this.settings = settings;
        this.pluginHandler = pluginHandler;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginSettings = pluginSettings;
    }

    /**
     * Renders the hardware key prompt. Nothing is stored here; the page only posts back to doPost.
     */
    @Override
    protected void doGet(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorValidateWebAuthnHardwareToken doGet called");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        List<String> enabled2faMethods = settings.get2FAMethodForUserList();
        List<String> enabledBackupMethods = settings.getBackupMethodForUserList();
        // This enabled check runs before the username check, so when the method is in neither list
        // the handler's chosen URL is used even for a blank username.
        if(!enabled2faMethods.contains("YubikeyHardwareTokenAsU2F") && !enabledBackupMethods.contains("YubikeyHardwareTokenAsU2F")) {
            String redirectToAnotherMethodUrl = pluginHandler.findValidUrlToRedirect(username, httpServletRequest);
            LOGGER.debug("Redirecting to another enabled and configured method = " + redirectToAnotherMethodUrl);
            httpServletResponse.sendRedirect(redirectToAnotherMethodUrl);
            return;
        }
        // Both conditions must hold to render the page; a blank user, or a URL the utility rejects
        // for the key "Validate_U2FHardwareToken", goes to the base URL instead.
        if (StringUtils.isNotBlank(username) &&
                MoTwoFactorUtility.isValidUrlForUser(username, settings, "Validate_U2FHardwareToken")) {
            LOGGER.debug("Valid User");
            UserProfile userProfile = pluginConfiguration.getBambooUser(username);
            String displayName = userProfile.getFullName();
            // Fall back to the login name so the page always has something to greet the user with.
            if (StringUtils.isBlank(displayName)) {
                displayName = username;
            }
            MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
            List<String> configuredMethodList = twoFactorUserClass.getConfigured2FAMethodsByUser();
            HashMap<String, Object> context = new HashMap<>();
            context.put("username", displayName);
            // An empty error list and empty success text let the template render its first-visit
            // state.
            context.put("errorMessage", new ArrayList<String>());
            context.put("successMessage", "");
            context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/userLogout.action"));
            context.put("contextPath", pluginConfiguration.getBaseUrl());
            context.put("baseUrl", pluginConfiguration.getBaseUrl());
            context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());
            // Remember-me is offered only when enabled globally and isInternetExplorer reports a
            // non-IE browser; the per-user duration option below follows the same rule.
            Boolean enableRememberMeDevice = BooleanUtils.toBoolean(settings.getEnableRememberMeDevice()) &&
                    !BooleanUtils.toBoolean(isInternetExplorer(httpServletRequest));
            context.put("enableRememberMeDevice", enableRememberMeDevice);
            Boolean allowUserSpecificRememberMeDeviceDuration =
                    BooleanUtils.toBoolean(settings.getAllowUserSpecificRememberMeDeviceDuration()) &&
                            !BooleanUtils.toBoolean(isInternetExplorer(httpServletRequest));
            context.put("allowUserSpecificRememberMeDeviceDuration", allowUserSpecificRememberMeDeviceDuration);
            int userSpecificRememberMeDeviceDuration = twoFactorUserClass.getUserSpecificRememberMeDeviceDuration();
            // A stored per-user duration of 0 means the user never picked one, so the global
            // default is shown. For example, a stored 0 with a global 30 shows 30, while a stored
            // 7 shows 7.
            if(userSpecificRememberMeDeviceDuration == NumberUtils.INTEGER_ZERO) {
                //default
                context.put("userSpecificRememberMeDeviceDuration", settings.getRememberMeDeviceDuration());
            } else {
                context.put("userSpecificRememberMeDeviceDuration", userSpecificRememberMeDeviceDuration);
            }
            //All the current page configuredMethodList
            configuredMethodList.removeAll(Collections.singleton("YubikeyHardwareTokenAsU2F"));
            int enabledAndConfiguredPrimaryAndBackupMethods = 0;
            // Counts the other configured methods that are also enabled as primary or backup. For
            // example, configured [YubikeyHardwareTokenAsU2F, GoogleAuthenticator,
            // SecurityQuestion] with primary [GoogleAuthenticator] and no backups gives 1.
            for (String configuredMethod : configuredMethodList) {
                if (enabled2faMethods.contains(configuredMethod) || enabledBackupMethods.contains(configuredMethod)) {
                    enabledAndConfiguredPrimaryAndBackupMethods++;
                }
            }
            //atleast yubikey is present...so just show if more exists
            Boolean shouldShowLinkToListMethod = Boolean.FALSE;
            // One other usable method is enough to offer the list page; otherwise its URL is never
            // put into the context.
            if (enabledAndConfiguredPrimaryAndBackupMethods >= 1) {
                shouldShowLinkToListMethod = Boolean.TRUE;
                //Add url to the map
                context.put("validate2faMethodListUrl", pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_2famethodlist"));
            }
            context.put("shouldShowLinkToValidateListMethod", shouldShowLinkToListMethod);
            // A non-blank stored template is rendered as a fragment in place of the file template.
            String template = pluginSettings.getValidateWebAuthnHardwareTokenTemplate();
            if (StringUtils.isNotBlank(template)) {
                String result = renderer.renderFragment(template, context);
                httpServletResponse.setContentType("text/html;charset=utf-8");
                httpServletResponse.getWriter().write(result);
                // Returning here stops the default template from also writing to the response.
                return;
            }
            httpServletResponse.setContentType("text/html;charset=utf-8");
            renderer.render(VM_PATH, context, httpServletResponse.getWriter());
        } else {
            // A blank user or a URL not allowed for this user is sent to the base URL without
            // rendering.
            httpServletResponse.sendRedirect(pluginConfiguration.getBaseUrl());
        }

    }

    /**
     * Completes the key step. The result comes only from the session attribute
     * validate_WebAuthn_successfully; request parameters supply only the remember-me choices.
     */
    @Override
    protected void doPost(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorValidateWebAuthnHardwareToken doPost called");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        if (StringUtils.isNotBlank(username)) {
            LOGGER.debug("User is valid user");
            ArrayList<String> errorMessage = new ArrayList<String>();
            // The value is read but never stored, so deviceValidated has no effect on the outcome.
            httpServletRequest.getParameter("deviceValidated");
            MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
            HttpSession session = httpServletRequest.getSession();
            // StringUtils treats a null attribute as unequal, so a session where the flag was
            // never set takes the failure branch.
            if (StringUtils.equalsIgnoreCase((String) session.getAttribute("validate_WebAuthn_successfully"), "TRUE")) {
                pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(httpServletRequest, settings),
                        "Login Successful", "Yubikey Hardware Token");
                // Boolean.parseBoolean is true only for "true" in any case; an absent parameter
                // gives false, so the device is not remembered.
                Boolean rememberMeOnThisDevice = Boolean.parseBoolean(httpServletRequest.getParameter("rememberMeOnThisDevice"));
                if (BooleanUtils.toBoolean(rememberMeOnThisDevice)) {
                    String deviceDetails = MoTwoFactorUtility.getDeviceDetails(httpServletRequest);
                    LOGGER.debug("Current Device Details : " + deviceDetails);
                    List<String> rememberMeDeviceDetails = twoFactorUserClass.getRememberMeDeviceDetails();
                    // Blank device details skip the whole update, so nothing about the user is
                    // saved.
                    if (StringUtils.isNotBlank(deviceDetails)) {
                        LOGGER.debug("Device details is not a blank");
                        LOGGER.debug("Stored Device Details : " + rememberMeDeviceDetails);
                        // Durations are in days. With user-specific durations allowed, a posted
                        // "7" sets the expiry to now plus 7 days and stores 7 as the user's
                        // choice. A posted "abc" or an absent value falls back to the global
                        // duration, for example 30 days, and leaves the stored choice unchanged.
                        int rememberDeviceDuration = settings.getRememberMeDeviceDuration();
                        Calendar calendar = Calendar.getInstance();
                        if (settings.getAllowUserSpecificRememberMeDeviceDuration()) {
                            LOGGER.debug("Inside AllowUserSpecificRememberMeDeviceDuration");
                            String userSpecificRememberMeDeviceDurationString
                                    = httpServletRequest.getParameter("userSpecificRememberMeDeviceDuration");
                            LOGGER.debug("userSpecificRememberMeDeviceDurationString" + userSpecificRememberMeDeviceDurationString);
                            if (StringUtils.isNotBlank(userSpecificRememberMeDeviceDurationString)) {
                                try {
                                    int userSpecificRememberMeDeviceDuration = Integer.parseInt(userSpecificRememberMeDeviceDurationString);
                                    calendar.add(Calendar.DAY_OF_MONTH, userSpecificRememberMeDeviceDuration);
                                    twoFactorUserClass.setUserSpecificRememberMeDeviceDuration(userSpecificRememberMeDeviceDuration);
                                } catch (NumberFormatException exp) {
                                    calendar.add(Calendar.DAY_OF_MONTH, rememberDeviceDuration);
                                }
                            } else {
                                calendar.add(Calendar.DAY_OF_MONTH, rememberDeviceDuration);
                            }
                        } else {
                            calendar.add(Calendar.DAY_OF_MONTH, rememberDeviceDuration);
                        }
                        // The expiry is kept as epoch milliseconds and appended to the device text
                        // after the "=====" separator.
                        Date date = calendar.getTime();
                        long newTimeInMili = date.getTime();

                        Boolean containsDeviceInList = Boolean.FALSE;
                        // Stored entries look like "details=====millis", so a case-insensitive
                        // substring match finds this device's entry. Only the first match gets the
                        // new expiry, and the break keeps the device from being listed twice.
                        for (int i = 0; i < rememberMeDeviceDetails.size(); i++) {
                            String device = rememberMeDeviceDetails.get(i);
                            if (StringUtils.containsIgnoreCase(device, deviceDetails)) {
                                LOGGER.debug("Changing device details time : " + newTimeInMili);
                                containsDeviceInList = Boolean.TRUE;
                                rememberMeDeviceDetails.set(i, deviceDetails.concat("=====" + newTimeInMili));
                                break;
                            }
                        }
                        if (!BooleanUtils.toBoolean(containsDeviceInList)) {
                            //valid Device
                            if (deviceDetails.split("\\|\\|").length > 2) {
                                LOGGER.debug("Adding device details with time : " + newTimeInMili);
                                rememberMeDeviceDetails.add(deviceDetails.concat("=====" + newTimeInMili));
                            } else {
                                //Invalid device
                                LOGGER.debug("Invalid Device Details : " + deviceDetails);
                            }
                        }
                        // The user settings are saved even when no entry changed, which still
                        // keeps a user-specific duration set above.
                        twoFactorUserClass.setRememberMeDeviceDetails(rememberMeDeviceDetails);
                        LOGGER.debug("After change Device Details : " + rememberMeDeviceDetails);
                        settings.setUserSettings(username, twoFactorUserClass);
                    }

                }
                // Marks the session verified and clears the in-progress flag and both one-time
                // success flags. A later POST in this session then fails unless a new check sets
                // the flag again.
                session.setAttribute("2fa_verification", true);
                session.removeAttribute("executing_2fa_flow");
                session.removeAttribute("validate_U2F_successfully");
                session.removeAttribute("validate_WebAuthn_successfully");
                // Records the user as having completed two-factor setup before the handler picks
                // the next URL.
                settings.addTo2FAConfiguredUsersList(username);
                //redirect to the valid url
                pluginHandler.redirectToValidUrl(httpServletRequest, httpServletResponse);
            } else {
                // Every failure is audited before the lockout decision, so locked-out attempts
                // appear as both failed and locked.
                pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(httpServletRequest, settings),
                        "Login Failed", "Yubikey Hardware Token");
                // Lockout happens only when checkBruteForceInvalidAttemptAction returns false and
                // shouldLockedOutUser returns true. The user is then locked, logged out, and the
                // method returns without rendering a page.
                if (!BooleanUtils.toBoolean(pluginHandler.checkBruteForceInvalidAttemptAction(httpServletRequest)) &&
                        BooleanUtils.toBoolean(pluginHandler.shouldLockedOutUser(username))) {
                    pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(httpServletRequest, settings),
                            "Temporarily Locked", "Yubikey Hardware Token");
                    LOGGER.debug("User has exceeded number of invalid attempts");
                    pluginHandler.performBruteForceUserLockAction(username, httpServletRequest, httpServletResponse);
                    pluginHandler.performUserLogout(username, httpServletResponse);
                    return;
                }
                // The message is placed in the template context, so the same text reaches both the
                // custom and the default template.
                errorMessage.add("Invalid Hardware Token Key. Please add valid one.");
                LOGGER.debug("Invalid Hardware Token Key. Please add valid one.");
                UserProfile userProfile = pluginConfiguration.getBambooUser(username);
                String displayName = userProfile.getFullName();
                if (StringUtils.isBlank(displayName)) {
                    displayName = username;
                }
                HashMap<String, Object> context = new HashMap<String, Object>();
                context.put("username", displayName);
                context.put("errorMessage", errorMessage);
                context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/userLogout.action"));
                context.put("contextPath", pluginConfiguration.getBaseUrl());
                context.put("baseUrl", pluginConfiguration.getBaseUrl());
                context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());
                Boolean enableRememberMeDevice = BooleanUtils.toBoolean(settings.getEnableRememberMeDevice()) &&
                        !BooleanUtils.toBoolean(isInternetExplorer(httpServletRequest));
                context.put("enableRememberMeDevice", enableRememberMeDevice);
                Boolean allowUserSpecificRememberMeDeviceDuration =
                        BooleanUtils.toBoolean(settings.getAllowUserSpecificRememberMeDeviceDuration()) &&
                                !BooleanUtils.toBoolean(isInternetExplorer(httpServletRequest));
                context.put("allowUserSpecificRememberMeDeviceDuration", allowUserSpecificRememberMeDeviceDuration);
                // Same default-duration rule as doGet: a stored 0 shows the global duration.
                int userSpecificRememberMeDeviceDuration = twoFactorUserClass.getUserSpecificRememberMeDeviceDuration();
                if(userSpecificRememberMeDeviceDuration == NumberUtils.INTEGER_ZERO) {
                    //default
                    context.put("userSpecificRememberMeDeviceDuration", settings.getRememberMeDeviceDuration());
                } else {
                    context.put("userSpecificRememberMeDeviceDuration", userSpecificRememberMeDeviceDuration);
                }
                //All the current page configuredMethodList
                List<String> configuredMethodList = twoFactorUserClass.getConfigured2FAMethodsByUser();

                configuredMethodList.removeAll(Collections.singleton("YubikeyHardwareTokenAsU2F"));
                int enabledAndConfiguredPrimaryAndBackupMethods = 0;
                // doPost fetches the enabled lists only here, because the success path never needs
                // them.
                List<String> enabled2faMethods = settings.get2FAMethodForUserList();
                List<String> enabledBackupMethods = settings.getBackupMethodForUserList();
                for (String configuredMethod : configuredMethodList) {
                    if (enabled2faMethods.contains(configuredMethod) || enabledBackupMethods.contains(configuredMethod)) {
                        enabledAndConfiguredPrimaryAndBackupMethods++;
                    }
                }
                //atleast yubikey is present...so just show if more exists
                Boolean shouldShowLinkToListMethod = Boolean.FALSE;
                if (enabledAndConfiguredPrimaryAndBackupMethods >= 1) {
                    shouldShowLinkToListMethod = Boolean.TRUE;
                    //Add url to the map
                    context.put("validate2faMethodListUrl", pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_2famethodlist"));
                }
                context.put("shouldShowLinkToValidateListMethod", shouldShowLinkToListMethod);
                String template = pluginSettings.getValidateWebAuthnHardwareTokenTemplate();
                if (StringUtils.isNotBlank(template)) {
                    String result = renderer.renderFragment(template, context);
                    httpServletResponse.setContentType("text/html;charset=utf-8");
                    httpServletResponse.getWriter().write(result);
                    return;
                }
                httpServletResponse.setContentType("text/html;charset=utf-8");
                renderer.render(VM_PATH, context, httpServletResponse.getWriter());
            }
        } else {
            // Without a logged-in user the POST is ignored and the user is sent to the base URL.
            httpServletResponse.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * True only when the U2F attribute is present and is Boolean true; any other attribute type
     * would fail the cast.
     */
    private boolean successfullyPerformedU2FValidation(final HttpServletRequest httpServletRequest) {
        HttpSession session = httpServletRequest.getSession();
        return session.getAttribute("validate_U2F_successfully") != null && BooleanUtils.toBoolean((Boolean)session.getAttribute("validate_U2F_successfully"));
    }

    /**
     * Checks if is internet explorer.
     *
     * @param request the request
     * @return the Boolean
     */
    private Boolean isInternetExplorer(HttpServletRequest request) {
        // A null header gives -1 from indexOfIgnoreCase, so such requests count as not IE. A match
        // counts only when the marker appears after the first character.
        String userAgent = request.getHeader("user-agent");
        if (StringUtils.indexOfIgnoreCase(userAgent, "MSIE") > 0 || StringUtils.indexOfIgnoreCase(userAgent, "Trident/") > 0) {
            LOGGER.debug("Browser is IE");
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    public TemplateRenderer getRenderer() {
        return renderer;
    }

    public MoTwoFactorCommonPluginSettings getSettings() {
        return settings;
    }

    /**
     * Servlet instances serve many requests, so replacing settings affects every later request on
     * this instance.
     */
    public void setSettings(MoTwoFactorCommonPluginSettings moTwoFactorCommonPluginSettings) {
        this.settings = moTwoFactorCommonPluginSettings;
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
