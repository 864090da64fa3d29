/*
 * Renders a loading page that hands the browser a return address, taken from the "next" request
 * parameter when it points inside the base URL and otherwise built from the base URL itself.
 */
package com.lanvirio.twofactor.crowd.servlet;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginConfiguration;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorLoadingPage extends HttpServlet {

    private static final Log LOGGER = LogFactory.getLog(MoTwoFactorLoadingPage.class);

    private static final String LOADING_PAGE_PATH = "/templates/com/lanvirio/twofactor/crowd/loadingpage.vm";

    private final TemplateRenderer renderer;

    private MoTwoFactorPluginConfiguration pluginConfiguration;

    public MoTwoFactorLoadingPage(TemplateRenderer renderer,
                                  MoTwoFactorPluginConfiguration pluginConfiguration) {
        LOGGER.debug("Loading Page Constructor called");
        this.renderer = renderer;
        this.pluginConfiguration = pluginConfiguration;
    }

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        LOGGER.debug("MoTwoFactorLoadingPage doGet called");

        HashMap<String, Object> context = new HashMap<>();

        String next = request.getParameter("next");
        String return_to="";
        if(StringUtils.isNotBlank(next)) {
            String baseUrl = pluginConfiguration.getBaseUrl();
            // Relative paths are resolved against the base URL
            if (isWithinBaseUrl(next, baseUrl)) {
                return_to = next;
            } else if (StringUtils.startsWith(next, "/")) {
                return_to = baseUrl.concat(next);
            } else {
                return_to = baseUrl;
            }
        }else {
            return_to = pluginConfiguration.getBaseUrl();
        }
        context.put("return_to", return_to);

        response.setContentType("text/html;charset=utf-8");
        renderer.render(LOADING_PAGE_PATH, context, response.getWriter());
    }

    /**
     * Returns false for an empty base URL or a url that does not start with it, so such values use
     * the other branches in doGet.
     */
    private static boolean isWithinBaseUrl(String url, String baseUrl) {
        if (StringUtils.isEmpty(baseUrl) || !StringUtils.startsWith(url, baseUrl)) {
            return false;
        }
        // An exact match, or a base ending in "/", needs no boundary check.
        if (url.length() == baseUrl.length() || baseUrl.endsWith("/")) {
            return true;
        }
        return "/?#".indexOf(url.charAt(baseUrl.length())) >= 0;
    }
}
