package com.peldevo.library.comm;

import android.content.Context;

import com.peldevo.library.utils.JSONHelpers;
import com.peldevo.library.utils.SysTools;
import com.peldevo.library.utils.YWLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONObject;

/**
 * HttpUtils: static helper methods for HTTP.
 */
public class HttpHelper {

	public static final String LOG_TAG = "HttpHelper";

	public static boolean LOG_DEBUG =  false; 
	public static boolean LOG_TRACE =  false; 
	
	/**
	 * Both timeouts are read each time a client is built, so a change only affects clients created
	 * afterwards. Values are in milliseconds.
	 */
	public static int connectionTO = 30000; // 30 seg - timeout for getting a connection
	public static int soTO =         60000; // 60 seg - socket timeout (waiting for data)
	
	// ***************************************************************************************** 
	// PUBLIC METHODS
	// ***************************************************************************************** 

	public static void setDebugEnabledFromManifest(Context c) {
		// Turns on cookie and URL logging in this class when the manifest debug flag is set.
		LOG_DEBUG = SysTools.getDebugFlag(c);
	}
	
	// Return the URL content as a string only. This is a GET using HTTP CLIENT. 
	public static String getStringFromURL(String url) {
		HttpResponse response = doHttpGet(url);
		// If the request failed, doHttpGet returns null, so this returns null rather than an empty
		// string.
		return response!=null?parseResponse(response):null;
	}

	// Return the URL response (no auth, no trust) optionally using GET/POST params.
	public static String getStringFromURL(String url, boolean doPost, List<BasicNameValuePair> params) {
		HttpResponse response = doPost?doHttpPost(url, params):doHttpGet(url, params);
		return response!=null?parseResponse(response):null;
	}
	
	// Return the URL response (no trust) using HTTP basic credentials, optionally using GET/POST params.
	public static String getStringFromURL(String url, boolean doPost, List<BasicNameValuePair> params, String login, String pass) {
		HttpResponse response = doPost?doHttpPost(url, params, login, pass, null, false):doHttpGet(url, params, login, pass, false);
		return response!=null?parseResponse(response):null;
	}
	
	// Return the URL response using HTTP client. Optionally using GET/POST params and HTTP basic credentials
	public static String getStringFromURL(String url, boolean doPost, List<BasicNameValuePair> params, String login, String pass, boolean useTrustyHttpClient) {
		HttpResponse response = doPost?doHttpPost(url, params, login, pass, null, useTrustyHttpClient):doHttpGet(url, params, login, pass, useTrustyHttpClient);
		return response!=null?parseResponse(response):null;
	}

	// Return the URL content raw bytes only. This is a GET using HTTP CLIENT. 
	public static byte[] getBytesFromURL(String url) {
		HttpResponse response = doHttpGet(url);
		return response!=null?parseResponseToBytes(response):null;
	}

	// Return the URL response as bytes. Optionally using GET/POST params
	public static byte[] getBytesFromURL(String url, boolean doPost, List<BasicNameValuePair> params) {
		// The explicit nulls and false here do the same as doHttpGet(url, params): no auth and the
		// standard client.
		HttpResponse response = doPost?doHttpPost(url, params):doHttpGet(url, params, null, null, false);
		return response!=null?parseResponseToBytes(response):null;
	}

	// Return the URL response (no trust) using HTTP basic credentials, optionally using GET/POST params.
	public static byte[] getBytesFromURL(String url, boolean doPost, List<BasicNameValuePair> params, String login, String pass) {
		HttpResponse response = doPost?doHttpPost(url, params, login, pass, null, false):doHttpGet(url, params, login, pass, false);
		return response!=null?parseResponseToBytes(response):null;
	}
	
	// Return the URL response using HTTP client. Optionally using GET/POST params and HTTP basic credentials
	public static byte[] getBytesFromURL(String url, boolean doPost, List<BasicNameValuePair> params, String login, String pass, boolean useTrustyHttpClient) {
		HttpResponse response = doPost?doHttpPost(url, params, login, pass, null, useTrustyHttpClient):doHttpGet(url, params, login, pass, useTrustyHttpClient);
		return response!=null?parseResponseToBytes(response):null;
	}
	
	// ***************************************************************************************** 
	// HTTP RESPONSE PARSER
	// ***************************************************************************************** 
	
	// Parse response to string
	public static String parseResponse(HttpResponse res) {
		String str_response = null;

		try {
			// Reads line by line and appends "\n" after every line. CRLF endings become LF and a
			// trailing newline is always added, e.g. "a\r\nb" becomes "a\nb\n". Any exception
			// returns null.
			InputStream is = res.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8192);

			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null)
			{  sb.append(line + "\n"); 
			}
			
