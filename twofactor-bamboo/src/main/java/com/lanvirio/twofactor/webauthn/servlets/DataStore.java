/*
 * Answers the WebAuthn page's AJAX calls, picking a handler by the "action" parameter; GET and
 * POST are handled alike. getRawId builds the options for a login: the rpId taken from the base
 * URL, a fresh 32-byte challenge that is also kept in the HTTP session for MoSaveCredentials to
 * check, and the user's stored raw ids as allowed credentials. setRawId adds a named raw id to the
 * user's JSON entry in one of two MoSettings maps. The other actions report the WebAuthn switches,
 * the license state and the user's registration, return the login template, or let an admin reset
 * the stored data, most of them replying through sendSuccessResponse.
 */
package com.lanvirio.twofactor.webauthn.servlets;

import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.io.BaseEncoding;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvirio.twofactor.crowd.webauthn.MoPluginManager;
import com.lanvirio.twofactor.webauthn.MoSettings;
import com.lanvirio.twofactor.crowd.webauthn.utils.MoHttpUtils;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.springframework.beans.factory.annotation.Autowired;

public class DataStore extends HttpServlet {

    private static Log LOGGER = LogFactory.getLog(DataStore.class);
    private MoSettings moSettings;
    /**
     * One generator serves every request to this servlet instance; SecureRandom may be used from
     * several threads at once.
     */
    private final SecureRandom random = new SecureRandom();
    private I18nResolver i18nResolver;
    private String platform;

    private MoPluginManager moPluginManager;


    @Autowired
    public DataStore(I18nResolver i18nResolver, MoSettings moSettings, MoPluginManager moPluginManager) {
        this.moSettings = moSettings;
        this.i18nResolver = i18nResolver;
        this.moPluginManager = moPluginManager;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPost(request, response);

    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        platform = i18nResolver.getText("my.plugin.platform");
        LOGGER.debug("In MoSecureUtil" + request.getParameter("action"));
        // A request without an action parameter makes this switch on a null string throw
        // NullPointerException; an unknown action is only logged and no body is written.
        switch (request.getParameter("action")){
            case "setRawId":
                setRawId(request, response);
                break;

            case "getRawId":
                getRawId(request, response);
                break;

            case "CheckUserIsRegistered":
                CheckUserIsRegistered(request.getParameter("username"), response);
                break;

            case "clearPlugin":
                clearPlugin(request,response);

            case "printMap":
                printMap(request,response);
                break;

            case "getUserConfigTemplate":
                getUserConfigTemplate(request,response);
                break;

            case "getWebAuthnConfiguration":
                getWebAuthnConfiguration(request,response);
                break;

            default:
                LOGGER.debug("Could not found");
                break;
        }




    }

