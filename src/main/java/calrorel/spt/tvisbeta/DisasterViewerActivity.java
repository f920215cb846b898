/*
 * Shows one disaster's text, icon and up to three images, and lets the user pan left and right
 * between disasters when the screen was opened from the list. onCreate reads the "next" extra:
 * true means "data" holds a whole DisasterResponse and "index" picks the starting item, false
 * means "data" is a single Disaster. displayEvent fills the views and sets each pan toggle's
 * clickable state from selectedIndex, and onPanDirectionEvent reads that state to decide whether
 * to move the index. Images download in a GetImageTask, which is cancelled and replaced each time
 * another disaster is shown.
 */
package calrorel.spt.tvisbeta;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.List;

import calrorel.spt.tvisbeta.model.Disaster;
import calrorel.spt.tvisbeta.response.DisasterResponse;
import calrorel.spt.tvisbeta.utils.ImageLoader;
import calrorel.spt.tvisbeta.utils.OnPanTouchListener;
import calrorel.spt.tvisbeta.utils.ResizableImageView;

public class DisasterViewerActivity extends SherlockFragmentActivity implements OnPanTouchListener.OnPanDirectionListener{

	private Activity mContext;
	private TextView tv_description;
	private TextView tv_time;
	private TextView tv_distance;
	private TextView tv_credit;
	private ResizableImageView imgv_news;
	private ResizableImageView imgv_news1;
	private ResizableImageView imgv_news2;
	private ImageView imgv_icon;
	private ProgressBar loading_pgb;
	private List<Disaster> disasters;
	private Typeface tf;
	/**
	 * True only when a list came in the intent, so paging is possible.
	 */
	private boolean isCanNextSchema;
	/**
	 * Index into disasters of the item shown; onPanDirectionEvent moves it only in a direction
	 * whose toggle is clickable.
	 */
	private int selectedIndex;
	/**
	 * Kept so the place menu item can open the location of whatever item is shown.
	 */
	private Disaster disasterCurrent;
	private ImageButton panRightToggle;
	private ImageButton panLeftToggle;
	private OnPanTouchListener gesture;
	private GetImageTask getImageTask;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_social_viewer);
		getSupportActionBar().setIcon(R.drawable.home_luncher);
		getSupportActionBar().setTitle(R.string.tvis_disaster_title);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mContext = this;
		tf = Typeface.createFromAsset(getAssets(),getResources().getString(R.string.tvis_font_regular));
		tv_description = (TextView) findViewById(R.id.tv_description);
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_distance = (TextView) findViewById(R.id.tv_distance);
		tv_credit = (TextView) findViewById(R.id.tv_credit);
		loading_pgb = (ProgressBar) findViewById(R.id.loading_pgb);
		imgv_news = (ResizableImageView) findViewById(R.id.imgv_news);
		imgv_news1 = (ResizableImageView) findViewById(R.id.imgv_news_2);
		imgv_news2 = (ResizableImageView) findViewById(R.id.imgv_news_3);
		imgv_icon = (ImageView) findViewById(R.id.imgv_icon);
		panRightToggle = (ImageButton) findViewById(R.id.toggle_panright);
		panLeftToggle = (ImageButton) findViewById(R.id.toggle_panleft);
        // The listener gets both toggles; touches reach it through dispatchTouchEvent.
        gesture = new OnPanTouchListener(mContext,panRightToggle,panLeftToggle);
		tv_description.setTypeface(tf);
		tv_time.setTypeface(tf);
		tv_distance.setTypeface(tf);
		tv_credit.setTypeface(tf);
		isCanNextSchema=getIntent().getBooleanExtra("next", false);
		if(isCanNextSchema){
			DisasterResponse disasterResponse = (DisasterResponse) getIntent().getSerializableExtra("data");
			disasters= disasterResponse.getDisasters();
			selectedIndex=getIntent().getIntExtra("index", 0);
			displayEvent(disasters.get(selectedIndex));
		}else{
			Disaster disaster = (Disaster) getIntent().getSerializableExtra("data");
			displayEvent(disaster);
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
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_place, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The place item opens PlaceController with the current disaster's location; any other
		// item, including home, acts as back.
		if(item.getItemId()==R.id.baritem_place){
			Intent intent = new Intent(mContext,PlaceController.class);
			intent.putExtra("data",disasterCurrent.getDisasterLocation());
			startActivity(intent);
		}else{
			onBackPressed();
		}
		return true;
	}

	void displayEvent(Disaster disasterObject){
		if(disasterObject!=null){
			disasterCurrent=disasterObject;
			if(isCanNextSchema){
				// Toggle rules, for three items: index 0 gives left off and right on, index 2
				// gives left on and right off, index 1 gives both on; a one-item list turns both
				// off.
				if(disasters.size()==1){
					panLeftToggle.setClickable(false);
					panRightToggle.setClickable(false);
				}else if(selectedIndex==(disasters.size()-1)){
					panLeftToggle.setClickable(true);
					panRightToggle.setClickable(false);
				}else if(selectedIndex==0){
					panLeftToggle.setClickable(false);
					panRightToggle.setClickable(true);
				}else{
					panLeftToggle.setClickable(true);
					panRightToggle.setClickable(true);
				}
			}else{
				panLeftToggle.setClickable(false);
				panRightToggle.setClickable(false);
			}
			// All image views are hidden first, and GetImageTask shows only those it fills, so a
			// disaster with fewer images than the last one leaves the extra slots hidden.
			loading_pgb.setVisibility(View.GONE);
			imgv_news.setVisibility(View.GONE);
			imgv_news1.setVisibility(View.GONE);
			imgv_news2.setVisibility(View.GONE);
			imgv_news.setImageResource(android.R.color.transparent);
			tv_description.setText(disasterObject.getDisasterDescription());
			tv_distance.setText(disasterObject.getDisasterLocation().getLocationDistance()+" "+getString(R.string.tvis_kilometer));
			tv_time.setText(disasterObject.getDisasterDate());
			tv_credit.setText(disasterObject.getDisasterProvince() + " @"+disasterObject.getDisasterUser());
			// The previous disaster's download is cancelled, so its images never reach these views.
			if(getImageTask!=null){
				getImageTask.cancel(true);
			}
			if(disasterObject.getDisasterImageUrls().size()>0){
				getImageTask = new GetImageTask();
				getImageTask.execute(disasterObject.getDisasterImageUrls());
			}

			// A new ImageLoader is made for each disaster shown.
			ImageLoader imageLoader = new ImageLoader(getApplicationContext());
			imgv_icon.setVisibility(View.VISIBLE);
			imgv_icon.setBackgroundDrawable(disasterObject.getDisasterViolenceColor());
			imageLoader.DisplayImage(disasterObject.getDisasterIconUrl(),imgv_icon);
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {       
	    // Each touch goes to the pan detector first, then normal dispatch continues so child views
	    // still get it.
	    gesture.onTouchEvent(ev);
	    return super.dispatchTouchEvent(ev);
	    }  
	
	@Override
	public void onPanDirectionEvent(int status) {
		// a single disaster opened from a notification has no list to page through
		if(disasters==null){
			return;
		}
		// Clickable state is the bounds check: at the last index the right toggle is not
		// clickable, so a RIGHT pan leaves the index as is and the same item is drawn again.
		if(status==OnPanTouchListener.OnPanTouchStatus.RIGHT&&panRightToggle.isClickable()){
			selectedIndex++;
		}else if(status==OnPanTouchListener.OnPanTouchStatus.LEFT&&panLeftToggle.isClickable()){
			selectedIndex--;
		}
		displayEvent(disasters.get(selectedIndex));
	}

	/**
	 * Downloads a disaster's images off the main thread and puts the first three into the three
	 * image views in order.
	 */
	class GetImageTask extends AsyncTask<List<String>, Void,  ArrayList<Drawable>> {

		@Override
		protected ArrayList<Drawable> doInBackground(List<String>... arg0) {
			List<String> imageUrls=arg0[0];
			ArrayList<Drawable> images;
			// A null URL list gives a null result, which onPostExecute skips.
			if(imageUrls==null){
				images=null;
			}else{	
				images = new ArrayList<Drawable>();
				for(int i=0;i<imageUrls.size();i++){
					Drawable image=TVISUtils.ImageOperations(DisasterViewerActivity.this, imageUrls.get(i));
					// Failed downloads are dropped, so later images move up: if the second of
					// three fails, the third goes into imgv_news1.
					if(image!=null){
						images.add(image);
					}
				}
			}
			return images;
		}

		@Override
		protected void onPostExecute( ArrayList<Drawable> result) {
			if(result!=null){
				for(int i=0;i<result.size();i++){
					// Only the first three drawables are shown; the switch has no case past 2, so
					// any more are ignored.
					switch (i) {
					case 0 :
						imgv_news.setImageDrawable(result.get(i));
						imgv_news.setVisibility(View.VISIBLE);
						break;
					case 1 :
						imgv_news1.setImageDrawable(result.get(i));
						imgv_news1.setVisibility(View.VISIBLE);
						break;
					case 2 :
						imgv_news2.setImageDrawable(result.get(i));
						imgv_news2.setVisibility(View.VISIBLE);
						break;
					}
				}
			}
			super.onPostExecute(result);
		}
	 }
}
