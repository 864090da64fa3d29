/*
 * Builds the handler by hand from in-memory host objects in @BeforeEach, so every test gets fresh
 * settings, a fresh directory view and a new handler, then calls its rule methods directly.
 * PluginInstallEvent runs after construction to finish the install, and the return-address test
 * reads the encryption key it stores in a static map. The current user of a request is set through
 * the CurrentUserManager field.
 */
package com.lanvirio.twofactor.crowd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.manager.property.PropertyManager;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.lanvirio.twofactor.common.exception.MoTwoFactorCommonPluginException;
import com.lanvirio.twofactor.crowd.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.common.entity.MoAdminsLogEntity;
import com.lanvirio.twofactor.crowd.common.entity.MoLogEntity;
import com.lanvirio.twofactor.crowd.common.service.MoAdminsAuditServiceImpl;
import com.lanvirio.twofactor.crowd.common.service.MoLogEntityServiceImpl;
import com.lanvirio.twofactor.crowd.utility.MoTwoFactorUtility;

import host.DirectoryCrowdService;
import host.HostUrls;
import host.HsqlActiveObjects;
import host.MemoryPluginSettings;
import host.UserDirectory;
import host.crowd.HostPropertyManager;
import host.crowd.SmtpMailManager;
import host.crowd.UserDirectoryManager;

import jakarta.servlet.http.Cookie;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The handler's own rules that the login jobs rest on, on the handler built from the host's
 * services as the @Bean methods of MoTwoFactorJavaConfig build it (the configuration's context
 * cannot start yet: host objects offered under two imported types make its injection ambiguous).
 */
class MoTwoFactorPluginHandlerTest {

    /**
     * Three pipe-separated users: only admin has "admin" in its sixth field, making it the
     * directory's one admin, and jo and sam sit in different groups so group rules can tell them
     * apart.
     */
    private final UserDirectory users = new UserDirectory(List.of(
            "admin | secret | Ada Admin | admin@localhost | admins | admin",
            "jo | secret | Jo User | jo@localhost | devs",
            "sam | secret | Sam User | sam@localhost | testers"));

    private final CurrentUserManager userManager = new CurrentUserManager();

    private MoTwoFactorCommonPluginSettings settings;

    private MoTwoFactorCrowdPluginSettings pluginSettings;

    private MoTwoFactorPluginHandler handler;

    @BeforeEach
    void startAddOn() throws Exception {
        HostUrls urls = new HostUrls("/console/login.action");
        MemoryPluginSettings store = new MemoryPluginSettings();
        PropertyManager propertyManager = new HostPropertyManager(urls, users);
        UserDirectoryManager directoryManager = new UserDirectoryManager(users);
        HsqlActiveObjects activeObjects = new HsqlActiveObjects(MoLogEntity.class, MoAdminsLogEntity.class);
        CrowdService crowdService = new DirectoryCrowdService(users);

        // The same memory store is passed for both settings arguments.
        settings = new MoTwoFactorCommonPluginSettings(store, store);
        MoTwoFactorPluginConfiguration pluginConfiguration = new MoTwoFactorPluginConfiguration(userManager, crowdService, propertyManager, urls, settings);
        // The anonymous LicenseHandler overrides nothing, which compiles only because every method
        // of the interface has a default body.
        pluginSettings = new MoTwoFactorCrowdPluginSettings(store, store, settings, pluginConfiguration, new LicenseHandler() {
        }, propertyManager);
        handler = new MoTwoFactorPluginHandler(settings, pluginConfiguration, userManager, crowdService, pluginSettings, new SmtpMailManager(),
                null, new MoAdminsAuditServiceImpl(activeObjects, settings), new MoLogEntityServiceImpl(activeObjects, settings),
                directoryManager, directoryManager);
        // Runs the install step on the settings just built; the return-address test needs the key
        // it puts in PluginInstallEvent.encryptionKeys.
        new PluginInstallEvent(pluginSettings).afterPropertiesSet();
    }

    @Test
    void groupsWithOwnMethodsUseOnlyThoseAndOtherUsersTheFallBackMethods() {
        // With no group-to-method map stored yet, jo may open the SMS page.
        assertTrue(handler.isPageAllowed("OtpOverSms", "jo"));

        // devs, jo's group, gets Google Authenticator. testers has no entry, so sam falls back to
        // OTP over e-mail, and neither user may open the other's method.
        settings.setMfaMethodsBasedOnGroupsMap(Map.of("GoogleAuthenticator", "devs"));
        settings.setFallBackMethods(List.of("OtpOverEmail"));

        assertTrue(handler.isPageAllowed("GoogleAuthenticator", "jo"));
        assertFalse(handler.isPageAllowed("OtpOverEmail", "jo"));
        assertFalse(handler.isPageAllowed("GoogleAuthenticator", "sam"));
        assertTrue(handler.isPageAllowed("OtpOverEmail", "sam"));
    }

