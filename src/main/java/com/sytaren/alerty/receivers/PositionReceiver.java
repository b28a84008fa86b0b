/*
 * Handles broadcasts from the proximiio positioning library. A position event clears the
 * department when its source is native and adds a track entry while tracking is on and SOS mode is
 * off. Every position event is also stored as the application's lastLocation. A department change
 * is passed to AlertScreenPS, and a floor addition is ignored.
 */
package com.sytaren.alerty.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.sytaren.alerty.AlertScreenPS;
import com.sytaren.alerty.AlertyApplication;
import com.sytaren.alerty.comm.AlertySettingsMgr;
import com.sytaren.alerty.location.Position;

import io.prinedex.proximiiolibrary.ProximiioDepartment;
import io.prinedex.proximiiolibrary.ProximiioGeofence;

public class PositionReceiver extends BroadcastReceiver {
	private static final String TAG = "BackgroundReceiver";



	@Override
	public void onReceive(Context context, Intent intent) {
		 String action = intent.getAction();
		    // A broadcast without an action throws NullPointerException here, as any switch on a
		    // null String does, while unknown actions match no case.
		    switch (action){

		        case "io.prinedex.proximiiolibrary.action.POSITION_EXTENDED":{
		            // Missing extras read as 0, which gives a position at latitude 0, longitude 0
		            // with accuracy 0.
		            double acc = intent.getDoubleExtra("io.prinedex.proximiiolibrary.extra.accuracy", 0);
		            double lat = intent.getDoubleExtra("io.prinedex.proximiiolibrary.extra.lat", 0);
		            double lon = intent.getDoubleExtra("io.prinedex.proximiiolibrary.extra.lon", 0);
		            Object source = intent.getSerializableExtra("io.prinedex.proximiiolibrary.extra.source");
					// The identity comparison works because a deserialized enum constant is the
					// same instance as the declared one.
					if (source == ProximiioGeofence.EventType.NATIVE) {
						AlertScreenPS.setDepartment(null);
					}

					 AlertySettingsMgr mgr = AlertySettingsMgr.getInstance(context);

					 if ( mgr.getIsTracking()
								&& !mgr.getBoolean("isInSoSMode") ) {

						Position position = new Position();
						position.latitude = lat;
						position.longitude = lon;
						// Accuracy is truncated, so 12.7 becomes 12, and fields the broadcast does
						// not supply are stored as 0.
						position.accuracy = (int) acc;
						position.altitude = 0;
						position.course = 0;
						position.speed = 0;
						position.timestamp = System.currentTimeMillis();
						position.distance = 0;
						position.sos = false;
						((AlertyApplication) context.getApplicationContext()).getDbManager().addTrackEntry(position);
					 }

					 // Labelled with the GPS provider whatever the actual source was, and only
					 // accuracy and coordinates are set.
					 android.location.Location loc = new android.location.Location(LocationManager.GPS_PROVIDER);
					 loc.setAccuracy((float) acc);
					 loc.setLatitude(lat);
					 loc.setLongitude(lon);
					 ((AlertyApplication)context.getApplicationContext()).lastLocation = loc;
		        }break;
		        case "io.prinedex.proximiiolibrary.action.CHANGED_DEPARTMENT":
		        	AlertScreenPS.setDepartment((ProximiioDepartment)intent.getParcelableExtra("io.prinedex.proximiiolibrary.extra.department"));
		        break;
				case "io.prinedex.proximiiolibrary.action.ADDED_FLOOR":
					break;
		    }

	}

	private void checkClosest() {}

}
