/*
 * Shows the WebAuthn second-factor page and completes the login once the session carries a
 * WebAuthn success flag, which this class only reads and removes. GET returns early with a
 * redirect when WebAuthn is neither a primary nor a backup method; otherwise, for a logged-in user
 * allowed on this step, it builds a template context and renders it. POST either finishes the
 * login (audit log, optional remember-me device record, session flags, cookie check, redirect) or
 * logs a failure. On failure it then either locks the user out or re-renders the same page with an
 * error. Both handlers get the current user from pluginConfiguration and leave every redirect to
 * pluginHandler.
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
import java.util.Collections;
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
 * Servlet whose collaborators arrive through the constructor; all but the renderer can later be
 * replaced through setters, and both request handlers read these fields on every call.
 */
public class MoTwoFactorValidateWebAuthnAs2faMethod extends HttpServlet {

    private static Log LOGGER = LogFactory.getLog(MoTwoFactorValidateWebAuthnAs2faMethod.class);
    /**
     * Bundled Velocity template, used only when the settings hold no custom template string.
     */
    private static final String VM_PATH =
            "/templates/com/lanvirio/twofactor/bamboo/validate_webauthnas2famethod.vm";

    /**
     * Final and without a setter, unlike the other collaborators.
     */
    private final TemplateRenderer renderer;
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorBambooPluginSettings pluginSettings;

    public MoTwoFactorValidateWebAuthnAs2faMethod(TemplateRenderer renderer,
                                          MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginHandler pluginHandler,
                                          MoTwoFactorPluginConfiguration pluginConfiguration, MoTwoFactorBambooPluginSettings pluginSettings)
    {
        this.renderer = renderer;
        this.settings = settings;
        this.pluginHandler = pluginHandler;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginSettings = pluginSettings;
    }

