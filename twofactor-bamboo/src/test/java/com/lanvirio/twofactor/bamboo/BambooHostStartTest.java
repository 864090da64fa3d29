package com.lanvirio.twofactor.bamboo;

import host.UnlicensedPluginLicenseManager;
import host.bamboo.BambooHost;

import java.net.http.HttpResponse;
import java.nio.file.Paths;
import java.util.Map;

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
        HttpResponse<String> reply = loggedIn("admin").get("/plugins/servlet/twofactor/view/moapi?action=fetchGroups&search=dev");
        assertEquals(200, reply.statusCode());
        // Searching dev yields exactly the developers group; trim drops whitespace around the JSON
        // before the compare.
        assertEquals("{\"results\":[{\"id\":\"developers\",\"text\":\"developers\"}]}", reply.body().trim());
    }

    /** An invalid licence sends the admin from the add-on's configuration action to the add-on manager's page. */
    @Test
    void invalidLicenceSendsTheAdminToTheLicencePage() throws Exception {
        HostBrowser.setLicence(host, false);
        try {
            HttpResponse<String> page = loggedIn("admin").get("/plugins/servlet/twofactor/pluginconfig.configure.action");
            assertEquals(302, page.statusCode());
            assertEquals(host.getBaseUrl() + "/plugins/servlet/upm", page.headers().firstValue("Location").orElse(""));
        } finally {
            // Resets the licence to none, the state start() left, whatever the outcome, so the
            // other test does not depend on which test runs first.
            host.getService(UnlicensedPluginLicenseManager.class).setLicense(null);
        }
    }

    private static HostBrowser loggedIn(String username) throws Exception {
        HostBrowser browser = new HostBrowser(host);
        HttpResponse<String> login = browser.post("/userlogin.action", Map.of("username", username, "password", username));
        // Checking the dashboard redirect makes a failed login fail here, not in the assertion
        // that follows.
        assertEquals(host.getBaseUrl() + "/secure/Dashboard.jspa", login.headers().firstValue("Location").orElse(""));
        return browser;
    }
}
