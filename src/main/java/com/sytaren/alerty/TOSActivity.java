package com.sytaren.alerty;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import eu.alerty.enterprise.R;

/**
 * Shows a web page (the terms of service) under a title; extras "url" and "title".
 */
public class TOSActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tos);

		((TextView) findViewById(R.id.tos_title)).setText(getIntent().getStringExtra("title"));
		WebView web = (WebView) findViewById(R.id.tos_web);
		// A WebViewClient keeps link navigation inside this WebView rather than handing it to a
		// browser.
		web.setWebViewClient(new WebViewClient());
		web.loadUrl(getIntent().getStringExtra("url"));
	}
}
