/*
 * Contract for the app's remote calls: registration and login take form objects, the two feed
 * queries take a point, a radius and a limit, and each returns a response object or throws.
 */
package calrorel.spt.tvisbeta.client;

import calrorel.spt.tvisbeta.form.LoginForm;
import calrorel.spt.tvisbeta.form.RegisterForm;
import calrorel.spt.tvisbeta.response.DisasterResponse;
import calrorel.spt.tvisbeta.response.LoginResponse;
import calrorel.spt.tvisbeta.response.RegisterResponse;
import calrorel.spt.tvisbeta.response.SocialResponse;

public interface ApiClient {

	RegisterResponse registerMemeber(RegisterForm registerForm) throws Exception;

	LoginResponse loginMember(LoginForm loginForm) throws Exception;

	DisasterResponse getDisasters(double lat, double lng, int radius, int limit) throws Exception;

	SocialResponse getSocialNews(double lat, double lng, int radius, int limit) throws Exception;

}
