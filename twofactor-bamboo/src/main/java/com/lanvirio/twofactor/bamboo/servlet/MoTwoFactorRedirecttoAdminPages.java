/*
 * Sends a GET request on to one of the plugin's configuration actions, chosen from the first entry
 * in the page list the handler returns, or to the dashboard URL when that list is empty. The
 * handler supplies the list and the configuration supplies the base and dashboard URLs, so the
 * servlet keeps no per-request state of its own.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Redirects to the first plugin admin page accessible to the current user,
 * or to the dashboard if none is accessible.
 */

public class MoTwoFactorRedirecttoAdminPages extends HttpServlet {

    private static Log LOGGER = LogFactory.getLog(MoTwoFactorRedirecttoAdminPages.class);

    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    
    public MoTwoFactorRedirecttoAdminPages(MoTwoFactorPluginHandler pluginHandler, 
            MoTwoFactorPluginConfiguration pluginConfiguration) {
    	this.pluginHandler = pluginHandler;
    	this.pluginConfiguration = pluginConfiguration;
    }
    
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("doGet called in MoTwoFactorRedirecttoAdminPages...");

        // Only the first entry matters, so the list's order decides which admin page wins.
        List<String> pages = pluginHandler.getUserAccessiblePages();
        if(!pages.isEmpty()){
            String page= pages.get(0);
            String url= pluginConfiguration.getBaseUrl();

            // Checks are substring tests in a fixed order, so an entry containing several keys
            // goes to the earliest branch; for example, a first entry "Audit_Logs" yields the base
            // URL plus "/plugins/servlet/twofactor/pluginconfig.auditlogs.action".
            if(page.contains("Basic_Configuration")){
                response.sendRedirect(url.concat("/plugins/servlet/twofactor/pluginconfig.configure.action"));
            }else if(page.contains("Advanced_Settings")){
                response.sendRedirect(url.concat("/plugins/servlet/twofactor/pluginconfig.advancedsettings.action"));
            }else if(page.contains("User_Management")){
                response.sendRedirect(url.concat("/plugins/servlet/twofactor/pluginconfig.userdetails.action"));
            }else if(page.contains("IP_Restriction")){
                response.sendRedirect(url.concat("/plugins/servlet/twofactor/pluginconfig.adaptiveauthentication.action"));
            }else if(page.contains("Audit_Logs")){
                response.sendRedirect(url.concat("/plugins/servlet/twofactor/pluginconfig.auditlogs.action"));
            }else if(page.contains("LookAndFeel")){
                response.sendRedirect(url.concat("/plugins/servlet/twofactor/pluginconfig.lookandfeeltemplates.action"));
            }
            else if(page.contains("TroubleShooting")){
                // A first entry matching none of these keys leaves the response without a
                // redirect.
                response.sendRedirect(url.concat("/plugins/servlet/twofactor/pluginconfig.troubleshooting.action"));
            }
        }
        else{
            // send to dashboard
            response.sendRedirect(pluginConfiguration.getDashboardUrl());
        }



    }

    /**
     * POST requests are only logged; nothing is written to the response.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) {
        LOGGER.debug("doPost called in MoTwoFactorRedirecttoAdminPages...");
    }

}
