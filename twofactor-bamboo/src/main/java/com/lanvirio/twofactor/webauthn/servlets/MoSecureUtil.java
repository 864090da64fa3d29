/*
 * Handles WebAuthn helper actions chosen by the "action" request parameter, and treats GET and
 * POST the same way. It builds registration options from a random user id, a relying-party id
 * taken from the application base URL, and a challenge that is also saved in the HTTP session so
 * the next step can verify it. It can also return a raw id held in a static field, and it can
 * switch the logged-in user in or out of the WebAuthn-disabled list. Its remaining actions remove
 * stored credentials for that user, for all 2FA-configured users, or for the users selected in the
 * request. Every change reads a map or list from MoSettings, modifies it and writes the whole
 * thing back. Replies are JSON with status 200, or a 500 error.
 */
package com.lanvirio.twofactor.webauthn.servlets;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.io.BaseEncoding;
import com.google.common.primitives.Bytes;
import com.google.gson.JsonObject;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.webauthn.MoSettings;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * With unrestricted access, the handlers do their own checks. The bulk resets require
 * "User_Management_readwrite" among the caller's accessible pages. The per-user actions only touch
 * the user that MoSettings reports as logged in.
 */
@UnrestrictedAccess
public class MoSecureUtil extends HttpServlet {
    private static Log LOGGER = LogFactory.getLog(MoSecureUtil.class);
    /**
     * One generator is shared by every request to this servlet. It supplies the random user id and
     * the challenge bytes.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * Each coordinate of a P-256 point is 32 bytes. The encoded key is 1 + 32 + 32 = 65 bytes, and
     * the leading byte 4 marks the uncompressed SEC 1 point form, which is 4 followed by X and
     * then Y.
     */
    private static int EC_COORDINATE_LENGTH = 32;
    private static int EC_PUBLIC_KEY_LENGTH = EC_COORDINATE_LENGTH * 2 + 1;
    private static byte EC_PUBLIC_KEY_PREFIX = 4;

    /**
     * This field is static, so one value is shared by all users and all instances. It is written
     * through setRawId and returned by the "getRawId" action.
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
        LOGGER.debug("In MoSecureUtil\t"+ request.getParameter("action"));
        // Switching on a null String throws NullPointerException, so a request without an action
        // fails here. An unknown action is only logged, and no body is written.
        switch (request.getParameter("action")){
            case "cableRegistrationData" :
                cableRegistration(request, response);
                break;
            case "getRawId" :
                sendRawId(request,response);
                break;
            case "EnableWebAuthnForUser" :
                enableWebAuthnForUser(request,response);
                break;
            case "DisableWebAuthnForUser" :
                disableWebAuthnForUser(request,response);
                break;
            case "ResetWebAuthnForUser" :
                resetWebAuthnForUser(request,response);
                break;
            case "ResetWebAuthnForAllUsers" :
                ResetWebAuthnForAllUsers(request,response);
                break;
            case "ResetWebAuthnForSelectedUsers" :
                ResetWebAuthnForSelectedUsers(request,response);
                break;
            case "removeWebAuthnOrHardwareCred" :
                removeWebAuthnOrHardwareCred(request,response);
                break;
            default : LOGGER.debug("Could not found");
                break;
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // POST goes through exactly the same dispatch as GET.
        doGet(request,response);
    }

    /**
     * Deletes the logged-in user's entry from the credential parameter map, which is how the
     * user's registration is reset. The map is saved only when an entry existed and was non-empty.
     * In every other case the caller gets a 500.
     */
    private void resetWebAuthnForUser(HttpServletRequest req, HttpServletResponse resp) {
        try {
            String username = moSettings.getCurrentLoggedInUser();
            LOGGER.debug("Inside the resetWebAuthn For user :- "+username);
            LOGGER.debug("username = "+username);
            if (username != null && !username.isEmpty()) {
                HashMap<String, String> map = moSettings.getCredParamMap();
                // remove returns the value that was stored for the user, not a username. Null or
                // empty means nothing was registered, so the map is not written back.
                String removedUsername = map.remove(username);
                if (removedUsername != null && !removedUsername.isEmpty()) {
                    moSettings.setCredParamMap(map);
                    LOGGER.debug("Reset WebAuthn successful");
                    sendSuccessResponse("true",resp);
                } else {
                    LOGGER.error("Could not reset for user :- "+username);
                    sendErrorResponse(resp);
                }
            } else {
                LOGGER.error("Error occurred in resetting webAuthn for user");
                sendErrorResponse(resp);
            }
        }catch (Exception e){
            LOGGER.error("Error occurred in resetting webAuthn for user");
            sendErrorResponse(resp);
        }
    }

