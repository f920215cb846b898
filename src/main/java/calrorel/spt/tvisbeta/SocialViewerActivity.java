/*
 * Shows one social event entry with its description, formatted time, distance, an optional picture
 * and a type icon, and lets the user swipe between the entries of a JSON array passed in the
 * intent. onCreate parses the "json" extra. When "next" is true it renders the entry at "index"
 * directly; otherwise it posts the first entry's Id and the stored location in GetSocialTask and
 * renders the server's reply. displayEvent is the shared render path and sets which pan toggles
 * are clickable, and onPanDirectionEvent reads that clickability to decide whether selectedIndex
 * may move. The eventLocation set during display feeds the place menu item.
 */
package calrorel.spt.tvisbeta;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import calrorel.spt.tvisbeta.model.LocationObject;
import calrorel.spt.tvisbeta.model.Social;
import calrorel.spt.tvisbeta.utils.ImageLoader;
import calrorel.spt.tvisbeta.utils.OnPanTouchListener;
import calrorel.spt.tvisbeta.utils.ResizableImageView;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialViewerActivity extends SherlockFragmentActivity implements
		OnPanTouchListener.OnPanDirectionListener {

	TextView tv_description, tv_time, tv_distance;
	ProgressBar loading_pgb;
	ResizableImageView imgv_news;
	ImageView imgv_icon;
	private Activity mContext;
	Typeface tf;
	private JSONArray eventArray;
	private LatLng currentLocation;
	/**
	 * True when the intent's "next" extra is set, which enables swiping through eventArray; when
	 * false, one entry is fetched from the server and both toggles stay disabled.
	 */
	private boolean isCanNextSchema;
	/**
	 * Index into eventArray of the entry on screen; it stays in range because displayEvent only
	 * makes a toggle clickable when a neighbour exists.
	 */
	private int selectedIndex;
	private ImageButton panRightToggle, panLeftToggle;
	private OnPanTouchListener gesture;
	/**
	 * Replaced on each displayEvent call and handed to PlaceController by the place menu item.
	 */
	private LocationObject eventLocation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_social_viewer);
		getSupportActionBar().setIcon(R.drawable.home_luncher);
		getSupportActionBar().setTitle(R.string.tvis_social_title);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mContext = this;

		tf = Typeface.createFromAsset(getAssets(), getResources().getString(
				R.string.tvis_font_regular));
		tv_description = (TextView) findViewById(R.id.tv_description);
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_distance = (TextView) findViewById(R.id.tv_distance);
		loading_pgb = (ProgressBar) findViewById(R.id.loading_pgb);
		imgv_news = (ResizableImageView) findViewById(R.id.imgv_news);
		imgv_icon = (ImageView) findViewById(R.id.imgv_icon);

		panRightToggle = (ImageButton) findViewById(R.id.toggle_panright);
		panLeftToggle = (ImageButton) findViewById(R.id.toggle_panleft);

		// Built with both toggles; every touch reaches it through dispatchTouchEvent.
		gesture = new OnPanTouchListener(mContext, panRightToggle,
				panLeftToggle);

		tv_description.setTypeface(tf);
		tv_time.setTypeface(tf);
		tv_distance.setTypeface(tf);

		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		// SharedPreferences stores floats, so the coordinates are cast to float and widened back;
		// the TVISConfig defaults apply when no location was saved.
		double latitude = pref.getFloat(TVISConfig.pref_latitude,
				(float) TVISConfig.tvis_default_latitude);
		double longitude = pref.getFloat(TVISConfig.pref_longitude,
				(float) TVISConfig.tvis_default_longitude);
		currentLocation = new LatLng(latitude, longitude);

		// read on going event array from intent
		Bundle b = getIntent().getExtras();
		try {
			// Malformed JSON or an index outside the array throws JSONException, which is only
			// logged and leaves the screen unfilled.
			eventArray = new JSONArray(b.getString("json"));
			isCanNextSchema = b.getBoolean("next");
			if (isCanNextSchema) {
				// In swipe mode the entry is already complete and is rendered without any network
				// call.
				selectedIndex = b.getInt("index");
				Social social = new Social(eventArray.getJSONObject(selectedIndex));
				displayEvent(social);
			} else {
				// Otherwise only the first entry's Id is used, and its full details come from the
				// server.
				Social sObj = new Social(eventArray.getJSONObject(0));
				GetSocialTask getSocialTask = new GetSocialTask(sObj);
				getSocialTask.execute();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_place, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem menuItem) {
		// The place item opens PlaceController with the current event's location; any other item,
		// including the home-as-up button, goes back.
		if (menuItem.getItemId() == R.id.baritem_place) {
			Intent intent = new Intent(mContext, PlaceController.class);
			intent.putExtra("data", eventLocation);
			startActivity(intent);
		} else {
			onBackPressed();
		}
		return true;
	}

	void displayEvent(Social socialObj) {
		eventLocation = new LocationObject(socialObj.latitude, socialObj.longitude);

		// For example, with length 3: index 0 enables only right, index 2 enables only left, and
		// index 1 enables both; a single-entry array disables both.
		if (isCanNextSchema) {
			if (eventArray.length() == 1) {
				panLeftToggle.setClickable(false);
				panRightToggle.setClickable(false);
				
			} else {
				if (selectedIndex == eventArray.length() - 1) {
					panLeftToggle.setClickable(true);
					panRightToggle.setClickable(false);
				} else {
					if (selectedIndex == 0) {
						panLeftToggle.setClickable(false);
						panRightToggle.setClickable(true);
					} else {
						panLeftToggle.setClickable(true);
						panRightToggle.setClickable(true);
					}
				}
			}
		} else {
			panLeftToggle.setClickable(false);
			panRightToggle.setClickable(false);
		}
		loading_pgb.setVisibility(View.GONE);
		// Hiding the picture and clearing its drawable keeps the previous entry's image from
		// showing while the new one loads or when the new entry has none.
		imgv_news.setVisibility(ImageView.GONE);
		imgv_news.setImageResource(android.R.color.transparent);
		try {
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
					Locale.US);
			// Expects "yyyy-MM-dd HH:mm:ss" and re-renders it as "HH:mm, dd MMMM yyyy"; a
			// ParseException skips every text and image update below, so those views keep their
			// earlier content.
			Date date = fmt.parse(socialObj.time);
			SimpleDateFormat fmtOut = new SimpleDateFormat("HH:mm, dd MMMM yyyy", Locale.US);
			
			tv_description.setText(socialObj.description);			
			tv_time.setText(fmtOut.format(date));
			// The distance value is rounded by TVISUtils.round to 2 places and given the kilometre
			// suffix.
			tv_distance.setText(TVISUtils.round(socialObj.distance, 2) + " " + getString(R.string.tvis_kilometer));
			// An empty string means no picture; the view becomes visible at once and is filled
			// when GetImageTask finishes.
			if (!socialObj.image.equals("")) {
				GetImageTask getImageTask = new GetImageTask();
				getImageTask.execute(socialObj.image);
				imgv_news.setVisibility(ImageView.VISIBLE);
			}
			// An empty typeIcon hides the icon as INVISIBLE, so it still takes up its layout
			// space.
			if (!socialObj.typeIcon.equals("")) {
				ImageLoader imageLoader = new ImageLoader(getApplicationContext());
				imageLoader.DisplayImage(socialObj.typeIcon, imgv_icon);
				imgv_icon.setVisibility(ImageView.VISIBLE);
			} else {
				imgv_icon.setVisibility(ImageView.INVISIBLE);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean dispatchTouchEvent(android.view.MotionEvent ev) {
		// Each touch goes to the gesture detector first, then through normal dispatch so child
		// views still receive it.
		gesture.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onPanDirectionEvent(int status) {
		try {
			// A pan only moves the index when the matching toggle is clickable, which blocks right
			// at the last entry and left at the first.
			if (status == OnPanTouchListener.OnPanTouchStatus.RIGHT && panRightToggle.isClickable()) {
				selectedIndex++;
				displayEvent(new Social(eventArray.getJSONObject(selectedIndex)));
			} else if (status == OnPanTouchListener.OnPanTouchStatus.LEFT && panLeftToggle.isClickable()) {
				selectedIndex--;
				displayEvent(new Social(eventArray.getJSONObject(selectedIndex)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the picture off the UI thread through TVISUtils.ImageOperations and sets it only when
	 * a drawable came back; the Boolean result is always null.
	 */
	class GetImageTask extends AsyncTask<String, Void, Boolean> {
		Drawable image;

		@Override
		protected Boolean doInBackground(String... values) {
			image = TVISUtils.ImageOperations(SocialViewerActivity.this, values[0]);
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(image != null) {
				imgv_news.setImageDrawable(image);
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Sends a UTF-8 form POST to social_map_url with method get_social_id plus the entry Id and
	 * the stored latitude and longitude, then renders each successful item in the reply.
	 */
	class GetSocialTask extends AsyncTask<Void, Void, Boolean> {
		JSONArray json = null;
		Social sObj;

		public GetSocialTask(Social sObj) {
			this.sObj = sObj;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			String social_url = getResources().getString(R.string.social_map_url);
			try {
				ArrayList<NameValuePair> value = new ArrayList<NameValuePair>();
				value.add(new BasicNameValuePair("method", "get_social_id"));
				value.add(new BasicNameValuePair("id", sObj.Id));
				value.add(new BasicNameValuePair("lat", String.valueOf(currentLocation.latitude)));
				value.add(new BasicNameValuePair("lng", String.valueOf(currentLocation.longitude)));
				HttpClient httpcliclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(social_url);
				httppost.setEntity(new UrlEncodedFormEntity(value, "UTF-8"));
				HttpResponse response = httpcliclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				InputStream instream = entity.getContent();
				String result = TVISUtils.convertStreamtoString(instream);
				// Wrapping the reply in brackets lets a single JSON object parse as a one-element
				// array.
				json = new JSONArray("[" + result + "]");
				instream.close();
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			} catch (IllegalStateException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Any failure leaves json null, so onPostExecute only tells the user.
			return null;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(json != null) {
				int json_length = json.length();
				for (int i = 0; i < json_length; i++) {
					try {
						JSONObject jObj = json.getJSONObject(i);
						// An item whose status is not "success" ends the loop silently, with no
						// toast.
						if (!jObj.getString("status").equals("success")) {
							return;
						}
						// "data" holds JSON as a string, so it is parsed a second time into an
						// object.
						String tmp_data = jObj.getString("data");
						JSONObject data = new JSONObject(tmp_data);
						Social socialObj = new Social(data);
						displayEvent(socialObj);
					} catch (JSONException e) {
						e.printStackTrace();
						TVISUtils.showToastFromBackground(SocialViewerActivity.this, getResources().getString(R.string.please_connect));
					}
				}
			} else {
				// A null json means the request, reading the stream or the parse threw in
				// doInBackground.
				TVISUtils.showToastFromBackground(SocialViewerActivity.this, getResources().getString(R.string.cant_connect_to_server));
			}
		}
	}
}
