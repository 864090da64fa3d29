/*
 * Adds to the shared utility the helpers that need jakarta servlet types: cookie lookup, creation
 * and removal, the client IP address, the remember-me device description, and the check that a 2FA
 * page fits the user's stage. The domain and clearing variants are built on createCookie, so all
 * cookies share path "/" and the same secure rule.
 */
package com.lanvirio.twofactor.crowd.utility;

import com.lanvirio.twofactor.crowd.common.MoTwoFactorCommonPluginSettings;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The Crowd add-on's helpers: the shared servlet-free ones of the common utility, plus request
 * and cookie helpers on the host's jakarta servlet types.
 */
public class MoTwoFactorUtility extends com.lanvirio.twofactor.common.utility.MoTwoFactorUtility {

    /**
     * The methods of the pages whose names differ from the method's settings name.
     */
    private static final Map<String, String> PAGE_METHODS = Map.of("Otp", "GoogleAuthenticator",
            "U2FHardwareToken", "YubikeyHardwareTokenAsU2F", "WebAuthnAs2faMethod", "WebAuthn");

    /**
     * Method to get the request cookie of the given name
     *
     * @return the cookie, or null if the request has none of that name
     */
    public static Cookie getCookie(String name, HttpServletRequest request) {
        // getCookies returns null when the request has no cookies, hence the guard. The name match
        // is exact and case-sensitive, and the first cookie with that name wins.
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
     * Method to create a browser-session cookie for the whole site, secure when the request URL is
     * https.
     *
     * @param requestUrl URL of the current request
     * @param httpOnly   whether scripts of the page may not read the cookie
     */
    public static Cookie createCookie(String requestUrl, String name, String value, boolean httpOnly) {
        Cookie cookie = new Cookie(name, value);
        cookie.setPath("/");
        cookie.setSecure(StringUtils.startsWithIgnoreCase(requestUrl, "https"));
        cookie.setHttpOnly(httpOnly);
        return cookie;
    }

    /**
     * Same as {@link #createCookie(String, String, String, boolean)}, sent for the given domain.
     */
    public static Cookie createCookieWithDomain(String domain, String requestUrl, String name, String value, boolean httpOnly) {
        Cookie cookie = createCookie(requestUrl, name, value, httpOnly);
        cookie.setDomain(domain);
        return cookie;
    }

    /**
     * Method to make the browser drop the cookie of the given name
     */
    public static void clearCookie(HttpServletRequest request, HttpServletResponse response, String name) {
        // A max age of 0 tells the browser to delete the cookie. The browser replaces a cookie
        // only when name, path and domain match, which is why createCookie's path "/" is reused
        // here.
        Cookie cookie = createCookie(request.getRequestURL().toString(), name, "", false);
        cookie.setMaxAge(0);
        response.addCookie(cookie);
    }

    /**
     * Same as {@link #clearCookie(HttpServletRequest, HttpServletResponse, String)} for a cookie of
     * the given domain.
     */
    public static void clearCookieWithDomain(HttpServletRequest request, HttpServletResponse response, String name, String domain) {
        // The domain must equal the one the cookie was set with, or the browser keeps the original
        // cookie.
        Cookie cookie = createCookieWithDomain(domain, request.getRequestURL().toString(), name, "", false);
        cookie.setMaxAge(0);
        response.addCookie(cookie);
    }

    /**
     * Method to get the client's IP address: the first address of the request header the admin
     * names (set by a proxy), else the address of the connection.
     */
    public static String getCurrentIpAddress(HttpServletRequest request, MoTwoFactorCommonPluginSettings settings) {
        // The admin names the header. A value "a, b" gives "a", trimmed; a blank or missing header
        // falls back to the connection's address.
        String forwardedFor = request.getHeader(settings.getClientIpRequestHeader());
        if (StringUtils.isNotBlank(forwardedFor)) {
            return StringUtils.trim(forwardedFor.split(",")[0]);
        }
        return request.getRemoteAddr();
    }

    /**
     * Method to describe the client device for remember-me: "userAgent||browser||os", with the
     * user agent's ';' written as ':'; "" without a User-Agent.
     */
    public static String getDeviceDetails(HttpServletRequest request) {
        String userAgent = request.getHeader("User-Agent");
        if (StringUtils.isBlank(userAgent)) {
            return "";
        }
        // Order matters because user agents carry several markers. Edge's UA also has "Chrome", so
        // "Edg" is checked first; Chrome's UA also has "Safari", so "Chrome" comes before
        // "Safari". Android contains "Linux" and iPhone contains "Mac OS", so both are checked
        // before those. A Windows Chrome UA therefore yields "<UA with ; as :>||Chrome||Windows".
        return userAgent.replace(";", ":") + "||" + firstContained(userAgent, "Edg", "OPR", "Firefox", "Chrome", "Safari")
                + "||" + firstContained(userAgent, "Windows", "Android", "iPhone", "iPad", "Mac OS", "Linux");
    }

    /**
     * The match is case-sensitive and follows argument order; the first hit wins, and "Other" is
     * returned when nothing matches.
     */
    private static String firstContained(String text, String... names) {
        for (String name : names) {
            if (StringUtils.contains(text, name)) {
                return name;
            }
        }
        return "Other";
    }

    /**
     * Method to check that a 2FA page fits the user's stage: registering needs a user who has not
     * finished configuring 2FA and a method the admin enabled; validating needs a user who has
     * finished and configured the method.
     *
     * @param page "InlineRegistration_&lt;page method&gt;" or "Validate_&lt;page method&gt;"
     */
    public static boolean isValidUrlForUser(String username, MoTwoFactorCommonPluginSettings settings, String page) {
        // "Validate_U2FHardwareToken" gives "U2FHardwareToken", which PAGE_METHODS maps to
        // "YubikeyHardwareTokenAsU2F". Names absent from the map are used unchanged, and a page
        // without "_" yields "".
        String method = StringUtils.substringAfter(page, "_");
        method = StringUtils.defaultIfBlank(PAGE_METHODS.get(method), method);
        boolean is2FAConfigured = settings.getListOf2FAConfiguredUsers().contains(username);
        // Any page that does not start with "InlineRegistration_" gets the validation rule, not
        // only "Validate_" pages.
        if (StringUtils.startsWith(page, "InlineRegistration_")) {
            return !is2FAConfigured && (settings.get2FAMethodForUserList().contains(method) || settings.getBackupMethodForUserList().contains(method));
        }
        return is2FAConfigured && settings.getUserSettings(username).getConfigured2FAMethodsByUser().contains(method);
    }
}
