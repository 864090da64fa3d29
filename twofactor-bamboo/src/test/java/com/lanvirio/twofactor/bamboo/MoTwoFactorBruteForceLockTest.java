/*
 * Tests the add-on's brute-force lock without a running host. The handler works on in-memory
 * plugin settings. The servlet request and response are JDK dynamic proxies that answer only the
 * calls the lock path makes. A lock is stored per user as "expiry=====address", with the expiry in
 * epoch millis, and isUserLocked reads it back.
 */
package com.lanvirio.twofactor.bamboo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvirio.twofactor.common.MoOfflineLicenseSettings;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import host.MemoryPluginSettings;

import org.junit.jupiter.api.Test;

/**
 * The brute-force lock of the Bamboo add-on: after too many failed 2FA attempts the user is locked
 * for the admin's lock time, from the client's address, and the browser is told so.
 */
class MoTwoFactorBruteForceLockTest {

    /**
     * JUnit builds a fresh instance of the class for each test method, so each test gets its own
     * MemoryPluginSettings and a lock set in one test is never seen by the other.
     */
    private final MemoryPluginSettings pluginSettings = new MemoryPluginSettings();

    private final MoTwoFactorCommonPluginSettings settings =
            new MoTwoFactorCommonPluginSettings(null, pluginSettings, new MoOfflineLicenseSettings(pluginSettings), null);

    /**
     * Collaborators passed as null must stay off the paths of performBruteForceUserLockAction and
     * isUserLocked, or these tests fail with a NullPointerException.
     */
    private final MoTwoFactorPluginHandler handler = new MoTwoFactorPluginHandler(settings,
            new MoTwoFactorPluginConfiguration(null, null, null, settings), null, null, null, null,
            new MoTwoFactorBambooPluginSettings(settings), null, null);

    @Test
    void locksTheUserForTheCustomTimeFromTheClientAddressAndTellsTheBrowser() {
        settings.setBruteForceTimeInterval("custom");
        settings.setBruteForceCustomTimeInterval("hours");
        settings.setBruteForceCustomTimeDuration(2);
        List<Cookie> cookies = new ArrayList<>();
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getRequestURL" -> new StringBuffer("http://localhost:8085/plugins/servlet/twofactor/validate_otpoveremail");
                    // The header lists two addresses, and the check on lock[1] expects the first
                    // one, the client's, not the last proxy's. Every other request call, such as
                    // getRemoteAddr, returns null.
                    case "getHeader" -> "X-FORWARDED-FOR".equals(args[0]) ? "127.0.0.5, 127.0.0.1" : null;
                    default -> null;
                });
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletResponse.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("addCookie")) {
                        // Cookies are kept in call order, so cookies.get(0) and get(1) also check
                        // the order in which the handler adds them.
                        cookies.add((Cookie) args[0]);
                    }
                    return null;
                });

        long before = System.currentTimeMillis();
        handler.performBruteForceUserLockAction("alice", request, response);

        String[] lock = settings.getLockedUserDetails().get("alice").split("=====");
        long expiry = Long.parseLong(lock[0]);
        // A custom interval of 2 hours is 2 × 3,600,000 = 7,200,000 ms. The expiry must lie
        // between the clock read before the call plus that amount and the clock read after it plus
        // that amount.
        assertTrue(expiry >= before + 7200000L && expiry <= System.currentTimeMillis() + 7200000L);
        assertEquals("127.0.0.5", lock[1]);
        assertTrue(handler.isUserLocked("alice"));
        assertEquals("ShowLockedOutTemplate", cookies.get(0).getValue());
        assertEquals("alice", cookies.get(1).getValue());
    }

    @Test
    void anExpiredLockIsLifted() {
        // This expiry is one millisecond in the past, so isUserLocked must report the user as
        // unlocked and also remove the entry from the stored map.
        settings.setLockedUserDetails(new HashMap<>(Map.of("alice", (System.currentTimeMillis() - 1) + "=====127.0.0.5")));

        assertFalse(handler.isUserLocked("alice"));
        assertFalse(settings.getLockedUserDetails().containsKey("alice"));
    }
}
