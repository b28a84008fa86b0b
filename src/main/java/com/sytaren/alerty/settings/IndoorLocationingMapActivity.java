/*
 * Lets the user create or edit a stored Wi-Fi access point or beacon entry and pin its position on
 * a map. When the map reports ready, "new" mode fills the fields from intent extras, centres the
 * camera on any given coordinates and fetches an address on a background thread; any other mode
 * loads the entry by id from the database. On save, the map's camera centre becomes the position,
 * the entry goes to the local database, and the same data is then sent to a web service on a
 * background thread. Location fixes run only between onResume and onPause, feed the "my position"
 * button and move the map only when no start position was given.
 */
package com.sytaren.alerty.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.sytaren.alerty.AlertyApplication;
import com.sytaren.alerty.comm.AlertySettingsMgr;
import com.sytaren.alerty.comm.AppConstants;
import com.sytaren.alerty.comm.URIConstantsPS;
import com.sytaren.alerty.database.DatabaseManager;
import com.sytaren.alerty.widgets.CustomMapView;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.peldevo.library.comm.HttpHelper;
import com.peldevo.library.maps.MapHelpers;
import com.peldevo.library.utils.LocationingMgr;
import com.peldevo.library.utils.SysTools;

import eu.alerty.enterprise.R;

import java.net.URLEncoder;
import java.util.Formatter;
import java.util.Locale;

@SuppressLint("NewApi")
public class IndoorLocationingMapActivity extends FragmentActivity implements LocationingMgr.SimpleLocationListener
{
	/**
	 * Intent extra keys: K_WIFIAP_ID carries an int entry id, the two location keys carry doubles,
	 * and a K_BEACON value switches a new entry to beacon type.
	 */
	public static final String K_WIFIAP_ID = "K_WIFIAP_ID";
	public static final String K_LOCATION_LAT = "K_LOCATION_LAT";
	public static final String K_LOCATION_LON = "K_LOCATION_LON";
	public static final String K_BEACON = "BEACON";
	public static final String K_SSID = "SSID";
	public static final String K_BSSID = "BSSID";

	/**
	 * Stays null until the map reports ready; the save and "my position" handlers do nothing while
	 * it is null.
	 */
	private MapboxMap mapboxMap = null;
	private TextView etAPBSSID = null;
	private EditText etAPInfo = null;
	private EditText etAPAddress = null;
	private DatabaseManager dbManager = null;
	private AlertySettingsMgr settingsMgr;
	private WifiInfo wifiInfo = null;
	private LocationingMgr locationManager;

	/**
	 * The entry loaded for editing, or a fresh one created at save time.
	 */
	private WifiAp wifiAp = null;
	/**
	 * Stays -1 unless an existing entry was loaded; a positive value makes saving update instead
	 * of insert.
	 */
	private int wifiId = -1;
	/**
	 * Read from the "mode" extra; "new" selects creation, and any other value selects editing.
	 */
	private String mode;