    /**
     * Resets every user in the 2FA-configured list. The map is re-read on each pass and saved
     * after each successful removal, so earlier removals stay saved even if a later user fails.
     * For example, with three users where one has no entry, two are removed and saved, but the
     * reply is 500.
     */
    private void ResetWebAuthnForAllUsers(HttpServletRequest req, HttpServletResponse resp) {
        try{
            LOGGER.debug("Inside the resetWebAuthn for all users :- ");
            if (!pluginHandler.getUserAccessiblePages().contains("User_Management_readwrite")) {
                sendErrorResponse(resp);
                return;
            }
            List<String> configured2FAUsers = settings.getListOf2FAConfiguredUsers();
            LOGGER.debug("configured2FAUsers = "+configured2FAUsers);
            boolean allReset = true;
            for(String username : configured2FAUsers){
                LOGGER.debug("username = "+username);
                if(username != null && !username.isEmpty()){
                    HashMap<String, String> map = moSettings.getCredParamMap();
                    String removedUsername = map.remove(username);
                    if(removedUsername == null || removedUsername.isEmpty()){
                        LOGGER.debug("Could not reset for user :- "+username);
                        allReset = false;
                    }else {
                        moSettings.setCredParamMap(map);
                    }
                }else{
                    allReset = false;
                }
            }
            if (allReset) {
                sendSuccessResponse("true",resp);
            } else {
                sendErrorResponse(resp);
            }
            LOGGER.debug("Reset WebAuthn successful for all users");
        }catch (Exception e){
            LOGGER.error(e);
            sendErrorResponse(resp);
        }
    }

    /**
     * Removes one named credential of the logged-in user. The stored value is a JSON object
     * mapping credential name to raw id. "method" equal to "hardwareToken" (any case) selects the
     * hardware-token map, and any other value selects the WebAuthn map.
     */
    private void removeWebAuthnOrHardwareCred(HttpServletRequest req, HttpServletResponse resp) {
        try {
            String username = moSettings.getCurrentLoggedInUser();
            LOGGER.debug("Inside the removeWebAuthnOrHardwareCred For user :- " + username);
            String method = req.getParameter("method");
            String key = req.getParameter("keyToDelete");
            if (username != null && !username.isEmpty()) {
                HashMap<String, String> userRawId = new HashMap<>();
                if (StringUtils.equalsIgnoreCase(method, "hardwareToken")) {
                    userRawId = moSettings.getUserRawId();
                } else {
                    userRawId = moSettings.getUserRawIdForWebAuthn();
                }
                JSONObject credObj = new JSONObject(userRawId.get(username));
                // This must run before credObj.remove, because the raw id is read from the object.
                // A key that is not present makes getString throw, and the request ends in the
                // error response.
                moSettings.removeUserCred(credObj.getString(key), username);
                credObj.remove(key);
                userRawId.put(username, credObj.toString());
                if (StringUtils.equalsIgnoreCase(method, "hardwareToken")) {
                    moSettings.setUserRawId(userRawId);
                } else {
                    moSettings.setUserRawIdForWebAuthn(userRawId);
                }
                // The reply tells the page whether any credential is left. If two were stored and
                // one is removed, it sends "true". If the last one is removed, it sends "false".
                if (credObj.length() > 0) {
                    sendSuccessResponse("true",resp);
                } else
                    sendSuccessResponse("false",resp);
            } else {
                sendErrorResponse(resp);
            }
        } catch (Exception e) {
            LOGGER.debug("\nError occurred",e);
            sendErrorResponse(resp);
        }
        LOGGER.debug("Reset WebAuthn successful");
    }

