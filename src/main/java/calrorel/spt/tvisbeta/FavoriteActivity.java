/*
 * Shows a fixed-shape favorites list: a header, four favorite-place slots, a second header, an
 * add-road row, then one row per saved road. onAttach stores the host as a static redirect
 * listener, onViewCreated creates the two managers, and onResume reloads both and installs a fresh
 * adapter, so the managers must exist before any list is built. The adapter maps each position to
 * a row type and a data index, and wires clicks to the add-place, add-road or traffic result
 * screens, to a host redirect for a set place, or to a prompt for an unset one. Road rows also
 * offer removal after confirmation, which rebuilds the adapter, and a call dialog built by
 * OnCallListener that dials through onCallPressed.
 */
package calrorel.spt.tvisbeta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import calrorel.spt.tvisbeta.model.FavoriteModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteActivity extends SherlockListFragment {
	
	private Context mContext;
	private FavoriteManager favMng;
	private FavoriteRoadManager favRoadMng;
	
	public int HEADER_IN_ADAPTER = 2; /* count daer 0,5 */
	public int ROW_IN_FAVORITE_PLACE = 4; /* count daer 1,2,3,4 */
	public int ROW_IN_FAVORITE_ROAD_ADD = 1; /* count daer 6 */
	
	/**
	 * Saved roads, read in onResume and again after a removal, and handed to each new adapter as
	 * its data.
	 */
	private JSONArray favoriteRoadArray;
	
	public interface OnFavoriteRedirectListener {
	  public void onFavoriteRedirect(FavoriteModel favModel);
	}
	
	/**
	 * Set from the host in onAttach and cleared in onDetach; place rows call it when a set
	 * favorite is tapped.
	 */
	public static OnFavoriteRedirectListener mFavoriteRedirectListener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.template_listview_bg, container, false);
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mContext = getActivity();
		
		favMng = new FavoriteManager(mContext);
		favRoadMng = new FavoriteRoadManager(mContext);
				
		getListView().setDivider(getActivity().getResources().getDrawable(R.drawable.divider));	
	}
	
	public void onResume() {
		super.onResume();
		// Must run before the adapter is built, because getView reads each place slot from favMng.
		favMng.loadFavorite();
		favoriteRoadArray = favRoadMng.getFavoriteRoad();

		// A new adapter on every resume makes places or roads added in the screens this fragment
		// starts appear on return.
		setListAdapter(new favoriteAdapter(getActivity(), favoriteRoadArray));

		EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
		// "&cd" is the Analytics screen-name field, so the view is logged under this class's
		// simple name.
		easyTracker.set("&cd", getClass().getSimpleName());
		easyTracker.send(MapBuilder.createAppView().build());
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        try {
        	// Fails fast if the host does not implement the listener, since place rows call it
        	// without a null check.
        	mFavoriteRedirectListener = (OnFavoriteRedirectListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFavoriteRedirectListener");
        }
    }
	
	@Override
	public void onDetach() {
		super.onDetach();
		// The static listener would otherwise keep the detached host.
		mFavoriteRedirectListener = null;
	}
	
	public class favoriteAdapter extends BaseAdapter {

		private static final int ROW_TYPE_HEADER = 0;
		private static final int ROW_TYPE_FAVPLACE = 1;
		private static final int ROW_TYPE_ADDROAD = 2;
		private static final int ROW_TYPE_FAVROAD = 3;
		private LayoutInflater layout;
		private JSONArray js;
		private Context mContext;
		private Typeface tf;

		public favoriteAdapter(Activity context, JSONArray js) {
			mContext = context;
			
			this.js = js;
			layout = context.getLayoutInflater();
			tf = Typeface.createFromAsset(mContext.getAssets(),
					mContext.getResources().getString(R.string.tvis_font_regular));

		}

		@Override
		public int getCount() {
			// With the constants as set, the fixed rows take 7 positions, so 3 saved roads give a
			// count of 10.
			return HEADER_IN_ADAPTER + ROW_IN_FAVORITE_PLACE + ROW_IN_FAVORITE_ROAD_ADD + js.length();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// Because getViewTypeCount reports the four types, a recycled convertView handed in
			// here was built for this same type, so its layout can be reused as is.
			int viewType = getItemViewType(position);

			ViewHolder holder;
			
			// Rows are filled and their listeners attached on every call, so a recycled view shows
			// the row it is given; a view is inflated only when none is handed in.
				holder = new ViewHolder();
				
				switch (viewType) {
				case ROW_TYPE_HEADER:
					if (convertView == null) convertView = layout.inflate(R.layout.cell_header, null);
					
					holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title_header);
					holder.tv_title.setTypeface(tf);

					// Position 0 heads the place slots; the only other header, position 5, heads
					// the roads.
					if (position == 0) holder.tv_title.setText(getString(R.string.tvis_favorite));
					else holder.tv_title.setText(getString(R.string.tvis_favorite_road));
					break;
				case ROW_TYPE_FAVPLACE:
					if (convertView == null) convertView = layout.inflate(R.layout.cell_favorite_place, null);
					holder.imgv_fav = (ImageView)convertView.findViewById(R.id.imgv_fav);
					holder.tv_title = (TextView)convertView.findViewById(R.id.tv_title);
					holder.toggle_edit = (LinearLayout) convertView.findViewById(R.id.toggle_edit);
					holder.tv_title.setTypeface(tf);

					/*-- ตำแหน่งในรายการโปรด --*/
					final int realFavPosition = position-1;
					// Positions 1 to 4 map to slot indices 0 to 3, e.g. position 2 reads slot 1.
					final FavoriteModel favmodel = favMng.getFavoriteIndex(realFavPosition);
					
					if (favmodel.isHaveFavorite) {
						holder.tv_title.setText(favmodel.name);
						holder.imgv_fav.setImageResource(R.drawable.ico_fav_location_enable);
					} else {
						// An empty slot is labelled with its 1-based list position, so slot index
						// 1 shows the placeholder text followed by 2.
						holder.tv_title.setText(getString(R.string.tvis_favorite_position) + " " + position);
						holder.imgv_fav.setImageResource(R.drawable.ico_fav_location_disable);
					}
					
					// The edit toggle opens the place editor for a set slot; for an empty slot it
					// asks first whether to set one up.
					holder.toggle_edit.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (favmodel.isHaveFavorite) {
								Intent addplace = new Intent(mContext, FavoriteAddPlaceActivity.class);
								addplace.putExtra("index", realFavPosition);
								startActivity(addplace);	
							}
							else {
								NotificationOnUnsetFavorite(realFavPosition);
							}
						}
					});
					
					// Tapping a set place hands its model to the host; an empty slot gets the same
					// setup prompt as the edit toggle.
					convertView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (favmodel.isHaveFavorite) {          	  	
								mFavoriteRedirectListener.onFavoriteRedirect(favmodel);
      			  	        } else {   
	    			  	        NotificationOnUnsetFavorite(realFavPosition);
      			  	        }
						}
					});
					
					break;
				case ROW_TYPE_ADDROAD:
					if (convertView == null) convertView = layout.inflate(R.layout.cell_favorite_addroad,null);
					
					holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
					holder.tv_title.setTypeface(tf);
					
					// Opens the add-road screen; the new road shows when onResume rebuilds the
					// list.
					convertView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(mContext,
									FavoriteAddRoadActivity.class);
							startActivity(intent);
						}
					});
					
					break;
				case ROW_TYPE_FAVROAD:
					if (convertView == null) convertView = layout.inflate(R.layout.cell_road, null);
					holder.tv_title = (TextView) convertView
							.findViewById(R.id.tv_title);
					holder.tv_fav = (TextView) convertView
							.findViewById(R.id.tv_fav);
					holder.imgv_fav = (ImageView)convertView.findViewById(R.id.imgv_fav);
					holder.toggle_fav = (RelativeLayout) convertView.findViewById(R.id.toggle_fav);				
					holder.toggle_call = (LinearLayout)convertView.findViewById(R.id.toggle_call);
					holder.tv_title.setTypeface(tf);
					holder.tv_fav.setTypeface(tf);
					// Every row in this section is a saved road, so the favorite icon is always
					// shown as enabled.
					holder.imgv_fav.setImageResource(R.drawable.ico_fav_enable);
					
					/* SET Data */
					try {
						// Removes the 7 fixed rows in front of the roads: position 7 reads array
						// index 0, position 9 reads index 2.
						final int realPosition = position - ROW_IN_FAVORITE_PLACE - HEADER_IN_ADAPTER - ROW_IN_FAVORITE_ROAD_ADD;
						final JSONObject jObj = js.getJSONObject(realPosition);
						final String rId = jObj.getString("id");
						final String rName = jObj.getString("name");
						holder.tv_title.setText(rName);
						holder.tv_fav.setText(rId);
						// The call toggle gets the whole road object, so the dialog can read its
						// optional "in" and "out" entries.
						holder.toggle_call.setOnClickListener(new OnCallListener(mContext, jObj));
						
						holder.toggle_fav.setOnClickListener(new View.OnClickListener() {
		            		
		            		@Override
		            		public void onClick(View v) {
		            			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		            			builder.setTitle(R.string.confirm);
		            			builder.setMessage(mContext.getString(R.string.tvis_favorite_removeroad,rName));
		            			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
									
		            				@Override
		            				public void onClick(DialogInterface dialog, int id) {
		            					/* do nothing */
		            				}
								});
		            			builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
									
		            				@Override
		            				public void onClick(DialogInterface dialog, int id) {
		            					// Only a STATUS_REMOVED result reloads the roads and swaps
		            					// in a new adapter; any other status leaves the list as is
		            					// and shows an error toast.
		            					int status = favRoadMng.popRoadIfExists(jObj);
		            					if (status == FavoriteRoadManager.FavoriteRoadStatus.STATUS_REMOVED) {
		            						favoriteRoadArray = favRoadMng.getFavoriteRoad();
		            						// Rebuilding the adapter recomputes getCount and every
		            						// road index from the shortened array.
		            						setListAdapter(new favoriteAdapter(getActivity(), favoriteRoadArray));
		            					} else {	           				
		            						TVISUtils.showToastFromBackground(getActivity(), getString(R.string.cant_setup_error));   	           		           					
		            					}
		            				}
								});
		            			builder.create();
		            			builder.show();
		            		}
		            	});
						
						convertView.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(mContext,
										TrafficResultActivity.class);
								Bundle b = new Bundle();
								// The full road array and this row's index are passed, not just
								// the tapped road.
								b.putString("json", js.toString());
								b.putInt("index", realPosition);
								b.putBoolean("next", true);
								intent.putExtras(b);
								mContext.startActivity(intent);
							}
						});
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
				convertView.setTag(holder);

			return convertView;
		}

		public int getItemViewType(int position) {
			// These fixed numbers must agree with the row constants: with one header, four place
			// rows and a second header, that header lands at 5 and the add row at 6; everything
			// after is a road.
			if (position == 0 || position == 5) {
				return ROW_TYPE_HEADER;
			} else if (position < 5) {
				return ROW_TYPE_FAVPLACE;
			} else if (position == 6) {
				return ROW_TYPE_ADDROAD;
			} else {
				return ROW_TYPE_FAVROAD;
			}
		}

		public int getViewTypeCount() {
			// Must equal the number of ROW_TYPE values so the list only recycles views between
			// rows of the same type.
			return 4;
		}

		class ViewHolder {
			LinearLayout cell_header_container;
			TextView tv_title;
			TextView tv_fav;
			RelativeLayout toggle_fav;
			LinearLayout toggle_call;
			LinearLayout toggle_edit;
			TextView tv_title_header;		
			ImageView imgv_fav;
		}
		
	}
	
	/**
	 * Asks whether to set up an empty place slot; "yes" opens the place editor for that slot
	 * index, and "no" just closes the dialog.
	 */
	public void NotificationOnUnsetFavorite(final int realPosition) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(mContext.getString(R.string.tvis_favorite_place_unset_title));
		builder.setMessage(mContext.getString(R.string.tvis_favorite_place_unset_description));
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int id) {
					/* do nothing */
				}
			});
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					Intent addplace = new Intent(mContext, FavoriteAddPlaceActivity.class);
					addplace.putExtra("index", realPosition);
					startActivity(addplace);
				}
			});
			final AlertDialog dialog = builder.create();
			dialog.show();
	}
	
	public void onCallPressed(Context context, String rId){
		Intent callIntent = new Intent(Intent.ACTION_CALL);
		// The dial URI is the prefix from the string resource followed by the road id.
		String dialString = getString(R.string.tel_number) + rId;
		callIntent.setData(Uri.parse(dialString));
		// FLAG_ACTIVITY_NEW_TASK lets the call start even when the given context is not an
		// activity.
		callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	      
		context.startActivity(callIntent);
	}
	
	/**
	 * Click handler for a road's call toggle: each click builds a new call dialog from the road
	 * object given at construction.
	 */
	public class OnCallListener implements View.OnClickListener {
		
		private Context mContext;
		private JSONObject mJs;
		private Typeface tf;
		
		/**
		 * Refilled from the road object on each click and read by the dial button; it stays empty
		 * if "id" cannot be read.
		 */
		private String roadID = "";
		private String roadName = "";   
		
		public OnCallListener(Context mContext, JSONObject js) {
			this.mContext = mContext;
			mJs = js;
			tf = Typeface.createFromAsset(mContext.getAssets(),
					mContext.getResources().getString(R.string.tvis_font_regular));
		}
		
		@Override
		public void onClick(View v) {
			final Dialog dialog = new Dialog(mContext);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_call);
			try {
				roadID = mJs.getString("id");
				roadName = mJs.getString("name");
				TextView header_tv = (TextView) dialog
						.findViewById(R.id.tv_title);
				header_tv.setTypeface(tf);
				header_tv.setText(roadName);
				LinearLayout layout_in = (LinearLayout) dialog
						.findViewById(R.id.layout_in);
				LinearLayout layout_out = (LinearLayout) dialog
						.findViewById(R.id.layout_out);
				TextView tv_title_in = (TextView) dialog
						.findViewById(R.id.tv_title_in);
				TextView tv_subtitle_in = (TextView) dialog
						.findViewById(R.id.tv_subtitle_in);
				TextView tv_title_out = (TextView) dialog
						.findViewById(R.id.tv_title_out);
				TextView tv_subtitle_out = (TextView) dialog
						.findViewById(R.id.tv_subtitle_out);
				// "in" and "out" are optional; a missing key hides its whole section, so the
				// dialog can show one, both or neither.
				if (mJs.has("in")) {
					tv_subtitle_in.setText(mJs.getString("in"));
					tv_title_in.setTypeface(tf);
					tv_subtitle_in.setTypeface(tf);
				} else {
					layout_in.setVisibility(View.GONE);
				}
				if (mJs.has("out")) {
					tv_subtitle_out.setText(mJs.getString("out"));
					tv_title_out.setTypeface(tf);
					tv_subtitle_out.setTypeface(tf);
				} else {
					layout_out.setVisibility(View.GONE);
				}
	        
			} catch (JSONException e) {
				// On a JSON error the toast is shown but the rest of the method still runs, so the
				// dialog opens with whatever was filled in.
				TVISUtils.showToastFromBackground(getActivity(),
						getActivity().getString(R.string.cant_setup_model));
				e.printStackTrace();
			}
	    
			Button cancel_btn = (Button) dialog.findViewById(R.id.toggle_cancel);
			cancel_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
	    
			ImageView btn_call = (ImageView) dialog.findViewById(R.id.toggle_call);
			btn_call.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Dials the id read when the dialog was built, then closes the dialog.
					onCallPressed(mContext, roadID);
					dialog.dismiss();
				}
			});
	    
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(dialog.getWindow().getAttributes());
			// The dialog window is stretched to full width and sized to its content in height.
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			dialog.getWindow().setAttributes(lp);
	    
			// Showing is posted to the UI thread via the host activity.
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					dialog.show();
				}
			});
		}
		
	}
}
