/*
 * Sends HTTP POSTs with Basic authentication and turns the reply body into text or a
 * fastjson-parsed object. The constructor builds the authorization header once. doPost then builds
 * the URI with the query parameters, attaches that header and a UTF-8 body, and runs the request
 * on the instance's single client. The same client serves every call until close() releases it.
 */
package com.dorridex.common.rest.utils;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * HTTP posts with basic authentication over Apache HttpClient; close() releases the client.
 */
public class RestApacheUtils {
	/**
	 * Built once from user and pass; for example, user "a" and pass "b" give "Basic " plus the
	 * Base64 of "a:b", which is "Basic YTpi".
	 */
	private String authorization;
	/**
	 * Created with the instance and shared by all doPost calls; close() is the only place it is
	 * released.
	 */
	private CloseableHttpClient client = HttpClients.createDefault();

	public RestApacheUtils(String user, String pass) {
		authorization = "Basic " + Base64.getEncoder()
				.encodeToString(String.format("%1$s:%2$s", user, pass).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Posts value with the params as query parameters and answers the reply body, as text for
	 * String or parsed from JSON otherwise. A reply status of 300 or more throws.
	 */
	public <T> T doPost(String remoteURL, Map<String, String> params, String contentType, String value,
			Class<T> classzz) throws Exception {
		URIBuilder uri = new URIBuilder(remoteURL);
		// A null map adds nothing, so remoteURL is used as given; addParameter appends rather than
		// replaces, so any query already in remoteURL is kept.
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				uri.addParameter(param.getKey(), param.getValue());
			}
		}
		HttpPost post = new HttpPost(uri.build());
		post.setHeader(HttpHeaders.AUTHORIZATION, authorization);
		// The charset is always UTF-8 whatever contentType says, so "application/json" is sent as
		// "application/json; charset=UTF-8".
		post.setEntity(new StringEntity(value, ContentType.create(contentType, StandardCharsets.UTF_8)));
		// try-with-resources releases the response even when the status check below throws.
		try (CloseableHttpResponse response = client.execute(post)) {
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			// The body is read first so the error can include it; redirects fail too, so a 302
			// throws with the URL, the status line and the body.
			if (response.getStatusLine().getStatusCode() >= 300) {
				throw new IOException(String.format("%1$s answered %2$s: %3$s", remoteURL, response.getStatusLine(), body));
			}
			return String.class.equals(classzz) ? classzz.cast(body) : JSON.parseObject(body, classzz);
		}
	}

	/**
	 * A failure to close is printed and not rethrown.
	 */
	public void close() {
		try {
			client.close();
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
	}
}
