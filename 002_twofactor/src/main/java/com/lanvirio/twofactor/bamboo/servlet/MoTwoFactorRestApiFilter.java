/*
 * Gates requests that reach this filter behind two-factor verification when the
 * enforce-2FA-on-REST-API toggle is on. doFilter passes the request through unchanged for
 * anonymous users and for ignored paths (built-in prefixes plus the configured skip list, both
 * checked by shouldIgnoreUrl). It also passes it through when 2FA is off globally, when the
 * session already carries the 2fa_verification flag, or when pluginHandler says the user is not
 * subject to 2FA. Otherwise it may store the requested URL in a return-to cookie, then redirects
 * to the URL that pluginHandler.findValidUrlToRedirect chooses. Any exception in the gated path is
 * logged and rethrown as a ServletException.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.common.utility.MoTwoFactorUtility;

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
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorPluginHandler pluginHandler;

    public MoTwoFactorRestApiFilter(MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginConfiguration pluginConfiguration, 
    MoTwoFactorPluginHandler pluginHandler)
    {
        this.settings=settings;
        this.pluginConfiguration=pluginConfiguration;
        this.pluginHandler=pluginHandler;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
            throws IOException, ServletException {
                // With the toggle off, the whole block is skipped and the request goes straight to
                // the final chain.doFilter below.
                if(settings.getEnforce2faOnRestApiToggle())
                {
                    LOGGER.debug("MoTwoFactorRestApiFilter doFilter called");

                    try
                    {
                        HttpServletResponse res = (HttpServletResponse) response;
                        HttpServletRequest req = (HttpServletRequest) request;
    
                        LOGGER.debug("request url: " + req.getRequestURL());
    
                        // getSession(true) creates a session if none exists, so even requests that
                        // are passed through leave a session behind. A missing 2fa_verification
                        // attribute reads as null, which BooleanUtils.toBoolean treats as false.
                        HttpSession session = req.getSession(true);
                        Boolean twoFactorVerified = (Boolean)session.getAttribute("2fa_verification");
    
                        String username = pluginConfiguration.getCurrentLoggedInUser();
                        LOGGER.debug("username: " + username);
    
                        // Anonymous requests pass through before any settings or path checks are
                        // made.
                        if(StringUtils.isBlank(username))
                        {
                            chain.doFilter(request, response);
                            return;
                        }

                        if(BooleanUtils.toBoolean(shouldIgnoreUrl(req)))
                        {
                            LOGGER.debug("Skipped 2FA on URL. Executing the default flow");
                            chain.doFilter(request, response);
                            return;
                        }
    
                        // A null or false global switch lets the request through, and so does a
                        // session already marked as verified.
                        if(!BooleanUtils.toBoolean(settings.getEnableTwoFactor()) || BooleanUtils.toBoolean(twoFactorVerified))
                        {
                            LOGGER.debug("Executing the final default flow as 2fa is not enabled for Bamboo or session present for the user");
                            chain.doFilter(request, response);
                            return;
                        }
    
                        // The per-user decision is delegated to pluginHandler, which also receives
                        // the response.
                        if(!pluginHandler.shouldConsiderMo2FA(username, req, res))
                        {
                            LOGGER.debug("Executing the final default flow as 2fa is not enabled for the user");
                            chain.doFilter(request, response);
                            return;
                        }
    
                        // The context path is cut off by its length, relying on the request URI
                        // starting with it. For context /bamboo and URI
                        // /bamboo/rest/api/latest/plan this leaves /rest/api/latest/plan.
                        String requestURI = req.getRequestURI().substring(req.getContextPath().length());
                            requestURI = MoTwoFactorUtility.sanitizeText(requestURI);
                            LOGGER.debug("requestURI : " + requestURI);
    
                            if (StringUtils.isNotBlank(requestURI)) {
                                String return_to;
                                // If the sanitized path already contains the base URL it is used
                                // as is; otherwise the base URL is prefixed. For example, base B
                                // and path /rest/api/latest/plan give B followed by
                                // /rest/api/latest/plan.
                                if (requestURI.contains(pluginConfiguration.getBaseUrl())) {
                                    return_to = requestURI;
                                } else {
                                    return_to = pluginConfiguration.getBaseUrl().concat(requestURI);
                                }
    
                                // The three cookies and the session Referer decide whether this
                                // request starts the REST API return-to flow; the Referer value is
                                // only logged.
                                Cookie bambooNormalFlowCookie = MoTwoFactorUtility.getCookie("BAMBOO_RETURNTOCOOKIE", req);
                                Cookie returnTo = MoTwoFactorUtility.getCookie("BAMBOO_REST_API_RETURNTOCOOKIE", req);
                                Cookie originOfReq = MoTwoFactorUtility.getCookie("originOfReq", req);
                                String refererUrl = (String)session.getAttribute("Referer");
    
                                // These URLs never get a REST API return-to cookie
                                if(!StringUtils.contains(return_to, "rest/api/2/mypermissions") && 
                                    !StringUtils.contains(return_to, "d42/configurationadmin") && 
                                    !StringUtils.contains(return_to, "fourohfour.action"))
                                {
                                // The REST API cookie is written only when neither the normal-flow
                                // return-to cookie nor originOfReq is present. An existing REST
                                // API cookie is never overwritten, so the first gated URL in a
                                // flow is the one kept.
                                if(bambooNormalFlowCookie == null && originOfReq == null)
                                    {
                                        if (returnTo == null) {
                                            // createCookie receives the full request URL as well
                                            // as the name and value; the final false argument is
                                            // passed through as is.
                                            Cookie cookie = MoTwoFactorUtility.createCookie(req.getRequestURL().toString(), "BAMBOO_REST_API_RETURNTOCOOKIE", return_to, false);
                                            res.addCookie(cookie);
                                            LOGGER.debug("created BAMBOO_REST_API_RETURNTOCOOKIE with value = " + return_to );
                                        } else {
                                            LOGGER.debug(" rest api cookie is not null");
                                        }
                                    }
                                    else
                                    {
                                        LOGGER.debug("bambooNormalFlowCookie = " + bambooNormalFlowCookie);
                                        LOGGER.debug("refererUrl = " + refererUrl);
    
                                        LOGGER.debug("not creating rest api cookie as non rest origin or normal cookie not null");
                                    }
                                }
                            }

                            // The redirect target comes from pluginHandler, not from return_to,
                            // and any cookie added above goes out with this redirect response.
                            // Returning right after sendRedirect keeps the chain from running for
                            // a gated request.
                            if (StringUtils.isNotBlank(username)) {
                                String url = pluginHandler.findValidUrlToRedirect(username, req);
                                LOGGER.debug("URL : " + url);
                                res.sendRedirect(url);
                                return;
                            }
    
                            chain.doFilter(request, response);
    
                            return;
                    }
                    catch(Exception e)
                    {
                        // This also wraps exceptions thrown downstream in the pass-through
                        // branches above, because those chain.doFilter calls sit inside the try.
                        LOGGER.error("error in MoTwoFactorRestAPI filter :", e);
                        throw new ServletException(e);
                    }

                }
                
                // Reached only when the REST API toggle is off, because every path inside the
                // block returns or throws first.
                chain.doFilter(request, response);
            }

    @Override
    public void destroy() {

    }

    /**
     * Returns true for a few fixed REST prefixes, matched case-insensitively against the path
     * without the context path. It also returns true when any configured entry occurs anywhere in
     * the full request URI, ignoring case.
     */
    private boolean shouldIgnoreUrl(HttpServletRequest req) {
        String path = req.getRequestURI();
        LOGGER.debug("Current URL : " + path);
        String relativePath = StringUtils.removeStart(path, req.getContextPath());
        if (StringUtils.startsWithIgnoreCase(relativePath, "/rest/announcement/1.0/announcement") ||
                StringUtils.startsWithIgnoreCase(relativePath, "/rest/api/latest/avatar/") || StringUtils.startsWithIgnoreCase(relativePath, "/rest/wrm/")||
                StringUtils.startsWithIgnoreCase(relativePath, "/rest/api/latest/server") || 
                StringUtils.startsWithIgnoreCase(relativePath, "/rest/analytics/1.0/publish/bulk"))
            return true;

        // The configured list must not be null, since isEmpty is called on it directly. Blank
        // entries are skipped. Matching tests containment rather than prefix, so an entry
        // rest/api/latest/result matches /bamboo/rest/api/latest/result/PROJ-1.
        List<String> skip2faUrlsList = settings.getSkip2FAForGivenUrlList();
        if (!skip2faUrlsList.isEmpty()) {
            for (String url : skip2faUrlsList) {
                if (StringUtils.isNotBlank(url) && StringUtils.containsIgnoreCase(path, url)) {
                    LOGGER.debug("url to ignore 2FA: " + url);
                    return true;
                }
            }
        }

        return false;
    }
}
