package com.sytaren.alerty.comm;

/**
 * Url shortener default delegate
 */
public interface UrlShortenerDelegate {
	
	/**
	 * Receives the shortened URL once shortening is done.
	 */
	public void UrlShortened(String shortUrl);

}
