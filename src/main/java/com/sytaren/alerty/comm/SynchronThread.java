/*
 * Performs one sync with the server on a background thread. It gathers settings, queued positions,
 * a place description, the battery level and the app's foreground state into a form-encoded POST,
 * sends it, and feeds the response to parseCommand. The positions list is shared with whatever
 * fills it: the thread locks it, serializes every entry and then empties it. Static fields cache
 * the last address lookup across instances. The read loop ends only by an exception, and for any
 * exception except ClosedByInterruptException the catch block notifies the alert screen and the
 * caller's handler.
 */
package com.sytaren.alerty.comm;

import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Message;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.sytaren.alerty.AlertScreenPS;
import com.sytaren.alerty.AlertyApplication;
import com.sytaren.alerty.SignInActivity;
import com.sytaren.alerty.location.Position;
import com.sytaren.alerty.settings.WifiAp;
import com.peldevo.library.maps.MapHelpers;
import com.peldevo.library.utils.SysTools;
import com.peldevo.library.utils.YWLog;

import io.prinedex.proximiiolibrary.ProximiioDepartment;

import java.io.DataInputStream;
import java.io.EOFException;
import java.net.UnknownHostException;
import java.nio.channels.ClosedByInterruptException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class SynchronThread extends GenericCommThread
{	
	/**
	 * This list is shared with the code that queues positions; run locks it while reading and
	 * emptying it.
	 */
	private List<Position> positions;
	/**
	 * Both statics are shared by every instance; -1 means no address lookup has been made yet.
	 */
	private static long tsLastUpdate = -1;
	private Handler handler;
	private static MapHelpers.LocInfo _locInfo;
	
	
	/**
	 * Contructor : SynchronThread
	 */
	
	public SynchronThread(DialogActivity ownerDialogActivity, List<Position> positions, String username, boolean sos, Handler messageHandler) 
	{
		super(ownerDialogActivity, messageHandler);
		
		this.positions = positions; 
		// The same handler goes to the superclass and is kept here for the completion message sent
		// in the catch block.
		this.handler = messageHandler; 
	}

	/**
	 * Method : Run
	 */

	public void run() 
	{	
		int i;
		try
		{
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(URIConstantsPS.ALERTY_URL + "/wss/sync_new.php?");	
			httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");

			boolean visible = AlertScreenPS.getDatabase().getSettingsVisibility();		

			// The visibility setting is sent as 1 or 0.
			int v = visible ? 1 : 0;
			AlertySettingsMgr smgr = AlertySettingsMgr.getInstance(dialogActivity);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("v", String.valueOf(v)));

			nameValuePairs.add(new BasicNameValuePair("version", "6.1.3"));
			nameValuePairs.add(new BasicNameValuePair("imei",AlertyApplication.getIMEI()));
			nameValuePairs.add(new BasicNameValuePair("lang", SysTools.getCurrentLanguageCode()));
			nameValuePairs.add(new BasicNameValuePair("pin",smgr.getUserPin()));		

			// Any app type other than personal is sent as business.
			if (smgr.getAppType() ==  AppConstants.APP_TYPE_PERSONAL)
			{
				nameValuePairs.add(new BasicNameValuePair("type","personal"));
			}
			else
			{
				nameValuePairs.add(new BasicNameValuePair("type","business"));
			}


			int sos = 0;
			// The sos value comes from the alert screen's mode at send time.
			if (AlertScreenPS.getInstance().isInSoSMode()) {
				sos = 1;
			}

			int distance = 0;
			int duration = 0;
			// With no list, no data field is sent and distance and duration stay 0.
			if(positions != null) {
				synchronized (positions) 
				{		
					String pos = new String();

					// Each entry becomes lat,lon,speed,altitude,course,accuracy,seconds,sos
					// followed by a bar; for two entries a and b this builds "a|b|", and the
					// trailing bar is cut before sending.
					for(i = 0; i < positions.size(); ++i) 
					{
						// use the timer alarm position when one is set, otherwise the recorded position
						Formatter fmt = new Formatter(Locale.ENGLISH);
						// When a timer alarm and both timer coordinates are set, every entry uses
						// the timer coordinates while its other fields stay its own.
						if(smgr.getTimerAlarm() != null && smgr.getTimerLatitude() != null && smgr.getTimerLongitude() != null){
							fmt.format("%.14f,%.14f", smgr.getTimerLatitude(), smgr.getTimerLongitude());
						} else {
							fmt.format("%.14f,%.14f", positions.get(i).latitude, positions.get(i).longitude);
						}
						pos += fmt.toString(); fmt.close();

						pos += "," + positions.get(i).speed;			
						pos += "," + positions.get(i).altitude;			
						pos += "," + positions.get(i).course;		
						pos += "," + positions.get(i).accuracy;
						// Milliseconds become whole seconds: 5123 gives 5.
						pos += "," + positions.get(i).timestamp/1000;

						pos += "," + (positions.get(i).sos ? "1" : "0");
						pos += "|";

						// Each pass overwrites these, so the last entry's distance and duration
						// are sent.
						distance = positions.get(i).distance;
						duration = positions.get(i).duration;
					}

					if(pos.length() > 0)
						nameValuePairs.add(new BasicNameValuePair("data", pos.substring(0, pos.length() - 1)));				

					// The list is emptied before the request goes out, and a failed send does not
					// put the entries back.
					positions.clear();
				}
			}

			// The place comes from the department if there is one, otherwise from the current
			// access point, otherwise from an address lookup.
			ProximiioDepartment department = AlertScreenPS.getDepartment();
			WifiAp ap = AlertScreenPS.getCurrentAp();
			if(department != null)
			{
				nameValuePairs.add(new BasicNameValuePair("wifi", String.format("%s/%s/%s", department.getPlace().getName(),
						department.getFloor().getName(), department.getName())));

				nameValuePairs.add(new BasicNameValuePair("a", department.getPlace().getAddress()));

				nameValuePairs.add(new BasicNameValuePair("map", department.getFloor().getAlriRexFloorPlanID()));
			}
			else if(ap != null) 
			{
				nameValuePairs.add(new BasicNameValuePair("wifi", ap.getName()));
				nameValuePairs.add(new BasicNameValuePair("bssid", ap.getBssid()));

				nameValuePairs.add(new BasicNameValuePair("a", ap.getInfo()));
				nameValuePairs.add(new BasicNameValuePair("map", String.valueOf(ap.getMap())));			 
			}
			else 
			{
				// Seconds since the last lookup: 90000 ms elapsed gives 90. On the first run
				// tsLastUpdate is -1, so the value is large and a lookup happens.
				int secondsSinceLookup = (int) ((System.currentTimeMillis() - tsLastUpdate)/1000);

				// Example: a cached result 30 seconds old with a distance of 150 triggers a new
				// lookup; with no current location the cache is cleared, so a, c and co are not
				// sent.
				if(_locInfo == null || secondsSinceLookup > 60 || distance > 100) 
				{	
					Location loc;
					if((loc = AlertScreenPS.getInstance().getCurrentLocation()) != null)
					{
						MapHelpers m = new MapHelpers();
						_locInfo = m.getLocationInfoFromGoogle(loc.getLatitude(), loc.getLongitude());
						tsLastUpdate = System.currentTimeMillis();
					}
					else
						_locInfo = null;
				}

				if(_locInfo != null) 
				{
					String addr = _locInfo.getAddress();				

					// A null address is sent as an empty string.
					nameValuePairs.add(new BasicNameValuePair("a", (addr != null ? addr : "")));				
					nameValuePairs.add(new BasicNameValuePair("c", "" + _locInfo.getCity()));	
					nameValuePairs.add(new BasicNameValuePair("co", "" + _locInfo.getCountry()));
				}			
			}

			// The timer fields are added after the place fields, so the form can carry wifi and a
			// twice.
			if(smgr.getTimerAlarm() != null)
			{
				nameValuePairs.add(new BasicNameValuePair("wifi", smgr.getTimerLocation()));
				nameValuePairs.add(new BasicNameValuePair("a", smgr.getTimerAddress()));
			}



			nameValuePairs.add(new BasicNameValuePair("distance", String.valueOf(distance)));
			nameValuePairs.add(new BasicNameValuePair("duration", String.valueOf(duration)));

			nameValuePairs.add(new BasicNameValuePair("sos", String.valueOf(sos)));

			// The flag is set before sending, so later syncs leave newRoute out even if this
			// request fails; the ICE contact request below works the same way.
			if(!AlertScreenPS.getInstance().hasSentNewRoute()) 
			{
				nameValuePairs.add(new BasicNameValuePair("newRoute", "1")); 
				AlertScreenPS.getInstance().setHasSentNewRoute(true);
			}

			nameValuePairs.add(new BasicNameValuePair("tracking", smgr.getIsTracking() ? "1" : "0"));

			// swupdate is sent only on a first run with a positive user id.
			if(smgr.getFirstRun() && smgr.getUserID() > 0) 
			{
				nameValuePairs.add(new BasicNameValuePair("swupdate", String.valueOf(smgr.getUserID())));
			}

			// Business users who are not in SOS mode ask for the access point list.
			if(AlertySettingsMgr.getInstance(dialogActivity).getAppType() ==  AppConstants.APP_TYPE_BUSINESS
					&& !AlertScreenPS.getInstance().isInSoSMode())
			{
				nameValuePairs.add(new BasicNameValuePair("getwifiaps", "1"));
			}

			if(!AlertScreenPS.getInstance().hasRequestedICEContacts())
			{
				nameValuePairs.add(new BasicNameValuePair("getICeContacts", "1"));
				AlertScreenPS.getInstance().setRequestedICEContacts(true);
			}

			IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			// Registering a null receiver returns the last sticky battery intent without
			// registering anything.
			Intent bat = dialogActivity.registerReceiver(null, ifilter);

			int level = bat.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = bat.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

			float batteryLevel = (float) level / (float) scale;

			// Example: level 45 on scale 100 gives 0.45, sent as 45.
			nameValuePairs.add(new BasicNameValuePair("battery", String.valueOf((int) ((batteryLevel) * 100))));
			nameValuePairs.add(new BasicNameValuePair("lp", smgr.getLastPositionEnabled() ? "1" : "0"));
			
			Lifecycle.State state = ProcessLifecycleOwner.get().getLifecycle().getCurrentState();
			String activeStr = "0";
			// The value is 1 while the process is started or resumed, meaning one of its
			// activities is visible.
			if(state == Lifecycle.State.STARTED || state == Lifecycle.State.RESUMED)
			{
				activeStr = "1";
			}
			
			nameValuePairs.add(new BasicNameValuePair("active", activeStr));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF8"));
			// The logged URI has no parameters; they travel in the body.
			YWLog.d(SynchronThread.this.toString(), "--------------------->>>>" + httppost.getURI().toString());    	
			// the pin is masked before logging
			YWLog.d(SynchronThread.this.toString(), "--------------------->>>>" + String.valueOf(nameValuePairs).replaceAll("pin=[^,\\]]*", "pin=***"));    	

			HttpResponse response = httpclient.execute(httppost);
			DataInputStream dis = new DataInputStream(response.getEntity().getContent());

			// The network warning is hidden once a response arrives, before it is parsed.
			AlertScreenPS.getInstance().syncReceived.post(new Runnable() 
			{
				public void run() 
				{		
					((AlertScreenPS)AlertScreenPS.getInstance()).doHideNetworkErrorWarning();
				}
			});

			// The loop has no exit condition, so every outcome, normal end of stream included,
			// leaves through an exception.
			while(true){
				parseCommand(dis);
			}			
				
		} 
		catch(ClosedByInterruptException ex) 
		{
			// An interrupt only prints the trace; none of the notifications below are sent.
			ex.printStackTrace();	
		}
		catch (Exception e) 
		{
			if(e instanceof UnknownHostException) {
				AlertScreenPS.getInstance().syncReceived.post(new Runnable() 
				{
					public void run() 
					{
						((AlertScreenPS)AlertScreenPS.getInstance()).doShowNetworkErrorWarning();
					}
				});
			} else if(e instanceof EOFException) {
				// Do nothing
			} else {
				e.printStackTrace();
				// Other errors show the network warning only while in SOS mode.
				if(AlertScreenPS.getInstance() != null && AlertScreenPS.getInstance().isInSoSMode()) {
					AlertScreenPS.getInstance().syncReceived.post(new Runnable() {
						public void run() {
							((AlertScreenPS)AlertScreenPS.getInstance()).doShowNetworkErrorWarning();
						}
					});
				}
				YWLog.log(e);
			}		

			// Every outcome that reaches this point, end of stream included, sends what=-1 with an
			// empty string as the sync-done message.
			if(AlertScreenPS.getInstance() != null && AlertScreenPS.getInstance().syncReceived != null) {
				AlertScreenPS.getInstance().syncReceived
				.sendMessage(Message.obtain(
						AlertScreenPS.getInstance().syncReceived, -1, ""));
			}
			
			if(handler != null){
				handler.sendMessage(Message.obtain(handler, -1, ""));
			}	
			
			// For a SignInActivity owner, the doRegistrationSuccessful hook is called on every
			// outcome that reaches this point.
			if(dialogActivity instanceof SignInActivity){
				dialogActivity.doRegistrationSuccessful();
			}

			if(AlertScreenPS.getInstance() != null)
				AlertScreenPS.getInstance().syncReceived();
		}
	}
}
