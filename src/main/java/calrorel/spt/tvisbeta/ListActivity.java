/*
 * Builds the menu fragment whose buttons each open a feature screen. onViewCreated loads one
 * regular font from assets for the buttons, then wires each button the same way: check
 * connectivity with InternetStatus.isOnline, start the target activity, or else show a
 * please-connect toast. Several launches pass a listscheme flag. The two SocialStateActivity
 * launches differ only in their title text and list URL extras, so that one screen serves both the
 * social and the state lists. onResume reports a screen view named after this class to
 * EasyTracker.
 */
package calrorel.spt.tvisbeta;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import calrorel.spt.tvisbeta.utils.InternetStatus;

public class ListActivity extends SherlockFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		View v = inflater.inflate(R.layout.activity_list, container, false);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Loaded once and shared by the buttons below rather than loaded for each button.
		final Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), getResources()
				.getString(R.string.tvis_font_regular));

		Button btn_rain = (Button) view.findViewById(R.id.btn_rain);
		btn_rain.setTypeface(tf);
		btn_rain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Connectivity is checked at click time, not when the view is built, so the
				// buttons start working as soon as the device comes online.
				if (InternetStatus.isOnline(getActivity())) {
					Intent rainreview = new Intent(getActivity(), RainActivity.class);
					startActivity(rainreview);
				} else {
					TVISUtils.showToastFromBackground(getActivity(),
							getString(R.string.please_connect));
				}
			}
		});

		Button btn_social = (Button) view.findViewById(R.id.btn_social);
		btn_social.setTypeface(tf);
		btn_social.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (InternetStatus.isOnline(getActivity())) {
					Intent social = new Intent(getActivity(), SocialStateActivity.class);
					// Extras that SocialStateActivity receives: listscheme set to true, the screen
					// title under text, and the address of the list under listurl.
					Bundle b = new Bundle();
					b.putBoolean("listscheme", true);
					b.putString("text", getResources().getString(R.string.tvis_social_title));
					b.putString("listurl", getResources().getString(R.string.social_list_url));
					social.putExtras(b);
					startActivity(social);
				} else {
					TVISUtils.showToastFromBackground(getActivity(),
							getString(R.string.please_connect));
				}
			}
		});

		Button btn_cctv = (Button) view.findViewById(R.id.btn_cctv);
		btn_cctv.setTypeface(tf);
		btn_cctv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (InternetStatus.isOnline(getActivity())) {
					Intent cctv = new Intent(getActivity(), CCTVActivity.class);
					startActivity(cctv);
				} else {
					TVISUtils.showToastFromBackground(getActivity(),
							getString(R.string.please_connect));
				}
			}
		});

		Button btn_traffic = (Button) view.findViewById(R.id.btn_traffic);
		btn_traffic.setTypeface(tf);
		btn_traffic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (InternetStatus.isOnline(getActivity())) {
					Intent traffic = new Intent(getActivity(), TrafficActivity.class);
					Bundle b = new Bundle();
					// Only the listscheme flag goes to this screen; no title or URL is passed.
					b.putBoolean("listscheme", true);
					traffic.putExtras(b);
					startActivity(traffic);
				} else {
					TVISUtils.showToastFromBackground(getActivity(),
							getString(R.string.please_connect));
				}
			}
		});

		Button btn_state = (Button) view.findViewById(R.id.btn_state);
		btn_state.setTypeface(tf);
		btn_state.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (InternetStatus.isOnline(getActivity())) {
					Intent state = new Intent(getActivity(), SocialStateActivity.class);
					Bundle b = new Bundle();
					b.putBoolean("listscheme", true);
					// Same target as the social button; the state title and the state_url resource
					// are what make it show the state list.
					b.putString("text", getResources().getString(R.string.tvis_state_title));
					b.putString("listurl", getResources().getString(R.string.state_url));
					state.putExtras(b);
					startActivity(state);
				} else {
					TVISUtils.showToastFromBackground(getActivity(),
							getString(R.string.please_connect));
				}
			}
		});

		Button btn_disaster = (Button) view.findViewById(R.id.btn_disaster);
		btn_disaster.setTypeface(tf);
		btn_disaster.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (InternetStatus.isOnline(getActivity())) {
					Intent disaster = new Intent(getActivity(), DisasterController.class);
					Bundle b = new Bundle();
					b.putBoolean("listscheme", true);
					disaster.putExtras(b);
					startActivity(disaster);
				} else {
					TVISUtils.showToastFromBackground(getActivity(),
							getString(R.string.please_connect));
				}
			}
		});

		Button btn_s = (Button) view.findViewById(R.id.btn_shortcut);
		btn_s.setTypeface(tf);
		btn_s.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (InternetStatus.isOnline(getActivity())) {
					Intent shortcut = new Intent(getActivity(), ShortcutActivity.class);
					Bundle b = new Bundle();
					b.putBoolean("listscheme", true);
					shortcut.putExtras(b);
					startActivity(shortcut);
				} else {
					TVISUtils.showToastFromBackground(getActivity(),
							getString(R.string.please_connect));
				}
			}
		});

		Button btn_yellowpages = (Button) view.findViewById(R.id.btn_emergency);
		btn_yellowpages.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (InternetStatus.isOnline(getActivity())) {
					Intent yellowpages = new Intent(getActivity(), YellowPagesActivity.class);
					startActivity(yellowpages);
				} else {
					TVISUtils.showToastFromBackground(getActivity(),
							getString(R.string.please_connect));
				}
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();

		// Send Analytics
		EasyTracker tracker = EasyTracker.getInstance(getActivity());
		// &cd is the Analytics screen-name field; setting it on the tracker makes the following
		// app-view hit carry this class's simple name.
		tracker.set("&cd", this.getClass().getSimpleName());
		tracker.send(MapBuilder.createAppView().build());
	}

}
