package com.lanvirio.twofactor.crowd.webauthn.utils;

import com.google.common.io.BaseEncoding;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The authenticator's answer to a credential creation: the JSON "response" of the credential, whose
 * clientDataJSON and attestationObject are base64url text.
 */
public class AuthenticatorAttestationResponse extends AuthenticatorResponse {
	private AttestationObject attestationObject;

	public AuthenticatorAttestationResponse(JsonElement json) throws IOException {
		JsonObject response = json.getAsJsonObject();
		clientDataBytes = BaseEncoding.base64Url().decode(response.get("clientDataJSON").getAsString());
		clientData = new Gson().fromJson(new String(clientDataBytes, StandardCharsets.UTF_8), CollectedClientData.class);
		attestationObject = new AttestationObject(BaseEncoding.base64Url().decode(response.get("attestationObject").getAsString()));
	}

	public AttestationObject getAttestationObject() {
		return attestationObject;
	}
}
