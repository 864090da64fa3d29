/*
 * Holds back logged-in users who still owe a second-factor check from the requested resource, but
 * only while the enforce-on-REST-API setting is on. Each request goes through a series of early
 * exits: no user, an ignored path, 2FA off or already verified in the session, or the user not
 * subject to 2FA. Each exit hands the request to the chain unchanged. Otherwise the filter stores
 * the target in a return cookie, then answers 403 to command-line or header-marked clients whose
 * username is listed, or redirects browsers to a URL the handler chooses.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.bamboo.utility.MoTwoFactorUtility;

import java.io.IOException;
import java.util.List;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoTwoFactorRestApiFilter implements Filter {

	private static final Logger LOGGER = LoggerFactory.getLogger(MoTwoFactorRestApiFilter.class);
	/**
	 * The collaborators are consulted again on every request, so toggles and lists are read fresh
	 * rather than captured at construction.
	 */
	private MoTwoFactorCommonPluginSettings settings;
	private MoTwoFactorPluginConfiguration pluginConfiguration;
	private MoTwoFactorPluginHandler pluginHandler;
	
	public MoTwoFactorRestApiFilter(MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginConfiguration pluginConfiguration,MoTwoFactorPluginHandler pluginHandler) {
	   this.settings = settings;
	   this.pluginConfiguration = pluginConfiguration;
	   this.pluginHandler = pluginHandler; 
	}
	
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		
		// When the toggle is off, control skips the whole block and falls through to the plain
		// chain call after it.
		if (settings.getEnforce2faOnRestApiToggle()) {   //  enter this block only when the enforce 2FA on REST API toggle is on
		LOGGER.debug("MoTwoFactorRestApiFilter doFilter called");	
		try {
			final HttpServletResponse res = (HttpServletResponse) response;
            final HttpServletRequest req = (HttpServletRequest) request;
            LOGGER.debug("request url: " + req.getRequestURL());
            // Passing true creates a session if none exists, so the attribute read below always
            // has a session; a missing attribute gives null, which BooleanUtils.toBoolean treats
            // as false.
            final HttpSession session = req.getSession(true);
            Boolean twoFactorVerified = (Boolean) session.getAttribute("2fa_verification");
            final String username = pluginConfiguration.getCurrentLoggedInUser();
            LOGGER.debug("username: " + username);
            
            if (StringUtils.isBlank(username)) {  //if no user is currently logged in
            	chain.doFilter(request,response);
            	return;
            }
            
            if (BooleanUtils.toBoolean(shouldIgnoreUrl(req))) {  // if the url is to be ignored from 2FA - dont interfere with the execution
            	LOGGER.debug("Skipped 2FA on URL. Executing the default flow");
            	chain.doFilter(request, response);
            	return;
            }

            // A session attribute set to true by a completed verification lets every later request
            // in that session pass untouched.
            if (!BooleanUtils.toBoolean(settings.getEnableTwoFactor()) || BooleanUtils.toBoolean(twoFactorVerified)) {
                // if 2fa is not enabled on Bamboo or 2FA session is already there for the user > do not interfere with the flow
                LOGGER.debug("Executing the final default flow as 2fa is not enabled for Bamboo or session present for the user");
                chain.doFilter(request, response);
                return;
            }

            if (!pluginHandler.shouldConsiderMo2FA(username, req, res)) {    // if 2FA does not apply to the user
                LOGGER.debug("Executing the final default flow as 2fa is not enabled for the user");
                chain.doFilter(request, response);
                return;
            }

            // Strips the context path, e.g. context "/bamboo" and URI
            // "/bamboo/rest/api/latest/plan" leave "/rest/api/latest/plan".
            String requestURI = req.getRequestURI().substring(req.getContextPath().length());
            requestURI = MoTwoFactorUtility.sanitizeText(requestURI);
            String return_to;
            LOGGER.debug("requestURI : " + requestURI);
            
            if (StringUtils.isNotBlank(requestURI)) {   // creating cookie to redirect back to the url user was trying to access once the user 2FA is completed
                // A URI that already holds the base URL is kept as is; otherwise the base URL is
                // prefixed, so the cookie always carries an absolute target.
                if (requestURI.contains(pluginConfiguration.getBaseUrl())){
                    return_to = requestURI;
                } else {
                    return_to = pluginConfiguration.getBaseUrl().concat(requestURI);
                }

                /* no return cookie is created for the mypermissions, configurationadmin and fourohfour.action urls,
                so the user is not redirected back to these pages after successful 2FA */
                Cookie bambooNormalFlowCookie = MoTwoFactorUtility.getCookie("BAMBOO_RETURNTOCOOKIE", req);
                Cookie returnTo = MoTwoFactorUtility.getCookie("BAMBOO_REST_API_RETURNTOCOOKIE", req);
                Cookie originOfReq = MoTwoFactorUtility.getCookie("originOfReq", req);
                // The referer is only logged; no decision below depends on it.
                String refererUrl = (String) session.getAttribute("Referer");

                if (!(StringUtils.contains(return_to, "rest/api/2/mypermissions") || StringUtils.contains(return_to, "d42/configurationadmin") || StringUtils.contains(return_to, "fourohfour.action"))){
                    // The REST return cookie is written only when neither the normal-flow cookie
                    // nor originOfReq exists and no REST cookie is present yet, so the first
                    // blocked URL is kept and later requests never overwrite it.
                    if (bambooNormalFlowCookie == null && originOfReq == null) {    // cookie not already created
                        if (returnTo == null){
                            final Cookie cookie = MoTwoFactorUtility.createCookie(req.getRequestURL().toString(),"BAMBOO_REST_API_RETURNTOCOOKIE", return_to, false);   // create cookie
                            res.addCookie(cookie);
                            LOGGER.debug("created BAMBOO_REST_API_RETURNTOCOOKIE with value = " + return_to);
                        }
                        else {
                            LOGGER.debug(" rest api cookie is not null");
                        }

                    } else {    // cookie already created or origin of req is not null
                        LOGGER.debug("bambooNormalFlowCookie = " + bambooNormalFlowCookie);
                        LOGGER.debug("refererUrl = " + refererUrl);
                        LOGGER.debug("not creating rest api cookie as non rest origin or normal cookie not null");
                    }
                }
            }

            
            
				final String userAgent = req.getHeader("user-agent");    // get user agent
	            final String lanviRioHeader = req.getHeader("lanviRioMFA");
	            LOGGER.debug("user-agent : " + userAgent);
	            LOGGER.debug("lanviRioMFA : " + lanviRioHeader);
	             if (StringUtils.isNotBlank(username)) {
	             // Matching is by substring, so any user agent containing one of these tokens, or
	             // a lanviRioMFA header containing "Ask2FA", counts as a non-browser client.
	             if (StringUtils.contains(userAgent, "PostmanRuntime") || StringUtils.contains(userAgent, "curl") ||
	                     StringUtils.contains(userAgent, "Wget") || StringUtils.contains(userAgent, "HTTPie") ||  StringUtils.contains(userAgent, "WindowsPowerShell") ||  StringUtils.contains(userAgent, "Microsoft.PowerShell") || StringUtils.contains(lanviRioHeader, "Ask2FA")) {
	                 LOGGER.debug("Rest call origin : Command line or Postman");
	                 // Only non-browser callers whose username is in the configured list are
	                 // refused; others leave this branch and reach the chain call below.
	                 if (settings.getEnable2FAForUsersList().contains(username)) {
		                 LOGGER.debug("REST API request are blocked.");
		                 LOGGER.debug("Rest call origin : Command line or Postman");
			             res.setContentType("text/plain");
			             res.setStatus(HttpServletResponse.SC_FORBIDDEN);
			             // The flush commits the response, so the error handler below will not try
			             // to send a second status over it.
			             res.getWriter().write("Access Forbidden: REST API calls are blocked by 2FA. ");
			             res.getWriter().flush();
	                     return;
	                 }
			        
	             	 }
			        else { LOGGER.debug("Rest call origin : Browser");
	                    // Browser callers are always redirected here, and the return cookie set
	                    // above lets them come back to the original URL after verifying.
	                    String url = pluginHandler.findValidUrlToRedirect(username, req);
	                    LOGGER.debug("URL : " + url);
	                    res.sendRedirect(url);
	                    return;
	             	}
			        
	             }
	          
			
		// Reached by non-browser callers whose username is not in the 2FA list.
		chain.doFilter(request, response);
    	return;
     } catch (Exception e) {
        LOGGER.error("error in MoTwoFactorRestAPI filter :", e);
        if (response instanceof HttpServletResponse && !response.isCommitted()) {
            ((HttpServletResponse) response).sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        return;
    }
	}
		// Reached only when REST API enforcement is off.
		chain.doFilter(request,response);
	}

	@Override
	public void destroy() {
		
	}

	/**
	 * Returns true for paths exempt from 2FA, checking built-in prefixes first and then the
	 * configured list.
	 */
	private boolean shouldIgnoreUrl(HttpServletRequest req) {
		// Built-in prefixes are tested against servlet path plus path info, without the context
		// path, and case does not matter.
		final String appPath = StringUtils.defaultString(req.getServletPath()) + StringUtils.defaultString(req.getPathInfo());
		final String path = StringUtils.defaultString(req.getContextPath()) + appPath;
		LOGGER.debug("Current URL : "+path);
		 if (StringUtils.startsWithIgnoreCase(appPath, "/rest/announcement/1.0/announcement") ||
	    			 StringUtils.startsWithIgnoreCase(appPath, "/rest/api/latest/avatar/") ||  
	    			 StringUtils.startsWithIgnoreCase(appPath, "/rest/wrm/") ||
	    			 StringUtils.startsWithIgnoreCase(appPath, "/rest/api/latest/server") ||
	    			 StringUtils.startsWithIgnoreCase(appPath, "/rest/analytics/1.0/publish/bulk")
	    			 ) {
	    		 return true;
	    	  }
		 
		 final List<String> skip2faUrlsList;
		 skip2faUrlsList = settings.getSkip2FAForGivenUrlList();
		 // An empty configured list means only the built-in prefixes can exempt a path.
		 if(!skip2faUrlsList.isEmpty()) {
		 for (String url : skip2faUrlsList) {
			if(StringUtils.isNotBlank(url)) {
			 // Configured entries match anywhere in the full path, context included, e.g. an entry
			 // "/plan" also exempts "/bamboo/rest/api/latest/plan/X"; blank entries are skipped so
			 // they cannot match everything.
			 if (StringUtils.containsIgnoreCase(path, url)) {
				 LOGGER.debug("url to ignore 2FA: " + url);
				 return true;
			}
			}
		}
	 }
		 
		return false;
	}
}
