/*
 * Runs the login screen. Tapping the login button hides the soft keyboard and checks that both
 * fields are filled and that the session already holds a token id. Only then does it build a
 * LoginForm with the username, the Secure.SHA1 digest of the password and that token, and send it
 * through ServiceLocator's service on an AsyncTaskImpl. On an OK reply it stores the returned user
 * in UserSession, restarts DisasterService and leaves the screen. Other outcomes end in a toast.
 */
package calrorel.spt.tvisbeta;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import calrorel.spt.tvisbeta.asynctask.AsyncTaskImpl;
import calrorel.spt.tvisbeta.form.LoginForm;
import calrorel.spt.tvisbeta.response.LoginResponse;
import calrorel.spt.tvisbeta.secure.Secure;
import calrorel.spt.tvisbeta.service.DisasterService;
import calrorel.spt.tvisbeta.service.ServiceLocator;
import calrorel.spt.tvisbeta.usersession.UserSession;

public class LoginController extends SherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		getSupportActionBar().setIcon(R.drawable.home_luncher);
		getSupportActionBar().setTitle(getResources().getString(R.string.tvis_login));
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Button btnLogin = (Button) findViewById(R.id.btn_login);
		btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// A hashing or encoding exception from verifyInfomation is only printed, so the
				// user gets no toast for it.
				try {
					hideKeyboard();
					verifyInfomation();
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Every menu item, including the home/up icon enabled in onCreate, is handled as a back press.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		onBackPressed();
		return true;
	}

	private boolean verifyInfomation() throws NoSuchAlgorithmException, UnsupportedEncodingException {
		boolean isVerify = false;
		EditText edtUsername = (EditText) findViewById(R.id.edt_username);
		EditText edtPassword = (EditText) findViewById(R.id.edt_password);
		// The token comes from the user already stored in the session. If it is empty, no request
		// is sent and the user sees the server-connection toast instead.
		String tokenId = UserSession.getInstance(this).getUser().getTokenId();
		// Checks run in order: empty fields first, then a missing token. Only when both pass is a
		// request started and true returned.
		if (isEmpty(edtUsername) || isEmpty(edtPassword)) {
			Toast.makeText(this, getString(R.string.tvis_not_fill), Toast.LENGTH_SHORT).show();
		} else if (isEmpty(tokenId)) {
			Toast.makeText(this, getString(R.string.cant_connect_to_server), Toast.LENGTH_SHORT).show();
		} else {
			LoginForm form = new LoginForm();
			form.setLoginUsername(edtUsername.getText().toString());
			// The password text is replaced by its Secure.SHA1 digest before it goes into the
			// form.
			form.setLoginPassword(Secure.SHA1(edtPassword.getText().toString()));
			form.setLoginTokenId(tokenId);
			loginMember(form);
			isVerify = true;
		}
		return isVerify;
	}

	private boolean isEmpty(EditText edt) {
		return edt.equals("") || edt.getText().length() == 0;
	}

	private boolean isEmpty(String str) {
		return str.equals("") || str.length() == 0;
	}

	private void loginMember(final LoginForm form) {
		new AsyncTaskImpl<Void, Void, LoginResponse>(this) {

			@Override
			public LoginResponse doInBackgroundImpl(Void... params) {
				LoginResponse response = null;
				try {
					response = ServiceLocator.getInstance().getService().loginMember(form);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return response;
			}

			@Override
			public void onReceivedResult(LoginResponse result) {
				// There are three outcomes: null means no reply, isOK means logged in, and a
				// non-OK reply shows the server's error message. A non-OK reply with a null error
				// shows nothing.
				if (result == null) {
					Toast.makeText(LoginController.this, getString(R.string.cant_connect_to_server),
							Toast.LENGTH_SHORT).show();
				} else if (result.isOK()) {
					// The returned user is stored in the session before DisasterService is
					// restarted and before the screen closes.
					UserSession userSession =  UserSession.getInstance(LoginController.this);
					userSession.setUser(result.getUser());
					DisasterService.restartDisasterService(LoginController.this);
					onBackPressed();
				} else if (result.getError() != null) {
					Toast.makeText(LoginController.this, result.getError().getMessage(), 
							Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}
	
	private void hideKeyboard() {
		InputMethodManager inputManager = 
				(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View v = getCurrentFocus();
		// getCurrentFocus returns null when no view has focus, and then there is no window token
		// to hide the keyboard from.
		if (v != null) {
			inputManager.hideSoftInputFromWindow(v.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

}
