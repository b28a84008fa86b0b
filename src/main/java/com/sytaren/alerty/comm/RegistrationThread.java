/*
 * Registers the device on a background thread. It sends a GET to the same register web service as
 * LoginThread, carrying the device IMEI, then the given id, imei and pin, plus lang=sv when the
 * active language resource is sv. The response is fed to parseCommand until it ends. Other
 * failures are printed and reported through registrationFailed with the no-answer code.
 */
package com.sytaren.alerty.comm;

import android.os.Handler;

import com.sytaren.alerty.AlertyApplication;
import com.peldevo.library.utils.YWLog;

import eu.alerty.enterprise.R;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class RegistrationThread extends GenericCommThread 
{
	private String id;
	private String imei;
	private String pin;
	private String activeLang = null;
	
	public RegistrationThread(DialogActivity handler, Handler messageHandler, 
							  String id, String imei, String pin) 
	{		
		super(handler, messageHandler);
			
		this.id = id;
		this.imei = imei;
		this.pin = pin;
		// The language is read from resources in the constructor, on the caller's thread, so run
		// needs no activity access for it.
		activeLang = handler.getString(R.string.active_language);
	}
	
	public void run() 
	{
		// The URL carries imei twice: first the device's own value, then the one passed in.
		String urlString = URIConstantsPS.ALERTY_URL + "/ws/register.php?imei=" + AlertyApplication.getIMEI();
		
		try
		{	
			// All three values share one try: a null id makes encode throw before imei and pin are
			// added, the exception is printed, and the request still goes out.
			urlString += "&id=" + URLEncoder.encode(id, "UTF-8");
			urlString += "&imei=" + URLEncoder.encode(imei, "UTF-8");
			urlString += "&pin=" + URLEncoder.encode(pin, "UTF-8");
			
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		// Only the value sv adds a lang parameter; any other language sends none.
		if(activeLang.equals("sv")) 
			urlString += "&lang=sv";
		
		try
		{
			// the pin is masked before logging
			YWLog.d(RegistrationThread.this.toString(), "--------> registration url : " + urlString.replaceAll("pin=[^&]*", "pin=***"));
			
			HttpClient httpClient = new DefaultHttpClient();          
	        HttpGet httpGet = new HttpGet(urlString);      
	        HttpResponse response = httpClient.execute(httpGet);      
	        InputStream instream = response.getEntity().getContent();   
	        DataInputStream dis = new DataInputStream(instream);
	        
	        // Loops until parseCommand throws; the end of the stream ends the thread silently.
	        while(true)
	        {
	        	parseCommand(dis);
	        }	
		}
		catch (EOFException e)
		{
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// no answer or a broken one: the screen is told, as of a refused registration
			registrationFailed(AppConstants.REG_ERR_NO_ANSWER);
		}
	}
}
