/*
 * Renders the welcome page for a logged-in user who must register a second factor inline, and
 * works out where that page's next link should lead. doGet reads the current user and builds a
 * template context with the display name, the XSRF token, and the logout and base URLs. It then
 * picks nextPage: the enforced method's registration URL when enforcement is on and that method is
 * offered; otherwise the only offered method's URL; otherwise the method-list servlet. An
 * admin-edited welcome template is rendered in preference to the bundled Velocity file, and a
 * request with no logged-in user is redirected to the base URL.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.atlassian.bamboo.security.xsrf.XsrfTokenUtils;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.twofactor.bamboo.MoTwoFactorBambooPluginSettings;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorInlineRegistration extends HttpServlet {

	private static Log LOGGER = LogFactory.getLog(MoTwoFactorInlineRegistration.class);
	/**
	 * Classpath location of the bundled template, used only when the admin template is blank.
	 */
	private static final String INLINEREGISTRATION_VM_PATH = "/templates/com/lanvirio/twofactor/bamboo/inlineregistration_showinfo.vm";
	private final TemplateRenderer renderer;
	private MoTwoFactorCommonPluginSettings settings;
	private MoTwoFactorPluginConfiguration pluginConfiguration;
	private MoTwoFactorBambooPluginSettings pluginSettings;
	
	/**
	 * Collaborators arrive through the constructor; the setters below can replace all of them
	 * except the final renderer.
	 */
	public MoTwoFactorInlineRegistration(final TemplateRenderer renderer, MoTwoFactorCommonPluginSettings settings,MoTwoFactorPluginConfiguration pluginConfiguration, MoTwoFactorBambooPluginSettings pluginSettings) {
		this.renderer = renderer;
		this.settings = settings;
		this.pluginConfiguration = pluginConfiguration;
		this.pluginSettings = pluginSettings;
	}
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		LOGGER.debug("MoTwoFactorInlineRegistration doGet called");
		
		// A blank name means no authenticated user, which skips all rendering and takes the
		// redirect at the end.
		String username = pluginConfiguration.getCurrentLoggedInUser();
		
		if(StringUtils.isNotBlank(username)) {	//validate user login
			settings.getUserSettings(username);
			UserProfile userProfile = pluginConfiguration.getBambooUser(username);
			String displayName = userProfile.getFullName();
			
			// Falls back to the login name so the page always has a non-blank name to greet.
			if(StringUtils.isBlank(displayName)) {
				displayName = username;
			}
			
			Map<String,Object> context = new HashMap<>();
			
			context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());
			// The token goes into the context so forms in the rendered page can send it back with
			// their requests.
			context.put("xsrfToken", XsrfTokenUtils.getXsrfToken(request));
			context.put("username", displayName);
			// Both URLs derive from the base URL: a base of B gives a logout link of
			// B/userLogout.action and a context path of B.
			context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/userLogout.action"));
			context.put("contextpath", pluginConfiguration.getBaseUrl());

			// Stays empty until a rule below finds a URL; the fallback block runs only while it is
			// still empty, so the enforced method takes priority.
			String nextPageUrl = "";
			Map<String, String> inlineRegistrationUrls = settings.getInlineRegistrationUrls();
			
			//Inline Registration url which has Enforce configured 2FA method for inline register: 
			if(BooleanUtils.toBoolean(settings.getEnableEnforce2faMethodForUser())){

				String enforce2faMethod = settings.getPrimary2faMethodForUser();
				List<String> available2FAMethodByCustomer = settings.get2FAMethodForUserList();

				// The enforced method counts only if it is also in the allowed list, checked
				// exactly, while the map key match is case-insensitive; for example, enforced
				// OtpOverEmail would match a key spelled otpoverEmail.
				if(available2FAMethodByCustomer.contains(enforce2faMethod)) {
					for(String method: inlineRegistrationUrls.keySet()){
						if(StringUtils.equalsIgnoreCase(enforce2faMethod, method)){
							nextPageUrl = pluginConfiguration.getBaseUrl().concat(inlineRegistrationUrls.get(method));
							break;
						}
					}
				}
			}

			//Inline Registration url which is OneStep method for inline register: 
			if(StringUtils.isEmpty(nextPageUrl)){
				// Fallback when nothing was enforced or the enforced method had no URL.
				List<String> available2FAMethodByCustomer = settings.get2FAMethodForUserList();

				// With zero or one allowed method, the first map key contained in the list is
				// used; this contains check is case-sensitive, and with an empty list no key
				// matches.
				if(available2FAMethodByCustomer.size() <= 1){
					for(String method: inlineRegistrationUrls.keySet()){
						if(available2FAMethodByCustomer.contains(method)){
							nextPageUrl = pluginConfiguration.getBaseUrl().concat(inlineRegistrationUrls.get(method));
							break;
						}
					}
				}
				else{
					
					//Inline Registration url for 2FA-method-List: 
					nextPageUrl = pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/inlineregistration_2famethodlist");

				}
			}
			
		
			// Can be an empty string when no rule produced a URL.
			context.put("nextPage", nextPageUrl);

			// Allowing admin to edit template
			String template = pluginSettings.getWelcomeMessageTemplate();

			// A non-blank admin template is treated as template source and its output is written
			// in one piece; otherwise the bundled file streams straight to the writer.
			if (StringUtils.isNotBlank(template)) {
				String result = renderer.renderFragment(template, context);
				// The content type is set before getWriter so the UTF-8 charset applies; the
				// servlet API ignores a charset set after the writer has been obtained.
				response.setContentType("text/html;charset=utf-8");
				response.getWriter().write(result);

			} else {
				response.setContentType("text/html;charset=utf-8");
				renderer.render(INLINEREGISTRATION_VM_PATH, context, response.getWriter());
			}
			
		} else {
			LOGGER.debug("user is not logged in ");
			// Sends an anonymous request to the base URL instead of rendering anything.
			response.sendRedirect(pluginConfiguration.getBaseUrl());
		}
	}
	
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

	public MoTwoFactorBambooPluginSettings getPluginSettings() {
		return pluginSettings;
	}

	public void setPluginSettings(MoTwoFactorBambooPluginSettings pluginSettings) {
		this.pluginSettings = pluginSettings;
	}
	
	
}
