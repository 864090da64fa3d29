/*
 * Reads client details from servlet requests, and builds, expires and looks up cookies for the
 * Bamboo add-on, on top of the servlet-free helpers it inherits. The client address, the device
 * fingerprint and the session flag feed the 2FA checks. A cookie is cleared by sending one with
 * the same name, path and domain and a max age of 0. The clear helpers therefore build it through
 * createCookie or createCookieWithDomain, so it gets the attributes those set. isValidUrlForUser
 * maps a step's suffix to the method name kept in the settings before it tests the settings'
 * lists.
 */
package com.lanvirio.twofactor.bamboo.utility;

import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.common.dto.MoTwoFactorCommonUserSettings;

import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;

/**
 * The Bamboo add-on's helpers: those of the common utility plus the request, cookie and session
 * ones, which need the javax servlet API.
 */
public class MoTwoFactorUtility extends com.lanvirio.twofactor.common.utility.MoTwoFactorUtility {

    /**
     * The client's address: the first entry of the client-IP header the admin chose (by default
     * X-FORWARDED-FOR) when the request carries it, else the remote address.
     */
    public static String getCurrentIpAddress(HttpServletRequest request, MoTwoFactorCommonPluginSettings settings) {
        // The header name is read from the settings on every call, so changing that setting
        // changes the header used without a restart.
        String forwarded = request.getHeader(settings.getClientIpRequestHeader());
        // A blank value, or the literal "unknown" in any case, falls back to the remote address.
        if (StringUtils.isNotBlank(forwarded) && !StringUtils.equalsIgnoreCase(forwarded, "unknown")) {
            // A header of "A, B" gives "A", trimmed; when each proxy appends its own hop, the
            // first entry is the one the client came from.
            return forwarded.split(",")[0].trim();
        }
        return request.getRemoteAddr();
    }

