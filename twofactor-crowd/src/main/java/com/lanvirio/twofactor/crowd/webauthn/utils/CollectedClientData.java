package com.lanvirio.twofactor.crowd.webauthn.utils;

/**
 * The client data that the browser signs with a WebAuthn response (its clientDataJSON).
 */
public class CollectedClientData {
	private String type;
	private String challenge;
	private String origin;

	public String getType() {
		return type;
	}

	public String getChallenge() {
		return challenge;
	}

	public String getOrigin() {
		return origin;
	}
}
