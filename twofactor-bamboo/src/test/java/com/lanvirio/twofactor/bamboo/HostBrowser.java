/*
 * Wraps one java.net.http client per instance with its own cookie jar, so each HostBrowser is a
 * separate session. get, post and send resolve paths against the host's base URL and read response
 * bodies as strings. setLicence installs a proxy licence on the host, so tests can switch between
 * a valid and an invalid one.
 */
package com.lanvirio.twofactor.bamboo;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import host.UnlicensedPluginLicenseManager;
import host.bamboo.BambooHost;

import java.lang.reflect.Proxy;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** A test's browser on the Bamboo host: its own cookies, logged in through the host's login form (password = username). */
public class HostBrowser {

    private final BambooHost host;
    /**
     * HttpClient follows no redirects by default, so tests read 302 statuses and Location headers
     * directly.
     */
    private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    public HostBrowser(BambooHost host) {
        this.host = host;
    }

    /**
     * The login response is not checked here, unlike in BambooHostStartTest's own helper.
     */
    public static HostBrowser loggedIn(BambooHost host, String username) throws Exception {
        HostBrowser browser = new HostBrowser(host);
        browser.post("/userlogin.action", Map.of("username", username, "password", username));
        return browser;
    }

    /** Installs a licence by the test's own call on the host's licence manager (the only way one is set). */
    public static void setLicence(BambooHost host, boolean valid) {
        // The proxy answers by method name: isValid gives the flag, getError is empty when valid
        // and EXPIRED otherwise, getEdition is 10, and every other method returns false.
        host.getService(UnlicensedPluginLicenseManager.class).setLicense((PluginLicense) Proxy.newProxyInstance(
                PluginLicense.class.getClassLoader(), new Class<?>[] {PluginLicense.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "isValid" -> valid;
                    case "getError" -> valid ? Option.none() : Option.some("EXPIRED");
                    case "getEdition" -> Option.some(10);
                    default -> false;
                }));
    }

    public HttpResponse<String> get(String path) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(host.getBaseUrl() + path)));
    }

    public HttpResponse<String> post(String path, Map<String, String> form) throws Exception {
        StringBuilder body = new StringBuilder();
        // Values are URL-encoded as UTF-8 and names are not, with & between pairs, so a value of x
        // y becomes x+y. Map.of has no fixed iteration order, so the order of the pairs can vary.
        form.forEach((name, value) -> body.append(body.length() == 0 ? "" : "&").append(name).append('=')
                .append(URLEncoder.encode(value, StandardCharsets.UTF_8)));
        return send(HttpRequest.newBuilder(URI.create(host.getBaseUrl() + path)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())));
    }

    public HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
