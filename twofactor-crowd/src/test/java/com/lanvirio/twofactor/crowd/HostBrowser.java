/*
 * Acts as one browser on the Crowd host. Each instance owns an HttpClient with its own
 * CookieManager, so the session cookie from loggedIn's form post goes with every later get or
 * post. setLicence instead writes the licence settings straight into the add-on's bean.
 */
package com.lanvirio.twofactor.crowd;

import host.crowd.CrowdHost;

import java.net.CookieManager;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** A test's browser on the Crowd host: its own cookies, logged in through the host's login form (password = username). */
public class HostBrowser {

    private final CrowdHost host;
    /**
     * A new cookie store for each browser keeps the sessions of different users apart within one
     * test.
     */
    private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    public HostBrowser(CrowdHost host) {
        this.host = host;
    }

    public static HostBrowser loggedIn(CrowdHost host, String username) throws Exception {
        HostBrowser browser = new HostBrowser(host);
        // The login answer is not checked, so a failed login shows only in later requests.
        browser.post("/console/login.action", Map.of("username", username, "password", username));
        return browser;
    }

    /** Stores a vendor account with a verified licence for 100 users by the test's own calls, as the customer login and licence pages would. */
    public static void setLicence(CrowdHost host) {
        MoTwoFactorCrowdPluginSettings licence = host.getBean(MoTwoFactorCrowdPluginSettings.class);
        licence.setCustomerId("1");
        licence.setCustomerEmail("admin@localhost");
        licence.setCustomerAPIKey("api-key");
        licence.setCustomerTokenKey("token-key");
        licence.setLicencedUsers(100);
        licence.setLicenseVerified(true);
    }

    public HttpResponse<String> get(String path) throws Exception {
        return send(HttpRequest.newBuilder(host.getBaseUrl().resolve(path)));
    }

    public HttpResponse<String> post(String path, Map<String, String> form) throws Exception {
        StringBuilder body = new StringBuilder();
        // Values are URL-encoded, names are used as they are, and pairs are joined by '&': a value
        // "a b" gives username=a+b.
        form.forEach((name, value) -> body.append(body.length() == 0 ? "" : "&").append(name).append('=')
                .append(URLEncoder.encode(value, StandardCharsets.UTF_8)));
        return send(HttpRequest.newBuilder(host.getBaseUrl().resolve(path)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())));
    }

    public HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        // Redirects are not followed, so callers can read Location headers.
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
