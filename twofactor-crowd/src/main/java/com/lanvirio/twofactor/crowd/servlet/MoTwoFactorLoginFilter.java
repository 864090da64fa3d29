/*
 * Decides, for every request it filters, whether a logged-in user must pass a second factor before
 * the request goes on down the chain. When the license checks pass and two-factor is enabled, it
 * first stores any "next" parameter as an encrypted return-to cookie. It then lets ignored URLs
 * through and accepts session or cookie markers showing 2FA already happened. Next it enforces
 * brute-force lockout and the IP blacklist, and finally redirects users who need 2FA to the URL
 * the plugin handler picks. The session attributes "2fa_verification", "executing_2fa_flow",
 * "isLoadingServed" and "2fa_show_remaining_methods" carry state between this filter and the 2FA
 * servlets, such as the backup-code servlet, which sets the verified flag and clears the
 * in-progress one.
 */
package com.lanvirio.twofactor.crowd.servlet;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.lanvirio.twofactor.crowd.MoTwoFactorCrowdPluginSettings;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.crowd.PluginInstallEvent;
import com.lanvirio.twofactor.crowd.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.utility.MoTwoFactorUtility;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

//This Filter is used to handle session variable.
@UnrestrictedAccess
public class MoTwoFactorLoginFilter implements Filter {
    
    private static final Log LOGGER = LogFactory.getLog(MoTwoFactorLoginFilter.class);

    /**
     * Collaborators set by the constructor or the setters below. doFilter dereferences them
     * without null checks, so each must be set before the first request arrives.
     */
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorCrowdPluginSettings pluginSettings;

    public MoTwoFactorLoginFilter(MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginConfiguration pluginConfiguration,
            MoTwoFactorPluginHandler pluginHandler,MoTwoFactorCrowdPluginSettings pluginSettings) {
        this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginHandler = pluginHandler;
        this.pluginSettings = pluginSettings;
    }

