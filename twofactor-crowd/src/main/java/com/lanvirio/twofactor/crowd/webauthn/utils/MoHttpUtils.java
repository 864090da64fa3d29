/*
 * Sends a URL-encoded form POST and returns the response body as text, opening and closing a fresh
 * HTTP client for each call.
 */
package com.lanvirio.twofactor.crowd.webauthn.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * HTTP calls of the WebAuthn servlets.
 */
public class MoHttpUtils {

	/**
	 * Posts the parameters as a form to the URL and returns the response body.
	 *
	 * @param headers extra request headers, or null
	 */
	public static String sendPostRequest(String url, List<NameValuePair> parameters, String contentType,
			Map<String, String> headers) throws IOException {
		HttpPost post = new HttpPost(url);
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(parameters, StandardCharsets.UTF_8);
		// Overrides the form entity's own content type with the caller's value.
		entity.setContentType(contentType);
		post.setEntity(entity);
		if (headers != null) {
			// setHeader replaces any earlier header of the same name.
			headers.forEach(post::setHeader);
		}
		// Both the client and the response are closed on return or on failure; the body is
		// returned whatever the status code.
		try (CloseableHttpClient client = HttpClients.createDefault();
				CloseableHttpResponse response = client.execute(post)) {
			return EntityUtils.toString(response.getEntity());
		}
	}
}