    /**
     * Scans the request's cookies and returns the first one whose name matches exactly, case
     * included; null when none match.
     */
    public static Cookie getCookie(String name, HttpServletRequest request) {
        // getCookies returns null, not an empty array, when the request carries no cookies, so the
        // loop needs this guard.
        if (request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                if (StringUtils.equals(cookie.getName(), name)) {
                    return cookie;
                }
            }
        }
        return null;
    }

    /**
     * A cookie for the whole site, secure when the request came over https.
     */
    public static Cookie createCookie(String requestUrl, String name, String value, boolean httpOnly) {
        Cookie cookie = new Cookie(name, value);
        // Path "/" makes the cookie visible on every page of the site, and a clearing cookie must
        // use the same path to replace it.
        cookie.setPath("/");
        cookie.setSecure(StringUtils.startsWithIgnoreCase(requestUrl, "https"));
        cookie.setHttpOnly(httpOnly);
        return cookie;
    }

    /**
     * Same as createCookie but scoped to the given domain, which is set exactly as passed.
     */
    public static Cookie createCookieWithDomain(String domain, String requestUrl, String name, String value, boolean httpOnly) {
        Cookie cookie = createCookie(requestUrl, name, value, httpOnly);
        cookie.setDomain(domain);
        return cookie;
    }

    /**
     * Makes the cookie last the given number of days.
     */
    public static Cookie setCookieTimeInterval(Cookie cookie, String days) {
        // Example: "30" gives 30 * 86400 = 2592000 seconds; text that is not a whole number throws
        // NumberFormatException.
        cookie.setMaxAge(Integer.parseInt(days) * 24 * 60 * 60);
        return cookie;
    }

    /**
     * Sends an empty cookie with max age 0 and path "/", which matches cookies made by
     * createCookie; a cookie made with a domain needs clearCookieWithDomain instead.
     */
    public static void clearCookie(HttpServletRequest request, HttpServletResponse response, String name) {
        Cookie cookie = createCookie(request.getRequestURL().toString(), name, "", false);
        cookie.setMaxAge(0);
        response.addCookie(cookie);
    }

    public static void clearCookieWithDomain(HttpServletRequest request, HttpServletResponse response, String name, String domain) {
        // A blank domain falls back to the domain-less cookie, so callers can pass the configured
        // domain whether or not one is set.
        Cookie cookie = StringUtils.isBlank(domain) ? createCookie(request.getRequestURL().toString(), name, "", false)
                : createCookieWithDomain(domain, request.getRequestURL().toString(), name, "", false);
        cookie.setMaxAge(0);
        response.addCookie(cookie);
    }

    /**
     * True when this session already passed 2FA.
     */
    public static Boolean isTwoFactorVerified(HttpServletRequest request) {
        // getSession(false) never creates a session, so checking an anonymous request leaves none
        // behind; no session means not verified.
        HttpSession session = request.getSession(false);
        // Only a stored Boolean.TRUE counts; a missing attribute, or the string "true", gives
        // false.
        return session != null && Boolean.TRUE.equals(session.getAttribute("2fa_verification"));
    }

    /**
     * The remembered-device fingerprint "userAgent || browser || os": the User-Agent with ";" as
     * ":" (the form the remember-me checks compare with), then the browser and system names read
     * from it. "" without a User-Agent.
     */
    public static String getDeviceDetails(HttpServletRequest request) {
        String userAgent = request.getHeader("User-Agent");
        if (StringUtils.isBlank(userAgent)) {
            return "";
        }
        // Order matters: Edge and Opera User-Agents also contain "Chrome", and Chrome ones contain
        // "Safari", so the more specific tokens are tried first; "Android" likewise comes before
        // "Linux" and "iPhone" before "Mac OS".
        return userAgent.replaceAll(";", ":") + " || " + firstFound(userAgent, "Edg", "Edge", "OPR", "Opera", "Chrome", "Chrome", "Firefox", "Firefox", "Safari", "Safari")
                + " || " + firstFound(userAgent, "Android", "Android", "iPhone", "iOS", "iPad", "iOS", "Windows", "Windows", "Mac OS", "Mac OS", "Linux", "Linux");
    }

    /**
     * The arguments alternate token and name, so the list must have an even length; the token
     * match is case-sensitive.
     */
    private static String firstFound(String userAgent, String... tokensAndNames) {
        for (int i = 0; i < tokensAndNames.length; i += 2) {
            if (userAgent.contains(tokensAndNames[i])) {
                return tokensAndNames[i + 1];
            }
        }
        return "Unknown";
    }

    /**
     * Whether the user may open the page of a flow step ("InlineRegistration_<method>" or
     * "Validate_<method>"): registering needs a user who has not finished 2FA set-up and a method
     * the admin enabled; validating needs a user who finished set-up and configured the method.
     */
    public static Boolean isValidUrlForUser(String username, MoTwoFactorCommonPluginSettings settings, String step) {
        // Example: "Validate_Otp" gives "Otp", which maps to "GoogleAuthenticator"; a step without
        // "_" gives "", which matches no method.
        String method = StringUtils.substringAfter(step, "_");
        if (StringUtils.equals(method, "Otp")) {
            method = "GoogleAuthenticator";
        } else if (StringUtils.equals(method, "U2FHardwareToken")) {
            method = "YubikeyHardwareTokenAsU2F";
        } else if (StringUtils.equals(method, "WebAuthnAs2faMethod")) {
            method = "WebAuthn";
        }
        // A user counts as configured as soon as they are in this list, whichever methods they set
        // up.
        boolean configuredUser = settings.getListOf2FAConfiguredUsers().contains(username);
        if (StringUtils.startsWith(step, "InlineRegistration_")) {
            // Registration accepts a method enabled for users either as a primary or as a backup
            // method.
            return !configuredUser && (settings.get2FAMethodForUserList().contains(method) || settings.getBackupMethodForUserList().contains(method));
        }
        // Every step without the InlineRegistration_ prefix, Validate_ steps included, is checked
        // against the user's own configured methods.
        MoTwoFactorCommonUserSettings userSettings = settings.getUserSettings(username);
        List<String> configuredMethods = userSettings.getConfigured2FAMethodsByUser();
        return configuredUser && configuredMethods.contains(method);
    }
}
