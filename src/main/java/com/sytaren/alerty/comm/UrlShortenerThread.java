package com.sytaren.alerty.comm;

import com.peldevo.library.comm.HttpHelper;

/**
 * Shortens a URL with the shortener service and hands the result to the delegate (on this
 * thread); the long URL is handed on when the service gives no answer.
 */
public class UrlShortenerThread extends Thread {
	private final UrlShortenerDelegate delegate;
	private final String longUrl;

	public UrlShortenerThread(UrlShortenerDelegate delegate, String longUrl) {
		this.delegate = delegate;
		this.longUrl = longUrl;
	}

	@Override
	public void run() {
		// The long URL is UTF-8 encoded before it goes into the shortener template.
		String shortUrl = HttpHelper.getStringFromURL(String.format(URIConstantsPS.urlShortener, HttpHelper.getUtf8Encoded(longUrl)));
		// A null, blank, or non-"http" reply counts as no answer, so the long URL is used.
		if (shortUrl == null || shortUrl.trim().length() == 0 || !shortUrl.trim().startsWith("http"))
			shortUrl = longUrl;
		// The delegate is called on this background thread, not the UI thread.
		delegate.UrlShortened(shortUrl.trim());
	}
}
