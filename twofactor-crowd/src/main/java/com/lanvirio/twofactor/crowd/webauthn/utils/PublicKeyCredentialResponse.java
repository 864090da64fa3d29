/*
 * Serialises the save outcome with Gson as success and message fields; a null message is left out,
 * because Gson skips nulls by default.
 */
package com.lanvirio.twofactor.crowd.webauthn.utils;

import com.google.gson.Gson;

/**
 * The JSON answer to the browser after a credential is saved.
 */
public class PublicKeyCredentialResponse {
	private boolean success;
	private String message;

	public PublicKeyCredentialResponse(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public String toJson() {
		return new Gson().toJson(this);
	}
}
