/*
 * Collects registration details from seven text fields, checks them and sends them to the
 * registration service on a background task; a login button switches to LoginController and closes
 * this screen instead. Submit hides the keyboard, then verifyInfomation checks in order that every
 * field is filled, the phone is valid and the passwords match, stopping with a toast at the first
 * failure. On success it builds a RegisterForm with the password passed through Secure.SHA1 and
 * the session's device token, and registerMember sends it via AsyncTaskImpl. An OK response stores
 * a new unverified User in UserSession, restarts DisasterService and goes back; an error response
 * shows its message.
 */
package calrorel.spt.tvisbeta;

import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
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
import calrorel.spt.tvisbeta.form.RegisterForm;
import calrorel.spt.tvisbeta.response.RegisterResponse;
import calrorel.spt.tvisbeta.secure.Secure;
import calrorel.spt.tvisbeta.service.DisasterService;
import calrorel.spt.tvisbeta.service.ServiceLocator;
import calrorel.spt.tvisbeta.usersession.User;
import calrorel.spt.tvisbeta.usersession.UserSession;

public class RegisterController extends SherlockFragmentActivity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		getSupportActionBar().setIcon(R.drawable.home_luncher);
		getSupportActionBar().setTitle(getResources().getString(R.string.tvis_register));
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		Button btn_submit = (Button) findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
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
		
		Button btn_login = (Button) findViewById(R.id.btn_login);
		btn_login.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RegisterController.this, LoginController.class);
				startActivity(intent);
				// This screen is finished so Back from the login screen does not return to it.
				finish();
			}
		});
	}

	

	@Override
	public boolean onOptionsItemSelected(
			MenuItem item) {
		// Every action-bar item, including home/up, acts as Back.
		onBackPressed();
		return true;
	}
	
	/**
	 * Returns true once the request is started, not when registration succeeds; the click listener
	 * ignores the result.
	 */
	private boolean verifyInfomation() throws NoSuchAlgorithmException, UnsupportedEncodingException{
		boolean isValid = false;
		
		EditText edt_username = (EditText) findViewById(R.id.edt_username);
		EditText edt_password = (EditText) findViewById(R.id.edt_password);
		EditText edt_repassword = (EditText) findViewById(R.id.edt_repassword);
		EditText edt_firstname = (EditText) findViewById(R.id.edt_firstname);
		EditText edt_lastname = (EditText) findViewById(R.id.edt_lastname);
		EditText edt_phone = (EditText) findViewById(R.id.edt_phone);
		EditText edt_email = (EditText) findViewById(R.id.edt_email);
		
		// Checks stop at the first failure: with an empty email and mismatched passwords, only the
		// "not filled" toast appears.
		if(isEmpty(edt_username) || isEmpty(edt_password) || isEmpty(edt_repassword) || isEmpty(edt_firstname) ||
				isEmpty(edt_lastname) || isEmpty(edt_phone) || isEmpty(edt_email)){
			Toast.makeText(this, this.getString(R.string.tvis_not_fill), Toast.LENGTH_SHORT).show();
		}else if(!isValidPhoneNumber(edt_phone)){
			Toast.makeText(this, this.getString(R.string.tvis_phone_invalid), Toast.LENGTH_SHORT).show();
		}else if(!edt_password.getText().toString().equals(edt_repassword.getText().toString())){
			Toast.makeText(this, this.getString(R.string.tvis_password_not_match), Toast.LENGTH_SHORT).show();
		}else {
			final RegisterForm form = new RegisterForm();
			
			form.setRegisterUsername(edt_username.getText().toString());
			// Only the Secure.SHA1 result of the password goes on the form; the repeated password
			// is used just for the match check.
			form.setRegisterPassword(Secure.SHA1(edt_password.getText().toString()));
			form.setRegisterFirstname(edt_firstname.getText().toString());
			form.setRegisterLastname(edt_lastname.getText().toString());
			form.setRegisterPhone(edt_phone.getText().toString());
			form.setRegisterEmail(edt_email.getText().toString());
			// Requires the session to already hold a user, since its token is read without a null
			// check.
			form.setRegisterDeviceToken(UserSession.getInstance(this).getUser().getTokenId());
			isValid = true;
			
			registerMember(form);
		}
		return isValid;
	}
	
	/**
	 * A field counts as empty only when its text has zero characters; a field of spaces passes.
	 */
	private boolean isEmpty(EditText edt){
		return edt.equals("") || edt.getText().length() == 0;
	}
	
	private boolean isValidPhoneNumber(EditText edt){
		String phone =  edt.getText().toString();
		// Needs exactly 10 characters accepted by isGlobalPhoneNumber: "0123456789" passes, while
		// "+66123456789" fails on length alone.
		return phone.length() == 10 && PhoneNumberUtils.isGlobalPhoneNumber(phone);
	}
	

	private void registerMember(final RegisterForm form){
		
		AsyncTaskImpl<Void, Void, RegisterResponse> task = new AsyncTaskImpl<Void,Void,RegisterResponse>(this){

			@Override
			public RegisterResponse doInBackgroundImpl(Void... params) {
				RegisterResponse registerR = null;
				try{
					// Any exception from the service is printed and becomes a null result, which
					// onReceivedResult reports as a connection failure.
					registerR = ServiceLocator.getInstance().getService().registerMemeber(form);
				}catch(Exception ex){
					ex.printStackTrace();
				}
				return registerR;
			}

			@Override
			public void onReceivedResult(RegisterResponse result) {
				// a failed request yields no response
				if(result == null){
					Toast.makeText(RegisterController.this, getString(R.string.cant_connect_to_server), Toast.LENGTH_SHORT).show();
					return;
				}
				if(result.isOK()){
					UserSession userSession = UserSession.getInstance(RegisterController.this);
					// The new user copies username, email and token from the form, is marked
					// unverified and replaces the session's current user.
					User user = new User();
					user.setUsername(form.getRegisterUsername());
					user.setEmail(form.getRegisterEmail());
					user.setTokenId(form.getRegisterDeviceToken());
					user.setVerify(false);
					userSession.setUser(user);
					
					// Restarted only after the session user has been replaced.
					DisasterService.restartDisasterService(RegisterController.this);
					
					onBackPressed();
				}else{
					// An error response without an error object shows nothing and keeps the screen
					// open.
					if(result.getError() != null){
						Toast.makeText(RegisterController.this, result.getError().getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			}
			
		};
		
		task.execute();
	}
	
	/**
	 * The keyboard is hidden only when some view has focus; otherwise nothing happens.
	 */
	private void hideKeyboard(){
		InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		View v = getCurrentFocus();
		if(v != null)
			inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

}
