/*
 * Shows a Google map with one position marker and up to three overlays: social posts, CCTV cameras
 * and disasters, each loaded by its own background task. Preferences choose the overlays, traffic
 * and map type. onResume sets up the map and calls startRequestMarker, which clears the map,
 * redraws the position marker and starts one task per enabled layer. Each task raises its running
 * flag before it starts and clears it when done, then calls FinishRequestTask, which hides the
 * loading view only when all three flags are false. The position can come from the fused location
 * client, a long click, a favorite or a geocoding search, and every route goes through
 * addMyMarker.
 */
package calrorel.spt.tvisbeta;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import calrorel.spt.tvisbeta.asynctask.AsyncTaskImpl;
import calrorel.spt.tvisbeta.map.marker.DisasterMarker;
import calrorel.spt.tvisbeta.model.CCTV;
import calrorel.spt.tvisbeta.model.Disaster;
import calrorel.spt.tvisbeta.model.FavoriteModel;
import calrorel.spt.tvisbeta.model.LocationObject;
import calrorel.spt.tvisbeta.model.Social;
import calrorel.spt.tvisbeta.response.DisasterResponse;
import calrorel.spt.tvisbeta.service.ServiceLocator;
import calrorel.spt.tvisbeta.utils.InternetStatus;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapActivity extends SupportMapFragment implements LocationListener, GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, TVISTabMain.OnMapOptionChangeListener {

    /**
     * Static so it outlives one fragment instance: if inflation throws InflateException, the view
     * from an earlier call is returned instead. onDestroy sets it back to null.
     */
    private static View view;

    /**
     * Null until setUpMapIfNeeded obtains the map, and reset by onDestroy. Most methods below use
     * it without a null check, so they need setUpMapIfNeeded to have run first.
     */
    private static GoogleMap mMaps;
    /**
     * The single position marker; addMyMarker removes the previous one before adding a new one.
     */
    private static Marker myMarker;

    /**
     * Read through getCellID and getCellac.
     */
    static int CellID;
    static int CellLac;
    static int SimState;
    String mccmnc;

    private static LinearLayout loading;
    private static TextView tv_loading;

    /**
     * FinishRequestTask ends loading only when all three of these are false; a disabled layer
     * never sets its flag.
     */
    private boolean isCCTVTaskRunning;
    private boolean isSocialTaskRunning;
    private boolean isDisasterTaskRunning;

    /**
     * Icon for the position marker, loaded in onViewCreated before any addMyMarker call.
     */
    private static BitmapDescriptor bitmapDescriptor;

    private static SharedPreferences pref;
    private static SharedPreferences.Editor edt;

    boolean isTrafficEnable;
    boolean isCCTVEnable;
    boolean isSocialEnable;
    boolean isDisasterEnable;
    boolean isSattelliteEnable;

    /**
     * cctv_camid is index-parallel to cctvlist, while cctv_alive holds the ids the server reports
     * as live; matching the two selects cameras for cctvlist_alive.
     */
    String[] cctv_alive;
    String[] cctv_camid;
    /**
     * Sent with each CCTV request and replaced by the value the server returns, which is also
     * cached in preferences.
     */
    String revoke_key = "";

    /**
     * cctvlist holds every known camera (cached plus newly received); cctvlist_alive holds only
     * the matched live ones, which are the ones drawn.
     */
    ArrayList<CCTV> cctvlist;
    ArrayList<CCTV> cctvlist_alive;
    public static ArrayList<Social> socialList;
    private static List<Disaster> disasters;

    /**
     * Each marker array is index-parallel to its list (social_marker to socialList, cctv_marker to
     * cctvlist_alive, disaster_marker to disasters).
     */
    public Marker[] social_marker;
    public Marker[] cctv_marker;
    private Button btn_gps;
    private Button btn_refresh;
    public Marker[] disaster_marker;

    /**
     * Static because StartAsyncTimeout reads them in onPreExecute, so each must be assigned before
     * execute() is called, as startRequestMarker does.
     */
    public static GetCCTVTask getCCTVTask;
    public static GetSocialTask getSocialTask;
    private AsyncTask<Void, Void, DisasterResponse> getDisasterTask;

    /**
     * Once true, the tasks skip the network and redraw from the lists already held. Refresh and
     * option changes set it back to false to force a fetch.
     */
    private boolean isMarkerLoaded = false;
    /**
     * Set when a marker opens a viewer activity. On return, onStart skips connecting the location
     * client and onResume skips reloading, once, so the map is left as it was.
     */
    private boolean isMarkerPressed = false;
    /**
     * True means the next onConnected should request a location; startPeriodicUpdates clears it.
     * It starts true so the first connection gets a fix.
     */
    private boolean isRequestLocation = true;

    private LocationRequest mLocationRequest;
    private LocationClient mLocationClient;
    static LatLng currentLocation;
    private LocationManager lm_gps;
    /**
     * Static, so the location-off dialog in isGPSOn is shown at most once per process.
     */
    private static boolean isNotifyUser = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance){
        // The view returned by super is not used; the map comes from the map fragment inside the
        // inflated layout, which setUpMapIfNeeded looks up.
        super.onCreateView(inflater, container, savedInstance);
        // A view can have only one parent, so the kept view is detached in case it is returned
        // again.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }
        try {
            // On InflateException, view keeps its earlier value, which is null the first time.
            view = inflater.inflate(R.layout.activity_map, container, false);
        } catch (InflateException e) {
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //check if Google Play Service has been installed.
        checkGooglePlayServicesAvailability();

        //init google map object
        MapsInitializer.initialize(getActivity());

        // pref and edt are shared statics; edt is committed by the CCTV task and in onPause.
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        edt = pref.edit();

        // When a key was never set, traffic and all three overlays default to on and satellite to
        // off.
        isTrafficEnable = pref.getBoolean("isTraffic", true);
        isCCTVEnable =  pref.getBoolean("isCCTV", true);
        isSocialEnable =  pref.getBoolean("isSocial", true);
        isDisasterEnable = pref.getBoolean("isDisaster", true);
        isSattelliteEnable = pref.getBoolean("isSattellite", false);

        loading = (LinearLayout) view.findViewById(R.id.loading_container);
        tv_loading = (TextView) view.findViewById(R.id.tv_loading);

        //Load marker image.
        bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_maps_indicator_current_position);

        // Zoom buttons replace the map's own zoom controls, which initMap turns off.
        Button zoomin = (Button) view.findViewById(R.id.btn_zoomin);
        zoomin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                onZoomInPressed();
            }
        });

        Button zoomout = (Button) view.findViewById(R.id.btn_zoomout);
        zoomout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                onZoomOutPressed();
            }
        });

        // Setting isRequestLocation first means that if the client is not yet connected,
        // onConnected will start the request.
        btn_gps = (Button) view.findViewById(R.id.btn_map_gps);
        btn_gps.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                isRequestLocation = true;
                startPeriodicUpdates();
            }
        });

        // Clearing isMarkerLoaded makes every task fetch again instead of redrawing held data.
        btn_refresh = (Button) view.findViewById(R.id.btn_map_refresh);
        btn_refresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                isMarkerLoaded = false;
                startRequestMarker();
            }
        });

        //init FusedLocationProvider
        mLocationRequest = LocationRequest.create();
        // Updates every 5000 ms, at most every 1000 ms; onLocationChanged stops them after the
        // first fix, so each request yields one position.
        mLocationRequest.setInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setFastestInterval(1000);
        // This fragment is both the connection and the failure callback for the client.
        mLocationClient = new LocationClient(getActivity(), this, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // After a marker opened a viewer, the client is not connected here; it stays disconnected
        // until the GPS button reaches startPeriodicUpdates, which connects it.
        if(!isMarkerPressed)
            mLocationClient.connect();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Consumes the flag set by a marker click so only the first resume after a viewer is
        // skipped.
        if(isMarkerPressed){
            isMarkerPressed = false;
        } else {
            // The map must exist before startRequestMarker, which uses mMaps without a check.
            setUpMapIfNeeded();

            //check if GPS is on.
            isGPSOn();

            // When offline, no marker request is started and only a toast is shown.
            if(InternetStatus.isOnline(getActivity()))
                startRequestMarker();
            else
                TVISUtils.showToastFromBackground(getActivity(), getResources().getString(R.string.please_connect));

            // Records an app-view hit tagged with this class's simple name.
            EasyTracker tracker = EasyTracker.getInstance(getActivity());
            tracker.set("&cd", this.getClass().getSimpleName());
            tracker.send(MapBuilder.createAppView().build());
        }
    }

    public void onPause(){
        super.onPause();
        // A cancelled AsyncTask does not run onPostExecute, so no markers are drawn for it and its
        // running flag is not cleared.
        if(getCCTVTask != null && getCCTVTask.getStatus() != AsyncTask.Status.FINISHED){
            getCCTVTask.cancel(true);
        }
        if(getSocialTask != null && getSocialTask.getStatus() != AsyncTask.Status.FINISHED){
            getSocialTask.cancel(true);
        }

        // Writes any preference edits still pending on the shared editor.
        edt.commit();
    }
    /**
     * Clearing the statics makes the next instance inflate a new view and obtain a new map.
     */
    public void onDestroy(){
        super.onDestroy();
        // An unfinished disaster task would draw on the map cleared below, so it is cancelled.
        if(getDisasterTask != null){
            getDisasterTask.cancel(true);
        }
        view = null;
        mMaps = null;
    }

    public static int getCellID(){
        return CellID;
    }

    public static int getCellac(){
        return CellLac;
    }

    /**
     * getMap can return null while the map is not ready; then initMap is skipped and mMaps stays
     * null, so the next onResume tries again.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMaps == null) {
            // Try to obtain the map from the SupportMapFragment.
            mMaps = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map))
                    .getMap();
            // Check if we were successful in obtaining the map.
            if (mMaps != null) {
                // The Map is verified. It is now safe to manipulate the map.
                initMap();
            }
        }
    }

    public void initMap(){
        GoogleMapOptions options = new GoogleMapOptions();
        options.rotateGesturesEnabled(false);
        options.scrollGesturesEnabled(false);

        // Traffic and map type follow the preferences read in onViewCreated; satellite is shown as
        // hybrid, satellite imagery with roads.
        if(isTrafficEnable){
            mMaps.setTrafficEnabled(true);
        } else {
            mMaps.setTrafficEnabled(false);
        }

        //set disable MyLocationEnableButton
        mMaps.setMyLocationEnabled(false);
        mMaps.getUiSettings().setMyLocationButtonEnabled(false);

        //set disable Zoom Control
        mMaps.getUiSettings().setZoomControlsEnabled(false);
        mMaps.getUiSettings().setCompassEnabled(false);

        if(!isSattelliteEnable){
            mMaps.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        } else {
            mMaps.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }

        // Clearing first leaves the default marker as the only marker.
        mMaps.clear();

        //Set default location.
        LatLng tmp = new LatLng(TVISConfig.tvis_default_latitude, TVISConfig.tvis_default_longitude);
        // With moveToLocation true, animate false and animateWithZoom true, the camera jumps
        // without animation to the configured default point at zoom 13, and currentLocation takes
        // that point.
        addMyMarker(tmp, true, false, true);

        //add marker on Map event if long click.
        mMaps.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener(){
            @Override
            public void onMapLongClick(LatLng point) {
                // A long click moves the position marker there and animates the camera, keeping
                // the current zoom because animateWithZoom is false.
                addMyMarker(point, true, true, false);
            }
        });

        //set Marker onClick listener.
        mMaps.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener(){
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Marker arrays are filled in the same order as their lists, so index i of a
                // marker array selects item i of socialList, cctvlist_alive or disasters. A marker
                // array is only assigned once that layer's load has reached onPostExecute or
                // loadDisasterMarker, so a layer whose load did not finish is skipped.
                boolean isFound = false;
                // Social is checked first; a match sets isFound, which stops the CCTV loop below.
                if(isSocialEnable && social_marker != null){
                    for(int i = 0; i < social_marker.length; i++){
                        if(marker.equals(social_marker[i])){
                            // The viewer receives a one-element JSON array with index 0 and next
                            // false, so it shows this one item.
                            Social socialModel = socialList.get(i);

                            JSONArray js = new JSONArray();
                            js.put(socialModel.jsonObject);

                            Intent socialView = new Intent(getActivity(), SocialViewerActivity.class);
                            Bundle b = new Bundle();
                            b.putString("json", js.toString());
                            b.putInt("index", 0);
                            b.putBoolean("next", false);
                            socialView.putExtras(b);
                            startActivity(socialView);

                            isFound = true;
                            isMarkerPressed = true;
                            break;

                        }
                    }
                }

                // The loop condition also checks !isFound, so nothing is searched here after a
                // social match.
                if(isCCTVEnable && cctv_marker != null){
                    for(int i = 0; i < cctv_marker.length && !isFound; i++){
                        if(marker.equals(cctv_marker[i])){
                            CCTV cctvModel = cctvlist_alive.get(i);

                            JSONArray js = new JSONArray();
                            js.put(cctvModel.jsonObject);

                            Intent cctvViewerIntent = new Intent(getActivity(), CCTVViewerActivity.class);
                            Bundle b = new Bundle();
                            b.putString("json", js.toString());
                            b.putInt("index", 0);
                            b.putBoolean("next", false);
                            cctvViewerIntent.putExtras(b);
                            startActivity(cctvViewerIntent);

                            isMarkerPressed = true;
                            break;
                        }
                    }
                }

                // The Disaster object itself goes in the intent, not its JSON.
                if(isDisasterEnable && disaster_marker != null){
                    for(int i = 0; i < disaster_marker.length; i++){
                        if(marker.equals(disaster_marker[i])){
                            Disaster disaster = disasters.get(i);
                            Intent disasterIntent =new Intent(getActivity(), DisasterViewerActivity.class);
                            disasterIntent.putExtra("data", disaster);
                            disasterIntent.putExtra("next", false);
                            startActivity(disasterIntent);
                            isMarkerPressed = true;
                            // Returning true consumes the click, so the map does not centre on the
                            // marker or open an info window.
                            return true;
                        }
                    }
                }
                // Also true when no marker matched, so the position marker and unmatched markers
                // get no default click handling either.
                return true;
            }
        });

        // The camera stays at the default point set above; the position marker is drawn again
        // there by startRequestMarker, which reuses currentLocation.
        mMaps.clear();

        //Set loading view is gone.
        loading.setVisibility(View.GONE);
    }

    /**
     * Shows the loading view, redraws the position marker and starts a load for each enabled
     * layer. It needs mMaps to be set.
     */
    public void startRequestMarker(){
        // A clickable loading view takes touches itself while it is shown.
        loading.setVisibility(View.VISIBLE);
        loading.setClickable(true);

        // Clearing removes every overlay marker; the position marker is then redrawn at
        // currentLocation without moving the camera and at the current zoom.
        mMaps.clear();
        addMyMarker(currentLocation, false, false, false);

        // With no layer enabled, no task will call FinishRequestTask, so the loading view is
        // hidden here.
        if(!isCCTVEnable && !isSocialEnable && !isDisasterEnable)
            loading.setVisibility(View.GONE);

        // Each task's onPreExecute runs inside execute() and sets the loading text, so the text
        // shows the layer started last.
        if (isSocialEnable) {
            getSocialTask = new GetSocialTask();
            getSocialTask.execute();
        }
        if (isCCTVEnable) {
            // The cached cameras are restored first so the CCTV task can add to them and match
            // live ids against them.
            loadCCTV();

            getCCTVTask = new GetCCTVTask();
            getCCTVTask.execute();
        }
        if (isDisasterEnable) {
            GetDisasterTask();
        }
    }

    /**
     * Rebuilds cctvlist and cctv_camid from the cached JSON, with the count stored beside it. If
     * the cache can't be parsed, the catch leaves cctvlist with the cameras read so far and the
     * remaining cctv_camid slots null.
     */
    void loadCCTV(){
        int cctv_length = pref.getInt(TVISConfig.pref_cctv_length, 0);
        cctv_camid = new String[cctv_length];
        cctvlist = new ArrayList<CCTV>();
        try{
            JSONArray cctvArray = new JSONArray(pref.getString(TVISConfig.pref_cctv_data, ""));
            JSONArray cctvCamIdArray = new JSONArray(pref.getString(TVISConfig.pref_cctv_camid, ""));

            for(int i = 0; i < cctv_length; i++){
                CCTV cctvObj = new CCTV(cctvArray.getJSONObject(i));
                cctvlist.add(cctvObj);
                cctv_camid[i] = cctvCamIdArray.get(i).toString();
            }

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * When markers are already loaded, the held disasters list is redrawn directly, without
     * touching isDisasterTaskRunning; otherwise a background fetch is started.
     */
    private void GetDisasterTask() {
        if (isMarkerLoaded) {
           loadDisasterMarker();
        } else {
            getDisasterTask = new AsyncTaskImpl<Void, Void, DisasterResponse>() {


                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    isDisasterTaskRunning = true;
                    tv_loading.setText(R.string.tvis_disaster_loading);
                }

                @Override
                public DisasterResponse doInBackgroundImpl(Void... params) {
                    DisasterResponse disasters = null;
                    int radius = 0;
                    int limit = 0;
                    try {
                        // currentLocation is read on the background thread; any exception,
                        // including one from a null location, is printed and leaves the result
                        // null.
                        disasters = ServiceLocator.getInstance().getService().getDisasters(
                                currentLocation.latitude, currentLocation.longitude, radius, limit);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return disasters;
                }

                @Override
                public void onReceivedResult(DisasterResponse result) {
                    // The timeout still reports a task that onDestroy cancelled; the map is gone.
                    if (isCancelled()) return;
                    // A null result shows a toast, and the running flag is still cleared so the
                    // loading view can end.
                    if (result != null) {
                        disasters = result.getDisasters();
                        loadDisasterMarker();
                    } else {
                        TVISUtils.showToastFromBackground(getActivity(), getResources().getString(R.string.cant_connect_to_server));
                    }
                    isDisasterTaskRunning = false;
                    // When a result arrived, loadDisasterMarker has already called
                    // FinishRequestTask while this task's flag was still set, so this call is the
                    // one that can end loading.
                    FinishRequestTask();
                }
            }.execute();
        }
    }

    /**
     * Draws one marker per disaster at the first coordinate of its location, so every disaster
     * needs at least one coordinate. A null list draws nothing and skips FinishRequestTask.
     */
    private void loadDisasterMarker() {
        if (disasters != null) {
            int disasterSize = disasters.size();
            disaster_marker = new Marker[disasterSize];
            for (int i = 0; i < disasterSize; i++) {
                Disaster disasterObject = disasters.get(i);
                LocationObject locationObject = disasterObject.getDisasterLocation();
                LocationObject.Coordinate coord = locationObject.getLocationCoordinates().get(0);
                LatLng point = new LatLng(coord.getLatitude(), coord.getLongitude());
                // DisasterMarker picks the icon from each disaster.
                BitmapDescriptor disasterBitmap = DisasterMarker.getDisasterMarker(disasterObject);
                disaster_marker[i] = mMaps.addMarker(new MarkerOptions().position(point).icon(disasterBitmap).draggable(false));
            }
            FinishRequestTask();
        }
    }

    // Cancels the task if it is still pending or running once the download timeout has passed.
    class StartAsyncTimeout implements Runnable {
        /**
         * Created in the constructor, which runs in onPreExecute on the main thread, so the
         * handler is bound to the main looper and the delayed check runs there even though run()
         * is called on a new thread.
         */
        Handler mHandler = new Handler();
        Context context;
        AsyncTask<String, Void, Boolean> mAT;

        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                // A task still pending or running when the delay ends gets a toast, the loading
                // view hidden and a cancel; a cancelled task then skips onPostExecute.
                if(mAT.getStatus() == AsyncTask.Status.RUNNING || mAT.getStatus() == AsyncTask.Status.PENDING){
                    TVISUtils.showToastFromBackground(getActivity(), getString(R.string.cant_connect_timeout));
                    loading.setVisibility(View.GONE);
                    mAT.cancel(true);
                }
            }
        };

        public StartAsyncTimeout(AsyncTask<String, Void, Boolean> at){
            mAT = at;
        }

        @Override
        public void run() {
            // The delay is the download_timeout string resource parsed as milliseconds; a value
            // that is not a number throws in the new thread.
            mHandler.postDelayed(runnable, Long.parseLong(getString(R.string.download_timeout)));

        }
    }

    class GetCCTVTask extends AsyncTask<String, Void, Boolean>{
        JSONArray json;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isCCTVTaskRunning = true;

            // getCCTVTask is the static field, which startRequestMarker set to this task before
            // execute().
            StartAsyncTimeout tm = new StartAsyncTimeout(getCCTVTask);
            new Thread(tm).start();

            tv_loading.setText(R.string.tvis_cctv_loading);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // When already loaded, onPostExecute redraws cctvlist_alive from the previous fetch.
            if(isMarkerLoaded){
                return true;
            } else {
                cctvlist_alive = new ArrayList<CCTV>();

                // The cached revoke key from the last response is sent with the request.
                revoke_key = pref.getString(TVISConfig.pref_cctv_revokekey, "");
                try {

                    String cctv_url = getResources().getString(R.string.cctv_map_url);
                    cctv_url += "?method="+"cctv.v4"+"&revoke_key="+ revoke_key +"&from=android";

                    HttpClient httpcliclient = new DefaultHttpClient();
                    HttpGet httpget = new HttpGet(cctv_url);
                    Log.d("DEBUG", cctv_url);

                    HttpResponse response = httpcliclient.execute(httpget);

                    HttpEntity entity = response.getEntity();

                    InputStream instream = entity.getContent();
                    String result= TVISUtils.convertStreamtoString(instream);

                    // Wrapping the body in brackets lets a single JSON object parse as a
                    // one-element array.
                    json = new JSONArray("["+result+"]");

                    instream.close();

                    if(json != null){
                        int json_length = json.length();
                        for(int i = 0; i < json_length; i++){
                            try{
                                JSONObject jObj = json.getJSONObject(i);
                                String status = jObj.getString("status");

                                // A status other than success stops the loop, so later objects are
                                // ignored.
                                if(status.equals("success")){
                                    if(jObj.has("alive")){
                                        JSONArray alive = jObj.getJSONArray("alive");

                                        if(alive != null){
                                            int alive_length = alive.length();
                                            cctv_alive = new String[alive_length];
                                            for(int j =0; j < alive_length; j++){
                                                cctv_alive[j] = alive.getString(j);
                                            }
                                        }
                                    }

                                    if(jObj.has("cctv_revoke")){
                                        int revoke = jObj.getInt("cctv_revoke");
                                        // A revoke value of 1 drops the cameras restored from the
                                        // cache, so the cctv_data below rebuilds the list.
                                        if(revoke == 1){
                                            cctvlist.clear();
                                        }
                                    }

                                    if(jObj.has("cctv_camid")){
                                        JSONArray cctv_camidJson = jObj.getJSONArray("cctv_camid");

                                        if(cctv_camidJson != null){
                                            int camid_length = cctv_camidJson.length();
                                            // The received ids replace the array and the cached
                                            // copy, keeping them aligned with the data list.
                                            cctv_camid = new String[camid_length];

                                            for(int j=0; j < camid_length; j++){
                                                cctv_camid[j] = cctv_camidJson.getString(j);
                                            }
                                            edt.putString(TVISConfig.pref_cctv_camid, cctv_camidJson.toString());
                                        }

                                    }

                                    if(jObj.has("cctv_data")){
                                        JSONArray data = jObj.getJSONArray("cctv_data");

                                        if(data != null){
                                            int data_length = data.length();

                                            for(int j=0;j < data_length; j++){
                                                CCTV cctvObj = new CCTV(data.getJSONObject(j));
                                                cctvlist.add(cctvObj);
                                            }

                                            // The whole list is cached, the kept cameras with the new
                                            // ones after them, so it stays parallel to cctv_camid.
                                            JSONArray cctvData = new JSONArray();
                                            for(CCTV cctv : cctvlist) cctvData.put(cctv.jsonObject);
                                            edt.putString(TVISConfig.pref_cctv_data,cctvData.toString());
                                            edt.putInt(TVISConfig.pref_cctv_length, cctvlist.size());
                                        }
                                    }

                                    // Position k in cctv_camid indexes cctvlist, so the two must
                                    // stay parallel. With camid ["a","b","c"] and alive ["c"],
                                    // cctvlist.get(2) is added. The break means each alive id adds
                                    // at most one camera. Without an alive list nothing is added,
                                    // and an id past the end of cctvlist has no camera.
                                    for(int j = 0; cctv_alive != null && j < cctv_alive.length; j++){
                                        for(int k = 0; k < cctv_camid.length && k < cctvlist.size(); k++){
                                            if(cctv_alive[j].equals(cctv_camid[k])){
                                                CCTV tmp = cctvlist.get(k);
                                                cctvlist_alive.add(tmp);
                                                break;
                                            }
                                        }
                                    }

                                    // The new key is cached so the next request sends it.
                                    if(jObj.has("cctv_revoke_key")){
                                        revoke_key = jObj.getString("cctv_revoke_key");

                                        edt.putString(TVISConfig.pref_cctv_revokekey,revoke_key);
                                    }

                                    // Commits after each successful object, so the cache survives
                                    // even if a later object fails.
                                    edt.commit();
                                }else{
                                        break;
                                }
                            }catch(JSONException e){
                                // A malformed object is skipped and the loop goes on to the next
                                // one.
                                e.printStackTrace();
                            }
                        }
                    }
                }
                catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                // The fetch path returns null; onPostExecute does not read the result.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Draws each live camera at its stored position; streaming cameras get a separate
            // icon.
            int cctv_length = cctvlist_alive.size();

            cctv_marker = new Marker[cctv_length];
            for(int i = 0; i < cctv_length; i++){
                CCTV tmp = cctvlist_alive.get(i);
                LatLng point = new LatLng(tmp.latitude, tmp.longitude);
                BitmapDescriptor cctvBitmapDescriptor;
                if(tmp.isStream)
                    cctvBitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.cctv_marker_stream);
                else
                    cctvBitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.cctv_marker);

                cctv_marker[i] = mMaps.addMarker(new MarkerOptions().position(point).icon(cctvBitmapDescriptor).draggable(false));
            }
            // The flag is cleared only after all markers are drawn, so FinishRequestTask sees this
            // layer as done.
            isCCTVTaskRunning = false;
            FinishRequestTask();
        }
    }

    class GetSocialTask extends AsyncTask<String, Void, Boolean> {
        JSONArray json=null;

        String socialUrl;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isSocialTaskRunning = true;

            StartAsyncTimeout tm = new StartAsyncTimeout(getSocialTask);
            new Thread(tm).start();

            tv_loading.setText(R.string.tvis_social_loading);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            if(isMarkerLoaded){
                return true;
            } else {
                socialUrl = getString(R.string.social_map_url);
                // A fresh list per fetch, so items from an earlier fetch are not kept.
                socialList = new ArrayList<Social>();
                Log.d("getSocial", socialUrl+"?method="+"get_social" +"&from="+ "android");

                try {

                    // The method and source go as UTF-8 form fields in a POST.
                    ArrayList<NameValuePair> value = new ArrayList<NameValuePair>();
                    value.add(new BasicNameValuePair("method", "get_social"));
                    value.add(new BasicNameValuePair("from", "android"));

                    HttpClient httpcliclient = new DefaultHttpClient();
                    HttpPost httppost = new HttpPost(socialUrl);
                    httppost.setEntity(new UrlEncodedFormEntity(value, "UTF-8"));

                    HttpResponse response = httpcliclient.execute(httppost);
                    HttpEntity entity = response.getEntity();

                    InputStream instream = entity.getContent();
                    String result= TVISUtils.convertStreamtoString(instream);

                    json = new JSONArray("["+result+"]");

                    instream.close();
                }
                catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }

                // json stays null when the request or parse failed, which leaves the list empty
                // and draws no markers.
                if(json != null){
                    int json_length = json.length();
                    for(int i = 0; i < json_length; i++){
                        try{
                            JSONObject jObj = json.getJSONObject(i);
                            String status = jObj.getString("status");

                            Log.d("Status", status);
                            if(status.equals("success")){
                                // Each success object adds every item of its data array; an
                                // exception inside an object shows a toast and the loop moves on.
                                JSONArray data = jObj.getJSONArray("data");
                                int data_length = data.length();

                                for(int j = 0; j < data_length; j++){
                                    Social socialObj = new Social(data.getJSONObject(j));
                                    socialList.add(socialObj);
                                }
                            }else{
                                break;
                            }

                        }catch(Exception e){
                            e.printStackTrace();
                            TVISUtils.showToastFromBackground(getActivity(), getString(R.string.cant_connect_to_server));
                        }
                    }
                }
                return null;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Every social item gets the same icon; markers are added in list order to keep the
            // arrays parallel.
            int social_length = socialList.size();

            social_marker = new Marker[social_length];
            for(int i = 0; i < social_length; i++){
                Social socialObj = socialList.get(i);
                LatLng point = new LatLng(socialObj.latitude, socialObj.longitude);
                BitmapDescriptor socialBitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.ft_marker);

                social_marker[i] = mMaps.addMarker(new MarkerOptions().position(point).icon(socialBitmapDescriptor).draggable(false));
            }

            isSocialTaskRunning = false;
            FinishRequestTask();
            super.onPostExecute(result);
        }

    }

    /**
     * Moves the single position marker to position and records it as currentLocation.
     * moveToLocation decides whether the camera follows, animate chooses animated or instant, and
     * animateWithZoom chooses zoom 13 over the current zoom.
     */
    void addMyMarker(LatLng position, boolean moveToLocation, boolean animate, boolean animateWithZoom){
        float zoom = 13;
        if(myMarker != null)
            myMarker.remove();

        // keep the current zoom level
        if(!animateWithZoom)
            zoom =  mMaps.getCameraPosition().zoom;

        MarkerOptions myMarkerOption = new MarkerOptions().position(position).icon(bitmapDescriptor).draggable(false);
        myMarker = mMaps.addMarker(myMarkerOption);

        // Tilt and bearing are reset to 0 whenever the camera moves.
        CameraPosition camera = new CameraPosition(myMarker.getPosition(), zoom, 0.0f, 0.0f);
        // Set even when the camera does not move, because the disaster task and startRequestMarker
        // read it.
        currentLocation = position;

        if(moveToLocation){
            if(animate)
                mMaps.animateCamera(CameraUpdateFactory.newCameraPosition(camera));
            else
                mMaps.moveCamera(CameraUpdateFactory.newCameraPosition(camera));
        }

        //update preference
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor pref_editor = pref.edit();
        pref_editor.putFloat(TVISConfig.pref_latitude, (float)position.latitude);
        pref_editor.putFloat(TVISConfig.pref_longitude, (float)position.longitude);
        pref_editor.commit();

    }

    /**
     * Called when each layer finishes. Example: with social and CCTV enabled and social done
     * first, the CCTV flag is still true and loading stays; when CCTV finishes, all flags are
     * false, so the view hides and isMarkerLoaded becomes true.
     */
    private void FinishRequestTask(){
        if(!isDisasterTaskRunning && !isSocialTaskRunning && !isCCTVTaskRunning){
            loading.setVisibility(View.GONE);
            isMarkerLoaded = true;
        }
    }

    public void onZoomInPressed(){
        // Each press changes the zoom by one level with an animation; the map keeps it within its
        // own zoom range.
        float zoom = mMaps.getCameraPosition().zoom + 1;
        mMaps.animateCamera(CameraUpdateFactory.zoomTo(zoom));
    }

    public void onZoomOutPressed(){
        float zoom = mMaps.getCameraPosition().zoom - 1;
        mMaps.animateCamera(CameraUpdateFactory.zoomTo(zoom));
    }

    /**
     * Returns true when the Google Maps app package is installed; a missing package throws
     * NameNotFoundException and returns false.
     */
    public boolean isGoogleMapsInstalled()
    {
        try
        {
            getActivity().getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
            return true;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    /**
     * When Play services is missing or unusable, shows the library's non-cancelable error dialog
     * with request code 69, which blocks the screen until the user acts on it.
     */
    public void checkGooglePlayServicesAvailability(){
        //정상 체크 처리
        int result =
                GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());

        //사용 불가능 할때
        if (result != ConnectionResult.SUCCESS){
            Dialog alert =
                    GooglePlayServicesUtil.getErrorDialog(result, getActivity(), 69);
            alert.setCancelable(false);
            alert.show();
        }
    }

    /**
     * True only for SUCCESS; every other code logs and returns false.
     */
    private boolean servicesConnected(){
        // Check that Google Play services is available
        int resultCode =
                GooglePlayServicesUtil.
                        isGooglePlayServicesAvailable(getActivity());
        // If Google Play services is available
        if (ConnectionResult.SUCCESS == resultCode){
            // In debug mode, log the status
            Log.d("isGooglePlayServicesAvailable",
                    "Google Play services is available.");
            // Continue
            return true;
            // Google Play services was not available for some reason
        } else {
            Log.d("isGooglePlayServicesAvailable",
                    "Google Play services is not available.");
            return false;
        }
    }

    /**
     * When the failure has a resolution, starts it with request code 9000; without one, nothing
     * happens.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(getActivity(),9000);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only starts updates while a location request is pending, so reconnecting does not move the
     * camera by itself.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        if(isRequestLocation)
            startPeriodicUpdates();
    }

    /**
     * Updates are removed only while connected, because removal needs a connected client; the
     * client is then disconnected in every case.
     */
    public void onStop() {
        if (mLocationClient.isConnected()) {
            stopPeriodicUpdates();
        }
        mLocationClient.disconnect();

        EasyTracker.getInstance(getActivity()).activityStop(getActivity());

        super.onStop();
    }

    /**
     * Null until addMyMarker or a location callback has set it.
     */
    public static LatLng getCurrentLocation(){
        return currentLocation;
    }

    @Override
    public void onDisconnected() {

    }


    /**
     * After one fix, the camera animates there at zoom 13 and updates stop, so each request
     * produces a single position.
     */
    @Override
    public void onLocationChanged(Location location) {
        Log.d("DEBUG", "Location is changed "+location.getLatitude()+", "+location.getLongitude());
        currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
        addMyMarker(currentLocation, true, true, true);
        stopPeriodicUpdates();
    }
    /**
     * Requests updates if Play services is available and the client is connected; otherwise it
     * connects. Any exception from the client is printed and swallowed.
     */
    private void startPeriodicUpdates() {
        Log.d("startPeriodicUpdates", "startPeriodicUpdates");
        try {
            if(servicesConnected() && mLocationClient.isConnected()){
                mLocationClient.requestLocationUpdates(mLocationRequest, this);
            } else {
                mLocationClient.connect();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        isRequestLocation = false;
    }

    private void stopPeriodicUpdates() {
        mLocationClient.removeLocationUpdates(this);
    }


    /**
     * Looks at the GPS and network providers. The dialog appears only when both are off and it has
     * not been shown yet. Its positive button opens location settings and sets isRequestLocation
     * so the next onConnected fetches a fix. Always returns true.
     */
    boolean isGPSOn(){
        lm_gps = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);

        final boolean gps_enable = lm_gps.isProviderEnabled(LocationManager.GPS_PROVIDER);
        final boolean wifi_enable = lm_gps.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if(!gps_enable && !wifi_enable && !isNotifyUser){
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

            alertDialogBuilder.setTitle(getActivity().getString(R.string.cant_access_location_title))
            .setMessage(getActivity().getString(R.string.cant_access_location))
            .setCancelable(false)
            .setPositiveButton("เปิดใช้งาน", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    getActivity().startActivity(callGPSSettingIntent);
                    isRequestLocation = true;
                }
            });
            alertDialogBuilder.setNegativeButton("ยกเลิก",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = alertDialogBuilder.create();
            alert.show();

            isNotifyUser = true;
        }

        return true;
    }

    /**
     * Re-reads every map option from preferences, applies traffic and map type at once, and forces
     * all enabled layers to fetch again.
     */
    @Override
    public void onMapOptionChange() {
        // If every layer is now disabled, startRequestMarker hides this again.
        loading.setVisibility(View.VISIBLE);

        isTrafficEnable = pref.getBoolean("isTraffic", true);
        isCCTVEnable =    pref.getBoolean("isCCTV", true);
        isSocialEnable =  pref.getBoolean("isSocial", true);
        isDisasterEnable = pref.getBoolean("isDisaster", true);
        isSattelliteEnable = pref.getBoolean("isSattellite", false);

        mMaps.setTrafficEnabled(isTrafficEnable);

        if(isSattelliteEnable){
            mMaps.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        } else
            mMaps.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        isMarkerLoaded = false;
        startRequestMarker();

    }

	/**
	 * The geocoding request runs on its own thread and reports back through that thread's handler.
	 */
	@Override
	public void onMapSeachPressed(String query) {
		getThreadfindplace task = new getThreadfindplace(query);
		task.start();
	}

	@Override
	public void onReceiveFavoriteModel(FavoriteModel favModel) {
		// Animates to the favorite at zoom 13; the marker and the preferences both take its
		// position.
		currentLocation = new LatLng(favModel.latitude, favModel.longitude);
		addMyMarker(currentLocation, true, true, true);
		Log.d("onReceiveFavoriteModel", "onReceiveFavoriteModel "+currentLocation.latitude+", "+currentLocation.longitude);

	}


	/**
	 * Geocodes a free-text place. The constructor updates the loading view on the caller's thread,
	 * run() does the request, and the handler applies the result on the looper it was created on.
	 */
	private class getThreadfindplace extends Thread {
		JSONArray json;
		LatLng searchResult;
		boolean isGetOK = false;
		String query;

		public getThreadfindplace(String query){
			this.query = query;
			loading.setVisibility(View.VISIBLE);
			tv_loading.setText(getString(R.string.tvis_location_loading));
		}

		@Override
		public void run() {
			// The query is URI-encoded so spaces and non-ASCII text survive in the address
			// parameter.
			String place = Uri.encode(query);
			String url = "http://maps.googleapis.com/maps/api/geocode/json?address="+place+"&sensor=true";
			HttpClient httpcliclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(url);

			try {
				HttpResponse response = httpcliclient.execute(httpget);

				HttpEntity entity = response.getEntity();

				InputStream instream = entity.getContent();
				String result= TVISUtils.convertStreamtoString(instream);

				json = new JSONArray("["+result+"]");

				instream.close();

				if(json != null){
					JSONObject jObj = json.getJSONObject(0);
					String status = jObj.getString("status");
					// A status other than OK reports failure straight away and returns without
					// parsing results.
					if(!status.equals("OK")){
						isGetOK = false;
						handler.sendEmptyMessage(0);
						return;
					}

					Log.d("status", status);
					if(jObj.has("results")){
						JSONArray jResult = jObj.getJSONArray("results");
						if(jResult != null){
							// Only the first result is used.
							JSONObject resultObj = jResult.getJSONObject(0);

							if(resultObj.has("geometry")){
								JSONObject geometryObj = resultObj.getJSONObject("geometry");

								if(geometryObj.has("location")){
									JSONObject locationObj = geometryObj.getJSONObject("location");

									if(locationObj != null){
										double tmp_lat = locationObj.getDouble("lat");
										double tmp_lon = locationObj.getDouble("lng");

										searchResult = new LatLng(tmp_lat, tmp_lon);
										// isGetOK becomes true only once both lat and lng were
										// read, so a partial result still counts as a failure.
										isGetOK = true;
									}
								}
							}
						}
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Exceptions fall through to this line, so exactly one message is sent on every path
			// except the early return.
			handler.sendEmptyMessage(0);
		}

		@SuppressLint("HandlerLeak")
		private Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(isGetOK){
					Log.d("DEBUG", "Search Result "+searchResult.latitude+", "+searchResult.longitude);
					// A found place moves the marker and animates the camera to it at zoom 13.
					addMyMarker(searchResult, true, true, true);
				} else {
					TVISUtils.showToastFromBackground(getActivity(), "ไม่สามารถหาพิกัดของสถานที่ดังกล่าวได้");
				}
				// The loading view is hidden on both success and failure.
				loading.setVisibility(View.GONE);
			}
		};
	}
}
