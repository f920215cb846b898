/*
 * Starts, stops and restarts the LocationService background service for a user already registered
 * in UserSession. Both public start methods go through registerDisasterService. It checks the
 * registration flag and can stop the running service first. It then copies the stored username and
 * token id into DisasterUserSession and only then starts the service, so the session is filled
 * before the service begins.
 */
package calrorel.spt.tvisbeta.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jalvoto.disastertracking.manager.DisasterUserSession;
import com.jalvoto.disastertracking.model.DisasterUser;
import com.jalvoto.disastertracking.service.LocationService;
import com.jalvoto.disastertracking.utils.ServiceUtils;

import calrorel.spt.tvisbeta.usersession.User;
import calrorel.spt.tvisbeta.usersession.UserSession;

public class DisasterService {

	/**
	 * When needRestart is true the service is stopped first and the running check is bypassed, so
	 * a registered user always gets a fresh start; when it is false, a running service is left as
	 * it is.
	 */
	private static void registerDisasterService(Context context, boolean needRestart){
		UserSession userSession = UserSession.getInstance(context);
		 if( !userSession.isRegistered() ){
			 Log.e(LocationService.class.getName(), "DisasterService is stopped, can't register userSession");
		 }else{
			//this user has already registered with TVIS
			 if(needRestart){
				 stopDisasterService(context);
			 }
			 
			 if(ServiceUtils.isServiceRunning(context) && !needRestart){
				 Log.i(LocationService.class.getName(), "DisasterService is running()");
			 }else{
				 /**
				  * Copy the registered user into the disaster user session
				  */
				 User activatedUser = UserSession.getInstance(context).getUser(); 
				 
				 DisasterUser user = new DisasterUser();
				 user.setUsername(activatedUser.getUsername());
				 user.setTokenId(activatedUser.getTokenId());
				 
				 DisasterUserSession.getInstance(context).setUser(user);
				 
				 
				 /**
				  * Start Location Service
				  */
				 Intent service = new Intent(context, LocationService.class);
			     context.startService(service);
			 }
			 
		 } 
	 }
	
	
	public static void stopDisasterService(Context context){
		 if(ServiceUtils.isServiceRunning(context)){
			 context.stopService( new Intent(context, LocationService.class) );
		 }
	}
	
	public static void startDisasterService(Context context){
		registerDisasterService(context, false);
	}
	
	public static void restartDisasterService(Context context){
		registerDisasterService(context, true);
	}

}
