/*
 * Shows a logged-in user which enabled two-factor methods they have not yet configured. doGet
 * walks the admin's enabled primary methods and then the enabled backup methods, keeps those
 * missing from the user's configured list, and turns each key into a label through getMethodName.
 * The page gets a link to continue at the configure2fabyuser servlet and a link to skip to the
 * base URL. It is rendered from a custom template fragment when one is set, otherwise from the
 * bundled Velocity file; without a logged-in user the handler redirects to the base URL.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.twofactor.bamboo.MoTwoFactorBambooPluginSettings;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.common.dto.MoTwoFactorCommonUserSettings;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorInlineRegistrationRemaining2FAMethods extends HttpServlet {

    /**
     * Collaborators arrive through the constructor. The setters below can swap all of them except
     * the final renderer.
     */
    public MoTwoFactorInlineRegistrationRemaining2FAMethods(TemplateRenderer renderer, MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginConfiguration pluginConfiguration,
                                                            MoTwoFactorPluginHandler pluginHandler,MoTwoFactorBambooPluginSettings pluginSettings) {
        this.renderer = renderer;
        this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginHandler = pluginHandler;
        this.pluginSettings = pluginSettings;

    }
    
	private static Log LOGGER = LogFactory.getLog(MoTwoFactorInlineRegistrationRemaining2FAMethods.class);

    
    /* Velocity template path*/
	private static final String VM_PATH =
            "/templates/com/lanvirio/twofactor/bamboo/inlineregistration_remaining2famethods.vm";

    /*Velocity template renderer*/
	private final TemplateRenderer renderer;
	/**
	 * Source of the user's configured methods and of the enabled primary and backup method lists.
	 */
	private MoTwoFactorCommonPluginSettings settings;
	private MoTwoFactorPluginConfiguration pluginConfiguration;
	private MoTwoFactorPluginHandler pluginHandler;
	private MoTwoFactorBambooPluginSettings pluginSettings;

    /**
     * Handles the HTTP <code>GET</code> method.
     * 
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	LOGGER.debug("Calling doGet from MoTwoFactorInlineRegistrationRemaining2FAMethods");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        // Only a non-blank login is required here; this handler makes no URL or CSRF check.
        if(StringUtils.isNotBlank(username)){
             // context of all variables to be passed to velocity template
            UserProfile userProfile = pluginConfiguration.getBambooUser(username);
            String displayName = userProfile.getFullName();
            if(StringUtils.isBlank(displayName)){
                displayName = username;
            }
            Map<String, Object> context = new HashMap<String, Object>();
            context.put("username", displayName);

            String continueConfigurationUrl = "";
            String defaultUrl = pluginConfiguration.getBaseUrl();

            // Continue leads to the user's 2FA configuration servlet, while skip returns to the
            // plain base URL.
            continueConfigurationUrl = pluginConfiguration.getBaseUrl() + "/plugins/servlet/twofactor/configure2fabyuser";


            context.put("multiLingualSupportToggle",settings.getMultiLingualSupportToggle());
            context.put("skipConfigurationUrl", defaultUrl);
            context.put("continueConfigurationUrl", continueConfigurationUrl);

            MoTwoFactorCommonUserSettings userSettings = settings.getUserSettings(username);
            List<String> methodsConfiguredByUser = userSettings.getConfigured2FAMethodsByUser();

            // Labels keep primary methods first, then backup methods, each in the order the
            // settings return them. For example, primary [GoogleAuthenticator, OtpOverSms], backup
            // [OtpOverEmail] and configured [OtpOverSms] give [Mobile Authenticator, OTP Over
            // Email].
            List<String> remainingMethods = new LinkedList<>();
            List<String> methodListForUser = settings.get2FAMethodForUserList();
            for(String method:methodListForUser){
                if(!methodsConfiguredByUser.contains(method)){
                    remainingMethods.add(getMethodName(method));
                }
            }
            methodListForUser = settings.getBackupMethodForUserList();
            for(String method:methodListForUser){
                if(!methodsConfiguredByUser.contains(method)){
                    remainingMethods.add(getMethodName(method));
                }
            }
            context.put("remainingMethods",remainingMethods);

            String template = pluginSettings.getInlineRegistration_remaining2faMethodsListTemplate();
            // A non-blank custom template is rendered as a fragment and written directly;
            // otherwise the bundled file is rendered below.
            if(StringUtils.isNotBlank(template)){
                String result = renderer.renderFragment(template, context);
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().write(result);
                return;
            }

            response.setContentType("text/html;charset=utf-8");
            renderer.render(VM_PATH, context, response.getWriter());
        } else{
            LOGGER.debug("user is not logged in ");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * Maps a method key to its display label, matching case-insensitively. Every unrecognised key,
     * including null, falls through to Backup Code.
     */
    private String getMethodName(String method){
        if(StringUtils.equalsIgnoreCase("SecurityQuestion",method)){
            return "Security Questions";
        } else if(StringUtils.equalsIgnoreCase("GoogleAuthenticator",method)){
            return "Mobile Authenticator";
        }
        else if(StringUtils.equalsIgnoreCase("OtpOverEmail",method)){
            return "OTP Over Email";
        }
        else if(StringUtils.equalsIgnoreCase("YubikeyHardwareTokenAsU2F",method)){
            return "Yubikey Hardware Token(U2F)";
        }
        else if(StringUtils.equalsIgnoreCase("OtpOverSms",method)){
            return "OTP Over SMS";
        }
        else if(StringUtils.equalsIgnoreCase("WebAuthn",method)){
            return "Web Authentication as 2FA method";
        }
        else if(StringUtils.equalsIgnoreCase("DuoPushNotification",method)){
            return "DUO Push Notification";
        }
        else {
            return "Backup Code";
        }
    }

	/**
	 * The accessors expose the injected collaborators; only the renderer has no setter.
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

	public MoTwoFactorBambooPluginSettings getPluginSettings() {
		return pluginSettings;
	}

	public void setPluginSettings(MoTwoFactorBambooPluginSettings pluginSettings) {
		this.pluginSettings = pluginSettings;
	}
}
