/*
 * Logs a user in on a background thread. It builds a GET URL for the registration web service
 * carrying the device IMEI, action=login, the pin and the email, sends it, and hands the response
 * stream to parseCommand from GenericCommThread. Failures other than end of stream are reported
 * through registrationFailed with the no-answer code. DialogActivity.runLoginThread creates and
 * starts it.
 */
package com.sytaren.alerty.comm;

import android.os.Handler;

import com.sytaren.alerty.AlertyApplication;
import com.peldevo.library.utils.YWLog;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class LoginThread extends GenericCommThread
{	
	private String userEmail;
	private String pin;
	
	public LoginThread(DialogActivity ownerDialogActivity, Handler messageHandler, String username, String pin) 
	{
		super(ownerDialogActivity, messageHandler);
			
		this.userEmail = username;
		this.pin = pin;
	}
	
	public void run() 
	{
		String urlString = URIConstantsPS.ALERTY_URL + "/ws/register.php?imei=";
		
		try
		{
			// The IMEI is appended without URL encoding, unlike the other values.
			urlString += AlertyApplication.getIMEI();
			urlString += "&action=" + URLEncoder.encode("login", "UTF-8");
			// If encoding throws, for example a NullPointerException for a null pin, the exception
			// is caught and logged, and the URL goes out without the parameters after the failure.
			urlString += "&pin=" + URLEncoder.encode(pin, "UTF-8");
		}
		catch(Exception ex)
		{
			YWLog.d(LoginThread.this.toString(), ex.toString());
		}
		
		try
		{
			// The email has its own try, so it is appended even when the earlier block failed.
			urlString += "&email=" + URLEncoder.encode(userEmail, "UTF-8");
		}
		catch (UnsupportedEncodingException e1)
		{
		}
		
		try
		{
			// the pin is masked before logging
			YWLog.d(LoginThread.this.toString(), "--------> registration url : " + urlString.replaceAll("pin=[^&]*", "pin=***"));
			
			HttpClient httpClient = new DefaultHttpClient();          
	        HttpGet httpGet = new HttpGet(urlString);      
	        // The HTTP status is not checked; the body is parsed whatever the code.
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
			// no answer or a broken one: the screen is told, as of a refused login
			registrationFailed(AppConstants.REG_ERR_NO_ANSWER);
		}		
		
	}
}
