/*
 * Shows the settings screen as a fragment and connects each row to the value that `Setting`
 * stores. The auto-play row saves right away through its checkbox. The radius, image-count and
 * text-count rows open `SettingPreferenceActivity` for a result, and `onActivityResult` turns the
 * index it returns into a stored string. `onResume` reloads every shown value from `Setting` and
 * sets the subscribe row's text and click action from `UserSession`. Listeners use `mContext`, so
 * `onViewCreated` must run before any of them fire.
 */
package calrorel.spt.tvisbeta;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import calrorel.spt.tvisbeta.service.DisasterService;
import calrorel.spt.tvisbeta.settings.Setting;
import calrorel.spt.tvisbeta.usersession.UserSession;

public class SettingActivity extends SherlockFragment{
	/**
	 * Request code that `onActivityResult` checks, so results from other activities are ignored.
	 */
	private static int REQUEST_SETTING = 1000;
	/**
	 * Remembers which picker row was tapped, so the result can be matched to its array; it is
	 * static, so all instances of this class share it.
	 */
	private static int SELECTED_SETTING = -1;
	private static int SETTING_RADIUS = 0;
	private static int SETTING_NIMG = 1;
	private static int SETTING_NTEXT = 2;

	private RelativeLayout toggle_audio, toggle_radius, toggle_nimg, toggle_ntext, toggle_help, toggle_register;

