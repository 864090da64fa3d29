package com.lanvirio.twofactor.crowd.webauthn.utils;

/**
 * Attestation statement formats; NONE marks a response without an attestation statement.
 */
public enum AttestationStatementEnum {
    FIDOU2F,
    ANDROIDSAFETYNET,
    PACKED,
    NONE // When attestation is none
}
