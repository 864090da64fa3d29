/*
 * Sends an administrator to the first admin page they are allowed to open. The handler supplies
 * the list of accessible pages, and only the first entry is read. That entry is matched by
 * substring against known page keys, and the matching servlet path is appended to the configured
 * base URL. An empty list sends the user to the dashboard instead. POST requests are only logged.
 */
package com.lanvirio.twofactor.crowd.servlet;

import com.lanvirio.twofactor.crowd.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginHandler;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorRedirecttoAdminPages extends HttpServlet  {
    
    private static final Log LOGGER =  LogFactory.getLog(MoTwoFactorRedirecttoAdminPages.class);
    
    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    
    
    public MoTwoFactorRedirecttoAdminPages(
            MoTwoFactorPluginHandler pluginHandler ,MoTwoFactorPluginConfiguration pluginConfiguration) {
        super();
        this.pluginHandler = pluginHandler;
        this.pluginConfiguration = pluginConfiguration;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        LOGGER.debug("doGet called in MoTwoFactorRedirecttoAdminPages...");

        
        // The order of this list decides the landing page, because only index 0 is inspected
        // below.
        List<String> pages = pluginHandler.getUserAccessiblePages();
        if ( !pages.isEmpty()) {
            String page = pages.get(0);
            // The keys are tested in a fixed order and the first substring match wins, so an entry
            // containing both "Audit_Logs" and "User_Management" lands on the audit logs. Paths
            // start with a slash, so a base of "/crowd" yields
            // "/crowd/plugins/servlet/twofactor/configure". If the first entry matches no key, no
            // redirect is sent at all.
            String url = pluginConfiguration.getBaseUrl();

            /*
            * to redirect user to the proper page according to their administrative
            * rights
            */

            if (page.contains("Audit_Logs")) {
                resp.sendRedirect(url.concat("/plugins/servlet/twofactor/auditlogs"));
            } else if (page.contains("IP_Restriction")) {
                resp.sendRedirect(url.concat("/plugins/servlet/twofactor/adaptiveauthentication"));
            } else if (page.contains("Basic_Configuration")) {
                resp.sendRedirect(url.concat("/plugins/servlet/twofactor/configure"));
            } else if (page.contains("Advanced_Settings")) {
                resp.sendRedirect(url.concat("/plugins/servlet/twofactor/advancedsettings"));
            } else if (page.contains("User_Management")) {
                resp.sendRedirect(url.concat("/plugins/servlet/twofactor/userdetails"));
            } else if (page.contains("LookAndFeel")) {
                resp.sendRedirect(url.concat("/plugins/servlet/twofactor/lookandfeeltemplates"));
            } else if (page.contains("TroubleShooting")) {
                resp.sendRedirect(url.concat("/plugins/servlet/twofactor/troubleshooting"));
            }
        }
         else {
           // With no accessible pages, there is no admin page to show.
           resp.sendRedirect(pluginConfiguration.getDashboardUrl());
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
        // No redirect or body is written here, so the container completes the response with its
        // default status and an empty body.
        LOGGER.debug("doPost called in MoTwoFactorRedirecttoAdminPages...");
    }
}
