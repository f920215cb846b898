package calrorel.spt.tvisbeta.service;

import calrorel.spt.tvisbeta.usersession.UserSession;

/**
 * The library's push service; the token is also stored in UserSession for register and login.
 */
public class GoogleCloudMessageService extends
		com.jalvoto.disastertracking.service.GoogleCloudMessageService {

	@Override
	protected void onRegistered(String tokenId) {
		super.onRegistered(tokenId);
		UserSession.getInstance(getApplicationContext()).setTokenId(tokenId);
	}
}
