/*
 * Defines an interface whose implementers report their extension type, which has only the CABLE
 * constant.
 */
package com.lanvirio.twofactor.crowd.webauthn.utils;

public interface AttestationExtension	{
    public Type getType();
    public enum Type {CABLE}
}
