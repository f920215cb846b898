/*
 * Groups static helpers with static shared state. The user's latitude and longitude, a sound flag,
 * cell fields and a user-selected-location flag sit in static fields, some public, that any caller
 * can read or replace. The other methods query the device for the first account name, the line
 * number, the network operator and the GSM cell id and area code. sendLog posts a small form of
 * activity data to a given URL.
 */
package calrorel.spt.tvisbeta.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class OneLib {
	/**
	 * Written by sendLog while draining the response and read nowhere in this class.
	 */
	static String line;
	static boolean playSound = true;
	public static double userlat = 0.0D;
	public static double userlng = 0.0D;

	public static double lat = 0.0;
	public static double lng = 0.0;
	
	
	public static String usermccmnc = "";
	public static int usercellid = 0;
	public static int usercelllac = 0;	
	
	static boolean userselectlocation=false;
	
	public static double getUserlat() {
		return userlat;
	}

	public static void setUserlat(double lat) {
		Log.i("OneLib", "lat=" + lat);
		OneLib.userlat = lat;
	}

	public static double getUserlng() {
		return userlng;
	}

	public static void setUserlng(double lng) {
		Log.i("OneLib", "long=" + lng);
		OneLib.userlng = lng;
	}

	public static boolean isUserselectlocation() {
		return userselectlocation;
	}

	public static void setUserselectlocation(boolean userselectlocation) {
		OneLib.userselectlocation = userselectlocation;
	}

	

	public static boolean isPlaySound() {
		return playSound;
	}

	public static void setPlaySound(boolean playSound) {
		OneLib.playSound = playSound;
	}

	public static String getEmail(Activity ac) {
		AccountManager accountManager = AccountManager.get(ac);
		Account[] accounts = accountManager.getAccounts();

		// Returns the first account's name, or an empty string when no account is listed.
		if (accounts.length > 0)
			return accounts[0].name;
		else
			return "";
	}

	/**
	 * Sends name, device and avalue as a URL-encoded form, and setDoOutput makes an HTTP
	 * connection use POST. A null activityname or activityvalue makes URLEncoder throw, and that
	 * error, like any network failure, is caught and dropped silently; only success is logged.
	 */
	public static void sendLog(String activityname, String activityvalue,
			String logurl, Activity ac) {
		OutputStreamWriter wr = null;
		BufferedReader rd = null;
		try {
			// Construct data

			String data = URLEncoder.encode("name", "UTF-8") + "="
					+ URLEncoder.encode(activityname, "UTF-8");
			data += "&" + URLEncoder.encode("device", "UTF-8") + "="
					+ URLEncoder.encode(getEmail(ac), "UTF-8");
			data += "&" + URLEncoder.encode("avalue", "UTF-8") + "="
					+ URLEncoder.encode(activityvalue, "UTF-8");

			// Send data
			URL url = new URL(logurl);
			URLConnection conn = url.openConnection();
			conn.setDoOutput(true);
			// Only connecting is bounded, at one second; no read timeout is set, so reading the
			// response can block for as long as the connection stays open.
			conn.setConnectTimeout(1000);
			wr = new OutputStreamWriter(
					conn.getOutputStream());
			wr.write(data);
			wr.flush();

			// Get the response
			rd = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));

			// Read and discard the response
			while ((line = rd.readLine()) != null) {

			}

			Log.v("SendLog", "OK");
		} catch (Exception e) {
		} finally {
			// The response is read to the end before the streams are closed, which completes the
			// request; a failed request closes them too.
			try {
				if (wr != null) wr.close();
				if (rd != null) rd.close();
			} catch (Exception e) {
			}
		}

	}

	public static String getPhoneNumber(Activity ac) {
		TelephonyManager t = (TelephonyManager) ac
				.getSystemService(Context.TELEPHONY_SERVICE);

		// The number can be null; it is returned as is and logged as the text "null" by the string
		// concatenation.
		String telno = t.getLine1Number();

		Log.i("TVIS telno", "" + telno);

		return telno;

	}

	public static String getMCCMNC(Activity ac) {

		TelephonyManager t = (TelephonyManager) ac
				.getSystemService(Context.TELEPHONY_SERVICE);

		String mccmnc = t.getNetworkOperator();

		Log.i("TVIS mccmnc", "" + mccmnc);

		return mccmnc;

	}

	public static int getCellid(Activity ac) {

		TelephonyManager t = (TelephonyManager) ac
				.getSystemService(Context.TELEPHONY_SERVICE);

		// Requires the cell location to be a GsmCellLocation; any other type makes the cast throw.
		// With no cell location the cell id is unknown, -1 as GsmCellLocation gives it.
		GsmCellLocation location = (GsmCellLocation) t.getCellLocation();

		int cellid = location != null ? location.getCid() : -1;
		Log.i("TVIS cellid", "" + cellid);

		return cellid;

	}

	public static int getLac(Activity ac) {

		TelephonyManager t = (TelephonyManager) ac
				.getSystemService(Context.TELEPHONY_SERVICE);

		// Same cast rule as getCellid: a non-GSM cell location throws ClassCastException, and a
		// missing one gives -1.
		GsmCellLocation location = (GsmCellLocation) t.getCellLocation();

		int lac = location != null ? location.getLac() : -1;
		Log.i("TVIS lac", "" + lac);

		return lac;

	}
}
