/*
 * Models WebAuthn client extension outputs, with a parse hook that receives a Gson JsonElement.
 */
package com.lanvirio.twofactor.crowd.webauthn.utils;

import com.google.gson.JsonElement;

public class AuthenticationExtensionsClientOutputs	{
	//  [WebIDL] dictionary AuthenticationExtensionsClientOutputs {};
	public void parseExtensions(JsonElement json){
	}
}
