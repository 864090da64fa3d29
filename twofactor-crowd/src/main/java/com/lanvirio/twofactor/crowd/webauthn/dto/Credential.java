/*
 * Holds one PublicKeyCredential, which is parsed from JSON with Gson, passed in directly or set
 * later, and turns it back into a JSON string through the credential's own encode method.
 */
package com.lanvirio.twofactor.crowd.webauthn.dto;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lanvirio.twofactor.webauthn.MoSettings;
import com.lanvirio.twofactor.crowd.webauthn.utils.PublicKeyCredential;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Credential {

    private static Log LOGGER = LogFactory.getLog(MoSettings.class);

    private PublicKeyCredential credential;

    public Credential() {}


    /**
     * The credential must be set first: after the no-argument constructor without setCredential,
     * the encode call throws NullPointerException.
     */
    public String toJson() {
        JsonObject json = new JsonObject();
        JsonObject response = new JsonObject();
        String jsonCredential = credential.encode();

        return jsonCredential;
    }


    /**
     * Gson fills the PublicKeyCredential's fields from the JSON object's members by matching
     * names.
     */
    public Credential(String json) {
        Gson gson = new Gson();
        credential = gson.fromJson(json, PublicKeyCredential.class);
    }

    public Credential(PublicKeyCredential cred) {
        this.credential = cred;
    }

    public PublicKeyCredential getCredential() {
        return credential;
    }

    public void setCredential(PublicKeyCredential credential) {
        this.credential = credential;
    }

}
