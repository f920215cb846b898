/*
 * Hosts the app's main screen: a TabHost and a ViewPager kept in step by TabsAdapter, five
 * fragment tabs, and a navigation drawer of five map overlay toggles saved in default shared
 * preferences. Tab position 1 is the map, and only there are the drawer and the action-bar search
 * enabled. Drawer changes, search queries and favorite redirects reach the map fragment through
 * the static mMapOptionListener, which onAttachFragment sets. onCreate must set pref and build the
 * drawer before the options menu is created, because onCreateOptionsMenu and the drawer adapter
 * use them. On first install it may add a contact; every resume starts the push-message service.
 */
package calrorel.spt.tvisbeta;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.jalvoto.disastertracking.manager.DisasterPreference;
import com.sherlock.navigationdrawer.compat.SherlockActionBarDrawerToggle;

import java.util.ArrayList;

import calrorel.spt.tvisbeta.model.FavoriteModel;
import calrorel.spt.tvisbeta.service.GoogleCloudMessageService;
import calrorel.spt.tvisbeta.utils.AddContact;

/**
 * Implements the favorite redirect callback so the favorite tab can send a chosen item to the map
 * tab.
 */
public class TVISTabMain extends SherlockFragmentActivity implements FavoriteActivity.OnFavoriteRedirectListener {
	
	//Tab Navigation
	public static TabHost mTabHost;
	/**
	 * Static so the nested static TabsAdapter and the listeners can reach these views without an
	 * activity reference.
	 */
	public static ViewPager mViewPager;
	public static TabsAdapter mTabsAdapter;
	
	//Customize SharePreferance
	public static SharedPreferences pref ;
	/**
	 * Shared editor used by prepareFirstInstalled and the drawer click listener; each write batch
	 * is followed by commit().
	 */
	public static SharedPreferences.Editor edt ;
	
	//Navigation Drawer
	private static ActionBarHelper mActionHelper;
	private static DrawerLayout mDrawerLayout;
	private static SherlockActionBarDrawerToggle mDrawerToggle;
	private ListView drawer_list;
	/**
	 * Parallel to optionImageResource and to the preference keys in getView and onItemClick:
	 * position 0 is isTraffic, 1 isCCTV, 2 isSocial, 3 isDisaster, 4 isSattellite. Reordering one
	 * array means reordering all of them.
	 */
	private int[] optionTextResource = {R.string.tvis_map_option_0,R.string.tvis_map_option_1,R.string.tvis_map_option_2,R.string.tvis_map_option_3,R.string.tvis_map_option_4};
	private int[] optionImageResource = {R.drawable.slider_ico_traffic,R.drawable.slider_ico_cctv,R.drawable.slider_ico_social,R.drawable.slider_ico_disaster,R.drawable.slider_ico_satelite};
	
	//Connection Listener
	public static OnMapOptionChangeListener mMapOptionListener;
	/**
	 * Holds the most recently attached fragment that implements OnTabMainChangeListener, so only
	 * one fragment hears tab changes at a time.
	 */
	public static OnTabMainChangeListener mTabChangeListener;
	
	//Map Overlay Option
	public static boolean isMapOptionEdited = false;
	
