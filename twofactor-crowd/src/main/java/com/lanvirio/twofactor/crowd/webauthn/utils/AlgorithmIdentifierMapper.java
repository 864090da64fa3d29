/*
 * Declares a public class with no fields or methods.
 */
package com.lanvirio.twofactor.crowd.webauthn.utils;

public class AlgorithmIdentifierMapper {


}
