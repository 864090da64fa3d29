// Stands in for the build server host's session login (SAL UserManager, LoginUriProvider, ApplicationProperties):
// the current user is the one the host's login form put in the HTTP session of the current request, or the one
// whose password the request's Authorization: Basic header gives.
package host.bamboo;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.user.UserRole;

import host.UserDirectory;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Knows the request being served (as the first filter of the host) and tells who is logged in from its
 * Basic credentials or its session. Also gives the host's base URL and the address of its login form.
 */
public class HostSession implements Filter, UserManager, LoginUriProvider, ApplicationProperties {

    /** Session attribute holding the name of the logged-in user. */
    public static final String USER_ATTRIBUTE = "host.bamboo.user";

    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

    private final UserDirectory directory;
    private final String baseUrl;

    public HostSession(UserDirectory directory, String baseUrl) {
        this.directory = directory;
        this.baseUrl = baseUrl;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        REQUEST.set((HttpServletRequest) request);
        try {
            chain.doFilter(request, response);
        } finally {
            REQUEST.remove();
        }
    }

    /** Returns the user of the given request's Basic credentials (null if they are wrong) or of its session, or null. */
    public UserDirectory.Account getUser(HttpServletRequest request) {
        String authorization = request == null ? null : request.getHeader("Authorization");
        if (authorization != null && authorization.startsWith("Basic ")) {
            String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            return directory.authenticate(credentials[0], credentials.length > 1 ? credentials[1] : null);
        }
        HttpSession session = request == null ? null : request.getSession(false);
        return session == null ? null : directory.getUser((String) session.getAttribute(USER_ATTRIBUTE));
    }

    @Override
    public UserProfile getRemoteUser() {
        return getUser(REQUEST.get());
    }

    @Override
    public UserProfile getUserProfile(String username) {
        return directory.getUser(username);
    }

    @Override
    public boolean isAdmin(UserKey userKey) {
        UserDirectory.Account account = userKey == null ? null : directory.getUser(userKey.toString());
        return account != null && account.isAdmin();
    }

    @Override
    public boolean isSystemAdmin(UserKey userKey) {
        return isAdmin(userKey);
    }

    @Override
    public String getBaseUrl() {
        return baseUrl;
    }

    /** The login form, which returns to the given address (kept relative to the base URL) after login. */
    @Override
    public URI getLoginUri(URI returnUri) {
        String destination = returnUri.toString().startsWith(baseUrl) ? returnUri.toString().substring(baseUrl.length()) : returnUri.toString();
        return URI.create(baseUrl + "/userlogin.action?os_destination=" + URLEncoder.encode(destination, StandardCharsets.UTF_8));
    }

    @Override
    public URI getLoginUriForRole(URI returnUri, UserRole role) {
        return getLoginUri(returnUri);
    }
}
