/*
 * Checks the TOTP verifier against the RFC 6238 SHA1 vector: the six-digit code of one 30-second
 * time step must pass, and the same code two steps later must fail.
 */
package com.lanvirio.twofactor.crowd.utility;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MoTwoFactorUtilityTest {

    /** Base32 of the RFC 6238 SHA1 test secret "12345678901234567890". */
    private static final String SECRET = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";

    @Test
    void acceptsTheAppCodeOfTheTimeStepAndRejectsItTwoStepsLater() throws Exception {
        MoTwoFactorUtility utility = new MoTwoFactorUtility();
        // Integer division turns the RFC time of 1111111109 seconds into the step counter
        // 37037036, because 1111111109 / 30 = 37037036.97 and the remainder is dropped.
        long step = 1111111109L / 30;
        // RFC 6238 gives 07081804 at that time; an app shows its last six digits, 081804.
        assertTrue(utility.code_verification(SECRET, 81804L, step));
        // Two steps is 60 seconds later, so the window the verifier accepts must not reach that
        // far.
        assertFalse(utility.code_verification(SECRET, 81804L, step + 2));
    }
}