			is.close();
			str_response = sb.toString();
		} catch (Exception e) {
			YWLog.e(LOG_TAG, e);
		}
		return str_response;
	}

	// Parse the response to a bytes array
	public static byte[] parseResponseToBytes(HttpResponse res) {
		byte[] res_bytes = null;
		
		try {
			// Copies one byte at a time through an 8192-byte buffer. The output buffer starts at
			// 50 bytes and grows as needed. Any exception returns null.
			InputStream is = res.getEntity().getContent();
			BufferedInputStream bis = new BufferedInputStream(is, 8192);

		    ByteArrayBuffer baf = new ByteArrayBuffer(50);
	       
	        int c;
	        while ((c=bis.read())!=-1) baf.append((byte)c);
		    
	        res_bytes = baf.toByteArray();
	        
		} catch (Exception e) {
			YWLog.e(LOG_TAG, e);
		}
		return res_bytes;
	}
	
	// ***************************************************************************************** 
	// HTTP GET/POST
	// ***************************************************************************************** 

	// GET just a URL using a standard HTTP client
	public static  HttpResponse doHttpGet(String url) {
		return doHttpGet(url, null, null, null, false);
	}

	// GET using a standard HTTP client
	public static  HttpResponse doHttpGet(String url, List<BasicNameValuePair> params) {
		return doHttpGet(url, params, null, null, false);
	}

	// POST using a standard HTTP client
	public static HttpResponse doHttpPost(String url, List<BasicNameValuePair> params) {
		return doHttpPost(url, params, null, null, null, false);
	}
	
	// POST using a standard HTTP client -> Raw data
	public static HttpResponse doHttpPost(String url, byte[] data) {
		return doHttpPost(url, null, null, null, data, false);
	}
	
	// GET using a trusty HTTP client (SSL) and sending basic auth credentials
	public static  HttpResponse doHttpGet(String url, List<BasicNameValuePair> params, String login, String pass, boolean useTrustyHttpClient) {
		// Each call builds a new client, so cookies are not carried between calls. The cookie log
		// shows only cookies set by this request.
		DefaultHttpClient client = useTrustyHttpClient? getTrustyHttpClient(): getClient();
	    // A null params list leaves the URL as it is. An empty list still appends "?".
	    HttpGet httpget = new HttpGet(params!=null?getGetURLWithParams(url, params):url);
	    HttpResponse res = null;
		try
		{   
			// The Authorization header is sent only when both login and pass are non-null.
			if (login!=null && pass!=null) httpget.setHeader("Authorization", getB64Auth(login, pass));
			res = client.execute(httpget);
			
			if (LOG_DEBUG) {
				List<Cookie> cookies = client.getCookieStore().getCookies();
				for (Cookie c: cookies) {
				 	if (LOG_DEBUG) YWLog.log(LOG_TAG, String.format("cookie %s = %s", c.getName(), c.getValue()));
				}
			}
			
		} catch (Exception e) {
			YWLog.e(LOG_TAG, e);
		}
		return res;
	}

	// POST using a trusty HTTP client (SSL) and sending basic auth credentials (null for no auth)
	public static  HttpResponse doHttpPost(String url, List<BasicNameValuePair> params, String login, String pass, byte[] data, boolean useTrustyHttpClient) {
		DefaultHttpClient client = useTrustyHttpClient? getTrustyHttpClient(): getClient();
	    HttpPost httppost = new HttpPost(url);
	    HttpResponse res = null;
		try
		{   
			// Form params take precedence over raw data. If both are null, the POST has no body.
			if (params!=null) httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			else if(data!=null) httppost.setEntity(new ByteArrayEntity(data));
			
			if (login!=null && pass!=null) httppost.setHeader("Authorization", getB64Auth(login, pass));
			res = client.execute(httppost);
			
			if (LOG_DEBUG) {
				List<Cookie> cookies = client.getCookieStore().getCookies();
				for (Cookie c: cookies) {
				 	if (LOG_DEBUG) YWLog.log(LOG_TAG, String.format("cookie %s = %s ", c.getName(), c.getValue()));
				}
			}
			
		} catch (Exception e) {
			YWLog.e(LOG_TAG, e);
		}
		return res;
	}

	
	// ***************************************************************************************** 
	// HTTP CLIENTS
	// ***************************************************************************************** 
	
	// Create a standard threadsafe http client
	public static DefaultHttpClient getClient() {
		
		if (LOG_DEBUG) YWLog.log(LOG_TAG, "getClient()");
		
		HttpParams params = new BasicHttpParams();
	    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	    HttpProtocolParams.setContentCharset(params, "UTF-8");
	    // Disabling expect-continue sends the body at once instead of waiting for a 100 response.
	    params.setBooleanParameter("http.protocol.expect-continue", false);
		HttpConnectionParams.setConnectionTimeout(params, connectionTO);
		HttpConnectionParams.setSoTimeout(params, soTO);
		
		// Register schemes
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		SSLSocketFactory sslf = SSLSocketFactory.getSocketFactory();
		// Hostnames are checked with the browser-compatible rules, which accept a wildcard for any
		// subdomain depth.
		sslf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		schemeRegistry.register(new Scheme("https", sslf, 443));

		// Make client threadsafe
		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

		return new DefaultHttpClient(cm, params);
	}

	
	// Create a trusty threadsafe http client (HTTPS)
	public static DefaultHttpClient getTrustyHttpClient() {
		
		if (LOG_DEBUG) YWLog.log(LOG_TAG, "getTrustyHttpClient()");
		
		HttpParams params = new BasicHttpParams();
	    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	    HttpProtocolParams.setContentCharset(params, "UTF-8");
	    params.setBooleanParameter("http.protocol.expect-continue", false);
		HttpConnectionParams.setConnectionTimeout(params, connectionTO);
		HttpConnectionParams.setSoTimeout(params, soTO);
		
		// Register schemes
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		// TrustySSLSocketFactory.getSocketFactory returns null if its construction throws.
		SSLSocketFactory sslf = TrustySSLSocketFactory.getSocketFactory();
		sslf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		schemeRegistry.register(new Scheme("https", sslf, 443));

		// Make client threadsafe
		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

		return new DefaultHttpClient(cm, params);
	}


	// ***************************************************************************************** 
	// HTTP UTILS
	// ***************************************************************************************** 
	
	// Get file name from remote url
	public static String getFileNameFromURL(String url) {
		return url!=null?url.substring(url.lastIndexOf("/",url.length()-1) + 1):null;
	}
	
	// Get encoded string for HTTP
	public static String getEncoded(String str, String charset) {
		// If encoding fails, for example because of an unknown charset name, the input is returned
		// unchanged.
		String str_encoded = str;
		try
		{    str_encoded = URLEncoder.encode(str, charset);
		} catch (Exception e) {
			YWLog.e(LOG_TAG, e);
		}
			
		return str_encoded;
	}

	// Get UTF-8 encoded string for HTTP
	public static String getUtf8Encoded(String str) {
		String str_encoded = str;
		try
		{    str_encoded = URLEncoder.encode(str, "UTF-8");
		} catch (Exception e) {
			YWLog.e(LOG_TAG, e);
		}
			
		return str_encoded;
	}

	// Get B64 encoded Basic Authentication header
	public static String getB64Auth (String login, String pass) {
	    String source=login + ":" + pass;
	    // getBytes() uses the platform default charset. Example: "u:p" gives "Basic dTpw".
	    String ret ="Basic "+Base64.encode(source.getBytes());
	    return ret;
	}
	
	// Get URL with GET parameter pairs ?N1=V1&N2=V2&N3=V3& (values are UTF-8 URL-encoded)
	public static String getGetURLWithParams(String url, List<BasicNameValuePair> pairs) {
		
		StringBuffer strGetURL = new StringBuffer();
		strGetURL.append(url);
		// Null pairs return the bare URL. Otherwise the result is url + "?" + the encoded pairs.
		if (pairs!=null)
		{	strGetURL.append("?");
			strGetURL.append(getGetParams(pairs));
		}
		
		if (LOG_DEBUG) YWLog.log(LOG_TAG, strGetURL.toString());
		return strGetURL.toString();
	}

	public static String getGetParams(List<BasicNameValuePair> pairs) {
		
		StringBuffer strGetParams = new StringBuffer();
		if (pairs!=null)
		{ 
			for(BasicNameValuePair b: pairs) {
				// Names are appended raw, while values are UTF-8 URL-encoded and a null value
				// becomes empty. Every pair, including the last, is followed by "&": [a=1, b="x
				// y"] gives "a=1&b=x+y&".
				strGetParams.append(b.getName()).append("=").append(b!=null && b.getValue()!=null?getEncoded(b.getValue(),"UTF-8"):"").append("&");
			}
		}
		
		if (LOG_DEBUG) YWLog.log(LOG_TAG, strGetParams.toString());
		return strGetParams.toString();
	}

		
// ***************************************************************************************** 
// JSON UTILS
// ***************************************************************************************** 
	public static String jsonGetOptString(JSONObject json, String key) {
		return JSONHelpers.jsonGetOptString(json, key);
	}
	
}
