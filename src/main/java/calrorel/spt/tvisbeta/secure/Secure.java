package calrorel.spt.tvisbeta.secure;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import com.jalvoto.disastertracking.secure.SecureTracking;

public class Secure {

	/**
	 * @return lowercase hex SHA-1 of the UTF-8 bytes of text
	 */
	public static String SHA1(String text) throws NoSuchAlgorithmException,
			UnsupportedEncodingException {
		return SecureTracking.SHA1(text);
	}
}
