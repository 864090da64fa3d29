/*
 * Shows the temporary lockout notice in two steps. When a logged-in user appears in the
 * locked-user map, it sets the ISUSERLOCKEDOUT and BAMBOO_USERNAME cookies and logs that user out.
 * A later request with no logged-in user reads the name back from BAMBOO_USERNAME, clears that
 * cookie and renders the lockout page with the lock's expiry time. The second step relies on the
 * cookie set by the first. A logged-in user who is not locked, or a request with no name at all,
 * is redirected to the base URL.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.twofactor.bamboo.MoTwoFactorBambooPluginSettings;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.bamboo.utility.MoTwoFactorUtility;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * Servlet class for logging out a locked user and showing the locked out information.
 *
 */
public class MoTwoFactorTemporaryUserLocked extends HttpServlet {
    private static Log LOGGER = LogFactory.getLog(MoTwoFactorTemporaryUserLocked.class);
    /**
     * Bundled template rendered when no custom lockout template text has been saved.
     */
    private static final String USERLOCKED_VM_PATH = "/templates/com/lanvirio/twofactor/bamboo/userlocked_showinfo.vm";

    private final TemplateRenderer renderer;

    private MoTwoFactorCommonPluginSettings settings;

    private MoTwoFactorPluginHandler pluginHandler;

    private MoTwoFactorPluginConfiguration pluginConfiguration;

    private MoTwoFactorBambooPluginSettings pluginSettings;

    public MoTwoFactorTemporaryUserLocked(TemplateRenderer renderer,MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginHandler pluginHandler, MoTwoFactorPluginConfiguration pluginConfiguration, MoTwoFactorBambooPluginSettings pluginSettings) {
        this.renderer = renderer;
        this.settings = settings;
        this.pluginHandler = pluginHandler;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginSettings = pluginSettings;
    }

    @Override
    protected void doGet(HttpServletRequest req,
                         HttpServletResponse resp)
            throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorAccessDenied doGet called");

        // A non-blank name selects the logout step; a blank one selects the cookie-based rendering
        // step.
        String username = pluginConfiguration.getCurrentLoggedInUser();
        Map<String, Object> context = new HashMap<>();

        /*
        Check for the locked out
         */
        if (StringUtils.isNotBlank(username)) {
            // Keys are user names; each value holds the lock's expiry in epoch milliseconds before
            // any '=====' separator, as parsed further down.
            final Map<String, String> lockedUserDetails = settings.getLockedUserDetails();
            if (lockedUserDetails.containsKey(username)) {
                /* user is marked in locked out list then logout user and show him locked out message */
                /* setting cookie so that we can check the logout back to previous url functionality */
                Cookie cookie = MoTwoFactorUtility.createCookie(req.getRequestURL().toString(), "ISUSERLOCKEDOUT", "ShowLockedOutTemplate", false);
                resp.addCookie(cookie);
                Cookie usernameCookie = MoTwoFactorUtility.createCookie(req.getRequestURL().toString(), "BAMBOO_USERNAME", username, false);
                resp.addCookie(usernameCookie);

                this.pluginHandler.performUserLogout(username, resp);
                return;
            } else
            {
                /* user is not marked in locked user list then redirect him to dashboard */
                resp.sendRedirect(this.pluginConfiguration.getBaseUrl());
                return;
            }
        } else
        {
            /*
            Getting the username to check if session expired for the locked out cases
            */
            Cookie cookie = MoTwoFactorUtility.getCookie("BAMBOO_USERNAME", req);
            // A missing cookie yields an empty name, which falls through to the redirect at the
            // end.
            username = cookie != null ? cookie.getValue() : "";
            // The cookie value comes from the client, so it is sanitized before being used as a
            // map key and written to the log.
            username = MoTwoFactorUtility.sanitizeText(username);
            // Cleared as soon as it is read, so the lockout page appears once per cookie; a reload
            // without a new lockout has no name and is redirected.
            MoTwoFactorUtility.clearCookie(req, resp, "BAMBOO_USERNAME");

            if (StringUtils.isNotBlank(username)) {
                /* User is not available but
                   Check if user is already locked out and redirect to locked out template */
                LOGGER.debug("username : " + username);

                String expiryTime = "";
                if (StringUtils.isNotBlank(username)) {
                    final Map<String, String> lockedUserDetails = settings.getLockedUserDetails();

                    LOGGER.debug("lockedUserDetails : " + lockedUserDetails);

                    String fieldValue = lockedUserDetails.get(username);

                    LOGGER.debug("fieldValue : " + fieldValue);
                    // A name that is not, or no longer, in the locked map is sent to the base URL
                    // instead of seeing the notice.
                    if (fieldValue == null) {
                        resp.sendRedirect(pluginConfiguration.getBaseUrl());
                        return;
                    }

                    // Only the text before the first '=====' is parsed as epoch milliseconds and
                    // shown via Date.toString in the server's default time zone; a value with no
                    // separator is parsed whole, and a non-numeric prefix makes parseLong throw.
                    expiryTime = new Date(Long.parseLong(fieldValue.split("=====")[0])).toString();
                }

                context.put("expiryTime", expiryTime);
                context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());

                // Saved template text takes precedence and is rendered as a string fragment into a
                // result string; otherwise the bundled template is streamed straight to the
                // response writer.
                String template = pluginSettings.getLockedUserTemplate();
                if (StringUtils.isNotBlank(template)) {
                    final String result = renderer.renderFragment(template, context);
                    resp.setContentType("text/html;charset=utf-8");
                    resp.getWriter().write(result);
                } else {
                    // Set before the writer is obtained, because a charset set afterwards has no
                    // effect on the writer's encoding.
                    resp.setContentType("text/html;charset=utf-8");
                    renderer.render(USERLOCKED_VM_PATH, context, resp.getWriter());
                }
            } else
            {
                /* username is not there so redirect to dashboard */
                resp.sendRedirect(this.pluginConfiguration.getBaseUrl());
            }
        }
    }

    /**
     * The renderer is final and has no setter; the other collaborators can be swapped through the
     * accessors below.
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