    /**
     * Does nothing: all state the filter needs comes in through the constructor.
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    /**
     * Every path ends in exactly one outcome: either the request is passed on with
     * filterChain.doFilter, or a redirect is sent and the method returns. The early returns keep
     * the chain from running after a redirect has been sent on the response.
     */
    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {


        // License gate: unless the license is verified and not expired, the filter only passes the
        // request on (see the last branch).
        if(pluginSettings.getLicenseVerified() && !pluginSettings.isLicenseExpired() ) 
        {
            // A non-trial license whose user count is exceeded turns the filter into a
            // pass-through. A trial license keeps enforcing 2FA even when the count is exceeded.
            if (pluginSettings.isNoOfUserExceed() && !pluginSettings.isTrialLicense()) {
                LOGGER.debug("License Error: User count exceeded ");
                filterChain.doFilter(servletRequest, servletResponse);
                return;
            }
            // BooleanUtils.toBoolean treats a null setting the same as false, so an unset toggle
            // falls through to the default flow at the end.
            if (BooleanUtils.toBoolean(settings.getEnableTwoFactor())) {
                LOGGER.debug("MoTwoFactorLoginFilter doFilter called..................");

               
                // The casts assume the filter is only mapped to HTTP requests.
                HttpServletResponse res = (HttpServletResponse) servletResponse;
                HttpServletRequest req = (HttpServletRequest) servletRequest;

                // The return-to cookie is written before the ignore-URL check, so the requested
                // target is remembered even when this request itself is let through unchecked.
                String next = req.getParameter("next");
                if (StringUtils.isNotBlank(next)) {
                    LOGGER.debug("next : " + next);
                    String return_to;
                    // A relative next is appended to the base URL, so with base URL B a next of
                    // "/console/x" is stored as B + "/console/x". A next that already starts with
                    // the base URL is kept unchanged.
                    if (MoTwoFactorUtility.startsWithBaseUrl(next, pluginConfiguration.getBaseUrl())) {
                        return_to = next;
                    } else {
                        return_to = pluginConfiguration.getBaseUrl().concat(next);
                    }
                    LOGGER.debug("return_to : " + return_to);
                    // Encrypts with the first value under "currentKey" in PluginInstallEvent's
                    // static key map. The cookie is read back at 229 and 272 through
                    // pluginHandler.decryptWithDynamicKey.
                    String currentEncryptionKey = PluginInstallEvent.encryptionKeys.get("currentKey").get(0);
                    String encryptedReturn_to = MoTwoFactorUtility.encryptString(return_to, currentEncryptionKey);
                    Cookie cookie = MoTwoFactorUtility.createCookie(req.getRequestURL().toString(), "CROWD_RETURNTOCOOKIE", encryptedReturn_to, false);
                    res.addCookie(cookie);
                }

                // Ignored URLs skip everything below, including the lockout and blacklist checks.
                if (BooleanUtils.toBoolean(shouldIgnoreUrl(req))) {
                    LOGGER.debug("Executing the default flow");
                    filterChain.doFilter(servletRequest, servletResponse);
                    return;
                }
                // A blank username means no user is logged in for this request, and most checks
                // below are then skipped.
                String username = pluginConfiguration.getCurrentLoggedInUser();

                Cookie CrowdSSOTokenCookie = MoTwoFactorUtility.getCookie("crowd.token_key",req);


                // With no logged-in user and no crowd.token_key cookie, the MO2FA_byPass2FA cookie
                // is deleted. The configured cookie domain is used when one is set, so the
                // deletion matches how the cookie was created at 133 or 138.
                if(StringUtils.isBlank(username) && !shouldIgnoreUrl(req) && CrowdSSOTokenCookie == null)
                {
                    if(StringUtils.isNotBlank(settings.getBypass2FACookieDomain()))
                    {
                        MoTwoFactorUtility.clearCookieWithDomain(req, res,"MO2FA_byPass2FA",settings.getBypass2FACookieDomain()); // Delete cookie for bypass 2fa after crowd sso
                    }else
                    {
                        MoTwoFactorUtility.clearCookie(req, res,"MO2FA_byPass2FA"); // Delete cookie for bypass 2fa after crowd sso
                    }

                }
                // Logged-in branch: a verified session, a pending remaining-methods page or a
                // valid SSO token can each end the request here.
                if (StringUtils.isNotBlank(username)) {
                    LOGGER.debug("User is Logged in : " + username);
                    HttpSession session = req.getSession(true);
                    // Check if user pressed refresh button on remaining method then show remaining methods page
                    if (!req.getRequestURI().contains("downloadbackupcode")
                            && session.getAttribute("2fa_show_remaining_methods") != null) {
                        // A set 2fa_show_remaining_methods flag sends the user back to the
                        // remaining-methods page once. The flag is removed before the redirect so
                        // the next request is not redirected again. URIs containing
                        // "downloadbackupcode" are exempt, so a download can finish.
                        LOGGER.debug("Redirecting user to Show Remaining methods page");
                        session.removeAttribute("2fa_show_remaining_methods");
                        res.sendRedirect(pluginConfiguration.getBaseUrl()
                                .concat("/plugins/servlet/twofactor/inlineregistration_remaining2famethods"));
                        return;
                    }
                    //After successfully verification of 2fa, this will executes.
                    Boolean twoFactorVerified = (Boolean) session.getAttribute("2fa_verification");
                    LOGGER.debug("Is Session for Verified " + twoFactorVerified);
                    if (BooleanUtils.toBoolean(twoFactorVerified)) {
                        //This code will set cookie when bypass2FA option is provided.
                        if (settings.getBypass2faAfterCrowdSso()){
                            Cookie bypassCookie;
                            // The cookie domain rule matches the one used for deletion at 103, so
                            // both calls address the same cookie.
                            if(StringUtils.isBlank(settings.getBypass2FACookieDomain()))
                            {
                                bypassCookie = MoTwoFactorUtility.createCookie(req.getRequestURL().toString(),
                                        "MO2FA_byPass2FA", MoTwoFactorUtility.encryptString(username,settings.getSecretKeyForOneTime2FAValidation()), false); // Create a cookie for bypass 2fa after crowd sso

                            }else
                            {
                                bypassCookie = MoTwoFactorUtility.createCookieWithDomain(settings.getBypass2FACookieDomain(),req.getRequestURL().toString(),
                                        "MO2FA_byPass2FA", MoTwoFactorUtility.encryptString(username,settings.getSecretKeyForOneTime2FAValidation()), false); // Create a cookie for bypass 2fa after crowd sso for the respective Domain

                            }
                            res.addCookie(bypassCookie);
                            LOGGER.debug("created MO2FA_byPass2FA cookie");
                        }
                        filterChain.doFilter(servletRequest, servletResponse);
                        return;
                    }

                    // executing_2fa_flow is set at 294 just before the redirect into 2FA and
                    // removed by the validation servlet on success. While it is present, the SSO
                    // skip below is refused.
                    Boolean executing2FA = session.getAttribute("executing_2fa_flow") != null ? Boolean.TRUE : Boolean.FALSE;
                    Cookie crowdSsoCookie = MoTwoFactorUtility.getCookie("crowd.saml.2fa_token", req);

                    // SSO skip: the crowd.saml.2fa_token cookie must equal, ignoring case, the
                    // username encrypted with the key "<SSO cookie value>:<Crowd SSO secret>". For
                    // example, SSO cookie value T and secret S give the key "T:S". The SSO cookie
                    // name comes from the plugin configuration, and a null name disables the skip.
                    if (BooleanUtils.toBoolean(settings.getIgnore2FAAfterSso()) && crowdSsoCookie != null) {
                        LOGGER.debug("crowdSsoCookie not null");
                        String crowdSSOCookieName = pluginConfiguration.getSSOCookieName();
                        if (crowdSSOCookieName != null) {
                            Cookie crowdTokenCookie = MoTwoFactorUtility.getCookie(crowdSSOCookieName, req);
                            if (crowdTokenCookie != null) {
                                String encryptionKey = crowdTokenCookie.getValue() + ":" + settings.getSecretKeyProvidedByCrowdSso();
                                if(StringUtils.equalsIgnoreCase(crowdSsoCookie.getValue(), MoTwoFactorUtility.encryptString(username,encryptionKey))  && BooleanUtils.isFalse(executing2FA)) {
                                    LOGGER.info("User Is Logged in from SSO and user has configured 2FA. So skipping 2FA.");
                                    pluginHandler.storeAuditLogs(username,
                                            MoTwoFactorUtility.getCurrentIpAddress(req,settings),"Skipped 2FA (on SSO)","-");
                                    // The session is marked verified and the token cookie deleted,
                                    // so the skip works only once per token. The handler then
                                    // picks where the user goes.
                                    session.setAttribute("2fa_verification", true);
                                    MoTwoFactorUtility.clearCookie(req,res,"crowd.saml.2fa_token"); // Clear crowd.saml.2fa_token cookie
                                    pluginHandler.redirectToValidUrl(req,res);
                                    return;
                                }
                            }
                        }
                    }
                }


                // Check if user is locked

                if(StringUtils.isNotBlank(username) && BooleanUtils.toBoolean(settings.getEnableBruteForceProtection())){
                    LOGGER.debug("Checking for Locking of user");
                    String path = getRequestPath(req);
                    LOGGER.debug("path : " + path);
                    // The locked page itself must pass through; otherwise the redirect at 189
                    // would send the user back to this check without end.
                    if (path.contains("/twofactor/user_locked")) {
                        LOGGER.debug("Is User Locked Template URL called");
                        filterChain.doFilter(servletRequest, servletResponse);
                        return;
                    }
                    // Only users present in the locked-user map are checked. The handler's
                    // isUserLocked decides whether a recorded lock still applies.
                    Map<String, String> lockedUserDetails = settings.getLockedUserDetails();
                    if(lockedUserDetails.size()>0 && lockedUserDetails.containsKey(username)) {
                        if (pluginHandler.isUserLocked(username)) {
                            LOGGER.debug("Redirecting user to Temporary Locked URL");
                            res.sendRedirect(pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/user_locked"));
                            return;
                        }
                    }
                }

                // User should be redirect to Access Denied Page on the basis of IP (Blacklist)

                Map<String, String> blacklistIpAddresses = settings.getBlacklistIpAddressWithMessages();

                //Blacklist IP Check
                if (blacklistIpAddresses.size() > 0) {
                    // The blacklist check applies to anonymous and logged-in requests alike, using
                    // the client address as determined from the request and settings.
                    LOGGER.debug("Considering Blacklist IP check");
                    String currentIpAddress = MoTwoFactorUtility.getCurrentIpAddress(req, settings);
                    Boolean isBlacklistIp = pluginHandler.isInStoredIpAddress(currentIpAddress, blacklistIpAddresses);
                    if (BooleanUtils.toBoolean(isBlacklistIp)) {
                        LOGGER.debug("IP is in Blacklist IP");
                        String path = getRequestPath(req);
                        LOGGER.debug("Path : " + path);
                        // The access-denied page passes through so the redirect at 217 does not
                        // loop.
                        if (path.contains("/twofactor/access_denied")) {
                            LOGGER.debug("Is Access Denied Template URL called");
                            filterChain.doFilter(servletRequest, servletResponse);
                            return;
                        }
                        // A logged-in user from a blacklisted address is logged out before being
                        // sent to the access-denied page.
                        if (StringUtils.isNotBlank(username)) {
                            pluginHandler.performUserLogout(req, res, username);
                        }
                        LOGGER.debug("Redirecting user to Access Denied URL");
                        res.sendRedirect(pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/access_denied"));
                        return;
                    }
                }

                // After login redirect user to loading page and loading page will perform further processing.

                if ((StringUtils.isNotBlank(username) || StringUtils.isNotEmpty(username)) && settings.getEnable2FAForUsersList().contains(username) && BooleanUtils.toBoolean(settings.getEnableRememberMeDevice())) {

                    // Remember-me-device flow for users in the 2FA users list: the first request
                    // in a session without a DEVICEDETAILS cookie goes to the loading page.
                    // isLoadingServed is set before the redirect, so this happens at most once per
                    // session.
                    HttpSession session = req.getSession(true);
                    Boolean isLoadingServed = session.getAttribute("isLoadingServed") != null ;
                    if (!isLoadingServed && MoTwoFactorUtility.getCookie("DEVICEDETAILS",req) == null) {
                        Cookie returnToCookie = MoTwoFactorUtility.getCookie("CROWD_RETURNTOCOOKIE",req);
                        session.setAttribute("isLoadingServed", true);


                        // The decrypted, sanitized return-to is passed on as next only when it
                        // contains the base URL; otherwise the loading page is opened without
                        // next.
                        if (returnToCookie != null && !returnToCookie.getValue().isEmpty()) {
                            String decryptedReturnToCookie = pluginHandler.decryptWithDynamicKey(returnToCookie);

                            decryptedReturnToCookie = MoTwoFactorUtility.sanitizeText(decryptedReturnToCookie);

                            if (decryptedReturnToCookie != null && decryptedReturnToCookie.contains(pluginConfiguration.getBaseUrl())) {
                                res.sendRedirect(pluginConfiguration.getBaseUrl() + "/plugins/servlet/twofactor/loadingPage?next=" + decryptedReturnToCookie);
                            } else {
                                res.sendRedirect(pluginConfiguration.getBaseUrl() + "/plugins/servlet/twofactor/loadingPage");
                            }
                        } else {
                            res.sendRedirect(pluginConfiguration.getBaseUrl() + "/plugins/servlet/twofactor/loadingPage");
                        }
                        return;
                    }
                }

                // From here on, the handler's shouldConsiderMo2FA decides whether this user is
                // sent into 2FA.
                if (BooleanUtils.toBoolean(pluginHandler.shouldConsiderMo2FA(username, req,res))) {
                    LOGGER.debug("Considering 2FA for user : " + username);
                    // One-time bypass: the cookie is decrypted with the same secret it was
                    // encrypted with at 133. If it yields this username, the session is marked
                    // verified, the skip is audited and the request passes. A cookie for another
                    // user is ignored.
                    if(settings.getBypass2faAfterCrowdSso()) {
                        Cookie isBypassCookiePresent = MoTwoFactorUtility.getCookie("MO2FA_byPass2FA", req);
                        if(isBypassCookiePresent != null){
                            String decryptedIsBypassCookie = MoTwoFactorUtility.decryptString(isBypassCookiePresent.getValue(), settings.getSecretKeyForOneTime2FAValidation());
                            if (StringUtils.isNotBlank(decryptedIsBypassCookie) && decryptedIsBypassCookie.equals(username)) {
                                HttpSession session = req.getSession(true);
                                session.setAttribute("2fa_verification", true);
                                pluginHandler.storeAuditLogs(username,
                                        MoTwoFactorUtility.getCurrentIpAddress(req,settings),"Skipped 2FA (One time 2FA)","-");
                                LOGGER.debug("Executing the default flow as bypassing 2fa after crowd sso");
                                filterChain.doFilter(servletRequest, servletResponse);
                                return;
                            }
                        }else {
                            LOGGER.debug("MO2FA_byPass2FA is null");
                        }
                    }else{
                        LOGGER.debug("bypass 2fa on crowd authentication is not enabled");
                    }
                    // Sets the Referer session attribute. With a return-to cookie, it takes the
                    // cookie target when that contains the base URL, and the base URL otherwise.
                    // Without the cookie, it takes the Referer header only when the header starts
                    // with the base URL and does not contain "userlogin"; otherwise the attribute
                    // is left as it was.
                    HttpSession session = req.getSession(true);
                    Cookie returnToCookie = MoTwoFactorUtility.getCookie("CROWD_RETURNTOCOOKIE",req);

                    if (returnToCookie != null && StringUtils.isNotBlank(returnToCookie.getValue())) {


                        String decryptedReturnToCookie = pluginHandler.decryptWithDynamicKey(returnToCookie);
                        decryptedReturnToCookie = MoTwoFactorUtility.sanitizeText(decryptedReturnToCookie); // Check for Across Site Scripting (XSS)

                        LOGGER.debug("Return To : " + decryptedReturnToCookie);
                        if (decryptedReturnToCookie != null && decryptedReturnToCookie.contains(pluginConfiguration.getBaseUrl())) {
                            session.setAttribute("Referer", decryptedReturnToCookie);
                        } else {
                            session.setAttribute("Referer", pluginConfiguration.getBaseUrl());
                        }
                    } else {
                        String referer = req.getHeader("referer");
                        LOGGER.debug("Referer : " + referer);
                        if (referer != null && !referer.contains("userlogin") && MoTwoFactorUtility.startsWithBaseUrl(referer, pluginConfiguration.getBaseUrl())) {
                            session.setAttribute("Referer", referer);
                        }
                    }
                    // The in-progress flag is stored before the redirect, so the SSO skip at 159
                    // is refused while the user is inside the 2FA pages.
                    String url = pluginHandler.findValidUrlToRedirect(username, req);
                    session.setAttribute("executing_2fa_flow", Boolean.TRUE);
                    res.sendRedirect(url);
                    return;
                }
                // Logged-in users who need no 2FA, and anonymous requests, reach this point and
                // continue normally.
                LOGGER.debug("Executing the default flow");
                filterChain.doFilter(servletRequest, servletResponse);
                return;
            }
            // Reached when two-factor is disabled.
            LOGGER.debug("Executing the default flow");
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }
        // Reached when the license is unverified or expired; the request is still passed on.
        LOGGER.debug("License Error: Expired");
        filterChain.doFilter(servletRequest, servletResponse);
    }

    @Override
    public void destroy() {

    }

    
    /**
     * Uses two lists. Entries in the ignore-2FA list match as case-sensitive substrings of the
     * path. Non-blank entries in the skip-2FA list match ignoring case, so an entry "/REST/"
     * matches the path "/crowd/rest/x".
     */
    private boolean shouldIgnoreUrl(HttpServletRequest req) {
        String path = getRequestPath(req);
        LOGGER.debug("Current URL : " + path);
        List<String> ignore2faUrlList = settings.getIgnore2faUrlList();
        for (String ignoreString : ignore2faUrlList) {
            if (path.contains(ignoreString)) {
                return true;
            }
        }
        List<String> skip2faUrlsList = settings.getSkip2FAForGivenUrlList();
        for (String url : skip2faUrlsList) {
            if (StringUtils.isNotBlank(url)) {
                if (StringUtils.containsIgnoreCase(path, url)) {
                    return true;

                }
            }
        }
        return false;
    }

    /**
     * Builds the context path, servlet path and path info, without the query string. For example,
     * "/crowd" + "/plugins" + "/servlet/twofactor/user_locked" gives
     * "/crowd/plugins/servlet/twofactor/user_locked".
     */
    private String getRequestPath(HttpServletRequest req) {
        String pathInfo = req.getPathInfo();
        return req.getContextPath() + req.getServletPath() + (pathInfo != null ? pathInfo : "");
    }


    /**
     * The setters replace collaborators for all later requests, because the filter instance is
     * shared across requests.
     */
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

    public MoTwoFactorCrowdPluginSettings getPluginSettings() {
        return pluginSettings;
    }

    public void setPluginSettings(MoTwoFactorCrowdPluginSettings pluginSettings) {
        this.pluginSettings = pluginSettings;
    }

    public MoTwoFactorPluginHandler getPluginHandler() {
        return pluginHandler;
    }

    public void setPluginHandler(MoTwoFactorPluginHandler pluginHandler) {
        this.pluginHandler = pluginHandler;
    }
}
