package com.lanvirio.twofactor.crowd.webauthn.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MappingIterator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The authenticator data: rpIdHash (32 bytes), flags (1), signCount (4), then the attested
 * credential data when flag AT is set (aaguid 16, id length 2, id, CBOR public key) and the CBOR
 * extension map when flag ED is set.
 */
public class AuthenticatorData {
	private static final int FLAG_AT = 0x40;
	private static final int FLAG_ED = 0x80;

	private byte flags;
	private JsonNode credentialPublicKey;
	private Map<String, AttestationExtension> extensionData = new HashMap<>();

	public AuthenticatorData(byte[] authData) throws IOException {
		flags = authData[32];
		int offset = 37;
		if ((flags & FLAG_AT) != 0) {
			offset = 55 + (((authData[53] & 0xff) << 8) | (authData[54] & 0xff));
			credentialPublicKey = AttestationObject.CBOR.readTree(new ByteArrayInputStream(authData, offset, authData.length - offset));
		}
		if (hasExtensionData()) {
			MappingIterator<JsonNode> items = AttestationObject.CBOR.readerFor(JsonNode.class)
					.readValues(authData, offset, authData.length - offset);
			if ((flags & FLAG_AT) != 0) {
				items.next();
			}
			Iterator<String> names = items.next().fieldNames();
			while (names.hasNext()) {
				if ("cableRegistration".equals(names.next())) {
					extensionData.put("cableRegistration", new CableRegistrationData());
				}
			}
		}
	}

	public boolean hasExtensionData() {
		return (flags & FLAG_ED) != 0;
	}

	public Map<String, AttestationExtension> getExtensionData() {
		return extensionData;
	}

	/** The COSE public key of a new credential (flag AT), null otherwise. */
	public JsonNode getCredentialPublicKey() {
		return credentialPublicKey;
	}
}
