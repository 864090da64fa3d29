// Stand-in for the identity server host's SAL user manager: the current user comes from the session.
package host.crowd;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import host.UserDirectory;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;

/**
 * Knows the logged-in user of each request: the host's login form keeps the username in the
 * session, and this filter, first on every request, keeps the request at hand while it is served.
 */
public class CrowdUserManager implements UserManager, Filter {

    /** Session attribute that holds the logged-in username. */
    public static final String SESSION_USER = "host.crowd.username";

    /** The host's login form. */
    public static final String LOGIN_PATH = "/console/login.action";

    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

    private final UserDirectory directory;

    public CrowdUserManager(UserDirectory directory) {
        this.directory = directory;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        REQUEST.set((HttpServletRequest) request);
        try {
            chain.doFilter(request, response);
        } finally {
            REQUEST.remove();
        }
    }

    /** Returns the user logged in to the session of the request being served, or null. */
    @Override
    public UserProfile getRemoteUser() {
        HttpServletRequest request = REQUEST.get();
        HttpSession session = request == null ? null : request.getSession(false);
        return session == null ? null : directory.getUser((String) session.getAttribute(SESSION_USER));
    }

    @Override
    public UserProfile getUserProfile(String username) {
        return directory.getUser(username);
    }

    @Override
    public boolean isAdmin(UserKey userKey) {
        UserDirectory.Account user = userKey == null ? null : directory.getUser(userKey.toString());
        return user != null && user.isAdmin();
    }

    /** The host's administrators are its system administrators too. */
    @Override
    public boolean isSystemAdmin(UserKey userKey) {
        return isAdmin(userKey);
    }
}