    @Test
    void adminPagesOpenToTheGroupsGivenAccessAndFullyToAdmins() {
        // Keys are a page name, an underscore and an access level, and values are the group. jo in
        // devs gets read on Audit_Logs and empty text on a page no group reaches, sam in testers
        // gets readwrite, and admin gets readwrite even on that page.
        settings.setGroupsWithAdminPagesAccess(Map.of("Audit_Logs_read", "devs", "Audit_Logs_readwrite", "testers"));

        userManager.current = "jo";
        assertEquals("read", handler.getPageAccessForCurrentUser("Audit_Logs"));
        assertEquals("", handler.getPageAccessForCurrentUser("IP_Restriction"));
        userManager.current = "sam";
        assertEquals("readwrite", handler.getPageAccessForCurrentUser("Audit_Logs"));
        userManager.current = "admin";
        assertEquals("readwrite", handler.getPageAccessForCurrentUser("IP_Restriction"));
    }

    @Test
    void lastFailedAttemptLocksTheUserButNeverTheOnlyAdmin() {
        settings.setEnableBruteForceProtection(true);
        // With two attempts allowed, the first failure still allows a try and leaves one attempt.
        // The second failure uses the last one, so jo is due for lockout and is then locked.
        settings.setBruteForceNumberOfAttempts(2);
        userManager.current = "jo";
        MockHttpServletRequest request = new MockHttpServletRequest();

        assertTrue(handler.checkBruteForceInvalidAttemptAction(request));
        assertEquals(1, handler.checkNumberOfLoginAttemptsLeft(request, "jo"));
        assertFalse(handler.checkBruteForceInvalidAttemptAction(request));
        assertTrue(handler.shouldLockedOutUser("jo"));
        handler.performBruteForceUserLockAction("jo", request);

        assertTrue(handler.isUserLocked("jo"));
        // admin is the directory's only admin, so it is not due for lockout.
        assertFalse(handler.shouldLockedOutUser("admin"));
    }

    @Test
    void afterTwoFactorTheUserGoesBackToTheReturnToAddressOnThisHostOnly() throws Exception {
        userManager.current = "jo";
        // The first entry under currentKey, filled in by the install step in startAddOn.
        String key = PluginInstallEvent.encryptionKeys.get("currentKey").get(0);
        String page = new HostUrls("").getBaseUrl() + "/console/user/viewprofile.action";

        MockHttpServletRequest request = new MockHttpServletRequest();
        // The cookie holds the target address encrypted with that key. The handler decrypts it and
        // redirects there only when the address is on this host's base URL; otherwise it redirects
        // to the base URL itself.
        request.setCookies(new Cookie("CROWD_RETURNTOCOOKIE", MoTwoFactorUtility.encryptString(page, key)));
        MockHttpServletResponse response = new MockHttpServletResponse();
        handler.redirectToValidUrl(request, response);
        assertEquals(page, response.getRedirectedUrl());

        request.setCookies(new Cookie("CROWD_RETURNTOCOOKIE", MoTwoFactorUtility.encryptString("http://elsewhere.example/", key)));
        response = new MockHttpServletResponse();
        handler.redirectToValidUrl(request, response);
        assertEquals(new HostUrls("").getBaseUrl(), response.getRedirectedUrl());
    }

    @Test
    void theVendorServerRefusingLeavesNoCustomerAndNoVerifiedLicence() {
        // With the vendor server refusing, fetchCustomer throws, and the licence check fails
        // without marking the licence verified.
        assertThrows(MoTwoFactorCommonPluginException.class, () -> handler.fetchCustomer("admin@localhost", "secret"));
        assertFalse(handler.verifyLicense(pluginSettings, "any-key"));
        assertFalse(pluginSettings.getLicenseVerified());
    }

    /** The host's user manager, for a request of the user named by {@link #current}. */
    private class CurrentUserManager implements UserManager {

        private String current;

        @Override
        public UserProfile getRemoteUser() {
            return users.getUser(current);
        }

        @Override
        public UserProfile getUserProfile(String username) {
            return users.getUser(username);
        }

        @Override
        public boolean isAdmin(UserKey userKey) {
            // The user key's text is used as the username, so keys must be built from usernames.
            return users.getUser(userKey.toString()).isAdmin();
        }

        @Override
        public boolean isSystemAdmin(UserKey userKey) {
            // System admins are the same users as admins here.
            return isAdmin(userKey);
        }
    }
}
