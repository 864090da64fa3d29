package com.lanvirio.twofactor.bamboo;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import host.UnlicensedPluginLicenseManager;
import host.bamboo.BambooHost;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Starts the host stand-in as the README does (same entry point, a free port, the shipped users file) and
 * drives the add-on over HTTP on localhost.
 */
class BambooHostStartTest {

    private static BambooHost host;

    @BeforeAll
    static void start() throws Exception {
        host = BambooHost.start(0, Paths.get("../stubs/bamboo/users.txt"));
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
    }

    /** A logged-in admin's AJAX call reaches the add-on's servlet, which finds the groups of the users file. */
    @Test
    void adminSearchesGroupsThroughTheAjaxServlet() throws Exception {
        HttpResponse<String> reply = get(loggedIn("admin", "admin"), "/plugins/servlet/twofactor/view/moapi?action=fetchGroups&search=dev");
        assertEquals(200, reply.statusCode());
        assertEquals("{\"results\":[{\"id\":\"developers\",\"text\":\"developers\"}]}", reply.body().trim());
    }

    /** An invalid licence sends the admin from the add-on's configuration action to the add-on manager's page. */
    @Test
    void invalidLicenceSendsTheAdminToTheLicencePage() throws Exception {
        UnlicensedPluginLicenseManager licences = host.getService(UnlicensedPluginLicenseManager.class);
        licences.setLicense(new PluginLicense() {
            public Option<Integer> getEdition() {
                return Option.some(10);
            }

            public boolean isValid() {
                return false;
            }

            public Option<String> getError() {
                return Option.some("EXPIRED");
            }

            public boolean isEvaluation() {
                return false;
            }

            public boolean isSubscription() {
                return false;
            }
        });
        try {
            HttpResponse<String> page = get(loggedIn("admin", "admin"), "/plugins/servlet/twofactor/pluginconfig.configure.action");
            assertEquals(302, page.statusCode());
            assertEquals(host.getBaseUrl() + "/plugins/servlet/upm", page.headers().firstValue("Location").orElse(""));
        } finally {
            licences.setLicense(null);
        }
    }

    private static HttpClient loggedIn(String username, String password) throws Exception {
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        HttpResponse<String> login = browser.send(HttpRequest.newBuilder(URI.create(host.getBaseUrl() + "/userlogin.action"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("username=" + username + "&password=" + password)).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(host.getBaseUrl() + "/secure/Dashboard.jspa", login.headers().firstValue("Location").orElse(""));
        return browser;
    }

    private static HttpResponse<String> get(HttpClient browser, String path) throws Exception {
        return browser.send(HttpRequest.newBuilder(URI.create(host.getBaseUrl() + path)).build(), HttpResponse.BodyHandlers.ofString());
    }
}
