// Stands in for the build server host's own pages: the login form (/userlogin.action), logout (/userLogout.action),
// the dashboard (/ and /secure/Dashboard.jspa) with the add-on's menu items, and the add-on manager's licence page.
package host.bamboo;

import com.atlassian.plugin.web.Condition;
import com.atlassian.upm.api.license.PluginLicenseManager;

import host.UserDirectory;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import static org.apache.commons.text.StringEscapeUtils.escapeHtml4;

/**
 * Serves the host's pages; which one is told by the servlet path.
 */
public class HostPages extends HttpServlet {

    public static final String LOGIN = "/userlogin.action";
    public static final String LOGOUT = "/userLogout.action";
    public static final String DASHBOARD = "/secure/Dashboard.jspa";
    public static final String ADD_ON_MANAGER = "/plugins/servlet/upm";

    /** A menu item of the add-on: shown when its condition says so. */
    public static final class WebItem {
        final String label;
        final String link;
        final Condition condition;

        public WebItem(String label, String link, Condition condition) {
            this.label = label;
            this.link = link;
            this.condition = condition;
        }
    }

    private final HostSession session;
    private final UserDirectory directory;
    private final PluginLicenseManager licenseManager;
    private final String addOnName;
    private final List<WebItem> webItems;

    public HostPages(HostSession session, UserDirectory directory, PluginLicenseManager licenseManager, String addOnName,
                     List<WebItem> webItems) {
        this.session = session;
        this.directory = directory;
        this.licenseManager = licenseManager;
        this.addOnName = addOnName;
        this.webItems = webItems;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getServletPath();
        if (LOGIN.equals(path)) {
            loginForm(request, response, null);
        } else if (LOGOUT.equals(path)) {
            HttpSession httpSession = request.getSession(false);
            if (httpSession != null) {
                httpSession.invalidate();
            }
            response.sendRedirect(session.getBaseUrl() + LOGIN);
        } else if (session.getUser(request) == null) {
            response.sendRedirect(session.getLoginUri(URI.create(session.getBaseUrl() + path)).toASCIIString());
        } else if (ADD_ON_MANAGER.equals(path)) {
            boolean licensed = licenseManager.getLicense().isDefined();
            page(response, "Manage add-ons", "<p>" + escapeHtml4(addOnName) + ": "
                    + (licensed ? "licensed" : "no licence installed") + "</p><p><a href=\"" + session.getBaseUrl() + "/\">Dashboard</a></p>");
        } else {
            dashboard(request, response);
        }
    }

    /** The login form's submit: checks the password and puts the user in a new session. */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!LOGIN.equals(request.getServletPath())) {
            response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;
        }
        UserDirectory.Account user = directory.authenticate(request.getParameter("username"), request.getParameter("password"));
        if (user == null) {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            loginForm(request, response, "Wrong username or password.");
            return;
        }
        HttpSession old = request.getSession(false);
        if (old != null) {
            old.invalidate();
        }
        request.getSession(true).setAttribute(HostSession.USER_ATTRIBUTE, user.getName());
        String destination = request.getParameter("os_destination");
        boolean local = destination != null && destination.startsWith("/") && !destination.startsWith("//");
        response.sendRedirect(session.getBaseUrl() + (local ? destination : DASHBOARD));
    }

    private void loginForm(HttpServletRequest request, HttpServletResponse response, String error) throws IOException {
        String destination = request.getParameter("os_destination");
        page(response, "Log in", (error == null ? "" : "<p class=\"error\">" + error + "</p>")
                + "<form method=\"post\" action=\"" + session.getBaseUrl() + LOGIN + "\">"
                + "<input type=\"hidden\" name=\"os_destination\" value=\"" + escapeHtml4(destination == null ? "" : destination) + "\">"
                + "<label>Username <input name=\"username\"></label> "
                + "<label>Password <input type=\"password\" name=\"password\"></label> "
                + "<button type=\"submit\">Log in</button></form>");
    }

    private void dashboard(HttpServletRequest request, HttpServletResponse response) throws IOException {
        StringBuilder items = new StringBuilder("<ul>");
        for (WebItem item : webItems) {
            // Conditions get a fresh, empty context map here, whereas the host's web fragment
            // framework passes them the context the rendering page supplies, so a condition that
            // reads its map finds nothing.
            if (item.condition == null || item.condition.shouldDisplay(new HashMap<>())) {
                items.append("<li><a href=\"").append(session.getBaseUrl()).append(item.link).append("\">")
                        .append(escapeHtml4(item.label)).append("</a></li>");
            }
        }
        page(response, "Dashboard", "<p>Logged in as " + escapeHtml4(session.getUser(request).getFullName()) + "</p>"
                + items.append("</ul>") + "<p><a href=\"" + session.getBaseUrl() + LOGOUT + "\">Log out</a></p>");
    }

    private static void page(HttpServletResponse response, String title, String body) throws IOException {
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write("<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>" + title
                + "</h1>" + body + "</body></html>");
    }
}
