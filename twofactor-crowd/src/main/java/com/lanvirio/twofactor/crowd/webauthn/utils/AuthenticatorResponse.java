/*
 * Holds client data both as a parsed object and as raw bytes; only subclasses or same-package code
 * can set the protected fields.
 */
package com.lanvirio.twofactor.crowd.webauthn.utils;

public class AuthenticatorResponse {
	protected CollectedClientData clientData;
	protected byte[] clientDataBytes;

	public CollectedClientData getClientData() {
		return clientData;
	}
	public byte[] getClientDataBytes() {
		return clientDataBytes;
	}

}
