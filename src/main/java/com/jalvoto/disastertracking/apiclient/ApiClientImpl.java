/*
 * Calls the tracking web service over HTTP. getLogin POSTs a url-encoded form, while syncLocation
 * puts all its values in the query string of a GET, and both pass the raw body to a response
 * class. getContent does the transfer and logs the request, the status and the body. It swallows
 * network errors, so the response classes receive a null string instead of an exception.
 */
package com.jalvoto.disastertracking.apiclient;

import android.util.Log;

import com.jalvoto.disastertracking.form.LoginForm;
import com.jalvoto.disastertracking.form.SyncForm;
import com.jalvoto.disastertracking.response.LoginResponse;
import com.jalvoto.disastertracking.response.SyncResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ApiClientImpl implements ApiClient {

	private String LoggerTag = "_debug";

	/**
	 * Actually does connect web service<br>
	 * 
	 * @param query
	 * @param form a url-encoded form to POST, which keeps the credentials out of the URL, or null to GET
	 * @return the result from server
	 */
	private String getContent(String query, String form) {
		// the password hash is masked in the log
		Log.d(LoggerTag, "Request :" + query.replaceAll("password=[^&]*", "password=***"));
		String result = null;
		// A GET is the default; it is replaced by a POST only when a form body is given.
		HttpRequestBase http = new HttpGet(query);
		try {
			if (form != null) {
				// Callers have already url-encoded the form, so it is sent as is with the form
				// content type.
				StringEntity entity = new StringEntity(form, "UTF-8");
				entity.setContentType("application/x-www-form-urlencoded");
				http = new HttpPost(query);
				((HttpPost) http).setEntity(entity);
			}
			// A new client is created for each request.
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(http);
			// The body is read whatever the status code; the code is only logged.
			result = EntityUtils.toString(response.getEntity());
			Log.d(LoggerTag, "StatusCode: "
					+ response.getStatusLine().getStatusCode());
			Log.d(LoggerTag, "Response: " + result);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Null when the request failed with a protocol or I/O error.
		return result;
	}

	/**
	 * URL-encodes a query parameter value
	 */
	private static String encode(Object value) throws UnsupportedEncodingException {
		// String.valueOf turns a null into the text "null", and spaces become '+', so "a b" is
		// sent as "a+b".
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}

	@Override
	public LoginResponse getLogin(LoginForm loginForm) throws Exception {
		String query = "http://tracking.example/api/api.php";
		String form = "method=login"
				+ "&username=" + encode(loginForm.getUsername()) + "&password="
				+ encode(loginForm.getPassword()) + "&tokenid="
				+ encode(loginForm.getTokenId()) + "&src=android";
		return new LoginResponse(getContent(query, form));
	}

	@Override
	public SyncResponse syncLocation(SyncForm syncForm) throws Exception {
		String query = "http://tracking.example/api/api.php?method=updatelocation"
				+ "&username="
				+ encode(syncForm.getUsername())
				+ "&cellid="
				+ encode(syncForm.getCellId())
				+ "&tokenid="
				+ encode(syncForm.getTokenId())
				+ "&latitude="
				+ syncForm.getLatitude()
				+ "&longitude="
				+ syncForm.getLongitude() + "&src=android";
		// A null form makes getContent send a GET.
		return new SyncResponse(getContent(query, null));
	}

}
