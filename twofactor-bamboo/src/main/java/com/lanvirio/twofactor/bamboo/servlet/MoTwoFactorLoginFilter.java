/*
 * Decides, on each request while two-factor is enabled, whether the request passes on down the
 * chain or is diverted into the 2FA flow. It first records a return target and a remember-login
 * cookie, lets a fixed set of resource and API paths through, and handles a one-shot lockout
 * cookie. It then clears cookies for logged-out users and, for logged-in ones, reads the session
 * flags written by the inline-registration servlets ("2fa_verification",
 * "2fa_show_remaining_methods", "executing_2fa_flow"). SSO and Crowd SSO cookies can mark the
 * session verified, while lockout and blacklisted addresses redirect or log out. Finally the
 * handler's shouldConsiderMo2FA decides whether to redirect to the URL it picks; any request not
 * diverted reaches chain.doFilter.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginInstallEvent;
import com.lanvirio.twofactor.bamboo.utility.MoTwoFactorUtility;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps only its three collaborators and a logger in fields, so all per-request state lives in
 * cookies and the HTTP session, never in the filter instance.
 */
public class MoTwoFactorLoginFilter implements Filter {

    private static Log LOGGER = LogFactory.getLog(MoTwoFactorLoginFilter.class);

    private MoTwoFactorCommonPluginSettings settings;

    private MoTwoFactorPluginConfiguration pluginConfiguration;

    private MoTwoFactorPluginHandler pluginHandler;

    public MoTwoFactorLoginFilter(
            MoTwoFactorCommonPluginSettings settings,
            MoTwoFactorPluginConfiguration pluginConfiguration,
            MoTwoFactorPluginHandler pluginHandler) {
        this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginHandler = pluginHandler;
    }

    /**
     * Nothing is read from the filter config; every collaborator arrives through the constructor
     * or the setters.
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // When the enable setting does not read as true, the whole body is skipped and the request
        // goes straight to the chain at the end of the method.
        if (BooleanUtils.toBoolean(settings.getEnableTwoFactor())) {
            LOGGER.debug("MoTwoFactorLoginFilter doFilter called..................");

            HttpServletResponse res = (HttpServletResponse) response;
            HttpServletRequest req = (HttpServletRequest) request;
            /*
             * Read return_to and store into Cookie BAMBOO_RETURNTOCOOKIE
             * in this way, we are storing return_to when user want to login through bamboo.
             */
            String os_destination = req.getParameter("os_destination");
            // The destination parameter is sanitized before use. Values containing "/rest/" are
            // skipped so that API calls do not overwrite the stored return target.
            os_destination = MoTwoFactorUtility.sanitizeText(os_destination);

            if (StringUtils.isNotBlank(os_destination) && !os_destination.contains("/rest/")) {
                LOGGER.debug("os_destination : " + os_destination);
                String return_to = "";
                // A destination that already starts with the base URL is kept as is; a relative
                // one is appended to it, so base B and path "/browse/P" give "B/browse/P".
                if (MoTwoFactorUtility.startsWithBaseUrl(os_destination, pluginConfiguration.getBaseUrl())) {
                    return_to = os_destination;
                } else {
                    return_to = pluginConfiguration.getBaseUrl().concat(os_destination);
                }
                LOGGER.debug("return_to : " + return_to);
                // This cookie is read back later in this method when the 2FA flow starts, and it
                // is preferred there over the Referer header.
                Cookie cookie = MoTwoFactorUtility.createCookie(req.getRequestURL().toString(), "BAMBOO_RETURNTOCOOKIE", return_to, false);
                res.addCookie(cookie);
            }

