/*
 * Serves a knowledge-base page that only logged-in administrators may view. execute first loads
 * page data from the plugin handler and settings into fields that the view reads through getters
 * and public fields. It then sends an anonymous or non-admin caller to the login page, using a
 * return URI built by getUri. An administrator gets the "success" view when the license is valid;
 * otherwise the response is redirected to the add-on management URL. Failures inside the admin
 * branch are logged, turned into action errors and shown on the "input" view.
 */
package com.lanvirio.twofactor.bamboo.action;

import com.atlassian.bamboo.ww2.BambooActionSupport;
import com.atlassian.plugin.PluginException;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.ServletActionContext;
import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class MoTwoFactorKnowledgeBaseAction extends BambooActionSupport {

    private static Log LOGGER = LogFactory.getLog(MoTwoFactorKnowledgeBaseAction.class);

    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorPluginHandler pluginHandler;
    private UserManager userManager;
    private LoginUriProvider loginUriProvider;
    private String licenseExpiryDate;
    private String pageAccessType;
    /**
     * Public and assigned on every execute call, so the view can read it directly without a
     * getter; the same holds for pagesAccessibleToUser below.
     */
    public Boolean isAdmin;
    public List<String> pagesAccessibleToUser;
    private Boolean multiLingualSupportToggle;

    public MoTwoFactorKnowledgeBaseAction(MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginConfiguration pluginConfiguration, MoTwoFactorPluginHandler pluginHandler, UserManager userManager, LoginUriProvider loginUriProvider) {
        this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginHandler = pluginHandler;
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
    }

    /**
     * Only logs and defers to the inherited validation; it adds no checks of its own.
     */
    @Override
    public void validate() {
        LOGGER.info("Configure Action doValidate callled.");
        super.validate();

    }

    /**
     * Returns "success" or "input" as the view name, or null once a redirect has been sent, so
     * Struts renders no result over the response already written.
     */
    public String execute() throws Exception {

        LOGGER.debug("MoTwoFactorKnowledgeBaseAction execute called");
        UserProfile user = userManager.getRemoteUser();
        HttpServletRequest request = ServletActionContext.getRequest();
        HttpServletResponse response = ServletActionContext.getResponse();
        // These three lookups run before the permission check, so they happen on every request,
        // including ones that are then redirected to login.
        pagesAccessibleToUser = pluginHandler.getUserAccessiblePages();
        isAdmin = pluginHandler.isSystemAdministrator();
        multiLingualSupportToggle = settings.getMultiLingualSupportToggle();
        // A null user means no one is logged in, and admin rights are checked by user key; either
        // failure redirects to login with the current URI, so the user comes back here after
        // signing in.
        if (user == null || !userManager.isAdmin(user.getUserKey())) {
            response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
            return null;
        } else {
            try {
                LOGGER.info("Configure Action doExecute called. ");
                if (settings.isLicenseValid()) {
                    return "success";
                } else {
                    try {
                        response.sendRedirect(pluginConfiguration.getManageAddOnURL());
                        return null;
                    } catch (IOException e) {
                        LOGGER.error("Error occured while sending redirect to manage add-on ", e);
                    }
                }
                return "success";
            } catch (PluginException e) {
                LOGGER.error(e.getMessage());
                addActionError(e.getMessage());
                return "input";
            } catch (Exception e) {
                LOGGER.error(e.getMessage());
                addActionError("An error occured while saving your details. Please check logs for more info.");
                return "input";
            }
        }

    }

    // Rebuilds the full request URI, including the query string, for the post-login return
    private URI getUri(HttpServletRequest request) {
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null) {
            // For example, a request URL ending in "/page.action" with the query "tab=2" becomes
            // ".../page.action?tab=2"; without a query string, the URL is used unchanged.
            builder.append("?").append(request.getQueryString());
        }
        // URI.create throws IllegalArgumentException on invalid syntax, and since this call runs
        // outside execute's try block, that exception leaves execute.
        return URI.create(builder.toString());
    }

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

    public UserManager getUserManager() {
        return userManager;
    }

    public void setUserManager(UserManager userManager) {
        this.userManager = userManager;
    }

    public LoginUriProvider getLoginUriProvider() {
        return loginUriProvider;
    }

    public void setLoginUriProvider(LoginUriProvider loginUriProvider) {
        this.loginUriProvider = loginUriProvider;
    }

    public String getLicenseExpiryDate() {
        return licenseExpiryDate;
    }

    public void setLicenseExpiryDate(String licenseExpiryDate) {
        this.licenseExpiryDate = licenseExpiryDate;
    }

    public String getPageAccessType() {
        return pageAccessType;
    }

    /**
     * Marks this setter as one Struts may fill from a request parameter of the same name when
     * parameter annotations are required.
     */
    @StrutsParameter
    public void setPageAccessType(String pageAccessType) {
        this.pageAccessType = pageAccessType;
    }

    public Boolean getMultiLingualSupportToggle() {
        return multiLingualSupportToggle;
    }

    /**
     * Any value bound here from the request is replaced when execute reads the toggle from the
     * settings.
     */
    @StrutsParameter
    public void setMultiLingualSupportToggle(Boolean multiLingualSupportToggle) {
        this.multiLingualSupportToggle = multiLingualSupportToggle;
    }

}