	//Menu Bar / Action Bar
	private static MenuItem searchItem;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab_main);
		
		getSupportActionBar().setIcon(R.drawable.home_luncher);
		
		// Must be set before prepareFirstInstalled and before the drawer adapter's getView, which
		// both read pref.
		pref = PreferenceManager.getDefaultSharedPreferences(TVISTabMain.this);
		edt = pref.edit();
		
		mTabHost = (TabHost)findViewById(android.R.id.tabhost);
        // A TabHost found with findViewById needs setup() before tabs can be added.
        mTabHost.setup();
        
        mViewPager = (ViewPager)findViewById(R.id.pager);
        // The constructor registers the adapter as the pager's adapter and as the tab and page
        // listener, so it must exist before addTab.
        mTabsAdapter = new TabsAdapter(this, mTabHost, mViewPager);
        // Tab order fixes the positions: 0 list, 1 map, 2 favorite, 3 now, 4 setting. Position 1
        // is hard-coded as the map in onCreateOptionsMenu, onTabChanged and onFavoriteRedirect.
        mTabsAdapter.addTab(mTabHost.newTabSpec("list").setIndicator("", getApplicationContext().getResources().getDrawable(R.drawable.tab_1)), ListActivity.class, null);
        mTabsAdapter.addTab(mTabHost.newTabSpec("map").setIndicator("", getApplicationContext().getResources().getDrawable(R.drawable.tab_0)), MapActivity.class, null);
        mTabsAdapter.addTab(mTabHost.newTabSpec("favorite").setIndicator("", getApplicationContext().getResources().getDrawable(R.drawable.tab_2)), FavoriteActivity.class, null);
        mTabsAdapter.addTab(mTabHost.newTabSpec("now").setIndicator("", getApplicationContext().getResources().getDrawable(R.drawable.tab_3)), NowActivity.class, null);
        mTabsAdapter.addTab(mTabHost.newTabSpec("setting").setIndicator("", getApplicationContext().getResources().getDrawable(R.drawable.tab_4)), SettingActivity.class, null);
       
        
        TabWidget tw = (TabWidget)mTabHost.findViewById(android.R.id.tabs);
        
        // Runs after all five addTab calls, so every tab indicator gets the custom background and
        // small title text.
        for(int i=0; i<tw.getChildCount(); i++) {
        	View tabView = tw.getChildTabViewAt(i);
        	tabView.setBackgroundResource(R.drawable.tab_indicator_ab_tvisbarstyle);
        	TextView tv = (TextView)tabView.findViewById(android.R.id.title);
        	tv.setTextSize(8.0f);
        }
       
        // Restores the tab by the tag saved in onSaveInstanceState, for example "map".
        if (savedInstanceState != null) {
            mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        }
        
        // Must run before the options menu is built, since onCreateOptionsMenu dereferences
        // mActionHelper, mDrawerToggle and mDrawerLayout.
        initNavigationDrawer();
        
        prepareFirstInstalled();
        
        registerDisasterService();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Started on every resume, not just at creation.
		registerGoogleCloudMessage();
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tab", mTabHost.getCurrentTabTag());
    }
	
	/**
	 * Creates the action bar helper, drawer listener, toggle and option list, and stores them in
	 * the static fields that the menu and tab code rely on.
	 */
	public void initNavigationDrawer(){
		mActionHelper = createActionBarHelper();
		mActionHelper.init();
    	mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
    	drawer_list = (ListView)findViewById(R.id.left_drawer_list);
    	mDrawerLayout.setDrawerListener(new DemoDrawerListener());
    	
    	mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
    	
    	mDrawerToggle = new SherlockActionBarDrawerToggle(TVISTabMain.this, mDrawerLayout,R.drawable.ic_drawer_dark, R.string.drawer_open, R.string.drawer_close);
        
        mDrawerToggle.syncState();
        mDrawerToggle.onDrawerOpened(mDrawerLayout);
    	
    	// The adapter reads each option's checkmark state from pref when a row is drawn.
    	drawer_list.setAdapter(new mapDrawerAdapter(TVISTabMain.this, optionTextResource, optionImageResource));
    	
    	drawer_list.setOnItemClickListener(new DrawerItemClickListener());
    	
    	//reduce scroll lag
    	drawer_list.setCacheColorHint(0x000000); 
    	drawer_list.setScrollingCacheEnabled(false);
    	drawer_list.setScrollContainer(false);
    	drawer_list.setFastScrollEnabled(true);
    	drawer_list.setSmoothScrollbarEnabled(true);
	}
	
	/**
	 * Runs its body once: the flag reads as true when absent and is committed as false afterwards.
	 * The flag is cleared even when getLine1Number() is null and no contact is created, so there
	 * is no retry on a later launch.
	 */
	public void prepareFirstInstalled(){
		
		if (pref.getBoolean(TVISConfig.pref_firstinstalled, true)){
			
			String con_name = getString(R.string.contact_name);String con_phone = getString(R.string.contact_phone);
			String con_web = getString(R.string.contact_web);String con_mail = getString(R.string.contact_mail);
			
			TelephonyManager phonemanage = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			if (phonemanage.getLine1Number()!=null){
				AddContact.createContact(TVISTabMain.this, con_name, con_phone, con_web, con_mail, R.drawable.trs995_logo);
				AddContact.deleteContact(TVISTabMain.this);
			}
			edt.putBoolean(TVISConfig.pref_firstinstalled, false);
			edt.commit();
		}
	}
	
	/**
	 * Implemented by the map fragment; the activity calls it after drawer edits, favorite
	 * redirects and search submits.
	 */
	public interface OnMapOptionChangeListener{
		public abstract void onMapOptionChange();
		public abstract void onReceiveFavoriteModel(FavoriteModel favModel);
		public abstract void onMapSeachPressed(String strSearch);
	}
	
	public interface OnTabMainChangeListener{
		public abstract void onTabMainChangeListener(int pageID);
	}
	
	
	
	private ActionBarHelper createActionBarHelper() {
        return new ActionBarHelper();
    }
	
	
	/**
	 * Starts GoogleCloudMessageService through an explicit intent for this app.
	 */
	private void registerGoogleCloudMessage(){
		Intent gcmService = new Intent(TVISTabMain.this, GoogleCloudMessageService.class);
    	startService(gcmService);
	}
	
	/**
	 * Passes DisasterNotificationController's class name to the DisasterPreference singleton,
	 * together with this activity as context.
	 */
	private void registerDisasterService(){
		DisasterPreference disasterPref = DisasterPreference.getInstance();
    	disasterPref.registerDisasterIntentControllerClass(TVISTabMain.this,DisasterNotificationController.class.getName());
 	}
	
	
	/**
	 * Both titles start as the map menu title, so opening and closing the drawer shows the same
	 * title unless setTitle changes mTitle. setTitle only stores the value, and it takes effect on
	 * the next drawer close.
	 */
	private class ActionBarHelper {
        private final ActionBar mActionBar;
        private CharSequence mDrawerTitle;
        private CharSequence mTitle;

        private ActionBarHelper() {
            mActionBar = getSupportActionBar();
        }

        public void init() {
            mActionBar.setDisplayHomeAsUpEnabled(false);
            mActionBar.setHomeButtonEnabled(true);
            mTitle = mDrawerTitle = TVISTabMain.this.getResources().getString(R.string.tvis_map_menu_title);
        }

        /**
         * When the drawer is closed we restore the action bar title.
         */
        public void onDrawerClosed() {
            mActionBar.setTitle(mTitle);
        }

        /**
         * When the drawer is open we set the action bar to the drawer title.
         */
        public void onDrawerOpened() {
            mActionBar.setTitle(mDrawerTitle);
        }

        public void setTitle(CharSequence title) {
            mTitle = title;
        }
    }
	
	/**
	 * getItem returns null and getItemId returns 0, so the click listener works from the row
	 * position alone.
	 */
	private class mapDrawerAdapter extends BaseAdapter {
		
		private final int[] optionTextResource;
		private final int[] optionImageResource;
		private final Context mContext;
		
		public mapDrawerAdapter(Context context,int[] opt,int[] img) {
			optionTextResource = opt;
			optionImageResource = img;
			mContext = context;
		}
		
		@Override
		public int getCount() {
			return optionTextResource.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			
			 // Inflates a fresh row on every call and ignores convertView, so each row shows the
			 // current preference state.
			 LayoutInflater mLayoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			 convertView = mLayoutInflater.inflate(R.layout.cell_image_title, null, false);
			 
			 ImageView imgv_icon =  (ImageView)convertView.findViewById(R.id.imgv_icon);
			 ImageView imgv_checked =  (ImageView)convertView.findViewById(R.id.imgv_checked);
			 
			 TextView lb_title = (TextView)convertView.findViewById(R.id.lb_title);
			 lb_title.setText(optionTextResource[position]);
			 
			 imgv_icon.setImageResource(optionImageResource[position]);
			 
			 // Defaults apply when a key is unset: the first four options are on and satellite is
			 // off. On a fresh install, rows 0–3 show the checkmark and row 4 does not.
			 boolean enable = false;
			 if (position == 0) enable = pref.getBoolean("isTraffic", true);
			 if (position == 1) enable = pref.getBoolean("isCCTV", true);
			 if (position == 2) enable = pref.getBoolean("isSocial", true); 
			 if (position == 3) enable = pref.getBoolean("isDisaster", true);
			 if (position == 4) enable = pref.getBoolean("isSattellite", false);
			 
			 imgv_checked.setVisibility(enable?View.VISIBLE: View.GONE);		 
			
			return convertView;
		}
		
		
	}
	
	/**
	 * Forwards every drawer event to the toggle so the home indicator animates, and updates the
	 * title through ActionBarHelper.
	 */
	private class DemoDrawerListener implements  DrawerLayout.DrawerListener{
		
		@Override
        public void onDrawerOpened(View drawerView) {
            mDrawerToggle.onDrawerOpened(drawerView);
            mActionHelper.onDrawerOpened();
            drawerView.bringToFront();
            // Cleared on each open so that a close notifies the map only if an option was toggled
            // during this open.
            isMapOptionEdited = false;
        }

		@Override
        public void onDrawerClosed(View drawerView) {
            mDrawerToggle.onDrawerClosed(drawerView);
            mActionHelper.onDrawerClosed();
            // Reloads the map once per drawer session, not once per toggle.
            if (isMapOptionEdited) mMapOptionListener.onMapOptionChange();
        }

		@Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            mDrawerToggle.onDrawerSlide(drawerView, slideOffset);
        }

		@Override
        public void onDrawerStateChanged(int newState) {
            mDrawerToggle.onDrawerStateChanged(newState);
        }

	}
	
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Toggle the selected map option and store it in the preferences
        	ImageView imgv_checked =  (ImageView)view.findViewById(R.id.imgv_checked);
        	if (imgv_checked!=null) {
        		isMapOptionEdited = true;
        		// Flips the row's checkmark, then stores the new visibility as the option's value.
        		// For example, tapping row 0 while its checkmark is visible hides it and writes
        		// isTraffic=false.
        		int visibility = (imgv_checked.getVisibility()==View.VISIBLE) ? View.GONE : View.VISIBLE;
        		imgv_checked.setVisibility(visibility);
        		boolean isChecked =  (imgv_checked.getVisibility()==View.VISIBLE) ? true : false;
        		
        		if (position == 0) edt.putBoolean("isTraffic", isChecked);
        		else if (position == 1) edt.putBoolean("isCCTV", isChecked);
        		else if (position == 2) edt.putBoolean("isSocial", isChecked);
        		else if (position == 3) edt.putBoolean("isDisaster", isChecked);
        		else if (position == 4) edt.putBoolean("isSattellite", isChecked);
        		// commit() writes synchronously, so getView sees the new value if the row is
        		// redrawn.
        		edt.commit();
        	}
        }
	}
	
		@Override 
    	public boolean onCreateOptionsMenu (Menu menu) {
			
			// Starts in the current tab's state, as onTabChanged sets it: search and the map
			// option drawer only on the map tab. onTabChanged adjusts it on later tab switches.
			boolean isMapTab = mTabHost.getCurrentTab()==1;
			mActionHelper.mActionBar.setDisplayHomeAsUpEnabled(isMapTab);
	        mActionHelper.mActionBar.setHomeButtonEnabled(isMapTab);
	        mDrawerToggle.setDrawerIndicatorEnabled(isMapTab);
	        mDrawerLayout.setDrawerLockMode(isMapTab ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			
			// The search item is kept in a static field so TabsAdapter.onTabChanged can show or
			// hide it later.
			getSupportMenuInflater().inflate(R.menu.menu_search, menu);
			searchItem = menu.findItem(R.id.baritem_search);
			searchItem.setVisible(isMapTab);
			final SearchView mSearchView = (SearchView) searchItem.getActionView();
			mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {
					// The query goes to the map fragment registered in onAttachFragment.
					mMapOptionListener.onMapSeachPressed(query);
					
					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					// Hides the soft keyboard using the focused view's window token, then clears
					// focus from the search field.
					inputManager.hideSoftInputFromWindow(TVISTabMain.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					mSearchView.clearFocus();
					// Returning false leaves the SearchView's own submit handling in place.
					return false;
				}
				@Override
				public boolean onQueryTextChange(String newText) {
					return false;
				}
			});
			
			return true;
		}
		@Override 
    	public boolean onOptionsItemSelected(MenuItem item) {
	    	// The toggle consumes the home button click to open or close the drawer. Other items
	    	// fall through to the default handling.
	    	if (mDrawerToggle.onOptionsItemSelected(item)) {
	            return true;
	        }
	    	return super.onOptionsItemSelected(item);
	    }
		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
			// Keeps the drawer indicator in step with configuration changes such as rotation.
			mDrawerToggle.onConfigurationChanged(newConfig);
		}
		
		/**
		 * Keeps the tabs and the pager in sync. A tab click calls onTabChanged, which moves the
		 * pager. A swipe calls onPageSelected, which sets the tab and in turn calls onTabChanged
		 * with the same position.
		 */
		public static class TabsAdapter	extends FragmentPagerAdapter implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener
		{
			private final SherlockFragmentActivity mCtx;
			
		    private final ArrayList<TabInfo> mTabs;
		    private final TabHost mTabHost;
		    private final ViewPager mViewPager;

			/**
			 * Information Custom class about each tab
			 *
			 */
			static final class TabInfo {
				private final String tag;
				private final Class<?> clss;
				private final Bundle args;

				TabInfo(String _tag, Class<?> _class, Bundle _args) {
					tag = _tag;
					clss = _class;
					args = _args;
				}
			}

			/**
			 * Dummy factory where to create "fake" tab
			 *
			 */
			static class DummyTabFactory implements TabHost.TabContentFactory {
				private final Context mCtx;

				public DummyTabFactory(Context context) {
					mCtx = context;
				}

				@Override
				public View createTabContent(String tag) {
					// The TabHost requires content for each tab, but the pager shows the real
					// pages, so each tab gets an empty zero-size view.
					View v = new View(mCtx);
					v.setMinimumWidth(0);
					v.setMinimumHeight(0);
					return v;
				}
			}

			/**
			 * Constructor
			 * @param activity - Activity 
			 * @param tabHost - TabHost
			 * @param pager - ViewPager
			 */
			public TabsAdapter(SherlockFragmentActivity activity, TabHost tabHost, ViewPager pager) {
				super(activity.getSupportFragmentManager());
				mTabs = new ArrayList<TabInfo>();
				mCtx = activity;
				mTabHost = tabHost;
				mViewPager = pager;
				mTabHost.setOnTabChangedListener(this);
				mViewPager.setAdapter(this);
				mViewPager.setOnPageChangeListener(this);
			}

			/**
			 * Add new Tab
			 * @param tabSpec- Tab Specification
			 * @param clss - Fragment class
			 * @param args - Arguments to be past to fragment when get instantiated
			 */
			public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
				// Content must be set on the spec before TabHost.addTab accepts it.
				tabSpec.setContent(new DummyTabFactory(mCtx));
				String tag = tabSpec.getTag();

				TabInfo info = new TabInfo(tag, clss, args);
				mTabs.add(info);
				mTabHost.addTab(tabSpec);
				// Tells the pager the tab count has grown so the new page can be shown.
				notifyDataSetChanged();
			}

			@Override
			public int getCount() {
				return mTabs.size();
			}

			@Override
			public Fragment getItem(int position) {
				TabInfo info = mTabs.get(position);
				// Creates a new fragment from the stored class name and arguments.
				// FragmentPagerAdapter calls this only when its fragment manager does not already
				// hold that page.
				return Fragment.instantiate(mCtx, info.clss.getName(), info.args);
			}

			@Override
			public void onTabChanged(String tabId) {
				// Works from the current tab index rather than tabId, so the switch and search
				// logic use positions 0–4.
				int position = mTabHost.getCurrentTab();
				mViewPager.setCurrentItem(position);
				
				

				if (mTabChangeListener != null) {
	        		mTabChangeListener.onTabMainChangeListener(position);
	        	}

				// Search and the map option drawer are only available on the map tab
				if ( TVISTabMain.searchItem!=null ){
					if ( position==1 ) {
						TVISTabMain.searchItem.setVisible(true);
						
						mActionHelper.mActionBar.setDisplayHomeAsUpEnabled(true);
						mActionHelper.mActionBar.setHomeButtonEnabled(true);
						mDrawerToggle.setDrawerIndicatorEnabled(true);
						mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
						
					}
					else {
						TVISTabMain.searchItem.setVisible(false);
						
						mActionHelper.mActionBar.setDisplayHomeAsUpEnabled(false);
						mActionHelper.mActionBar.setHomeButtonEnabled(false);
						mDrawerToggle.setDrawerIndicatorEnabled(false);
						mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
					}
				}
				
				// Sets each tab's action-bar title by position; any other position leaves the
				// title unchanged.
				switch (position) {
				case 0:
					mCtx.getSupportActionBar().setTitle(R.string.tvis_list_title);
					break;
				case 1:
					mCtx.getSupportActionBar().setTitle(R.string.tvis_map_menu_title);
					break;
				case 2:
					mCtx.getSupportActionBar().setTitle(R.string.tvis_favorite_title);
					break;
				case 3:
					mCtx.getSupportActionBar().setTitle(R.string.tvis_now_title);
					break;
				case 4:
					mCtx.getSupportActionBar().setTitle(R.string.tvis_more_title);
					break;
				default:
					break;
				}
				
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Block descendant focus while switching the tab to follow the page
				TabWidget widget = mTabHost.getTabWidget();
				// Blocks focus changes in the tab widget while it follows the swiped page, then
				// restores the previous focusability setting.
				int oldFocusability = widget.getDescendantFocusability();
				widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
				mTabHost.setCurrentTab(position);
				widget.setDescendantFocusability(oldFocusability);			
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}	

		}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
	
			// Requires an exact class match, so a subclass of MapActivity would not be registered.
			// A failed cast is rethrown with the interface name in the message.
			if ( fragment.getClass() == MapActivity.class ){
				try {
					Log.d("DEBUG", "OnMapOptionChangeListener cast fragment "+fragment.toString());
					mMapOptionListener = (OnMapOptionChangeListener) fragment;
				} catch (ClassCastException e) {
					throw new ClassCastException(fragment.toString() + " must implement OnMapOptionChangeListener");
				}
			} 

		// Not every fragment listens for tab changes
		try {
			// Fragments that do not implement the interface throw here and are skipped, so the
			// field keeps the last fragment that does.
			mTabChangeListener = (OnTabMainChangeListener) fragment;
			
		} catch (ClassCastException e) {
		}

	}

	@Override
	public void onFavoriteRedirect(FavoriteModel favModel) {
		// Switches to the map tab at position 1, which moves the pager through onTabChanged,
		// before handing the favorite to the map listener.
		mTabHost.setCurrentTab(1);
		mMapOptionListener.onReceiveFavoriteModel(favModel);
		
	}
	
}
