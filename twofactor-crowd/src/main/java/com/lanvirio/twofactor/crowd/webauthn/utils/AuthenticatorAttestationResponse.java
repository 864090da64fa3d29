/*
 * Turns the JSON response of a created credential or of a login into decoded client data and an
 * AttestationObject. clientDataJSON is base64url-decoded, kept as raw bytes in the inherited
 * clientDataBytes field, and parsed by Gson into CollectedClientData. The authenticator data then
 * comes either from the attestationObject field or straight from the authenticatorData field,
 * whichever the response carries.
 */
package com.lanvirio.twofactor.crowd.webauthn.utils;

import com.google.common.io.BaseEncoding;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The authenticator's answer to a credential creation or a login: the JSON "response" of the credential, whose
 * clientDataJSON and attestationObject (authenticatorData at a login) are base64url text.
 */
public class AuthenticatorAttestationResponse extends AuthenticatorResponse {
	private AttestationObject attestationObject;

	public AuthenticatorAttestationResponse(JsonElement json) throws IOException {
		JsonObject response = json.getAsJsonObject();
		clientDataBytes = BaseEncoding.base64Url().decode(response.get("clientDataJSON").getAsString());
		clientData = new Gson().fromJson(new String(clientDataBytes, StandardCharsets.UTF_8), CollectedClientData.class);
		// A login (assertion) response has no attestation object; its own authenticator data is kept instead.
		JsonElement attestation = response.get("attestationObject");
		attestationObject = attestation != null ? new AttestationObject(BaseEncoding.base64Url().decode(attestation.getAsString()))
				: new AttestationObject(new AuthenticatorData(BaseEncoding.base64Url().decode(response.get("authenticatorData").getAsString())));
	}

	public AttestationObject getAttestationObject() {
		return attestationObject;
	}
}