    /**
     * Works like the all-users reset, but takes the names from the repeated "selectedUsers"
     * parameter. With no such parameter, getParameterValues gives null, the loop throws, and the
     * catch sends 500.
     */
    private void ResetWebAuthnForSelectedUsers(HttpServletRequest req, HttpServletResponse resp) {
        try{
            LOGGER.debug("Inside the resetWebAuthn for selected users :- ");
            if (!pluginHandler.getUserAccessiblePages().contains("User_Management_readwrite")) {
                sendErrorResponse(resp);
                return;
            }
            String[] selectedUser = req.getParameterValues("selectedUsers");
            boolean allReset = true;
            for(String username : selectedUser){
                LOGGER.debug("username = "+username);
                if(username != null && !username.isEmpty()){
                    HashMap<String, String> map = moSettings.getCredParamMap();
                    String removedUsername = map.remove(username);
                    if(removedUsername == null || removedUsername.isEmpty()){
                        LOGGER.debug("Could not reset for user :- "+ username);
                        allReset = false;
                    }else {
                        moSettings.setCredParamMap(map);
                    }
                }else{
                    allReset = false;
                }
            }
            if (allReset) {
                sendSuccessResponse("true",resp);
            } else {
                sendErrorResponse(resp);
            }
            LOGGER.debug("Reset WebAuthn successful for selected users");
        }catch (Exception e){
            LOGGER.error(e);
            sendErrorResponse(resp);
        }
    }

    /**
     * List.remove deletes only the first occurrence. The disable action adds the user without
     * checking for duplicates, so after two disables one enable still leaves the user in the list.
     */
    private void enableWebAuthnForUser(HttpServletRequest req, HttpServletResponse resp) {
        try{
            LOGGER.debug("Inside the enableWebAuthn For user :- "+moSettings.getCurrentLoggedInUser());
            String username = moSettings.getCurrentLoggedInUser();
            if(username != null && !username.isEmpty()){
                List<String> userList = moSettings.getListOfWebAuthnDisabledUsers();
                userList.remove(username);
                moSettings.setListOfWebAuthnDisabledUsers(userList);
                sendSuccessResponse("true",resp);
            }else{
                sendErrorResponse(resp);
            }
        }catch (Exception e){
            sendErrorResponse(resp);
        }
    }

    private void disableWebAuthnForUser(HttpServletRequest req, HttpServletResponse resp) {
        try{
            String username = moSettings.getCurrentLoggedInUser();
            LOGGER.debug("Inside the disableWebAuthn For user :- "+ username);
            if(username != null && !username.isEmpty()){
                List<String> userList = moSettings.getListOfWebAuthnDisabledUsers();
                userList.add(username);
                moSettings.setListOfWebAuthnDisabledUsers(userList);
                sendSuccessResponse("true", resp);
            }else{
                sendErrorResponse(resp);
            }
        }catch (Exception e){
            sendErrorResponse(resp);
        }
    }

    /**
     * Gson stores a null rawId as a JSON null. Failures write no response.
     */
    private void sendRawId(HttpServletRequest req, HttpServletResponse resp) {
        try{
            JsonObject result = new JsonObject();
            result.addProperty("rawId",getRawId());
            sendSuccessResponse(result.toString(),resp);
        }catch (Exception e){

        }
    }