            // Only while the login cookie is present, a fingerprint is built from the User-Agent
            // and the username, encrypted, and stored as a cookie with the interval value "14".
            // For example "A (B; C)" becomes "A (B: C)", then "A(B:C)", then "A(B:C)u" for user u.
            Cookie LoginCookie = MoTwoFactorUtility.getCookie("seraph.bamboo", req);
            if (LoginCookie != null) {
                LOGGER.debug("Remember my login Cookie present");
                String username = pluginConfiguration.getCurrentLoggedInUser();
                String userAgent = req.getHeader("User-Agent");

                userAgent = userAgent.replaceAll(";", ":");
                userAgent = userAgent.replaceAll(" ", "");
                userAgent = userAgent.concat(username);

                String encryptedUserAgent = MoTwoFactorUtility.encryptString(userAgent, "lanviRioSecretKey");
                Cookie cookie = MoTwoFactorUtility.createCookie(req.getRequestURL().toString(), "Bamboo_rememberMyLogin", encryptedUserAgent,
                        false);
                cookie = MoTwoFactorUtility.setCookieTimeInterval(cookie, "14");
                res.addCookie(cookie);


            }

            // Ignored paths pass through here, before the lockout, SSO, blacklist and 2FA checks,
            // so none of those can divert them; the cookie steps above have already run for them.
            if (BooleanUtils.toBoolean(shouldIgnoreUrl(req))) {
                LOGGER.debug("Executing the default flow");
                chain.doFilter(request, response);
                return;
            }

