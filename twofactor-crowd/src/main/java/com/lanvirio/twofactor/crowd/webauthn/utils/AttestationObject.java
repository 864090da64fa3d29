/*
 * Decodes a new credential's CBOR attestation object and keeps only the authenticator data from
 * its "authData" entry. The second constructor wraps authenticator data that arrived on its own,
 * as at a login, so callers read getAuthenticatorData() the same way in both flows.
 */
package com.lanvirio.twofactor.crowd.webauthn.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.dataformat.cbor.databind.CBORMapper;

import java.io.IOException;

/**
 * The CBOR attestation object of a new credential; its authenticator data is kept.
 */
public class AttestationObject {
	/**
	 * Shared with AuthenticatorData, which reads the extension map with this same mapper.
	 */
	static final CBORMapper CBOR = new CBORMapper();

	private AuthenticatorData authenticatorData;

	public AttestationObject(byte[] cbor) throws IOException {
		JsonNode attestation = CBOR.readTree(cbor);
		authenticatorData = new AuthenticatorData(attestation.path("authData").binaryValue());
	}

	/** Holds authenticator data that came without an attestation object, as at a login. */
	public AttestationObject(AuthenticatorData authenticatorData) {
		this.authenticatorData = authenticatorData;
	}

	public AuthenticatorData getAuthenticatorData() {
		return authenticatorData;
	}
}