	/**
	 * Non-null only when a new entry is created for a beacon.
	 */
	private String beacon;
	/**
	 * Holds Double.MAX_VALUE when no start coordinate arrived; onNewLocationReceived uses that to
	 * let live fixes move the camera.
	 */
	private double locationLat;
	private double locationLon;
	/**
	 * Most recent fix from LocationingMgr, used by the "my position" button.
	 */
	private Location location;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_indoor_locationing_map);
		CustomMapView mapView = findViewById(R.id.indoor_locationing_map);
		
		mapView.setListener(new CustomMapView.CustomMapViewListener() {
			@SuppressLint("SetTextI18n")
			@Override
			public void onMapReady(MapboxMap mapboxMap) {
				IndoorLocationingMapActivity.this.mapboxMap = mapboxMap;
				
				// mode is assigned further down in onCreate, so this callback relies on it being
				// set before the map reports ready.
				if (mode.equals("new"))
				{
					if ((getIntent() != null) && (getIntent().getExtras() != null))
					{
						// Double.MAX_VALUE as the default marks a coordinate missing from the
						// extras.
						locationLat = getIntent().getExtras().getDouble(K_LOCATION_LAT, Double.MAX_VALUE);
						locationLon = getIntent().getExtras().getDouble(K_LOCATION_LON, Double.MAX_VALUE);
						beacon = getIntent().getStringExtra(K_BEACON);
						// A beacon fills both the name and BSSID views with its identifier and
						// relabels the name field "Beacon".
						if (beacon != null)
						{
							((TextView) findViewById(R.id.wifiap_ssid)).setText(beacon);
							etAPBSSID.setText(beacon);
							((TextView) findViewById(R.id.wifiap_ssid_label)).setText("Beacon");
						}
						else
						{
							((TextView) findViewById(R.id.wifiap_ssid)).setText(getIntent().getStringExtra(K_SSID));
							etAPBSSID.setText(getIntent().getStringExtra(K_BSSID));
						}
						// Both coordinates must be present before the camera moves to them at zoom
						// 16.
						if ((locationLat != Double.MAX_VALUE) && (locationLon != Double.MAX_VALUE))
							mapboxMap.moveCamera(CameraUpdateFactory
								.newLatLngZoom(new LatLng(locationLat, locationLon), 16));

						// The address lookup is a network call, so it runs off the UI thread and
						// posts its result back with runOnUiThread.
						new Thread() {
							public void run() {
								MapHelpers mapHelpers = new MapHelpers();
								final MapHelpers.LocInfo locInfo = mapHelpers.getLocationInfoFromGoogle(locationLat,
									locationLon);
								if (locInfo != null) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// The city is appended after a comma only when known,
											// giving for example "Main St 1, Springfield".
											String addrLine = locInfo.getAddress();
											if (locInfo.getCity() != null)
												addrLine += ", " + locInfo.getCity();
											etAPAddress.setText(addrLine);
										}
									});
								}
							}
						}.start();
					}
				}
				else
				{
					// Edit mode takes the entry id from the extras, and only a positive id loads
					// an entry.
					wifiId = (getIntent().getExtras() != null) ? getIntent().getExtras().getInt(K_WIFIAP_ID, -1) : -1;
					if (wifiId > 0)
					{
						wifiAp = dbManager.getWifiAp(wifiId);
						etAPInfo.setText(wifiAp.getName());
						etAPAddress.setText(wifiAp.getInfo());
						etAPBSSID.setText(wifiAp.getBssid());
						if (wifiAp.isBeacon())
							((TextView) findViewById(R.id.wifiap_ssid_label)).setText("Beacon");
						((TextView) findViewById(R.id.wifiap_ssid)).setText(wifiAp.getName());
						locationLat = wifiAp.getLocationLat();
						locationLon = wifiAp.getLocationLon();
						// Centres on the stored position so that saving again without panning
						// keeps it.
						mapboxMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(locationLat, locationLon), 16));
					}

				}
			}
		});
		
		etAPBSSID = findViewById(R.id.ETAPBSSID);
		etAPInfo = findViewById(R.id.ETAPInfo);
		etAPAddress = findViewById(R.id.ETAPAddress);
		etAPInfo.setText("");

		mode = getIntent().getExtras().getString("mode");

		dbManager = ((AlertyApplication) getApplicationContext()).getDbManager();
		settingsMgr = AlertySettingsMgr.getInstance(getApplicationContext());
		// Captured once here; its BSSID becomes the identifier of a new Wi-Fi entry when it is
		// saved.
		wifiInfo = SysTools.getCurrentWifiInfo(this);

		findViewById(R.id.head_save).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// An empty name, or a map that has not finished loading, blocks saving silently.
				if ((etAPInfo.getText().toString().length() > 0) && (mapboxMap != null))
				{
					if (mode.equals("new"))
					{
						// Business installs ask whether the entry is company or private; item 0
						// means company.
						if (settingsMgr.getAppType() == AppConstants.APP_TYPE_BUSINESS)
						{
							AlertDialog.Builder bld = new AlertDialog.Builder(IndoorLocationingMapActivity.this);
							bld.setItems(new CharSequence[] { getString(R.string.settings_indoor_locationing_company), getString(R.string.settings_indoor_locationing_private) }, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface arg0, int arg1)
								{
									doStoreWifiApInfo((arg1 == 0));
									setResult(RESULT_OK);
									finish();
								}
							});
							bld.show();
						}
						else
						{
							doStoreWifiApInfo(false);
							setResult(RESULT_OK);
							finish();
						}
					}
					else
					{
						// The company flag passed here is ignored, because doStoreWifiApInfo
						// derives it from the stored type in edit mode.
						doStoreWifiApInfo(false);
						setResult(RESULT_OK);
						finish();
					}
				}


			}
		});
		findViewById(R.id.wifiap_myposition).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Needs both a received fix and a ready map; it only pans and keeps the zoom.
				if ((location != null) && (mapboxMap != null))
					mapboxMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
			}
		});
		
		// This activity acts as the listener, so fixes arrive in onNewLocationReceived.
		locationManager = new LocationingMgr(this, this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		((CustomMapView) findViewById(R.id.indoor_locationing_map)).onStart();
	}

	@Override
	protected void onStop() {
		((CustomMapView) findViewById(R.id.indoor_locationing_map)).onStop();
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set while the screen is in the foreground and cleared in onPause.
		AlertyApplication.showingAddNetwork = true;
		locationManager.startLocationing();
	}

	@Override
	protected void onPause() {
		super.onPause();
		AlertyApplication.showingAddNetwork = false;
		locationManager.stopLocationing();
	}
	
	public void onClickHead(View v)
	{
		finish();
	}

	/**
	 * Fills wifiAp from the fields and the camera centre, inserts it or updates it by wifiId, then
	 * starts the web post. The company argument only counts for new entries.
	 */
	private void doStoreWifiApInfo(boolean company)
	{
		// When editing, company is recomputed from the stored type: types 1 and 3 are company
		// types.
		if (mode.equals("new") || (wifiAp == null))
			wifiAp = new WifiAp();
		else
			company = (wifiAp.getType() == 1) || (wifiAp.getType() == 3);

		// Types: 0/1 = private/company Wi-Fi AP, 2/3 = private/company beacon
		if ((beacon == null) && (!wifiAp.isBeacon()))
		{
			// Uses the BSSID of the network connected when the screen was created, not the current
			// one.
			wifiAp.setBssid(wifiInfo.getBSSID());
			wifiAp.setType(company ? 1 : 0);
		}
		else
		{
			// An edited beacon has no beacon extra, so it keeps its stored identifier.
			if (beacon != null)
				wifiAp.setBssid(beacon);
			wifiAp.setType(company ? 3 : 2);
		}
		wifiAp.setName(etAPInfo.getText().toString());
		wifiAp.setInfo(etAPAddress.getText().toString());

		// The saved position is the camera centre, which is safe to read here because the save
		// handler checks that the map is ready.
		CameraPosition cp = mapboxMap.getCameraPosition();
		wifiAp.setLocationLat(cp.target.getLatitude());
		wifiAp.setLocationLon(cp.target.getLongitude());

		// wifiId is positive only when an existing entry was loaded in edit mode.
		if (wifiId > 0)
		{
			dbManager.modWifiAp(wifiId, wifiAp);
			postWifiAPToService();
		}
		else
		{
			dbManager.addWifiAp(wifiAp);
			postWifiAPToService();
		}
	}
	
	/**
	 * Runs on its own thread and reads wifiAp and the user id when it executes, after the database
	 * write.
	 */
	private void postWifiAPToService()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				// Company entries are tied to the current user, private ones are not
				int owner = ((wifiAp.getType() == 1) || 
						(wifiAp.getType() == 3)) ? settingsMgr.getUserID() : -1;
				// The English locale keeps '.' as the decimal mark, and %.14f turns 52.5 into
				// "52.50000000000000".
				Formatter f = new Formatter(Locale.ENGLISH);
				try {
					// Text fields are URL-encoded as UTF-8, so a space in a name becomes "+". The
					// owner is -1 for private entries.
					f.format("user=%d&name=%s&info=%s&bssid=%s&latitude=%.14f&longitude=%.14f", 
							owner, URLEncoder.encode(wifiAp.getName(), "UTF-8"),
							URLEncoder.encode(wifiAp.getInfo(), "UTF-8"), URLEncoder.encode(wifiAp.getBssid(), "UTF-8"), wifiAp.getLocationLat(), wifiAp.getLocationLon());
					HttpHelper.getStringFromURL(URIConstantsPS.ALERTY_URL + "/ws/addwifi.php?" + f.toString());
				} catch (Exception e) { }
				f.close();
			}
		}.start();
	}

	@Override
	public void onNewLocationReceived(Location location)
	{
		// Live fixes move the camera only when no start coordinates were supplied.
		if ((locationLat == Double.MAX_VALUE) && (locationLon == Double.MAX_VALUE))
			mapboxMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
		this.location = location;
	}

	/**
	 * A failed fix changes nothing; the map keeps its current view.
	 */
	@Override
	public void onFailedToReceiveLocation()
	{ }
}
