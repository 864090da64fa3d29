package com.lanvirio.twofactor.crowd.webauthn.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.io.BaseEncoding;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanvirio.twofactor.common.utility.MoTwoFactorUtility;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;

/**
 * The authenticator's answer to a credential creation or a login: the JSON "response" of the credential, whose
 * clientDataJSON and attestationObject (authenticatorData and signature at a login) are base64url text.
 */
public class AuthenticatorAttestationResponse extends AuthenticatorResponse {
	private AttestationObject attestationObject;
	private byte[] authenticatorDataBytes;
	private byte[] signature;

	public AuthenticatorAttestationResponse(JsonElement json) throws IOException {
		JsonObject response = json.getAsJsonObject();
		clientDataBytes = BaseEncoding.base64Url().decode(response.get("clientDataJSON").getAsString());
		clientData = new Gson().fromJson(new String(clientDataBytes, StandardCharsets.UTF_8), CollectedClientData.class);
		// A login (assertion) response has no attestation object; its own authenticator data and signature are kept instead.
		JsonElement attestation = response.get("attestationObject");
		if (attestation == null) {
			authenticatorDataBytes = BaseEncoding.base64Url().decode(response.get("authenticatorData").getAsString());
			signature = BaseEncoding.base64Url().decode(response.get("signature").getAsString());
		}
		attestationObject = attestation != null ? new AttestationObject(BaseEncoding.base64Url().decode(attestation.getAsString()))
				: new AttestationObject(new AuthenticatorData(authenticatorDataBytes));
	}

	public AttestationObject getAttestationObject() {
		return attestationObject;
	}

	/**
	 * True when the client data answers the challenge the server gave out, from a page of the base URL, and a login's
	 * signature checks with the public key of the registration response (a new credential needs no registration).
	 */
	public boolean isValid(String challenge, String baseUrl, JsonElement registration) throws IOException {
		if (challenge == null || !challenge.equals(clientData.getChallenge())
				|| !MoTwoFactorUtility.startsWithBaseUrl(baseUrl, clientData.getOrigin())) {
			return false;
		}
		if (signature == null) {
			return "webauthn.create".equals(clientData.getType());
		}
		if (registration == null || !"webauthn.get".equals(clientData.getType())) {
			return false;
		}
		JsonNode key = new AuthenticatorAttestationResponse(registration).getAttestationObject().getAuthenticatorData().getCredentialPublicKey();
		try {
			// COSE key type 3 is RSA (RS256), else EC2 on P-256 (ES256).
			boolean rsa = key.path("1").asInt() == 3;
			Signature verifier = Signature.getInstance(rsa ? "SHA256withRSA" : "SHA256withECDSA");
			verifier.initVerify(rsa ? KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(number(key, "-1"), number(key, "-2")))
					: ecPublicKey(number(key, "-2"), number(key, "-3")));
			verifier.update(authenticatorDataBytes);
			verifier.update(MessageDigest.getInstance("SHA-256").digest(clientDataBytes));
			return verifier.verify(signature);
		} catch (GeneralSecurityException e) {
			return false;
		}
	}

	private static BigInteger number(JsonNode key, String label) throws IOException {
		return new BigInteger(1, key.path(label).binaryValue());
	}

	private static PublicKey ecPublicKey(BigInteger x, BigInteger y) throws GeneralSecurityException {
		AlgorithmParameters curve = AlgorithmParameters.getInstance("EC");
		curve.init(new ECGenParameterSpec("secp256r1"));
		return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(x, y), curve.getParameterSpec(ECParameterSpec.class)));
	}
}
