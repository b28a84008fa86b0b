/*
 * Asks whether to add the current Wi-Fi access point whenever a connectivity broadcast arrives.
 * The prompt appears only for a signed-in user, only while this app's package is on top, only when
 * asking is enabled, and only if no prompt is already showing. An access point is offered when its
 * BSSID is neither in the database nor in the saved skip list. In that case DialogActivity opens
 * with the network's names, and the shared showingAddNetwork flag is set. While that flag stays
 * set, later broadcasts open no further prompt.
 */
package com.sytaren.alerty.receivers;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;

import com.sytaren.alerty.AlertyApplication;
import com.sytaren.alerty.DialogActivity;
import com.sytaren.alerty.comm.AlertySettingsMgr;
import com.peldevo.library.utils.SysTools;

import eu.alerty.enterprise.R;

public class ConnectivityReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A user id of zero or less means no signed-in user, so nothing is checked.
        if (AlertySettingsMgr.getInstance(context).getUserID() <= 0) {
            return;
        }
        boolean isForeground = isAppForeground(context);
        if (!AlertyApplication.showingAddNetwork && isForeground && AlertySettingsMgr.getInstance(context).getAskNetwork())
        {
            WifiInfo connectionInfo = SysTools.getCurrentWifiInfo(context);
            // A null BSSID or a network id of -1 means no usable Wi-Fi connection. Only an access
            // point missing from the database gets past this check.
            if (connectionInfo != null && connectionInfo.getBSSID() != null && connectionInfo.getNetworkId() != -1 && ((AlertyApplication) context.getApplicationContext()).getDbManager().getWifiApByBSSID(connectionInfo.getBSSID()) == null) {
                // Network not found, let's see if the user should be asked if adding a new network or not
                // Check if network has not been added
                String[] skipped = AlertySettingsMgr.getInstance(context).getSkipNetworks();
                // The skip list holds BSSIDs that must not be offered. An exact match ends the
                // check without a prompt.
                if (skipped != null) {
                    for (int i = 0; i < skipped.length; i++) {
                        if (skipped[i].contentEquals(connectionInfo.getBSSID())) {
                            return;
                        }
                    }
                }

                // Network not added, ask user with a dialog
                String message = context.getString(R.string.settings_indoor_locationing_add_network_question) + " " + connectionInfo.getBSSID();
                Intent dialogIntent = new Intent(context, DialogActivity.class);
                dialogIntent.putExtra("title", context.getString(R.string.settings_indoor_locationing_add_network_title));
                dialogIntent.putExtra("message", message);
                // The dialog gets both the SSID and the BSSID, together with the addnetwork flag.
                dialogIntent.putExtra("ssid", connectionInfo.getSSID());
                dialogIntent.putExtra("bssid", connectionInfo.getBSSID());
                dialogIntent.putExtra("addnetwork", true);
                // A receiver context has no task, so the dialog needs a new one.
                dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(dialogIntent);
                // Set right after the start, so later broadcasts show no second dialog while it
                // stays true.
                AlertyApplication.showingAddNetwork = true;
            }
        }
    }

    private boolean isAppForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // If no task is visible to the caller, the app counts as not in the foreground.
        if (activityManager.getRunningTasks(1).size() == 0) {
            return false;
        }
        String packageName = activityManager.getRunningTasks(1).get(0).topActivity.getPackageName();
        final PackageManager pm = context.getPackageManager();
        PackageInfo foregroundAppPackageInfo = null;
        try {
            // getPackageInfo only resolves the package name. The result comes from comparing the
            // top activity's package with the fixed name, and an unknown package gives false.
            foregroundAppPackageInfo = pm.getPackageInfo(packageName, 0);
            return foregroundAppPackageInfo.packageName.contentEquals("eu.alerty.enterprise");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return false;
    }
}
