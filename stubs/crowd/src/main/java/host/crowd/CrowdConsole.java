// Stand-in for the identity server host's own console pages: login form, logout, console home and user profile.
package host.crowd;

import com.atlassian.plugin.web.Condition;

import host.UserDirectory;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Serves / (on to the console) and /console/*: the login form (which sets the session user and the
 * crowd.token_key cookie; a user already logged in goes on to his destination or the console),
 * /console/logoff.action, and, for logged-in users only, the console home
 * (/console/secure/console.action, with the add-ons' "console.admin" web items) and the profile
 * (/console/user/viewprofile.action, with the "console.profile" web items). A web item shows when
 * its condition says so.
 */
public class CrowdConsole extends HttpServlet {

    private static final Log LOGGER = LogFactory.getLog(CrowdConsole.class);

    /** The host's session cookie, as the add-on reads it. */
    public static final String TOKEN_COOKIE = "crowd.token_key";

    /** A link that an add-on puts on a console page. */
    public record WebItem(String section, String label, String link, Condition condition) {
    }

    private final UserDirectory directory;
    private final List<WebItem> webItems;

    public CrowdConsole(UserDirectory directory, List<WebItem> webItems) {
        this.directory = directory;
        this.webItems = webItems;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getRequestURI();
        if (path.equals("/console/logoff.action")) {
            HttpSession session = req.getSession(false);
            if (session != null) {
                session.invalidate();
            }
            Cookie token = new Cookie(TOKEN_COOKIE, "");
            token.setPath("/");
            token.setMaxAge(0);
            resp.addCookie(token);
            resp.sendRedirect(CrowdUserManager.LOGIN_PATH);
            return;
        }
        HttpSession session = req.getSession(false);
        UserDirectory.Account user = directory.getUser(
                session == null ? null : (String) session.getAttribute(CrowdUserManager.SESSION_USER));
        if (user == null && path.equals(CrowdUserManager.LOGIN_PATH)) {
            page(resp, "Log in", loginForm(req.getParameter("destination"), ""));
            return;
        }
        if (user == null) {
            resp.sendRedirect(CrowdUserManager.LOGIN_PATH + "?destination=" + path);
            return;
        }
        if (path.equals(CrowdUserManager.LOGIN_PATH) || path.equals("/")) {
            goOn(resp, req.getParameter("destination"));
            return;
        }
        String header = "<p>Logged in as " + user.getFullName() + " (" + user.getName()
                + "). <a href=\"/console/secure/console.action\">Console</a> | "
                + "<a href=\"/console/user/viewprofile.action\">Profile</a> | "
                + "<a href=\"/console/logoff.action\">Log out</a></p>";
        if (path.equals("/console/secure/console.action")) {
            page(resp, "Console", header + links("console.admin"));
        } else if (path.equals("/console/user/viewprofile.action")) {
            page(resp, "Profile", header + "<p>E-mail: " + user.getEmail() + "<br>Groups: "
                    + String.join(", ", user.getGroupNames()) + "</p>" + links("console.profile"));
        } else {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    /** Logs in with the form's username and password, then goes on to the destination or the console. */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String destination = req.getParameter("destination");
        UserDirectory.Account user = directory.authenticate(req.getParameter("username"), req.getParameter("password"));
        if (!req.getRequestURI().equals(CrowdUserManager.LOGIN_PATH) || user == null) {
            resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            page(resp, "Log in", loginForm(destination, "<p>Wrong username or password.</p>"));
            return;
        }
        req.getSession(true).setAttribute(CrowdUserManager.SESSION_USER, user.getName());
        req.changeSessionId();
        Cookie token = new Cookie(TOKEN_COOKIE, UUID.randomUUID().toString());
        token.setPath("/");
        token.setHttpOnly(true);
        resp.addCookie(token);
        LOGGER.info("Logged in: " + user.getName());
        goOn(resp, destination);
    }

    private static void goOn(HttpServletResponse resp, String destination) throws IOException {
        resp.sendRedirect(destination == null || destination.isBlank() ? "/console/secure/console.action" : destination);
    }

    private String loginForm(String destination, String error) {
        return error + "<form method=\"post\" action=\"" + CrowdUserManager.LOGIN_PATH + "\">"
                + "<input type=\"hidden\" name=\"destination\" value=\"" + (destination == null ? "" : destination.replace("\"", "&quot;")) + "\">"
                + "<p>Username <input name=\"username\"></p><p>Password <input type=\"password\" name=\"password\"></p>"
                + "<p><input type=\"submit\" value=\"Log in\"></p></form>";
    }

    private String links(String section) {
        StringBuilder list = new StringBuilder("<ul>");
        for (WebItem item : webItems) {
            // As on the build server pages, conditions get an empty context rather than the page
            // context the host's web fragment framework passes, so a condition that reads its map
            // finds nothing.
            if (item.section().equals(section) && item.condition().shouldDisplay(Map.of())) {
                list.append("<li><a href=\"").append(item.link()).append("\">").append(item.label()).append("</a></li>");
            }
        }
        return list.append("</ul>").toString();
    }

    private static void page(HttpServletResponse resp, String title, String body) throws IOException {
        resp.setContentType("text/html;charset=utf-8");
        resp.getWriter().write("<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>" + title
                + "</h1>" + body + "</body></html>");
    }
}