	private Context mContext; 
	private TextView tv_title_setting, tv_audio, tv_radius_title, tv_radius_subtitle,
	tv_nimg_title, tv_nimg_subtitle, tv_ntext_title, tv_ntext_subtitle; 
	private CheckBox cb_audio;	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activity_setting,  parent, false);
		tv_title_setting = (TextView) v.findViewById(R.id.tv_title_setting);
		tv_audio = (TextView) v.findViewById(R.id.tv_audio_title);
		cb_audio = (CheckBox) v.findViewById(R.id.checkbox_autoaudio);

		tv_radius_title =  (TextView) v.findViewById(R.id.tv_radius_title);
		tv_radius_subtitle =  (TextView) v.findViewById(R.id.tv_radius_subtitle);
		tv_nimg_title =  (TextView) v.findViewById(R.id.tv_nimg_title);
		tv_nimg_subtitle =  (TextView) v.findViewById(R.id.tv_nimg_subtitle);
		tv_ntext_title =  (TextView) v.findViewById(R.id.tv_ntext_title);
		tv_ntext_subtitle =  (TextView) v.findViewById(R.id.tv_ntext_subtitle);
		// The font path comes from a string resource and is read from the app assets once, then
		// applied to every label.
		Typeface tf = Typeface.createFromAsset(getActivity().getAssets(),
				getActivity().getResources().getString(R.string.tvis_font_regular));
		tv_title_setting.setTypeface(tf);
		tv_audio.setTypeface(tf);
		tv_radius_title.setTypeface(tf);
		tv_radius_subtitle.setTypeface(tf);
		tv_nimg_title.setTypeface(tf);
		tv_nimg_subtitle.setTypeface(tf);
		tv_ntext_title.setTypeface(tf);
		tv_ntext_subtitle.setTypeface(tf);
		((TextView) v.findViewById(R.id.tv_title_more)).setTypeface(tf);
		((TextView) v.findViewById(R.id.tv_help)).setTypeface(tf);
		((TextView) v.findViewById(R.id.tv_register)).setTypeface(tf);

		toggle_audio = (RelativeLayout) v.findViewById(R.id.toggle_audio);
		toggle_radius = (RelativeLayout) v.findViewById(R.id.toggle_radius);
		toggle_nimg = (RelativeLayout) v.findViewById(R.id.toggle_nimg);
		toggle_ntext = (RelativeLayout) v.findViewById(R.id.toggle_ntext);
		toggle_help = (RelativeLayout) v.findViewById(R.id.toggle_help);
		toggle_register = (RelativeLayout) v.findViewById(R.id.toggle_register);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mContext = getActivity();

		// Saves each change at once; when `onResume` sets the checkbox and the state differs, this
		// writes back the value it just read.
		cb_audio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Setting.setAutoPlay(mContext, isChecked);
			}
		});

		toggle_audio.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				// Flipping the checkbox fires the listener above, so tapping the whole row also
				// saves.
				cb_audio.setChecked(!cb_audio.isChecked());
			}
		});

		toggle_radius.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SELECTED_SETTING = SETTING_RADIUS;
				// `prepareForIntent` passes the current stored text so the picker can pre-check
				// the matching entry.
				prepareForIntent(R.array.setting_radius, Setting.getRadiusString(mContext));
			}
		});

		toggle_nimg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SELECTED_SETTING = SETTING_NIMG;
				prepareForIntent(R.array.setting_nimg, Setting.getNumberOfCCTV(mContext));
			}
		});

		toggle_ntext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SELECTED_SETTING = SETTING_NTEXT;
				// The picker reads "index" as a string and matches it against the array entries by
				// text.
				prepareForIntent(R.array.setting_ntext, Setting.getNumberOfText(mContext));
			}
		});


		toggle_help.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {			
				Intent intent = new Intent(mContext, HelpCenterActivity.class);
				startActivity(intent);
			}
		});

		// Must run after `onCreateView`, because it calls `getView()`.
		checkSubscribeStatus();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs again here so the row matches the session after returning from registration.
		checkSubscribeStatus();
		// Subtitles are reloaded here because `onResume` runs after the picker closes, which shows
		// the value `onActivityResult` just stored.
		cb_audio.setChecked(Setting.getAutoPlay(mContext));
		tv_radius_subtitle.setText(Setting.getRadiusString(mContext));
		tv_nimg_subtitle.setText(Setting.getNumberOfCCTV(mContext));
		tv_ntext_subtitle.setText(Setting.getNumberOfText(mContext));

		// Reports this screen as an app view, named by the class's simple name.
		EasyTracker tracker = EasyTracker.getInstance(getActivity());
		tracker.set("&cd", this.getClass().getSimpleName());
		tracker.send(MapBuilder.createAppView().build());
	}

	private void prepareForIntent(int stringArray, String selected) {
		Intent intent = new Intent(mContext, SettingPreferenceActivity.class);
		// The picker lists the entries of this array resource; `onActivityResult` must index the
		// same array.
		intent.putExtra("resource", stringArray);
		intent.putExtra("index", selected);
		startActivityForResult(intent, REQUEST_SETTING);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == REQUEST_SETTING && resultCode == Activity.RESULT_OK) {
			// Defaults to -1 when the extra is missing, which leads to the error toast instead of
			// an array lookup.
			int index = data.getIntExtra("index", -1);
			if(index == -1) {
				TVISUtils.showToastFromBackground(getActivity(), getString(R.string.cant_save_setting));
			} else {
				// Maps the index back to the text the picker showed, e.g. radius row tapped,
				// picker returns 2, and `radius[2]` is stored through `setRadius`.
				if(SELECTED_SETTING == SETTING_RADIUS) {
					String[] radius =  getResources().getStringArray(R.array.setting_radius);
					Setting.setRadius(mContext, radius[index]);
				} else if(SELECTED_SETTING == SETTING_NIMG) {
					String[] nimg = getResources().getStringArray(R.array.setting_nimg);
					Setting.setNumberOfCCTV(mContext, nimg[index]);
				} else if(SELECTED_SETTING == SETTING_NTEXT) {
					String[] ntext = getResources().getStringArray(R.array.setting_ntext);
					Setting.setNumberOfText(mContext, ntext[index]);
				}
			}
		}
	}
	
	
	// check user registration status and set 
	// correct text (subscribe/unsubscribe) and listener to act accordingly.
	private void checkSubscribeStatus() {
		// Each call replaces the row's previous click listener, so only one action is active at a
		// time.
		if (UserSession.getInstance(mContext).isRegistered()) {
			((TextView) getView().findViewById(R.id.tv_register)).setText(getString(R.string.tvis_unsubscribe));			
			toggle_register.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					getLogoutConfirm();
				}
			});
		} else {
			((TextView) getView().findViewById(R.id.tv_register)).setText(getString(R.string.tvis_subscribe));		
			toggle_register.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View view) {			
					Intent intent = new Intent(mContext, RegisterController.class);
					startActivity(intent);
				}
			});
		}
	}

	// shows a confirm dialog if the user really wants to logout. 
	private void getLogoutConfirm() {
		// The dialog ignores taps outside it; only "yes" or "no" closes it.
		new AlertDialog.Builder(getActivity())
		.setMessage(mContext.getString(R.string.tvis_unsubscribe_confirm))
		.setPositiveButton(mContext.getString(R.string.yes),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// delete local session and stop the disaster service
				UserSession.getInstance(mContext).clearUserSession();
				DisasterService.stopDisasterService(mContext);
				// reset correct text (subscribe), and set correct onclick listener
				checkSubscribeStatus();					
			}
		})
		.setNegativeButton(mContext.getString(R.string.no),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// No logout operation
			}
		}).setIcon(android.R.drawable.ic_dialog_alert).show()
		.setCanceledOnTouchOutside(false);
	}
}
