/*
 * Servlet that dispatches on the "action" request parameter, for GET and POST alike, to WebAuthn
 * support actions. These actions build credential-creation options, return a stored rawId, enable
 * or disable WebAuthn for the logged-in user, and remove stored credentials for one user, selected
 * users or all configured users. The options action also stores a fresh challenge in the HTTP
 * session under "webauthn_challenge", which MoSaveCredentials reads and removes, so it must run
 * before a credential is posted. Per-user actions act only when the "username" parameter equals
 * the logged-in user, and bulk resets need "readwrite" access to the User_Management page. State
 * is read from MoSettings or MoTwoFactorCommonPluginSettings, changed, and written back within
 * each call.
 */
package com.lanvirio.twofactor.crowd.webauthn.servlets;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.io.BaseEncoding;
import com.google.common.primitives.Bytes;
import com.google.gson.JsonObject;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.crowd.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.webauthn.MoSettings;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoSecureUtil extends HttpServlet {
    private static Log LOGGER = LogFactory.getLog(MoSecureUtil.class);
    /**
     * One generator per servlet instance supplies both the random user id bytes and the challenge
     * bytes.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * Sizes for a P-256 point: 32-byte coordinates and a 65-byte encoded key, which is one prefix
     * byte plus two coordinates.
     */
    private static int EC_COORDINATE_LENGTH = 32;
    private static int EC_PUBLIC_KEY_LENGTH = 65;
    private static byte EC_PUBLIC_KEY_PREFIX = 0x04;
    /**
     * Static, so one value is shared by every instance and every requester; it is null until
     * setRawId is first called.
     */
    private static String rawId;
    private MoSettings moSettings;
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginHandler pluginHandler;

    public MoSecureUtil(MoSettings moSettings, MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginHandler pluginHandler) {
        this.moSettings = moSettings;
        this.settings = settings;
        this.pluginHandler = pluginHandler;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("In MoSecureUtil" + "\t" + request.getParameter("action"));
        // A switch on a String throws NullPointerException when "action" is absent. Unknown
        // actions are only logged, and the response is left without a body.
        switch (request.getParameter("action")) {
            case "cableRegistrationData":
                cableRegistration(request, response);
                break;
            case "getRawId":
                sendRawId(request, response);
                break;
            case "EnableWebAuthnForUser":
                enableWebAuthnForUser(request, response);
                break;
            case "DisableWebAuthnForUser":
                disableWebAuthnForUser(request, response);
                break;
            case "ResetWebAuthnForUser":
                resetWebAuthnForUser(request, response);
                break;
            case "ResetWebAuthnForAllUsers":
                ResetWebAuthnForAllUsers(request, response);
                break;
            case "ResetWebAuthnForSelectedUsers":
                ResetWebAuthnForSelectedUsers(request, response);
                break;
            case "removeWebAuthnOrHardwareCred":
                removeWebAuthnOrHardwareCred(request, response);
                break;
            default:
                LOGGER.debug("Could not found");
                break;
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // POST goes through the same action dispatch as GET.
        doGet(request, response);
    }

    /**
     * Removes the logged-in user's own entry from the credential-parameter map.
     */
    private void resetWebAuthnForUser(HttpServletRequest req, HttpServletResponse resp) {
        try {
            LOGGER.debug("Inside the resetWebAuthn For user :- " + req.getParameter("username"));
            String username = req.getParameter("username");
            LOGGER.debug("username = " + username);
            // The request's username must be non-empty and equal the logged-in user. The map is
            // written back only when a non-empty value was removed, so a user without a stored
            // entry gets a 500 instead of success.
            if (username != null && !username.isEmpty() && username.equals(moSettings.getCurrentLoggedInUser())) {
                HashMap<String, String> map = moSettings.getCredParamMap();
                String removedUsername = map.remove(username);
                if (removedUsername != null && !removedUsername.isEmpty()) {
                    moSettings.setCredParamMap(map);
                    LOGGER.debug("Reset WebAuthn successful");
                    sendSuccessResponse("true", resp);
                } else {
                    LOGGER.error("Could not reset for user :- " + username);
                    sendErrorResponse(resp);
                }
            } else {
                LOGGER.error("Error occurred in resetting webAuthn for user");
                sendErrorResponse(resp);
            }
        } catch (Exception e) {
            LOGGER.error("Error occurred in resetting webAuthn for user");
            sendErrorResponse(resp);
        }
    }

    private void ResetWebAuthnForAllUsers(HttpServletRequest req, HttpServletResponse resp) {
        try {

            LOGGER.debug("Inside the resetWebAuthn for all users :- ");
            // Any access value other than "readwrite", null included, ends with a 500 before
            // anything changes.
            if (!StringUtils.equals(pluginHandler.getPageAccessForCurrentUser("User_Management"), "readwrite")) {
                sendErrorResponse(resp);
                return;
            }
            List<String> configured2FAUsers = settings.getListOf2FAConfiguredUsers();
            LOGGER.debug("configured2FAUsers = " + configured2FAUsers);
            boolean failed = false;

            // Each user is removed from a freshly fetched map that is written back at once, so
            // earlier removals persist even if a later user fails. For example, with users [a, b]
            // where only a has an entry, a is removed and saved, b sets failed, and the reply is a
            // 500.
            for (String username : configured2FAUsers) {
                LOGGER.debug("username = " + username);
                if (username != null && !username.isEmpty()) {
                    HashMap<String, String> map = moSettings.getCredParamMap();
                    String removedUsername = map.remove(username);
                    if (removedUsername != null && !removedUsername.isEmpty()) {
                        moSettings.setCredParamMap(map);
                    } else {
                        LOGGER.debug("Could not reset for user :- " + username);
                        failed = true;
                    }
                } else {
                    failed = true;
                }

            }
            if (failed) {
                sendErrorResponse(resp);
            } else {
                sendSuccessResponse("true", resp);
            }
            LOGGER.debug("Reset WebAuthn successful for all users");
        } catch (Exception e) {
            LOGGER.error(e);
            sendErrorResponse(resp);
        }
    }

    private void removeWebAuthnOrHardwareCred(HttpServletRequest req, HttpServletResponse resp) {
        try {
            LOGGER.debug("Inside the removeWebAuthnOrHardwareCred For user :- " + req.getParameter("username"));
            String username = req.getParameter("username");
            String method = req.getParameter("method");
            String key = req.getParameter("keyToDelete");
            // The "hardwareToken" method, in any letter case, selects the hardware-token rawId
            // map; any other value selects the WebAuthn map. Each user's value in that map is a
            // JSON object string keyed by credential.
            if (username != null && !username.isEmpty() && username.equals(moSettings.getCurrentLoggedInUser())) {
                HashMap<String, String> userRawId = new HashMap<>();
                if (StringUtils.equalsIgnoreCase(method, "hardwareToken"))
                    userRawId = moSettings.getUserRawId();
                else
                    userRawId = moSettings.getUserRawIdForWebAuthn();
                JSONObject credObj = new JSONObject(userRawId.get(username));

                // getString throws for an absent key, so an unknown keyToDelete changes nothing
                // and yields a 500.
                moSettings.removeUserCred(credObj.getString(key), username);
                credObj.remove(key);
                userRawId.put(username, credObj.toString());
                // The updated object goes back into the same map it was read from, chosen by the
                // same method test.
                if (StringUtils.equalsIgnoreCase(method, "hardwareToken"))
                    moSettings.setUserRawId(userRawId);
                else
                    moSettings.setUserRawIdForWebAuthn(userRawId);

                // The body tells whether credentials remain: "true" while keys are left, and
                // "false" once the last one is deleted.
                if (credObj.length() > 0)
                    sendSuccessResponse("true", resp);
                else
                    sendSuccessResponse("false", resp);
            } else {
                sendErrorResponse(resp);
            }
        } catch (Exception e) {
            LOGGER.debug("\nError occurred", e);
            sendErrorResponse(resp);
        }
        LOGGER.debug("Reset WebAuthn successful");
    }

    private void ResetWebAuthnForSelectedUsers(HttpServletRequest req, HttpServletResponse resp) {
        try {
            LOGGER.debug("Inside the resetWebAuthn for selected users :- ");
            // Uses the same "readwrite" access check as the all-users reset, before any change.
            if (!StringUtils.equals(pluginHandler.getPageAccessForCurrentUser("User_Management"), "readwrite")) {
                sendErrorResponse(resp);
                return;
            }
            // getParameterValues returns null when selectedUsers is absent; the loop then throws,
            // and the catch sends a 500.
            String[] selectedUser = req.getParameterValues("selectedUsers");
            boolean failed = false;
            // Same per-user rules as the all-users reset: earlier removals stay saved, and any
            // missing or empty entry turns the whole reply into a 500.
            for (String username : selectedUser) {
                LOGGER.debug("username = " + username);
                if (username != null && !username.isEmpty()) {
                    HashMap<String, String> map = moSettings.getCredParamMap();
                    String removedUsername = map.remove(username);
                    if (removedUsername != null && !removedUsername.isEmpty()) {
                        moSettings.setCredParamMap(map);
                    } else {
                        LOGGER.debug("Could not reset for user :- " + username);
                        failed = true;
                    }
                } else {
                    failed = true;
                }
            }
            if (failed) {
                sendErrorResponse(resp);
            } else {
                sendSuccessResponse("true", resp);
            }
            LOGGER.debug("Reset WebAuthn successful for selected users");
        } catch (Exception e) {
            LOGGER.error(e);
            sendErrorResponse(resp);
        }
    }

    private void enableWebAuthnForUser(HttpServletRequest req, HttpServletResponse resp) {
        try {
            LOGGER.debug("Inside the enableWebAuthn For user :- " + req.getParameter("username"));
            String username = req.getParameter("username");
            if (username != null && !username.isEmpty() && username.equals(moSettings.getCurrentLoggedInUser())) {
                // Removing a name that is not on the disabled list leaves the list unchanged and
                // still reports success.
                List<String> userList = moSettings.getListOfWebAuthnDisabledUsers();
                userList.remove(username);
                moSettings.setListOfWebAuthnDisabledUsers(userList);
                sendSuccessResponse("true", resp);
            } else {
                sendErrorResponse(resp);
            }
        } catch (Exception e) {
            sendErrorResponse(resp);
        }
    }

    private void disableWebAuthnForUser(HttpServletRequest req, HttpServletResponse resp) {
        try {
            LOGGER.debug("Inside the disableWebAuthn For user :- " + req.getParameter("username"));
            String username = req.getParameter("username");
            if (username != null && !username.isEmpty() && username.equals(moSettings.getCurrentLoggedInUser())) {
                List<String> userList = moSettings.getListOfWebAuthnDisabledUsers();
                // Nothing here checks whether the name is already on the list before adding it.
                userList.add(username);
                moSettings.setListOfWebAuthnDisabledUsers(userList);
                sendSuccessResponse("true", resp);
            } else {
                sendErrorResponse(resp);
            }
        } catch (Exception e) {

        }
    }

    private void sendRawId(HttpServletRequest req, HttpServletResponse resp) {
        try {
            JsonObject result = new JsonObject();
            result.addProperty("rawId", getRawId());
            sendSuccessResponse(result.toString(), resp);
        } catch (Exception e) {

        }
    }

    /**
     * Builds the credential-creation options returned as JSON. These are the user name, a random
     * 32-byte user id, the relying-party id and name, the requested method label, a challenge, and
     * a cableRegistration block carrying a newly generated public key.
     */
    private void cableRegistration(HttpServletRequest req, HttpServletResponse resp) {
        try {
            JSONObject response = new JSONObject();

            // The logged-in user takes priority; the "username" parameter is used only when there
            // is none.
            if (moSettings.getCurrentLoggedInUser() != null && !moSettings.getCurrentLoggedInUser().isEmpty())
                response.put("userName", moSettings.getCurrentLoggedInUser());
            else {
                String username = req.getParameter("username");
                response.put("userName", username);
            }
            LOGGER.debug("Username when not logged in is :- " + moSettings.getCurrentLoggedInUser());
            byte[] userIdBytes = new byte[32];
            random.nextBytes(userIdBytes);
            response.put("userId", BaseEncoding.base64().encode(userIdBytes));
            LOGGER.debug("base URL = " + moSettings.getApplicationBaseUrl());
            String rpId = Iterables.get((Splitter.on("//")).split(moSettings.getApplicationBaseUrl()), 1);
            LOGGER.debug("rpId = " + rpId);

            if (rpId.contains(":")) {
                rpId = Iterables.get((Splitter.on(':')).split(rpId), 0);
                LOGGER.debug("effective rpId after removing Port = " + rpId);
            }
            if (rpId.contains("/")) {
                rpId = Iterables.get((Splitter.on('/')).split(rpId), 0);
                LOGGER.debug("effective rpId after removing Path = " + rpId);
            }
            // The relying-party name comes from the servlet context init parameter "name" and is
            // empty when that is not set.
            String rpName = getServletContext().getInitParameter("name");
            rpName = rpName == null ? "" : rpName;

            response.put("rpId", rpId);
            response.put("rpName", rpName);

            String methodUnderConsideration = req.getParameter("methodUnderConsideration");
            response.put("methodUnderConsideration", methodUnderConsideration);

            // The challenge of the new credential, kept for MoSaveCredentials to check.
            byte[] challenge = new byte[32];
            random.nextBytes(challenge);
            // The browser gets standard base64 of the challenge, while the session keeps unpadded
            // base64url of the same bytes, which is the string MoSaveCredentials passes to
            // isValid.
            response.put("challenge", BaseEncoding.base64().encode(challenge));
            req.getSession().setAttribute("webauthn_challenge", BaseEncoding.base64Url().omitPadding().encode(challenge));

            JSONObject result = new JSONObject();
            // A new key pair is generated on every call, and only its public key is used below.
            KeyPair keyPair = generateKeyPair();

            JSONObject cableRegistration = new JSONObject();

            JSONArray versions = new JSONArray();
            // The versions array holds the single value 1.
            versions.put((long) 1);
            cableRegistration.put("versions", versions);

            cableRegistration.put("rpPublicKey", ((BaseEncoding.base64().encode(compressECPublicKey((ECPublicKey) keyPair.getPublic())))));
            LOGGER.debug("Cable Registration is :- " + "\t" + cableRegistration.toString());

            result.put("cableRegistration", cableRegistration);
            response.put("result", result);
            sendSuccessResponse(response.toString(), resp);
        } catch (Exception e) {
            // Any failure is only logged, so the response carries no body.
            LOGGER.debug("Exception occurred in the MoSecureUtils is :- " + e);
        }
    }

    /**
     * Writes the body using the platform default charset and closes the output stream; a null
     * result sends only status and content type.
     */
    private void sendSuccessResponse(String result, HttpServletResponse resp) throws IOException {
        resp.setContentType("application/json");
        resp.setStatus(HttpServletResponse.SC_OK);
        if (result != null) {
            resp.getOutputStream().write((result.getBytes()));
            resp.getOutputStream().close();
        }

    }

    /**
     * sendError sends a 500 through the container's error handling. A failure of sendError itself,
     * such as on an already committed response, is ignored.
     */
    private void sendErrorResponse(HttpServletResponse resp) {
        try {
            resp.setContentType("application/json");
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error Occurred please check logs for more information");
        } catch (Exception e) {

        }
    }

    /**
     * Creates a fresh key pair on the secp256r1 (P-256) curve using the default EC provider.
     */
    private KeyPair generateKeyPair() throws Exception {
        ECGenParameterSpec spec = new ECGenParameterSpec("secp256r1");
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        gen.initialize(spec);
        KeyPair keyPair = gen.generateKeyPair();
        return keyPair;
    }

    // Writes the point as 0x04 || X || Y, each coordinate left-padded with zeros to 32 bytes.
    public static byte[] compressECPublicKey(ECPublicKey publicKey) {

        // toByteArray gives a minimal two's-complement form, which can be shorter than 32 bytes or
        // 33 bytes with a leading sign byte. Prepending 32 zeros and keeping the last 32 bytes
        // always gives exactly 32: a 31-byte X gains one zero, and a 33-byte X loses its leading
        // 0x00.
        byte[] x = Bytes.concat(new byte[EC_COORDINATE_LENGTH], publicKey.getW().getAffineX().toByteArray());
        byte[] y = Bytes.concat(new byte[EC_COORDINATE_LENGTH], publicKey.getW().getAffineY().toByteArray());
        byte[] output = new byte[EC_PUBLIC_KEY_LENGTH];

        // Y fills bytes 33 to 64 and X fills bytes 1 to 32, which leaves byte 0 for the prefix.
        System.arraycopy(y, y.length - EC_COORDINATE_LENGTH, output, output.length - EC_COORDINATE_LENGTH, EC_COORDINATE_LENGTH);

        System.arraycopy(x, x.length - EC_COORDINATE_LENGTH, output, 1, EC_COORDINATE_LENGTH);

        output[0] = EC_PUBLIC_KEY_PREFIX;

        return output;
    }

    public static String getRawId() {
        return rawId;
    }

    /**
     * Any caller can replace the shared value, and the next getRawId action returns it to every
     * requester.
     */
    public static void setRawId(String rawId) {
        MoSecureUtil.rawId = rawId;
    }
}