    private void getWebAuthnConfiguration(HttpServletRequest request, HttpServletResponse response){
        try {

            JsonObject result = new JsonObject();
            result.addProperty("enableWebAuthn",moSettings.getEnableWebAuthn());
            result.addProperty("forceWebAuthn",moSettings.getForceWebAuthn());

            // True only when isLicenseDefined is true and either isLicenseValid is true or
            // isEvaluationOrSubscriptionLicense is false.
            Boolean isLicenseValid =( moPluginManager.isLicenseValid() || (!moPluginManager.isEvaluationOrSubscriptionLicense())) && moPluginManager.isLicenseDefined();
            result.addProperty("isLicenseValid",isLicenseValid );

            sendSuccessResponse(result.toString(),response);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void getRawId(HttpServletRequest req, HttpServletResponse resp) {

        try {
            JsonObject result = new JsonObject();
            JsonArray resArray = new JsonArray();

            String user = moSettings.getCurrentLoggedInUser();
            LOGGER.debug(" User is :- " + user);
            if (user.equals("test")) {
                    user = moSettings.getCurrentLoggedInUser();
            }
            LOGGER.debug("User is :- " + user);
            HashMap<String, String> userRawId = new HashMap<>();

            // Only the value "webAuthentication", in any case, reads the WebAuthn credential map;
            // any other or missing authMethod reads the hardware-token map.
            if (StringUtils.equalsIgnoreCase(req.getParameter("authMethod"), "webAuthentication")) {
                userRawId = moSettings.getUserRawIdForWebAuthn();
            } else {
                userRawId = moSettings.getUserRawId();
            }

            if (userRawId.containsKey(user)) {
                LOGGER.debug("THe user is present in the RawId");
            } else {
                LOGGER.debug("The user does not presenti n the rawID");
            }
            // Each map value holds one user's credentials as a JSON object of credential name to
            // raw id.
            String RawId = userRawId.get(user);

            // A value stored as a bare raw id rather than a JSON object is read as one credential
            // named "Previous Credential", so abc123 becomes {"Previous Credential":"abc123"}.
            if(!isValidJson(RawId)){

                JSONObject jsonObject = new JSONObject();

                jsonObject.put("Previous Credential",RawId);
                RawId = jsonObject.toString();


            }
            JSONObject credObject = new JSONObject(RawId);
            Iterator<String> keys = credObject.keys();

            while(keys.hasNext()){

                String key = keys.next();

                // Only string values become allowed credentials; a value of any other JSON type
                // under a name is skipped.
                if(credObject.get(key) instanceof String){
                    JsonObject allowCredential = new JsonObject();
                    String rId = credObject.getString(key);
                    allowCredential.addProperty("type","public-key");
                    allowCredential.addProperty("id",rId);
                    resArray.add(allowCredential);

                }

            }




            LOGGER.debug("base URL = " + moSettings.getApplicationBaseUrl());
            String rpId = Iterables.get(Splitter.on("//").split(moSettings.getApplicationBaseUrl()), 1);
            LOGGER.debug("rpId = " + rpId);
            if (rpId.contains(":")) {
                rpId = Iterables.get(Splitter.on(':').split(rpId), 0);
                LOGGER.debug("effective rpId after removing Port = " + rpId);
            }
            if (rpId.contains("/")) {
                rpId = Iterables.get(Splitter.on('/').split(rpId), 0);
                LOGGER.debug("effective rpId after removing Path = " + rpId);
            }


            result.addProperty("rpId", rpId);

            // The page gets the 32 bytes as padded standard base64 (44 characters), while the
            // session keeps them as unpadded base64url (43 characters), the form in which
            // clientDataJSON carries the challenge back.
            byte[] challenge = new byte[32];
            random.nextBytes(challenge);
            result.addProperty("challenge", BaseEncoding.base64().encode(challenge));
            // MoSaveCredentials reads and removes this attribute, so each call here replaces any
            // challenge not yet answered in the session.
            req.getSession().setAttribute("webauthn_challenge", BaseEncoding.base64Url().omitPadding().encode(challenge));

            result.add("allowCredential", resArray);

            ArrayList<String> testing = new ArrayList<>();
            JsonObject extentions = new JsonObject();
            extentions.addProperty("appId","");
            result.add("extentions",extentions);
            sendSuccessResponse(result.toString(), resp);

        } catch (Exception e) {
        }
    }

    /**
     * Adds the posted raw id under the posted credential name to the user's entry and answers with
     * a small JSON acknowledgement.
     */
    private void setRawId(HttpServletRequest req, HttpServletResponse resp) {
        try {
            String rawId = req.getParameter("rawId");
            String credName = req.getParameter("credName");

            LOGGER.debug("Username is in setRawId:- "+req.getParameter("username"));
            String user;

            // An empty username means the logged-in user, and a username equal to the logged-in
            // user is kept; anything else is refused with 403. Because getCurrentLoggedInUser
            // returns "" and never null, a missing username parameter also ends in 403.
            if ("".equals(req.getParameter("username"))){
                user = moSettings.getCurrentLoggedInUser();
            }else if (StringUtils.equals(req.getParameter("username"), moSettings.getCurrentLoggedInUser())) {
                user = req.getParameter("username");
            }else {
                resp.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            HashMap<String, String> userRawId = new HashMap<>();

            // Here only "WebAuthn", in any case, picks the WebAuthn map, while getRawId looks for
            // "webAuthentication"; the same test below writes the map back to the store it was
            // read from.
            if (StringUtils.equalsIgnoreCase(req.getParameter("authMethod"), "WebAuthn")) {
                userRawId = moSettings.getUserRawIdForWebAuthn();
            } else {
                userRawId = moSettings.getUserRawId();
            }
            // A user without an entry starts from an empty JSON object.
            String rId = "{}";

            if (userRawId.containsKey(user)) {
                rId = userRawId.get(user);
                if(!isValidJson(rId)){

                    JSONObject jsonObject = new JSONObject();

                    jsonObject.put("Previous Credential",rId);
                    rId = jsonObject.toString();
                }
            }

            JSONObject credObject = new JSONObject(rId);
            String baseName = credName;
            // Names are made unique by suffix: when "Key" and "Key(1)" are taken, the new raw id
            // is stored as "Key(2)". The same raw id under another name is not checked.
            for(int i = 1; credObject.has(credName); i++){
                credName = baseName+"("+i+")";
            }

            // The whole map is read, changed and written back, so each call stores every user's
            // entries again.
            credObject.put(credName,rawId);
            userRawId.put(user,credObject.toString());

            if (StringUtils.equalsIgnoreCase(req.getParameter("authMethod"), "WebAuthn")) {
                moSettings.setUserRawIdForWebAuthn(userRawId);
            } else {
                moSettings.setUserRawId(userRawId);
            }


            JsonObject result = new JsonObject();
            result.addProperty("sendSuccessful", "true");
            result.addProperty("rawId", rawId + "helloLEtsSeeIfItChanges");
            sendSuccessResponse(result.toString(), resp);

        } catch (Exception e) {
        }

    }

    /**
     * Reports, for the logged-in user, whether they have stored credential parameters, whether
     * they turned WebAuthn off, the license state, and from the MoUtils servlet whether the
     * account exists and is active.
     */
    private void CheckUserIsRegistered(String username, HttpServletResponse resp) {
        try {

            // The username argument is replaced by the current user, so the posted username does
            // not change the result.
            username = moSettings.getCurrentLoggedInUser();
            HashMap<String, String> map = moSettings.getCredParamMap();
            List<String> webauthnDisabledUsers = moSettings.getListOfWebAuthnDisabledUsers();
            LOGGER.debug("Printing map :- " + map);
            boolean isUserRegistered = map.containsKey(username);
            boolean isWebauthnDisabled = webauthnDisabledUsers.contains(username);
            boolean isUserActive = false;
            String doesUserExist = null;
            try {
                ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
                postParameters.add(new BasicNameValuePair("action", "userActiveAndExist"));
                postParameters.add(new BasicNameValuePair("username", username));

                // MoUtils is called over HTTP at this instance's own base URL; if the call or the
                // parsing fails before the values are read, isUserActive stays false and
                // doesUserExist stays null.
                String url =  moSettings.getApplicationBaseUrl() + "/plugins/servlet/webAuthn/MoUtils";

                LOGGER.debug("URL is :- "+url);

                String response = MoHttpUtils.sendPostRequest(url, postParameters, "application/x-www-form-urlencoded", null);

                LOGGER.debug("Response is ;- "+response);

                JsonObject jsonObject = new JsonParser().parse(response).getAsJsonObject();
                LOGGER.debug("The value int it is  :- "+jsonObject.get("isUserActive").getAsBoolean());
                isUserActive = jsonObject.get("isUserActive").getAsBoolean();
                doesUserExist = jsonObject.get("doesUserExist").getAsString();

            }catch (Exception e){
                LOGGER.debug("Exception occurred :- "+e);

            }


            JsonObject result = new JsonObject();
            result.addProperty("checkUserIsRegistered",isUserRegistered);
            result.addProperty("doesUserExist",doesUserExist);
            result.addProperty("isUserActive",isUserActive);
            result.addProperty("isWebauthnDisabled",isWebauthnDisabled);

            Boolean isLicenseValid =( moPluginManager.isLicenseValid() || (!moPluginManager.isEvaluationOrSubscriptionLicense())) && moPluginManager.isLicenseDefined();
            result.addProperty("isLicenseValid",isLicenseValid );

            sendSuccessResponse(result.toString(),resp);

        }catch (Exception e){

        }

    }

    /**
     * Writes the text in the platform's default charset and closes the stream, so nothing can
     * follow it; a null result still sets status 200 and the JSON content type but sends no body.
     */
    private void sendSuccessResponse(String result,HttpServletResponse resp) throws IOException {

        resp.setContentType("application/json");
        resp.setStatus(HttpServletResponse.SC_OK);
        if (result != null) {
            resp.getOutputStream().write(result.getBytes());
            resp.getOutputStream().close();
        }
    }

    private void clearPlugin(HttpServletRequest request, HttpServletResponse response){
        LOGGER.debug("Clearing plugin settings");
        // Only an administrator clears the data; for anyone else nothing is removed and no error
        // is sent.
        if (moSettings.isCurrentUserAdmin()) {
            moSettings.clearPluginSetting();
        }
    }

    /**
     * Logs three of the stored maps at debug level and always answers checkUserIsRegistered
     * "false", whatever they hold.
     */
    private void printMap(HttpServletRequest request, HttpServletResponse response){
        try {

            HashMap<String, String> CredParamMap = moSettings.getCredParamMap();
            LOGGER.debug(" Printing CredParamMap :- "+CredParamMap);

            HashMap<String, String> UserParamMap = moSettings.getUserCredMap();
            LOGGER.debug(" Printing UserParamMap :- "+UserParamMap);
            HashMap<String, String> userRawId = moSettings.getUserRawId();
            LOGGER.debug(" Printing userRawId :- "+userRawId);


            JsonObject result = new JsonObject();
            result.addProperty("checkUserIsRegistered","false");
            sendSuccessResponse(result.toString(),response);


        }catch (Exception e){

        }

    }

    /**
     * True only when the text parses as a JSON object, so a JSON array or a bare raw id gives
     * false.
     */
    private boolean isValidJson(String jsonString) {
        try {
            new JSONObject(jsonString);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void getUserConfigTemplate(HttpServletRequest req, HttpServletResponse resp){
        try{
            LOGGER.debug("Inside the getUserConfigTemplate");
            // The template is read from the root of the add-on's classpath and returned whole as
            // the "temp" property.
            String loginTemplate =  IOUtils.toString(DataStore.class.getResourceAsStream("/templates/defaultLoginTemplateBamboo.ftl"), "UTF-8");
            LOGGER.debug("Login TEmplate is :- "+loginTemplate);

            JsonObject result = new JsonObject();
            result.addProperty("temp",loginTemplate);
            sendSuccessResponse(result.toString(),resp);



        }catch (Exception e){

        }
    }
}
