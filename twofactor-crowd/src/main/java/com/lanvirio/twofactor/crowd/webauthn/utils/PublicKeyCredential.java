/*
 * Holds a created credential and serialises all of it with Gson, the nested response included;
 * rawId comes out as a JSON array of numbers, Gson's default for byte arrays.
 */
package com.lanvirio.twofactor.crowd.webauthn.utils;

import com.google.gson.Gson;

/**
 * A credential the browser created: its base64url id, type, raw id and attestation response.
 */
public class PublicKeyCredential {
	private String id;
	private String type;
	private byte[] rawId;
	private AuthenticatorAttestationResponse response;

	public PublicKeyCredential(String id, String type, byte[] rawId, AuthenticatorAttestationResponse response) {
		this.id = id;
		this.type = type;
		this.rawId = rawId;
		this.response = response;
	}

	public String encode() {
		return new Gson().toJson(this);
	}
}
