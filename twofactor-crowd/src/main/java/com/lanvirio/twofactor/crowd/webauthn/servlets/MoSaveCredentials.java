/*
 * Servlet that receives a WebAuthn credential posted by the browser as JSON in the "data"
 * parameter and checks its attestation against the one-time challenge stored in the HTTP session
 * under "webauthn_challenge". When the posted response carries an attestation object, it also
 * stores the credential through the shared MoSettings. The challenge must have been put into the
 * session earlier, for example by MoSecureUtil's cableRegistrationData action in this document.
 * Every attempt that reaches the check removes the challenge, so each challenge serves one
 * verification. After a successful check it posts to the inline registration endpoint, marks the
 * session when origin is "login", and writes a JSON success body; malformed input becomes a
 * ServletException.
 */
package com.lanvirio.twofactor.crowd.webauthn.servlets;

import com.google.common.io.BaseEncoding;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.lanvirio.twofactor.webauthn.MoSettings;
import com.lanvirio.twofactor.crowd.webauthn.dto.Credential;
import com.lanvirio.twofactor.crowd.webauthn.utils.AttestationExtension;
import com.lanvirio.twofactor.crowd.webauthn.utils.AuthenticatorAttestationResponse;
import com.lanvirio.twofactor.crowd.webauthn.utils.CableRegistrationData;
import com.lanvirio.twofactor.crowd.webauthn.utils.MoHttpUtils;
import com.lanvirio.twofactor.crowd.webauthn.utils.PublicKeyCredential;
import com.lanvirio.twofactor.crowd.webauthn.utils.PublicKeyCredentialResponse;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.NameValuePair;

public class MoSaveCredentials extends HttpServlet {

    private static Log LOGGER = LogFactory.getLog(MoSaveCredentials.class);

    /**
     * User-verification-method codes that get a readable label; any other integer code is labeled
     * "Others".
     */
    private static final int FINGERPRINT = 2;
    private static final int SCREEN_LOCK = 134;

    private static final long serialVersionUID = 1L;

    /**
     * Static, so every instance of this servlet uses the MoSettings passed to the most recent
     * constructor call.
     */
    private static MoSettings moSettings;