            // The lockout cookie is consumed once: when its value matches in any letter case it is
            // cleared and the user is sent to the locked page.
            Cookie isUserLockedSet = MoTwoFactorUtility.getCookie("ISUSERLOCKEDOUT", req);
            if (isUserLockedSet != null && StringUtils.equalsIgnoreCase(isUserLockedSet.getValue(), "ShowLockedOutTemplate")) {
                LOGGER.debug("Redirecting user to Temporary Locked URL");
                MoTwoFactorUtility.clearCookie(req, res, "ISUSERLOCKEDOUT");
                res.sendRedirect(pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/user_locked"));
                return;
            }

            // The user is looked up again here; a blank name means the request is logged out, and
            // the two blocks below are exclusive on that test.
            String username = pluginConfiguration.getCurrentLoggedInUser();
            // user is in a logged out stat, clear all cookies
            if (StringUtils.isBlank(username)) {
                // Logged out, so the verified and remember-login cookies are dropped, and the
                // bypass cookie is cleared on the configured domain when one is set, since it was
                // created on that domain.
                MoTwoFactorUtility.clearCookie(req, res, "Bamboo_2FASessionVerified");
                MoTwoFactorUtility.clearCookie(req, res, "Bamboo_rememberMyLogin");

                /**
                 * Clear 2FA bypass cookie when user is logout
                 */
                if (StringUtils.isNotBlank(settings.getBypass2FACookieDomain()))
                    MoTwoFactorUtility.clearCookieWithDomain(req, res, "MO2FA_byPass2FA", settings.getBypass2FACookieDomain());
                else
                    MoTwoFactorUtility.clearCookie(req, res, "MO2FA_byPass2FA");

                // check if sso url then crate seperate cookie to identify
                Boolean isSsoUrl = false;
                // While logged out with ignore-after-SSO on, each comma-separated SSO URL is
                // trimmed and matched case-insensitively against the full request URL. The first
                // match sets a marker cookie holding the User-Agent encrypted with the current
                // key; for example "sso/login, saml" yields "sso/login" and "saml", and blank
                // entries are skipped.
                if (BooleanUtils.toBoolean(settings.getIgnore2FAAfterSso())) {
                    String currentUrl = req.getRequestURI();
                    LOGGER.debug("Current URL : " + currentUrl);

                    String ssoLoginUrl = settings.getSsoLoginUrl();
                    for (String url : ssoLoginUrl.split(",")) {
                        LOGGER.debug("SSO URL : " + url);
                        if (StringUtils.isNotBlank(url) && StringUtils.containsIgnoreCase(req.getRequestURL().toString(), url.trim())) {
                            Cookie loginWithSsoCookie = MoTwoFactorUtility.createCookie(req.getRequestURL().toString(), "Bamboo_loginWithSso",
                                    MoTwoFactorUtility.encryptString(req.getHeader("User-Agent"), MoTwoFactorPluginInstallEvent.encryptionKeys.get("currentKey").get(0)), false);
                            res.addCookie(loginWithSsoCookie);
                            isSsoUrl = true;
                            LOGGER.debug("Is SSO URL");
                            break;
                        }
                    }
                }
                // Any other logged-out request clears the marker, so it only survives when the
                // latest logged-out request hit an SSO URL.
                if (!isSsoUrl)
                    MoTwoFactorUtility.clearCookie(req, res, "Bamboo_loginWithSso");
            }

            if (StringUtils.isNotBlank(username)) {
                // user logged in, check if 2fa is verified, if verified then do nothing
                HttpSession session = req.getSession();
                // The remaining-methods flag is a one-shot redirect set after inline registration.
                // It is checked before the verified flag so it takes effect even though that same
                // registration also marked the session verified.
                Boolean twoFactorVerified = (Boolean) session.getAttribute("2fa_verification");
                if (session.getAttribute("2fa_show_remaining_methods") != null) {
                    LOGGER.debug("Redirecting user to Show Remaining methods page");
                    session.removeAttribute("2fa_show_remaining_methods");
                    res.sendRedirect(pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/inlineregistration_remaining2famethods"));
                    return;
                }
                // A verified session continues down the chain. With one-time 2FA on, a bypass
                // cookie holding the username encrypted with the one-time key is added only if
                // none is present, on the configured domain when one is set.
                if (BooleanUtils.toBoolean(twoFactorVerified)) {
                    if (settings.getEnableOneTime2fa()) {
                        if ((MoTwoFactorUtility.getCookie("MO2FA_byPass2FA", req) == null)) {
                            Cookie bypassCookie;
                            if (StringUtils.isBlank(settings.getBypass2FACookieDomain())) {
                                bypassCookie = MoTwoFactorUtility.createCookie(req.getRequestURL().toString(), "MO2FA_byPass2FA",
                                        MoTwoFactorUtility.encryptString(username, settings.getSecretKeyForOneTime2FAValidation()), false);
                            } else {
                                bypassCookie = MoTwoFactorUtility.createCookieWithDomain(settings.getBypass2FACookieDomain(), req.getRequestURL().toString(), "MO2FA_byPass2FA",
                                        MoTwoFactorUtility.encryptString(username, settings.getSecretKeyForOneTime2FAValidation()), false);
                            }
                            res.addCookie(bypassCookie);
                            LOGGER.debug("\n 2fa is verified and bypass2fa on crowd authentication is enabled so " +
                                    "creating MO2FA_byPass2FA cookie for user : " + username);
                        } else {
                            LOGGER.debug("\n MO2FA_byPass2FA is already present");
                        }
                    } else {
                        LOGGER.debug("bypass 2fa on crowd authentication is not enabled");
                    }
                    chain.doFilter(request, response);
                    return;
                }

                // SSO shortcut: the marker cookie is cleared, and if its value equals the
                // User-Agent encrypted with the current key and no 2FA flow is under way in this
                // session, the session is marked verified, audited and redirected. Otherwise the
                // checks below continue.
                Cookie loginWithSsoCookie = MoTwoFactorUtility.getCookie("Bamboo_loginWithSso", req);
                if (BooleanUtils.toBoolean(settings.getIgnore2FAAfterSso()) && loginWithSsoCookie != null) {
                    LOGGER.debug("loginWithSsoCookie not null");
                    MoTwoFactorUtility.clearCookie(req, res, "Bamboo_loginWithSso");
                    /**
                     * Check if its executing_2fa_flow
                     */
                    Boolean executing2FA = session.getAttribute("executing_2fa_flow") != null ? true : false;
                    if (StringUtils.equalsIgnoreCase(loginWithSsoCookie.getValue(), MoTwoFactorUtility.encryptString(req.getHeader("User-Agent"), MoTwoFactorPluginInstallEvent.encryptionKeys.get("currentKey").get(0)))
                            && BooleanUtils.isFalse(executing2FA)) {
                        LOGGER.info("User Is Logged in from SSO and user has configured 2FA. So skipping 2FA.");
                        pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(req, settings), "Skipped 2FA (on SSO)", "-");
                        session.setAttribute("2fa_verification", true);
                        pluginHandler.redirectToValidUrl(req, res);
                        return;
                    }
                    MoTwoFactorUtility.clearCookie(req, res, "Bamboo_loginWithSso");
                }

                //Crowd Sso Feature code
                Cookie crowdSsoCookie = MoTwoFactorUtility.getCookie("crowd.saml.2fa_token", req);
                // Crowd SSO shortcut with the same pattern, but the expected value is the username
                // encrypted with a key built from the configured Crowd SSO cookie value, a colon
                // and the provided key, so value V and key K give "V:K".
                if (BooleanUtils.toBoolean(settings.getCrowdSsoEnabled()) && crowdSsoCookie != null) {
                    LOGGER.debug("crowdSsoCookie not null");
                    MoTwoFactorUtility.clearCookie(req, res, "crowd.saml.2fa_token");
                    /**
                     * Check if its executing_2fa_flow
                     */
                    Boolean executing2FA = session.getAttribute("executing_2fa_flow") != null ? true : false;

                    String encryptionKey = MoTwoFactorUtility.getCookie(settings.getCrowdSsoCookieName(), req).getValue() + ":" + settings.getSecretKeyProvidedByCrowdSso();
                    if (StringUtils.equalsIgnoreCase(crowdSsoCookie.getValue(), MoTwoFactorUtility.encryptString(username, encryptionKey))
                            && BooleanUtils.isFalse(executing2FA)) {
                        LOGGER.info("User Is Logged in from Crowd SSO. So skipping 2FA.");
                        pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(req, settings), "Skipped 2FA (on Crowd SSO)", "-");
                        session.setAttribute("2fa_verification", true);
                        pluginHandler.redirectToValidUrl(req, res);
                        return;
                    }
                    MoTwoFactorUtility.clearCookie(req, res, "crowd.saml.2fa_token");
                }
                //Crowd Sso Feature code ended



                //check if user is locked and redirect to the locked page
                if (BooleanUtils.toBoolean(settings.getEnableBruteForceProtection())) {
                    LOGGER.debug("Brute Force check is enabled");
                    // Lockout applies only when a license is defined and it is not an evaluation
                    // or subscription license; otherwise the license state is only logged and no
                    // lock is enforced.
                    if (BooleanUtils.toBoolean(settings.isLicenseDefined()) && !BooleanUtils.toBoolean(settings.isEvaluationOrSubscriptionLicense())) {
                        LOGGER.debug("Checking for Locking of user");
                        String path = req.getRequestURI();
                        // The locked page itself passes through, so a locked user redirected there
                        // is not redirected again in a loop.
                        if (path.contains("/twofactor/user_locked")) {
                            LOGGER.debug("Is User Locked Template URL called");
                            chain.doFilter(request, response);
                            return;
                        }
                        Map<String, String> lockedUserDetails = settings.getLockedUserDetails();
                        // Only users present in the locked-user map are checked, and the handler
                        // decides whether the lock still holds; an empty map skips the check.
                        if (lockedUserDetails.size() > 0 && lockedUserDetails.containsKey(username)) {
                            if (pluginHandler.isUserLocked(username)) {
                                LOGGER.debug("Redirecting user to Temporary Locked URL");
                                res.sendRedirect(pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/user_locked"));
                                return;
                            }
                        }
                    } else {
                        LOGGER.debug("Is License Defined : " + settings.isLicenseDefined());
                        LOGGER.debug("Is License Valid : " + settings.isLicenseValid());
                        LOGGER.debug("Is Evaluation or Subscription license: " + settings.isEvaluationOrSubscriptionLicense());
                        LOGGER.debug("Invalid License found");
                    }
                }

            }
            // The blacklist check runs for logged-in and logged-out requests alike, under the same
            // license condition as lockout, and is skipped when no addresses are stored.
            Map<String, String> blacklistIpAddresses = settings.getBlacklistIpAddressWithMessages();
            if (blacklistIpAddresses.size() > 0) {
                LOGGER.debug("Considering Blacklist IP check");
                if (BooleanUtils.toBoolean(settings.isLicenseDefined()) && !BooleanUtils.toBoolean(settings.isEvaluationOrSubscriptionLicense())) {
                    //get current ip address of user
                    String currentIpAddress = MoTwoFactorUtility.getCurrentIpAddress(req, settings);
                    Boolean isBlacklistIp = pluginHandler.isInStoredIpAddress(currentIpAddress, blacklistIpAddresses);
                    if (BooleanUtils.toBoolean(isBlacklistIp)) {
                        LOGGER.debug("IP is in Blacklist IP");
                        String path = req.getRequestURI();
                        LOGGER.debug("Path : " + path);
                        // The access-denied page passes through so that a blacklisted request does
                        // not redirect to itself.
                        if (path.contains("/twofactor/access_denied")) {
                            LOGGER.debug("Is Access Denied Template URL called");
                            chain.doFilter(request, response);
                            return;
                        }

                        /**
                         * If user is already logged in then log him/her out.
                         * If not logged in then send user to access denied resource.
                         */
                        if (StringUtils.isNotBlank(username)) {
                            // A logged-in user from a blacklisted address is logged out by the
                            // handler, which writes the response; a logged-out one is sent to the
                            // access-denied page instead.
                            pluginHandler.performUserLogout(username, res);
                            return;
                        } else {
                            LOGGER.debug("Redirecting user to Access Denied URL");
                            res.sendRedirect(pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/access_denied"));
                            return;
                        }
                    }
                } else {
                    LOGGER.debug("Is License Defined : " + settings.isLicenseDefined());
                    LOGGER.debug("Is License Valid : " + settings.isLicenseValid());
                    LOGGER.debug("Is Evaluation or Subscription license: " + settings.isEvaluationOrSubscriptionLicense());
                    LOGGER.debug("Invalid License found");
                }
            }
            // The handler decides whether this request needs 2FA now; the username may be blank at
            // this point, and the handler receives the response too.
            if (BooleanUtils.toBoolean(pluginHandler.shouldConsiderMo2FA(username, req, res))) {
                LOGGER.debug("Considering 2FA for user : " + username);

                if (settings.getEnableOneTime2fa()) {
                    //get 2FA bypass cookie
                    Cookie isBypassCookiePresent = MoTwoFactorUtility.getCookie("MO2FA_byPass2FA", req);
                    if (isBypassCookiePresent != null) {
                        // With one-time 2FA on, a bypass cookie whose decrypted value equals this
                        // username marks the session verified and continues. A cookie from another
                        // user, or one that does not decrypt to a non-blank value, is ignored and
                        // the flow goes on.
                        String decryptedIsBypassCookie = MoTwoFactorUtility.decryptString(isBypassCookiePresent.getValue(), settings.getSecretKeyForOneTime2FAValidation());
                        if (StringUtils.isNotBlank(decryptedIsBypassCookie) && StringUtils.equals(decryptedIsBypassCookie, username)) {
                            HttpSession session = req.getSession(true);
                            pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(req, settings), "Skipped 2FA (One time 2FA)", "-");
                            session.setAttribute("2fa_verification", true);
                            LOGGER.debug("Executing the default flow as bypassing 2fa after crowd sso");
                            chain.doFilter(request, response);
                            return;
                        }
                    }
                }
                // The return target is stored in the session as "Referer": the return cookie when
                // it has a value, otherwise the Referer header only if it starts with the base URL
                // and contains neither "userlogin" nor "/rest/".
                HttpSession session = req.getSession(true);
                Cookie returnToCookie = MoTwoFactorUtility.getCookie("BAMBOO_RETURNTOCOOKIE", req);
                if (returnToCookie != null && StringUtils.isNotBlank(returnToCookie.getValue())) {
                    LOGGER.debug("Return To : " + returnToCookie.getValue());
                    session.setAttribute("Referer", returnToCookie.getValue());
                } else {
                    String referer = (String) req.getHeader("referer");
                    LOGGER.debug("Referer : " + referer);
                    if (referer != null && !referer.contains("userlogin") && !referer.contains("/rest/")) {
                        if (MoTwoFactorUtility.startsWithBaseUrl(referer, pluginConfiguration.getBaseUrl())) {
                            session.setAttribute("Referer", referer);
                        }
                    }
                }
                String url = pluginHandler.findValidUrlToRedirect(username, req);
                // This flag, set before redirecting, is what stops both SSO shortcuts above from
                // skipping 2FA mid-flow; the inline-registration servlets remove it once a method
                // is configured.
                session.setAttribute("executing_2fa_flow", true);
                res.sendRedirect(url);
                return;
            }

        }
        // Reached when two-factor is disabled or when no branch above diverted the request.
        LOGGER.debug("Executing the default flow");
        chain.doFilter(request, response);

    }

    /**
     * Nothing is held that needs releasing.
     */
    @Override
    public void destroy() {

    }

    /**
     * Matches case-insensitive substrings anywhere in the request URI, not prefixes, so "/rest/"
     * inside any path counts. The fixed list covers static resources, REST, logout, unlock, API
     * endpoints, the WebAuthn data store, hardware-token validation and backup-code download;
     * after it come the admin-configured skip URLs, with blank entries skipped, and an empty list
     * gives false.
     */
    private boolean shouldIgnoreUrl(HttpServletRequest req) {
        String path = req.getRequestURI();
        if (StringUtils.containsIgnoreCase(path, "/download/resources") ||
                StringUtils.containsIgnoreCase(path, "/download/batch") ||
                StringUtils.containsIgnoreCase(path, "/download/contextbatch") ||
                StringUtils.containsIgnoreCase(path, "/images/") ||
                StringUtils.containsIgnoreCase(path, "/favicon.ico") ||
                StringUtils.containsIgnoreCase(path, "/rest/") ||
                StringUtils.containsIgnoreCase(path, "/twofactor/unlockuser") ||
                StringUtils.containsIgnoreCase(path, "/userLogout.action") ||
                StringUtils.containsIgnoreCase(path, "/twofactor/userlogout") ||
                StringUtils.containsIgnoreCase(path, "/twofactor/admin/moapi") ||
                StringUtils.containsIgnoreCase(path, "/twofactor/user/moapi") ||
                StringUtils.containsIgnoreCase(path, "/twofactor/edit/moapi") ||
                StringUtils.containsIgnoreCase(path, "/twofactor/view/moapi") ||
                StringUtils.containsIgnoreCase(path, "/webAuthn/DataStore") ||
                StringUtils.containsIgnoreCase(path, "/twofactor/validate_webauthnhardwaretoken") ||
                StringUtils.containsIgnoreCase(path, "/plugins/servlet/twofactor/downloadbackupcode")
            ) {
            return true;
        } else {
            List<String> skip2faUrlsList = settings.getSkip2FAForGivenUrlList();
            for (String url : skip2faUrlsList) {
                if (StringUtils.isNotBlank(url) && StringUtils.containsIgnoreCase(path, url)) {
                    return true;
                }
            }
            return false;
        }

    }

    public MoTwoFactorCommonPluginSettings getSettings() {
        return settings;
    }

    /**
     * Setters replace collaborators after construction; the filter reads these fields on every
     * request, so a replacement takes effect from the next request.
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
