package com.peldevo.library.utils;

import android.webkit.WebView;

public class WebViewTools {

	public static void loadDataWithAssetsBase(WebView webview, String data){
		// Loads the HTML string with the app's assets folder as the base URL, so relative links
		// and images resolve from there.
		webview.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", "");
	}
	
}
