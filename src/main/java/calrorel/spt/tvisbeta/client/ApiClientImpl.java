/*
 * Talks to the backend over plain HTTP and wraps each raw reply in a response object. Every public
 * method builds either a query URL or a url-encoded form body and passes it to getContent, which
 * picks GET or POST, runs the request on a new client and returns the body text. When the request
 * fails with an IO or protocol error, getContent returns null, and that null is handed unchanged
 * to the response constructor.
 */
package calrorel.spt.tvisbeta.client;

import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;

import calrorel.spt.tvisbeta.form.LoginForm;
import calrorel.spt.tvisbeta.form.RegisterForm;
import calrorel.spt.tvisbeta.response.DisasterResponse;
import calrorel.spt.tvisbeta.response.LoginResponse;
import calrorel.spt.tvisbeta.response.RegisterResponse;
import calrorel.spt.tvisbeta.response.SocialResponse;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ApiClientImpl implements ApiClient {

	private String LoggerTag = "tvis_debug";

	/**
	 * A GET of apiHost, or, given a url-encoded form, a POST of it, which keeps the credentials out of the URL.
	 */
	private String getContent(String apiHost, String form) {
		// Starts as a GET and is replaced by a POST only when a form body is given.
		HttpRequestBase http = new HttpGet(apiHost);

		// query string is left out of the log
		Log.d(LoggerTag, "Request: " + apiHost.split("\\?")[0]);

		// Stays null if execute or reading the entity throws.
		String content = null;
		try {
			if (form != null) {
				StringEntity entity = new StringEntity(form, "UTF-8");
				entity.setContentType("application/x-www-form-urlencoded");
				http = new HttpPost(apiHost);
				((HttpPost) http).setEntity(entity);
			}
			DefaultHttpClient httpClient = new DefaultHttpClient();

			HttpResponse response = httpClient.execute(http);

			// The body is read whatever the status code; the code is only logged, so an error page
			// reaches the caller as content.
			content = EntityUtils.toString(response.getEntity());

			Log.d(LoggerTag, "StatusCode: "
					+ response.getStatusLine().getStatusCode());
			Log.d(LoggerTag, "Response: " + content);

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return content;
	}

	@Override
	public RegisterResponse registerMemeber(RegisterForm registerForm)
			throws Exception {

		String apiHost = "http://vis.example/tvisuser/api.php";
		// Values pass through String.valueOf, so a null field is sent as the text "null"; the
		// token is encoded directly and must be non-null. Encoding turns, e.g., "a b&c" into
		// "a+b%26c", so "&" inside a value cannot start a new field.
		String form = "method=register"
				+ "&username=" + URLEncoder.encode(String.valueOf(registerForm.getRegisterUsername()), "UTF-8")
				+ "&password=" + URLEncoder.encode(String.valueOf(registerForm.getRegisterPassword()), "UTF-8") + "&name="
				+ URLEncoder.encode(String.valueOf(registerForm.getRegisterFirstname()), "UTF-8") + "&lastname="
				+ URLEncoder.encode(String.valueOf(registerForm.getRegisterLastname()), "UTF-8") + "&phone="
				+ URLEncoder.encode(String.valueOf(registerForm.getRegisterPhone()), "UTF-8") + "&email="
				+ URLEncoder.encode(String.valueOf(registerForm.getRegisterEmail()), "UTF-8") + "&token="
				+ URLEncoder.encode(registerForm.getRegisterDeviceToken(), "UTF-8") + "&from=android";

		RegisterResponse registerResponse = new RegisterResponse(
				getContent(apiHost, form));

		return registerResponse;

	}

	@Override
	public LoginResponse loginMember(LoginForm loginForm) throws Exception {

		String apiHost = "http://vis.example/tvisuser/api.php";
		// Same encoding rules as registration: the username and password survive null as "null",
		// while the token must be non-null.
		String form = "method=login"
				+ "&username=" + URLEncoder.encode(String.valueOf(loginForm.getLoginUsername()), "UTF-8")
				+ "&password=" + URLEncoder.encode(String.valueOf(loginForm.getLoginPassword()), "UTF-8") 
				+ "&token=" + URLEncoder.encode(loginForm.getLoginTokenId(), "UTF-8") + "&from=android"; 

		LoginResponse loginResponse = new LoginResponse(getContent(apiHost, form));

		return loginResponse;

	}

	@Override
	public DisasterResponse getDisasters(double lat, double lng, int radius,
			int limit) throws Exception {
		// Numbers are concatenated as-is; e.g. lat 13.75, lng 100.5, radius 10, limit 20 gives
		// "latitude=13.75&longitude=100.5&rad=10&limit=20&from=android".
		String apiHost = "http://disaster.tvis.example/api/api.disaster.php?"
				+ "latitude=" + lat + "&longitude=" + lng + "&rad=" + radius
				+ "&limit=" + limit + "&from=android";

		DisasterResponse response = new DisasterResponse(getContent(apiHost, null));

		return response;

	}

	@Override
	public SocialResponse getSocialNews(double lat, double lng, int radius,
			int limit) throws Exception {
		// This service uses different parameter names: "lat" and "long", "nevent" for the limit,
		// and "output=json".
		String apiHost = "http://social.tvis.example/getevent_social.php?"
				+ "lat=" + lat + "&long=" + lng + "&output=json" + "&nevent="
				+ limit + "&rad=" + radius + "&from=android";

		return new SocialResponse(getContent(apiHost, null));
	}

}
