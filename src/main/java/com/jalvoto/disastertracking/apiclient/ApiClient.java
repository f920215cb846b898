package com.jalvoto.disastertracking.apiclient;

import com.jalvoto.disastertracking.form.LoginForm;
import com.jalvoto.disastertracking.form.SyncForm;
import com.jalvoto.disastertracking.response.LoginResponse;
import com.jalvoto.disastertracking.response.SyncResponse;

/**
 * 
 * This is ApiClient interface class
 */
public interface ApiClient {

	/**
	 * 
	 * Actually method of call web service to validate <br>
	 * username and password <br>
	 * 
	 * @param loginForm
	 * @return LoginResponse
	 * @throws Exception
	 */
	public LoginResponse getLogin(LoginForm loginForm) throws Exception;

	/**
	 * 
	 * Actually method of call web service to sync location to your server
	 * 
	 * @param syncForm
	 * @return SyncResponse
	 * @throws Exception
	 */
	public SyncResponse syncLocation(SyncForm syncForm) throws Exception;

}
