/*
 * Starts one Crowd host for the whole class with a temporary copy of the stub users file, then
 * drives it as a browser would through HostBrowser and reads or sets the add-on's beans directly.
 * The host, its settings and the users file are shared by all tests. The directory tests append
 * users and call reload, so each one needs a fresh username, and group settings that one test
 * stores stay in place for later tests.
 */
package com.lanvirio.twofactor.crowd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvirio.twofactor.crowd.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.common.dto.MoTwoFactorCommonUserSettings;

import host.crowd.CrowdHost;

import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The add-on in the Crowd host, started as the README's command starts it (on a free port, with a
 * copy of the host's users file).
 */
class CrowdHostStartTest {

    @TempDir
    static Path dir;

    private static Path users;

    private static CrowdHost host;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 yields a free port, and the socket is closed before the property is set, so the
        // customer URL names a port that nothing in the test serves.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("lanvirio.customer.url", "http://localhost:" + socket.getLocalPort());
        }
        // The copy keeps the appends below out of the stubs file; the relative path needs the
        // module directory as the working directory.
        users = Files.copy(Path.of("../stubs/crowd/users.txt"), dir.resolve("users.txt"));
        host = CrowdHost.start(0, users);
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
    }

    /** With no account at the vendor, the configuration page sends a logged-in admin to the customer login. */
    @Test
    void unregisteredAdminIsSentFromConfigurationToCustomerLogin() throws Exception {
        // The JDK client does not follow redirects by default, so the Location header of the first
        // answer can be read.
        HttpResponse<String> configure = HostBrowser.loggedIn(host, "admin").get("/plugins/servlet/twofactor/configure");

        assertEquals(host.getBaseUrl() + "/plugins/servlet/twofactor/dologin",
                configure.headers().firstValue("Location").orElse(""));
    }

    /** The "Download codes" link gives a user the backup codes the handler stored for him, in plain text. */
    @Test
    void downloadListsTheUsersBackupCodes() throws Exception {
        MoTwoFactorCommonPluginSettings settings = host.getBean(MoTwoFactorCommonPluginSettings.class);
        MoTwoFactorCommonUserSettings alice = settings.getUserSettings("alice");
        alice.setConfigured2FAMethodsByUser("BackupCode");
        // The codes are encoded by the handler itself, so the download decodes them as it would
        // for a real user; each code comes out numbered and followed by a blank line.
        alice.setBackupCodes(host.getBean(MoTwoFactorPluginHandler.class).encodeBackupCode(List.of("CODE1", "CODE2")));
        settings.setUserSettings("alice", alice);

        String file = HostBrowser.loggedIn(host, "alice").get("/plugins/servlet/twofactor/downloadbackupcode").body();

        assertTrue(file.endsWith("\n\n1. CODE1\n\n2. CODE2\n\n"), file);
    }

    /** A user created in the host, outside any 2FA directory or group, is put on the disable list. */
    @Test
    void createdUserIsPutOnTheDisableList() throws Exception {
        // The fields are pipe-separated: username, password, full name, e-mail, groups, an empty
        // sixth field and the directory. Neither this group nor this directory is one for 2FA.
        Files.writeString(users, "carol | carol | Carol Cole | carol@localhost | partners | | Partner Directory\n",
                StandardOpenOption.APPEND);

        // The assertion runs as soon as reload returns, so the add-on's handling of the new user
        // must be finished by then.
        host.getDirectory().reload();

        assertTrue(host.getBean(MoTwoFactorCommonPluginSettings.class).getDisable2FAForUsersList().contains("carol"));
    }

    /** A user created in a 2FA group is enabled by his membership and left out of the disabled-users export. */
    @Test
    void userCreatedInTwoFactorGroupIsEnabledAndNotDisabled() throws Exception {
        MoTwoFactorCommonPluginSettings settings = host.getBean(MoTwoFactorCommonPluginSettings.class);
        settings.setEnable2FAForGroupsList(new ArrayList<>(List.of("testers")));
        Files.writeString(users, "dave | dave | Dave Dale | dave@localhost | testers | | Internal Directory\n", StandardOpenOption.APPEND);

        host.getDirectory().reload();

        assertTrue(settings.getEnable2FAForUsersList().contains("dave"));
        assertFalse(HostBrowser.loggedIn(host, "admin").get("/plugins/servlet/twofactor/exportUsers?action=DisabledUsers").body().contains("dave"));
    }

    /** A user taken out of one 2FA group stays enabled by another 2FA group, also one whose name the first contains. */
    @Test
    void userLeavingOneTwoFactorGroupStaysEnabledByAnother() throws Exception {
        MoTwoFactorCommonPluginSettings settings = host.getBean(MoTwoFactorCommonPluginSettings.class);
        settings.setEnable2FAForGroupsList(new ArrayList<>(List.of("ops", "devops")));
        Files.writeString(users, "erin | erin | Erin East | erin@localhost | ops, devops | | Internal Directory\n", StandardOpenOption.APPEND);
        host.getDirectory().reload();
        // Rewrites the whole file with the user now only in ops, so the user leaves devops, whose
        // name contains ops, and must stay enabled through ops.
        Files.writeString(users, Files.readString(users).replace("| ops, devops |", "| ops |"));

        host.getDirectory().reload();

        assertTrue(settings.getEnable2FAForUsersList().contains("erin"));
    }
}
