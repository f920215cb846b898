/*
 * Collects a username and password, hashes the password with SecureTracking.SHA1 and sends both,
 * with the stored token id, to the login service on a background task. If the response is non-null
 * and OK, it saves the user to DisasterUserSession and leaves the screen with onBackPressed. Any
 * other result shows an error toast.
 */
package com.jalvoto.disastertracking;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jalvoto.disastertracking.asynctask.AsyncTaskImpl;
import com.jalvoto.disastertracking.form.LoginForm;
import com.jalvoto.disastertracking.manager.DisasterUserSession;
import com.jalvoto.disastertracking.model.DisasterUser;
import com.jalvoto.disastertracking.response.LoginResponse;
import com.jalvoto.disastertracking.secure.SecureTracking;
import com.jalvoto.disastertracking.service.ServiceLocator;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class LoginController extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.controller_login);

		Button btn_login = (Button) findViewById(R.id.btn_login);
		btn_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLoginPressed();
			}
		});
	}

	private void onLoginPressed() {
		try {
			String username = ((EditText) this.findViewById(R.id.edt_username))
					.getText().toString();
			String password = ((EditText) this.findViewById(R.id.edt_password))
					.getText().toString();
			// Both fields must be non-empty; otherwise only a warning toast is shown and no
			// request is made.
			if (username.length() <= 0 || password.length() <= 0) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.tracking_login_warning_fill),
						Toast.LENGTH_SHORT).show();
			} else {
				LoginForm loginform = new LoginForm();
				loginform.setUsername(username);
				// Only the SHA1 digest of the password goes into the form, not the typed text.
				loginform.setPassword(SecureTracking.SHA1(password));
				// The token id is whatever the session holds; getUser gives an empty string when
				// none is stored.
				loginform.setTokenId(DisasterUserSession.getInstance(getApplicationContext()).getUser().getTokenId());
				this.getLoginResponse(loginform);
			}
		} catch (NoSuchAlgorithmException e) {
			// Hashing failures are only logged; the user sees no toast and no request is sent.
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	private void getLoginResponse(final LoginForm form) {
		new AsyncTaskImpl<Void, Void, LoginResponse>(this) {
			@Override
			public LoginResponse doInBackgroundImpl(Void... params) {
				LoginResponse response = null;
				try {
					response = ServiceLocator.getInstance().getService()
							.getLogin(form);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return response;
			}

			@Override
			public void onReceivedResult(LoginResponse result) {
				// The result is null when getLogin threw, or when the AsyncTaskImpl timeout fires
				// and calls this with null.
				if (result == null || result.isOK() == false) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.tracking_login_error),
							Toast.LENGTH_SHORT).show();
				} else {
					DisasterUser user = new DisasterUser();
					user.setUsername(form.getUsername());
					// setUser stores the token only when it is non-empty, so an empty token leaves
					// any earlier one in place.
					user.setTokenId(form.getTokenId());
					DisasterUserSession.getInstance(getApplicationContext())
							.setUser(user);
					// MainController opens this screen from onResume, so going back runs its
					// onResume again, which now finds the user registered.
					onBackPressed();
				}
			}

		}.execute();
	}
}
