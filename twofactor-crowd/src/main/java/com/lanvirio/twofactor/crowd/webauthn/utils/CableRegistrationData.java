/*
 * Marks that the authenticator data carried a cableRegistration extension; it holds no values.
 */
package com.lanvirio.twofactor.crowd.webauthn.utils;

/**
 * The caBLE registration extension of an authenticator's data.
 */
public class CableRegistrationData implements AttestationExtension {
	@Override
	public Type getType() {
		return Type.CABLE;
	}
}
