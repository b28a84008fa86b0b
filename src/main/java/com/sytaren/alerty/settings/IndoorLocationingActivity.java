/*
 * Settings screen for indoor locating by Wi-Fi: it lists stored access points from
 * DatabaseManager, shows the network the device is on now, and opens IndoorLocationingMapActivity
 * to add or edit one. onCreate builds the views and adapter, fills the list, then reads the
 * current Wi-Fi and calls doReloadWifiApInfo. onResume starts a SynchronThread, whose handler
 * refreshes the list, and starts locationing; the first fix is stored and locationing stops.
 * Results from the map screen reload both the list and the current network, and deletes go through
 * a confirm dialog that reads delete_id.
 */
package com.sytaren.alerty.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytaren.alerty.AlertyApplication;
import com.sytaren.alerty.comm.AlertySettingsMgr;
import com.sytaren.alerty.comm.DialogActivity;
import com.sytaren.alerty.comm.SynchronThread;
import com.sytaren.alerty.database.DatabaseManager;
import com.peldevo.library.utils.DialogTools;
import com.peldevo.library.utils.LocationingMgr;
import com.peldevo.library.utils.SysTools;

import eu.alerty.enterprise.R;

/**
 * Activity - used from settings to show setting activity for indoor localization feature
 * <p/>
 * !!! How it works:
 * <p/>
 * - the current location is retrieved via {@link LocationingMgr}
 * - stored networks are displayed using {@link WifiApListAdapter}
 * - networks are edited also via {@link IndoorLocationingMapActivity}
 */
public class IndoorLocationingActivity extends DialogActivity implements LocationingMgr.SimpleLocationListener {

    /**
     * Request code for the map screen; onActivityResult acts only on this code together with
     * RESULT_OK.
     */
    public static final int RC_SET_MAP = 1;
    /**
     * Ids for the showDialog/onCreateDialog pair; removeDialog discards the progress dialog so it
     * is built again next time.
     */
    private final int DG_CONFIRM_DELETE 					= 0;
    private final int DG_GETTING_LOCATION 					= 1;

    private DatabaseManager 					dbManager 				        = null;

    private LinearLayout 						llWifiaps 				        = null;
    private WifiApListAdapter 					wifiApListAdapter		        = null;
    private WifiInfo 							wifiInfo 				        = null;
    /**
     * Name and BSSID of the current network, built in doReloadWifiApInfo; canEdit is true for an
     * unknown network or a stored one of type 0, and onClickAddWifiAp does nothing without both.
     */
    private WifiAp wifiAp 								= null;
    private boolean canEdit = false;

    /**
     * Last location fix; it stays null until onNewLocationReceived, and then the map screen gets
     * Double.MAX_VALUE coordinates.
     */
    private Location location;

    private LocationingMgr						locationManager;

    private TextView btnAddWifiText;
    private TextView btnAddWifiInfo;
    private ImageView btnAddWifi;
    private ImageView head_plus;
    private LinearLayout llWifiaps_layout;
    private LinearLayout activeWifiLayout;
    private View addNetwork;