    public MoSaveCredentials(MoSettings moSettings) {
        MoSaveCredentials.moSettings = moSettings;
    }


    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // GET goes through the same verification and storage path as POST.
        doPost(request, response);

    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {


        /**
         Determine the current user: the current logged-in user when one exists or the "username" request
         parameter is empty, otherwise the "username" request parameter.
         */
        String currentUser = "";
        String loggedInUser = moSettings.getCurrentLoggedInUser();
        // A logged-in user always wins over the parameter: with logged-in user "u1" and username
        // "u2" the result is "u1". The parameter is used only when nobody is logged in and it is
        // non-empty; with neither present, currentUser is whatever getCurrentLoggedInUser
        // returned.
        if (StringUtils.isEmpty(request.getParameter("username")) || StringUtils.isNotEmpty(loggedInUser)){

            LOGGER.debug("IN if conditioon in mosaveCredential");
            currentUser = loggedInUser;
        }else{
            LOGGER.debug("IN else conditioon in mosaveCredential");
            currentUser =  request.getParameter("username");
        }
        LOGGER.debug("CUrrentUserr in mOsaveCredential" + currentUser);



        /**
         * Retrieve the data and session parameters from the HttpServletRequest object.
         * If either of the parameters is null, it means they are not present in the request, so assign an empty string ("") to the respective variable
         */
        String data = request.getParameter("data");

        LOGGER.debug("Data received is :- \t"+data);
        // An absent data parameter becomes an empty string, which cannot yield a JSON object, so
        // the parse step below ends in a ServletException.
        if (data == null) {
            data = "";
        }
        String session = request.getParameter("session");
        if (session == null) {
            session = "";
        }

        /**
         * Values extracted from the posted credential.
         */
        String credentialId = null;
        String type = null;
        String uvm = null;
        JsonElement makeCredentialResponse = null;

        try {

            // Parse and shape problems surface as one of the three exceptions caught at the end of
            // this try, each rethrown as a ServletException.
            JsonObject json = new JsonParser().parse(data).getAsJsonObject();
            LOGGER.debug("json object passed is :- "+json);

            JsonElement idJson = json.get("id");
            if (idJson != null) {
                credentialId = idJson.getAsString();
            }

            JsonElement typeJson = json.get("type");
            if (typeJson != null) {
                type = typeJson.getAsString();
            }

            // Unlike id and type, rawId is read without a null check, so a body without rawId
            // throws a NullPointerException that none of the catch clauses below convert.
            String rawId = json.get("rawId").getAsString();


            /*In case of Screen Lock + Fingerprint/Face Unlock */
            JsonElement uvmJson = json.get("uvm");
            // Only the first uvm entry is read. For example, [{"userVerificationMethod":2}] gives
            // "Fingerprint", 134 gives "Screen Lock", and 5 gives "Others". uvm stays null when
            // the field is absent or not an array.
            if (uvmJson != null && uvmJson.isJsonArray()) {
                JsonArray uvmArray = uvmJson.getAsJsonArray();
                if (uvmJson.isJsonArray()) {
                    JsonElement uvmElement = uvmArray.get(0);
                    if (uvmElement != null) {
                        int result = uvmElement.getAsJsonObject().get("userVerificationMethod").getAsInt();
                        switch (result) {
                            case FINGERPRINT:
                                uvm = "Fingerprint";
                                break;
                            case SCREEN_LOCK:
                                uvm = "Screen Lock";
                                break;
                            default:
                                uvm = "Others";
                        }
                    }
                }
            }

            // A failure to build the attestation from the "response" member is only logged, which
            // leaves attestation null.
            makeCredentialResponse = json.get("response");
            AuthenticatorAttestationResponse attestation = null;
            try {

                attestation = new AuthenticatorAttestationResponse(makeCredentialResponse);
            } catch (Exception e) {
                LOGGER.debug("Error OCcurred :- " + e);
            }


            // A cableRegistration extension entry is cast to CableRegistrationData, so an entry of
            // another type throws ClassCastException and is reported as "Invalid input".
            if (attestation.getAttestationObject().getAuthenticatorData().hasExtensionData()) {
                Map<String, AttestationExtension> extensionMap = attestation.getAttestationObject()
                        .getAuthenticatorData().getExtensionData();
                if (extensionMap.containsKey("cableRegistration")) {
                    CableRegistrationData data1 = (CableRegistrationData) extensionMap.get("cableRegistration");
                }
            }


            // Decoding and re-encoding puts the id into the encoder's own base64url form, and
            // PublicKeyCredential stores that alongside the decoded raw bytes.
            String credentialIdRecoded = BaseEncoding.base64Url().encode(BaseEncoding.base64Url().decode(credentialId));
            PublicKeyCredential cred = new PublicKeyCredential(credentialIdRecoded, type,
                    BaseEncoding.base64Url().decode(credentialId), attestation);

            Credential credential = new Credential(cred);
            // The challenge that DataStore (login) or MoSecureUtil (registration) gave out to this session, good once.
            String challenge = (String) request.getSession().getAttribute("webauthn_challenge");
            // The challenge is removed before the check, so a failed verification still consumes
            // it and a retry needs a fresh challenge from the options step.
            request.getSession().removeAttribute("webauthn_challenge");
            // isValid receives the session challenge (null if none was issued), the application
            // base URL, and the registration stored for this credential id and user.
            if (!attestation.isValid(challenge, moSettings.getApplicationBaseUrl(), moSettings.getRegistrationResponse(credentialId, currentUser))) {
                throw new ServletException("Credential not verified");
            }
            // A login keeps the registration, whose public key checks the next login.
            if (makeCredentialResponse.getAsJsonObject().has("attestationObject")) {
                // Stores the whole response element together with credential id, type, user and
                // rawId.
                moSettings.setCredParam(makeCredentialResponse, credentialId, type, currentUser,rawId);
            }


        } catch (IllegalStateException e) {
            LOGGER.debug("Passed data not a json object");
            throw new ServletException("Passed data not a json object");
        } catch (ClassCastException e) {
            LOGGER.debug("Invalid input");
            throw new ServletException("Invalid input");
        } catch (JsonParseException e) {
            LOGGER.debug("Input not valid json");
            throw new ServletException("Input not valid json");
        }


        // The post carries an empty parameter list, and any failure is only logged, so it never
        // prevents the success reply below.
        ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        try {
            /**
             * Post to the inline registration U2F hardware token endpoint.
             */
            MoHttpUtils.sendPostRequest(
                    "/twofactor/inlineregistration_u2fhardwaretoken",
                    postParameters,
                    "application/x-www-form-urlencoded",
                    null
            );
        } catch (Exception e) {
            LOGGER.error("Error occurred while sending post request");

        }

        // Only a request whose origin is "login", in any letter case, marks the session as
        // WebAuthn-validated.
        if (StringUtils.equalsIgnoreCase(request.getParameter("origin"), "login")) {
            HttpSession httpSession = request.getSession();
            httpSession.setAttribute("validate_WebAuthn_successfully", "TRUE");

        }

        // This body is written whenever no exception escaped above, whatever the outcome of the
        // post.
        PublicKeyCredentialResponse rsp = new PublicKeyCredentialResponse(true, "Successfully created credential lets see if it changes");

        response.setContentType("application/json");
        response.getWriter().println(rsp.toJson());
    }

    /**
     * Writes the string as the body with status 200 using the platform default charset, then
     * closes the stream; a null result sends only status and content type.
     */
    private void sendSuccessResponse(String result, HttpServletResponse resp) throws IOException {

        resp.setContentType("application/json");
        resp.setStatus(HttpServletResponse.SC_OK);
        if (result != null) {
            resp.getOutputStream().write(result.getBytes());
            resp.getOutputStream().close();
        }
    }

}
