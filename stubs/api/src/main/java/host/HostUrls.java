// Host-side base URL and login page locator (plays the host's SAL ApplicationProperties and LoginUriProvider).
package host;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserRole;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The host's base URL is {@code http://localhost:<port>}, the port being the system property
 * {@code host.port} (default 8080) read at each call. The login page is the host's login path with
 * the return address in the query parameter {@code destination}.
 */
public class HostUrls implements ApplicationProperties, LoginUriProvider {

    private final String loginPath;

    /** Takes the host's login path, for example /userlogin.action. */
    public HostUrls(String loginPath) {
        this.loginPath = loginPath;
    }

    @Override
    public String getBaseUrl() {
        return "http://localhost:" + Integer.getInteger("host.port", 8080);
    }

    @Override
    public URI getLoginUri(URI returnUri) {
        String query = returnUri == null ? ""
                : "?destination=" + URLEncoder.encode(returnUri.toString(), StandardCharsets.UTF_8);
        return URI.create(getBaseUrl() + loginPath + query);
    }

    /** The same login page for every role: the add-on checks the rights of whoever logs in. */
    @Override
    public URI getLoginUriForRole(URI returnUri, UserRole role) {
        return getLoginUri(returnUri);
    }
}
