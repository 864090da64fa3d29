package com.lanvirio.twofactor.bamboo;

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

    /** With no licence the admin's configuration action sends the admin to the add-on manager's licence page. */
    @Test
    void unlicensedAdminActionSendsTheAdminToTheLicencePage() throws Exception {
        HttpClient browser = loggedIn("admin", "admin");
        HttpResponse<String> page = get(browser, "/plugins/servlet/twofactor/pluginconfig.configure.action");
        assertEquals(302, page.statusCode());
        assertEquals(host.getBaseUrl() + "/plugins/servlet/upm", page.headers().firstValue("Location").orElse(""));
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
