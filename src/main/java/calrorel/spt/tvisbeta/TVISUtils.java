/*
 * Groups stateless static helpers used by the app's screens: UI-thread toasts, stream and number
 * conversion, image download, map distance and a check for an installed app. None of them keeps
 * state between calls.
 */
package calrorel.spt.tvisbeta;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

public class TVISUtils {

	public static void showToastFromBackground(final Activity activity, final String text) {
		// runOnUiThread lets background tasks such as download workers show a toast; when already
		// on the UI thread the toast is shown at once.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static String convertStreamtoString(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		// All bytes are collected before decoding, so a multi-byte UTF-8 character split across
		// two 4096-byte reads is still decoded whole.
		while ((n = is.read(buffer)) != -1)
			out.write(buffer, 0, n);
		// Closes the caller's stream once it has been read to the end.
		is.close();
		return out.toString("UTF-8");
	}

	public static float round(float value, int decimalPlace) {
		// Going through Float.toString keeps the decimal the float prints as: 2.675f becomes
		// "2.675", which rounds HALF_UP at 2 places to 2.68, while the exact binary value lies
		// just below 2.675 and would give 2.67.
		return new BigDecimal(Float.toString(value)).setScale(decimalPlace, RoundingMode.HALF_UP).floatValue();
	}

	/**
	 * Downloads an image; null when the download or the decoding fails.
	 */
	public static Drawable ImageOperations(Context ctx, String url) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			// Connect and read timeouts of 15 and 10 seconds bound the wait; a timeout ends in the
			// catch and returns null.
			con.setConnectTimeout(15000);
			con.setReadTimeout(10000);
			InputStream is = con.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			// decodeStream returns null for data that is not an image.
			return bitmap == null ? null : new BitmapDrawable(ctx.getResources(), bitmap);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Distance in metres. */
	public static float getDistanceBetweenLocation(LatLng from, LatLng to) {
		float[] results = new float[1];
		// Only results[0], the distance, is requested; a one-element array asks for no bearings.
		Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results);
		return results[0];
	}

	public static boolean isGoogleMapsInstalled(Context context) {
		try {
			// Only the presence of the package is tested; flags 0 asks for no extra info.
			context.getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