    /**
     * Answers GET in one of three ways: a redirect to another method, the rendered page, or a
     * redirect from redirectToValidUrl when the user is blank or not allowed on this URL.
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException{

        LOGGER.debug("MoTwoFactorValidateWebAuthnAs2faMethod doGet called");
        String username = pluginConfiguration.getCurrentLoggedInUser();

        List<String> enabled2faMethods = settings.get2FAMethodForUserList();
        List<String> enabledBackupMethods = settings.getBackupMethodForUserList();

        // This check runs before the username is tested, so even a request with no logged-in user
        // is sent to findValidUrlToRedirect when WebAuthn is disabled in both lists.
        if(!enabled2faMethods.contains("WebAuthn") && !enabledBackupMethods.contains("WebAuthn")){
            String redirectToAnotherMethodUrl = pluginHandler.findValidUrlToRedirect(username, req);
            LOGGER.debug("Redirecting to another enabled and configured method = " + redirectToAnotherMethodUrl);
            resp.sendRedirect(redirectToAnotherMethodUrl);
            return;
        }

        // The key "Validate_WebAuthnAs2faMethod" names this step for isValidUrlForUser; failing
        // either test falls through to redirectToValidUrl at the end of the method.
        if(StringUtils.isNotBlank(username) && MoTwoFactorUtility.isValidUrlForUser(username, settings, "Validate_WebAuthnAs2faMethod")) {
            LOGGER.debug("Valid User");

            UserProfile userProfile = pluginConfiguration.getBambooUser(username);
            String displayName = userProfile.getFullName();
            // A blank full name falls back to the login name, so the page always has something to
            // greet.
            if(StringUtils.isBlank(displayName))
                displayName = username;

            MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
            List<String> configuredMethodList = twoFactorUserClass.getConfigured2FAMethodsByUser();

            HashMap<String, Object> context = new HashMap<>();
            context.put("username", displayName);
            // GET starts with an empty error list and empty success text; only the POST failure
            // path fills errorMessage.
            context.put("errorMessage", new ArrayList<>());
            context.put("successMessage", StringUtils.EMPTY);
            context.put("logoutUrl", pluginConfiguration.getLogoutActionUrl());
            context.put("baseUrl", pluginConfiguration.getBaseUrl());
            context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());

            // Remember-me is offered only when the setting is on and the user agent does not look
            // like Internet Explorer; BooleanUtils.toBoolean turns a null setting into false.
            Boolean enableRememberMeDevice = BooleanUtils.toBoolean(settings.getEnableRememberMeDevice()) && !BooleanUtils.toBoolean(isInternetExplorer(req));
            context.put("enableRememberMeDevice", enableRememberMeDevice);

            // Every "WebAuthn" entry is dropped so the current method never counts as an
            // alternative below.
            configuredMethodList.removeAll(Collections.singleton("WebAuthn"));


            // Counts the user's other configured methods that are still enabled as primary or
            // backup, e.g. configured [WebAuthn, OTP, Email] with primary [OTP] and backup []
            // leaves [OTP, Email] and a count of 1.
            int enabledAndConfiguredPrimaryAndBackupMethods = 0;
            for(String configuredMethod : configuredMethodList){
                if(enabled2faMethods.contains(configuredMethod) || enabledBackupMethods.contains(configuredMethod))
                    enabledAndConfiguredPrimaryAndBackupMethods++;
            }

            Boolean shouldShowLinkToListMethod = Boolean.FALSE;

            // With at least one alternative, the template also gets the absolute URL of the
            // method-list page, built by appending the servlet path to the base URL.
            if(enabledAndConfiguredPrimaryAndBackupMethods >= 1){
                shouldShowLinkToListMethod = Boolean.TRUE;
                context.put("validate2faMethodListUrl", pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_2famethodlist"));
            }

            context.put("shouldShowLinkToValidateListMethod", shouldShowLinkToListMethod);

            // A non-blank stored template wins and is rendered as a string in one write; otherwise
            // the bundled file is streamed to the writer.
            String template = pluginSettings.getValidateWebAuthnAs2faMethodTemplate();

            if (StringUtils.isNotBlank(template)) {
                String result = renderer.renderFragment(template, context);
                resp.setContentType("text/html;charset=utf-8");
                resp.getWriter().write(result);
                return;
            }

            // The content type is set before getWriter so the UTF-8 charset applies to the writer.
            resp.setContentType("text/html;charset=utf-8");
            renderer.render(VM_PATH, context, resp.getWriter());
            return;
        }

        pluginHandler.redirectToValidUrl(req, resp);
    }

    /**
     * Handles the form submitted after the WebAuthn ceremony; success depends only on the session
     * flag, not on request parameters.
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException{

        LOGGER.debug("MoTwoFactorValidateWebAuthnAs2faMethod doPost called");

        String username = pluginConfiguration.getCurrentLoggedInUser();

        if(StringUtils.isNotBlank(username)){
            LOGGER.debug("User is valid user");
            ArrayList<String> errorMessage = new ArrayList<>();

            MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
            HttpSession session = req.getSession();

            // equalsIgnoreCase returns false for a null attribute, so a session without the flag
            // takes the failure path.
            if(StringUtils.equalsIgnoreCase((String) session.getAttribute("validate_WebAuthn_successfully"), "TRUE")) {

                pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(req, settings), "Login Successful", "Web Authentication");

                // parseBoolean is true only for "true" in any case; a missing parameter gives
                // false and skips the device record.
                Boolean rememberMeOnThisDevice = Boolean.parseBoolean(req.getParameter("rememberMeOnThisDevice"));

                if (BooleanUtils.toBoolean(rememberMeOnThisDevice)) {
                    String deviceDetails = MoTwoFactorUtility.getDeviceDetails(req);

                    LOGGER.debug("Current Device Details : " + deviceDetails);

                    List<String> rememberMeDeviceDetails = twoFactorUserClass.getRememberMeDeviceDetails();

                    if (StringUtils.isNotBlank(deviceDetails)) {
                        LOGGER.debug("Device details is not a blank");
                        LOGGER.debug("Stored Device Details : " + rememberMeDeviceDetails);

                        // Expiry is now plus the configured days in milliseconds; the long
                        // constant keeps the product in long arithmetic, e.g. 30 days adds
                        // 2,592,000,000 ms.
                        long currentTimeInMili = System.currentTimeMillis();
                        // duration is in days
                        long newTimeInMili = (settings.getRememberMeDeviceDuration().intValue() * 86400000L) + currentTimeInMili;
                        Boolean containsDeviceInList = Boolean.FALSE;

                        // Stored entries have the form details=====expiry; the first entry
                        // containing the current details, ignoring case, gets a fresh expiry and
                        // the loop stops.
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
                            // An unknown device is stored only when its details split on "||" into
                            // more than two parts, e.g. "a||b||c" gives 3 and is added, "a||b"
                            // gives 2 and is only logged.
                            if(deviceDetails.split("\\|\\|").length > 2) {
                                LOGGER.debug("Adding device details with time : " + newTimeInMili);
                                rememberMeDeviceDetails.add(deviceDetails.concat("=====" + newTimeInMili));
                            }
                            else {
                                LOGGER.debug("Invalid Device Details : " + deviceDetails);
                            }
                        }
                        // The list is written back and the user settings saved even when nothing
                        // changed.
                        twoFactorUserClass.setRememberMeDeviceDetails(rememberMeDeviceDetails);
                        LOGGER.debug("After change Device Details : " + rememberMeDeviceDetails);
                        settings.setUserSettings(username, twoFactorUserClass);
                    }
                }

                // Marks the session as verified and clears the flow flags, including the U2F one;
                // removing the WebAuthn flag means a repeated POST falls to the failure path
                // unless the flag is set again.
                session.setAttribute("2fa_verification", true);
                session.removeAttribute("executing_2fa_flow");
                session.removeAttribute("validate_U2F_successfully");
                session.removeAttribute("validate_WebAuthn_successfully");
                settings.addTo2FAConfiguredUsersList(username);

                // validateCookie runs before the final redirect, while the response is still
                // uncommitted.
                pluginHandler.validateCookie(req, resp);
                pluginHandler.redirectToValidUrl(req, resp);
                return;
            }

            // Every POST without the success flag is audited as a failed login before any lockout
            // decision.
            pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(req, settings), "Login Failed", "Web Authentication");

            // Lockout happens only when checkBruteForceInvalidAttemptAction is false and
            // shouldLockedOutUser is true; the user is then locked, logged out and no page is
            // rendered.
            if(!BooleanUtils.toBoolean(pluginHandler.checkBruteForceInvalidAttemptAction(req)) && BooleanUtils.toBoolean(pluginHandler.shouldLockedOutUser(username))) {

                pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(req, settings), "Temporarily Locked", "Web Authentication");

                LOGGER.debug("User has exceeded number of invalid attempts");

                pluginHandler.performBruteForceUserLockAction(username, req, resp);
                pluginHandler.performUserLogout(username, resp);
                return;
            }

            // Otherwise the page is rendered again with this message; the context matches the GET
            // one except that no successMessage key is set.
            errorMessage.add("Invalid system credentials. Please add valid one.");
            LOGGER.debug("Invalid system credentials. Please add valid one.");

            UserProfile userProfile = pluginConfiguration.getBambooUser(username);
            String displayName = userProfile.getFullName();
            if(StringUtils.isBlank(displayName))
                displayName = username;

            HashMap<String, Object> context = new HashMap<>();
            context.put("username", displayName);
            context.put("errorMessage", errorMessage);
            context.put("logoutUrl", pluginConfiguration.getLogoutActionUrl());
            context.put("baseUrl", pluginConfiguration.getBaseUrl());
            context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());

            Boolean enableRememberMeDevice = BooleanUtils.toBoolean(settings.getEnableRememberMeDevice()) && !BooleanUtils.toBoolean(isInternetExplorer(req));
            context.put("enableRememberMeDevice", enableRememberMeDevice);

            List<String> configuredMethodList = twoFactorUserClass.getConfigured2FAMethodsByUser();
            configuredMethodList.removeAll(Collections.singleton("WebAuthn"));

            int enabledAndConfiguredPrimaryAndBackupMethods = 0;

            List<String> enabled2faMethods = settings.get2FAMethodForUserList();
            List<String> enabledBackupMethods = settings.getBackupMethodForUserList();

            for(String configuredMethod : configuredMethodList){
                if(enabled2faMethods.contains(configuredMethod) || enabledBackupMethods.contains(configuredMethod))
                    enabledAndConfiguredPrimaryAndBackupMethods++;
            }

            Boolean shouldShowLinkToListMethod = Boolean.FALSE;

            if(enabledAndConfiguredPrimaryAndBackupMethods >= 1){
                shouldShowLinkToListMethod = Boolean.TRUE;
                context.put("validate2faMethodListUrl", pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_2famethodlist"));
            }

            context.put("shouldShowLinkToValidateListMethod", shouldShowLinkToListMethod);

            String template = pluginSettings.getValidateWebAuthnAs2faMethodTemplate();

            if (StringUtils.isNotBlank(template)) {
                String result = renderer.renderFragment(template, context);
                resp.setContentType("text/html;charset=utf-8");
                resp.getWriter().write(result);
                return;
            }

            resp.setContentType("text/html;charset=utf-8");
            renderer.render(VM_PATH, context, resp.getWriter());
            return;
        }

        // A blank current user gets the same redirect GET uses.
        pluginHandler.redirectToValidUrl(req, resp);
    }

    /**
     * Returns TRUE when the user agent contains "MSIE" or "Trident/" ignoring case;
     * indexOfIgnoreCase gives -1 for a missing header, and a match at index 0 is also not counted.
     */
    private Boolean isInternetExplorer(HttpServletRequest request) {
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
     * Swaps the settings used by all later requests; the same holds for the other setters.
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

    public MoTwoFactorBambooPluginSettings getPluginSettings() {
        return pluginSettings;
    }

    public void setPluginSettings(MoTwoFactorBambooPluginSettings pluginSettings) {
        this.pluginSettings = pluginSettings;
    }
}
