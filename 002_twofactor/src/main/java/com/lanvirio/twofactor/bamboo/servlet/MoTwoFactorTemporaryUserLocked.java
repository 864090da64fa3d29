/*
 * Shows the temporary-lockout page across two requests. On the first request, a still-logged-in
 * user found in the locked-user map gets ISUSERLOCKEDOUT and BAMBOO_USERNAME cookies and is logged
 * out through pluginHandler; a logged-in user not in the map is sent to the base URL. On the later
 * request there is no session user, so the name is taken from the BAMBOO_USERNAME cookie, which is
 * cleared at once. The lockout expiry is then read from the map and rendered through the
 * configured template or the bundled Velocity file.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.twofactor.bamboo.MoTwoFactorBambooPluginSettings;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.common.utility.MoTwoFactorUtility;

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

@UnrestrictedAccess
public class MoTwoFactorTemporaryUserLocked extends HttpServlet {
    private static Log LOGGER = LogFactory.getLog(MoTwoFactorTemporaryUserLocked.class);
    /**
     * Bundled template used when pluginSettings supplies no custom locked-user template.
     */
    private static final String USERLOCKED_VM_PATH =  "/templates/com/lanvirio/twofactor/bamboo/userlocked_showinfo.vm";
    private final TemplateRenderer renderer;
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorBambooPluginSettings pluginSettings;

    public MoTwoFactorTemporaryUserLocked(TemplateRenderer renderer, MoTwoFactorCommonPluginSettings settings,
    MoTwoFactorPluginHandler pluginHandler, MoTwoFactorPluginConfiguration pluginConfiguration,
    MoTwoFactorBambooPluginSettings pluginSettings)
    {
        this.renderer = renderer;
        this.settings = settings;
        this.pluginHandler = pluginHandler;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginSettings = pluginSettings;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorAccessDenied doGet called");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        HashMap<String, Object> context = new HashMap<>();

        // While a session user exists, the lockout page is not shown yet; this branch always ends
        // in a logout or a redirect without rendering anything.
        if (StringUtils.isNotBlank(username)) {
            Map<String, String> lockedUserDetails = settings.getLockedUserDetails();
            if(lockedUserDetails.containsKey(username))
            {
                // Both cookies are added before performUserLogout so they go out on the same
                // response. The username cookie is what identifies the user on the follow-up
                // request.
                Cookie cookie = MoTwoFactorUtility.createCookie(req.getRequestURL().toString(), "ISUSERLOCKEDOUT", "ShowLockedOutTemplate", false);
                res.addCookie(cookie);
                Cookie usernameCookie = MoTwoFactorUtility.createCookie(req.getRequestURL().toString(), "BAMBOO_USERNAME", username, false);
                res.addCookie(usernameCookie);
                // This method writes nothing further to the response after the logout call.
                pluginHandler.performUserLogout(username, res);
                return;
            }
            else
            {
                res.sendRedirect(pluginConfiguration.getBaseUrl());
                return;
            }
        }

    // After logout the locked user is only known from the username cookie
    Cookie cookie = MoTwoFactorUtility.getCookie("BAMBOO_USERNAME", req);
    username = cookie != null ? cookie.getValue() : "";
    username = MoTwoFactorUtility.sanitizeText(username);
    // The cookie is cleared before the lookup, so the page is produced once per logout. A reload
    // without the cookie falls through to the base-URL redirect.
    MoTwoFactorUtility.clearCookie(req, res, "BAMBOO_USERNAME");
    
    if(StringUtils.isNotBlank(username))
    {
        LOGGER.debug("username : "  +username);
        String expiryTime = "";
        if(StringUtils.isNotBlank(username))
        {
        Map<String, String> lockedUserDetails = settings.getLockedUserDetails();
        LOGGER.debug("lockedUserDetails : " + lockedUserDetails);
        // The stored value holds the lock expiry, in epoch milliseconds, before the first =====
        // separator; for 5000=====x only 5000 is parsed. A non-numeric prefix makes Long.parseLong
        // throw NumberFormatException out of doGet.
        String fieldValue = lockedUserDetails.get(username);
        LOGGER.debug("fieldValue : "  + fieldValue);
        // A name missing from the locked-user map gets the base-URL redirect instead of the page.
        if(fieldValue == null)
        {
            res.sendRedirect(pluginConfiguration.getBaseUrl());
            return;
        }
        // Date.toString formats in the server's default time zone, so the expiry shown follows
        // server time.
        expiryTime = new Date(Long.parseLong(fieldValue.split("=====")[0])).toString();
        }

        context.put("expiryTime", expiryTime);
        context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());

        // A non-blank custom template is rendered as a fragment from its string content using the
        // same context. Otherwise the bundled file is rendered straight to the response writer.
        String template = pluginSettings.getLockedUserTemplate();
        if(StringUtils.isNotBlank(template))
        {
            String result = renderer.renderFragment(template, context);
            res.setContentType("text/html;charset=utf-8");
            res.getWriter().write(result);
        }
        else
        {
            res.setContentType("text/html;charset=utf-8");
            renderer.render(USERLOCKED_VM_PATH, context, res.getWriter());
        }
    }
    else
    {
        res.sendRedirect(pluginConfiguration.getBaseUrl());
    }
    
    }

    /**
     * The renderer has no setter because it is final; the other dependencies can be replaced after
     * construction.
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