    /**
     * Builds the options the browser needs to create a credential. They include the user name, a
     * fresh user id, the relying-party id and name, the method being set up, the challenge, and a
     * cableRegistration block carrying a newly generated public key.
     */
    private void cableRegistration(HttpServletRequest req, HttpServletResponse resp) {
        try {
            JSONObject response = new JSONObject();
            String username = moSettings.getCurrentLoggedInUser();
            response.put("userName",username);
            LOGGER.debug("Username when logged in :- "+ username);
            // The user id is 32 random bytes, encoded in standard base64. A new one is made on
            // every call.
            byte[] userIdBytes = new byte[32];
            random.nextBytes(userIdBytes);
            response.put("userId",BaseEncoding.base64().encode(userIdBytes));

            LOGGER.debug("base URL = "+moSettings.getApplicationBaseUrl());
            String rpId = Iterables.get(
                    Splitter.on("//").split(moSettings.getApplicationBaseUrl()),1);


            LOGGER.debug("rpId = "+rpId);
            if(rpId.contains(":")) {
                rpId = Iterables.get(
                        Splitter.on(':').split(rpId), 0);
                LOGGER.debug("effective rpId after removing Port = " + rpId);
            }

            if(rpId.contains("/")) {
                rpId = Iterables.get(
                        Splitter.on('/').split(rpId), 0);
                LOGGER.debug("effective rpId after removing Path = " + rpId);
            }

            // The "name" init parameter of the servlet context becomes rpName. It is sent as an
            // empty string when unset.
            String rpName = this.getServletContext().getInitParameter("name");
            rpName = (rpName == null ? "" : rpName);

            response.put("rpId",rpId);
            response.put("rpName", rpName);

            String methodUnderConsideration = req.getParameter("methodUnderConsideration");
            response.put("methodUnderConsideration",methodUnderConsideration);

            // The challenge of the new credential, kept for MoSaveCredentials to check.
            byte[] challenge = new byte[32];
            random.nextBytes(challenge);
            response.put("challenge", BaseEncoding.base64().encode(challenge));
            // The browser puts the challenge into clientDataJSON as unpadded base64url, so the
            // session keeps that form, which can be compared as a string. Each call overwrites the
            // attribute, so only the latest options can be verified.
            req.getSession().setAttribute("webauthn_challenge", BaseEncoding.base64Url().omitPadding().encode(challenge));

            JSONObject result = new JSONObject();

            // A new P-256 pair is generated on every call. Only its public half is sent, and the
            // private key is not kept.
            KeyPair keyPair = generateKeyPair();

            JSONObject cableRegistration = new JSONObject();
            JSONArray versionArray = new JSONArray();
            versionArray.put(1l);
            cableRegistration.put("versions",versionArray);
            cableRegistration.put("rpPublicKey", BaseEncoding.base64().encode(compressECPublicKey((ECPublicKey) keyPair.getPublic())));
            LOGGER.debug("Cable Registration is :- \t"+ cableRegistration.toString());

            result.put("cableRegistration",cableRegistration);
            response.put("result",result);

            sendSuccessResponse(response.toString(), resp);
        }catch (Exception e){
            // Exceptions are only logged, so the client gets no body.
            LOGGER.debug("Exception occurred in the MoSecureUtils is :- "+e);
        }
    }

    /* For sendSuccessResponse and sendErrorResponse methods this is to ensure content is set to JSON only */
    private void sendSuccessResponse(String result, HttpServletResponse resp) throws IOException {
        resp.setContentType("application/json");
        resp.setStatus(200);
        if (result != null) {
            resp.getOutputStream().write(result.getBytes());
            resp.getOutputStream().close();
        }
    }

    /**
     * Any failure while sending the error is ignored.
     */
    private void sendErrorResponse(HttpServletResponse resp) {
        try {
            resp.setContentType("application/json");
            resp.sendError(500, "Error Occurred please check logs for more information");
        }catch (Exception e){

        }
    }

    private KeyPair generateKeyPair() throws Exception{
        ECGenParameterSpec spec = new ECGenParameterSpec("secp256r1");
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        gen.initialize(spec);
        KeyPair keyPair = gen.generateKeyPair();
        return keyPair;
    }

    /**
     * BigInteger.toByteArray is big-endian two's complement. It can return 33 bytes, with a
     * leading zero sign byte, or fewer than 32. Prepending 32 zero bytes and copying the last 32
     * normalises both cases. For example, a 33-byte X gives a 65-byte array whose last 32 bytes
     * are the coordinate, and a 31-byte X keeps one padding zero in front.
     */
    public static byte[] compressECPublicKey(ECPublicKey publicKey)
    {
        byte[] x = Bytes.concat(new byte[EC_COORDINATE_LENGTH], publicKey.getW().getAffineX().toByteArray());
        byte[] y = Bytes.concat(new byte[EC_COORDINATE_LENGTH], publicKey.getW().getAffineY().toByteArray());
        byte[] output = new byte[EC_PUBLIC_KEY_LENGTH];
        System.arraycopy(y, y.length - EC_COORDINATE_LENGTH, output, output.length - EC_COORDINATE_LENGTH, EC_COORDINATE_LENGTH);
        System.arraycopy(x, x.length - EC_COORDINATE_LENGTH, output, 1, EC_COORDINATE_LENGTH);
        output[0] = EC_PUBLIC_KEY_PREFIX;
        return output;
    }

    public static String getRawId() {
        return rawId;
    }

    public static void setRawId(String rawId) {
        MoSecureUtil.rawId = rawId;
    }
}
