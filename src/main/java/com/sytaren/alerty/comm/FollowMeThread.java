/*
 * Sends one HTTP GET to the given URL on its own thread and reads the response body line by line
 * to the end, keeping nothing. Any failure is only printed, so callers get neither a result nor an
 * error back.
 */
package com.sytaren.alerty.comm;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FollowMeThread extends Thread
{
	private String url;
	
	public FollowMeThread(String url)
	{
		this.url = url;
	}

	@Override
	public void run() 
	{
		try
		{
			HttpClient httpClient = new DefaultHttpClient();          
	        HttpGet httpGet = new HttpGet(url);      
	        HttpResponse response = httpClient.execute(httpGet);      
	        InputStream instream = response.getEntity().getContent();   
	        
	        BufferedReader r = new BufferedReader(new InputStreamReader(instream));

	        while (r.readLine() != null);
	        
	        instream.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
