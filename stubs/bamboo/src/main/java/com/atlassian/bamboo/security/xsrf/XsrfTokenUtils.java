// Stand-in for the build server host's XSRF token helper.
package com.atlassian.bamboo.security.xsrf;

import java.security.SecureRandom;
import java.util.HexFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Gives the XSRF token of the request's session, making one on first use. The token is kept in
 * the session attribute {@link #TOKEN_ATTRIBUTE}.
 */
public final class XsrfTokenUtils {

    public static final String TOKEN_ATTRIBUTE = "xsrfToken";

    private static final SecureRandom RANDOM = new SecureRandom();

    private XsrfTokenUtils() {
    }

    public static String getXsrfToken(HttpServletRequest request) {
        HttpSession session = request.getSession(true);
        synchronized (session) {
            String token = (String) session.getAttribute(TOKEN_ATTRIBUTE);
            if (token == null) {
                byte[] bytes = new byte[20];
                RANDOM.nextBytes(bytes);
                token = HexFormat.of().formatHex(bytes);
                session.setAttribute(TOKEN_ATTRIBUTE, token);
            }
            return token;
        }
    }
}