    /**
     * Created on the main thread, so messages from SynchronThread are handled there; only what ==
     * -1 reloads the list, and other codes are ignored.
     */
    private Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == -1) {
                doRefreshWifiAps();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate ui
        setContentView(R.layout.activity_settings_indoor);

        // Retrieve references
        AlertySettingsMgr settingsMgr = AlertySettingsMgr.getInstance(getApplicationContext());
        addNetwork = findViewById(R.id.s_indoor_locationing_add_network);
        // The toggle mirrors the stored AskNetwork setting; each click flips and saves it, and the
        // connectivity_change broadcast is sent only when it is switched on.
        addNetwork.setSelected(settingsMgr.getAskNetwork());
        addNetwork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNetwork.setSelected(!addNetwork.isSelected());
                settingsMgr.setAskNetwork(addNetwork.isSelected());
                Intent ii = new Intent();
                ii.setAction("eu.alerty.enterprise.connectivity_change");
                if(addNetwork.isSelected()) {
                    sendBroadcast(ii);
                }
            }
        });
        activeWifiLayout 		= (LinearLayout) findViewById(R.id.activeWifiLayout);
        btnAddWifiText 			= (TextView) findViewById(R.id.IBtnAddWifiText);
        btnAddWifiInfo 			= (TextView) findViewById(R.id.IBtnAddWifiInfo);
        btnAddWifi 				= (ImageView) findViewById(R.id.IBtnAddWifi);
        head_plus                     = (ImageView) findViewById(R.id.head_plus);
        llWifiaps_layout                    = (LinearLayout) findViewById(R.id.LLWifiaps_layout);
        llWifiaps      			= (LinearLayout) findViewById(R.id.LLWifiaps);

        // Database manager
        dbManager = ((AlertyApplication) getApplicationContext()).getDbManager();

        // Adapter
        doSetupWifiApListAdapter();
        // The list is filled before the current network is read, so onResume can already count
        // stored entries.
        doRefreshWifiAps();

        // Wifi info
        wifiInfo = SysTools.getCurrentWifiInfo(this);

        // Location manager
        locationManager = new LocationingMgr(IndoorLocationingActivity.this,
                IndoorLocationingActivity.this);

        // Update wifi info
        doReloadWifiApInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new sync thread starts on every resume. The "no data" text shows only when there is
        // neither a current BSSID nor any stored access point.
        new SynchronThread(this, null, null, false, syncHandler).start();

        // View
        WifiInfo info = SysTools.getCurrentWifiInfo(IndoorLocationingActivity.this);
        ((TextView)findViewById(R.id.indoor_nodata)).setVisibility(info != null && info.getBSSID() != null
                || wifiApListAdapter.getCount() > 0
                ? View.GONE : View.VISIBLE);

        // Start locationing
        locationManager.startLocationing();

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stop locationing
        locationManager.stopLocationing();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Process results from wifi map activity
        if (requestCode == RC_SET_MAP && resultCode == RESULT_OK) {
            doRefreshWifiAps();
            wifiInfo = SysTools.getCurrentWifiInfo(this);
            doReloadWifiApInfo();
        }

    }

    /**
     * Only personal-type entries react: display opens the map in edit mode, delete asks for
     * confirmation; others are ignored.
     */
    private void doSetupWifiApListAdapter() {
        // Callbacks for list items
        WifiApListAdapter.ItemDisplayCallBack displayCB = new WifiApListAdapter.ItemDisplayCallBack() {

            @Override
            public void displayItem(WifiAp item) {
                // Open map in new activity with specified wifi - to edit
                if (item.isPersonalType()) {
                    Intent intent = new Intent(IndoorLocationingActivity.this,
                            IndoorLocationingMapActivity.class);
                    intent.putExtra("K_WIFIAP_ID",
                            item.getId());
                    intent.putExtra("mode",
                            "edit");
                    startActivityForResult(intent, RC_SET_MAP);
                }
            }

            @Override
            public void deleteItem(WifiAp item) {
                if(item.isPersonalType()) {
                    // Kept in a field because the confirm dialog's OK listener reads it later,
                    // after the user answers.
                    delete_id = item.getId();
                    showDialog(DG_CONFIRM_DELETE);
                }
            }
        };
        wifiApListAdapter = new WifiApListAdapter(IndoorLocationingActivity.this, displayCB);
    }

    private int  delete_id;
    public void doRefreshWifiAps() {
        // Runs on the UI thread because it is also called from the sync handler and the delete
        // dialog. Rows are built by hand through the adapter with no recycled view, and a divider
        // goes only between rows: 3 entries give 3 rows and 2 dividers.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Reload items from database
                wifiApListAdapter.setItemList(dbManager.getAllWifiAps());

                synchronized(llWifiaps) {
                    llWifiaps.removeAllViews();

                    for (int i = 0; i < wifiApListAdapter.getCount(); i++) {
                        View v = wifiApListAdapter.getView(i, null, llWifiaps);
                        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        llWifiaps.addView(v, param);

                        if (i < wifiApListAdapter.getCount() - 1)
                            llWifiaps
                                    .addView(wifiApListAdapter
                                            .getDividerView(llWifiaps));
                    }
                }
                wifiApListAdapter.notifyDataSetChanged();

                // INVISIBLE rather than GONE keeps the section's space when the list is empty.
                if (wifiApListAdapter.getCount() > 0)
                    llWifiaps_layout.setVisibility(LinearLayout.VISIBLE);
                else
                    llWifiaps_layout.setVisibility(LinearLayout.INVISIBLE);
            }
        });
    }

    public void onClickAddWifiAp(View sender) {
        if(wifiAp!= null && canEdit) {
            // The lookup is by name, not BSSID. A stored entry opens in edit mode; otherwise a new
            // one is created from the current SSID, BSSID and the last location.
            WifiAp item = dbManager.getWifiApByName(wifiAp.getName());
            if (item != null) {
                Intent intent = new Intent(IndoorLocationingActivity.this,
                        IndoorLocationingMapActivity.class);
                intent.putExtra("K_WIFIAP_ID",
                        item.getId());
                intent.putExtra("mode",
                        "edit");
                startActivityForResult(intent, RC_SET_MAP);
            } else {
                Intent intent = new Intent(IndoorLocationingActivity.this, IndoorLocationingMapActivity.class);
                // No fix yet gives Double.MAX_VALUE for both coordinates.
                intent.putExtra("K_LOCATION_LAT", location == null ? Double.MAX_VALUE : location.getLatitude());
                intent.putExtra("K_LOCATION_LON", location == null ? Double.MAX_VALUE : location.getLongitude());
                intent.putExtra("SSID", wifiAp.getName());
                intent.putExtra("BSSID", wifiAp.getBssid());
                intent.putExtra("mode", "new");
                startActivityForResult(intent, RC_SET_MAP);
            }
        }
    }

    public void onClickHead(View sender) {
        finish();
    }

    @Override
    public void onNewLocationReceived(Location location) {

        // Closes the progress dialog shown for an unknown network and stops after the first fix,
        // so one location is taken per resume.
        removeDialog(DG_GETTING_LOCATION);
        this.location = location;

        locationManager.stopLocationing();

    }

    @Override
    public void onFailedToReceiveLocation() {
        // Without a location the add icon and header plus are hidden, but canEdit is left as it
        // is.
        removeDialog(DG_GETTING_LOCATION);
        btnAddWifi.setVisibility(View.INVISIBLE);
        head_plus.setVisibility(View.INVISIBLE);
    }

    private void doReloadWifiApInfo() {
        // The current network counts only with a BSSID that differs from the fixed all-zero-style
        // value; otherwise the whole section is hidden.
        if (wifiInfo != null && wifiInfo.getBSSID() != null && !wifiInfo.getBSSID().contentEquals("02:00:00:00:00:00")) {
            WifiAp item = dbManager.getWifiApByBSSID(wifiInfo.getBSSID());

            // Known network: its stored name and info are shown, and the add button shows and
            // editing is allowed only for type 0.
            if (item != null) {
                btnAddWifiText.setText(item.getName());
                btnAddWifiInfo.setText(item.getInfo());
                wifiAp = new WifiAp();
                wifiAp.setBssid(item.getBssid());
                wifiAp.setName(item.getName());
                btnAddWifi.setVisibility(item.getType() == 0 ? View.VISIBLE: View.INVISIBLE);
                canEdit = item.getType() == 0 ? true: false;
                head_plus.setVisibility(View.INVISIBLE);
            } else {
                // Unknown network: the SSID is shown and a progress dialog waits for a location
                // before one can be added.
                btnAddWifiText.setText(wifiInfo.getSSID());
                wifiAp = new WifiAp();
                wifiAp.setBssid(wifiInfo.getBSSID());
                wifiAp.setName(wifiInfo.getSSID());
                showDialog(DG_GETTING_LOCATION);
                btnAddWifi.setVisibility(View.VISIBLE);
                head_plus.setVisibility(View.VISIBLE);
                canEdit = true;
            }
            activeWifiLayout.setVisibility(View.VISIBLE);
        } else {
            btnAddWifi.setVisibility(View.INVISIBLE);
            head_plus.setVisibility(View.INVISIBLE);
            btnAddWifiText.setText("-");
            btnAddWifiText.setText("");
            activeWifiLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DG_CONFIRM_DELETE:
                DialogInterface.OnClickListener dg_delete_ok = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Deletes the entry whose id deleteItem saved last, then rebuilds the
                        // list.
                        dbManager.delWifiAp(delete_id);

                        doRefreshWifiAps();
                    }
                };
                dialog = DialogTools.getOkCancelPickerAlertDialog(
                        IndoorLocationingActivity.this,
                        getString(R.string.s_set_indoor_locationing_delete_ap_q),
                        dg_delete_ok, null);
                break;
            case DG_GETTING_LOCATION:
                dialog = DialogTools.getProgressDialog(this, getString(R.string.s_set_indoor_locationing_finding_location));
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Both name-change dialogs return null, so this screen provides neither.
     */
    @Override
    public Dialog getDgNameChangeFailed() {
        return null;
    }

    @Override
    public Dialog getDgNameChangeSuccessful() {
        return null;
    }
}
