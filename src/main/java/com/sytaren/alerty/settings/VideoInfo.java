/*
 * Plain holder for one alert recording's details: alert text, accept time and acceptor, video URL,
 * polyline and levels strings, start and end dates, start coordinates and a source label. Apart
 * from the getters and setters, only setSource does any work: it turns a numeric alert type into a
 * localized string and appends an optional source name. Nothing here checks or converts the string
 * fields.
 */
package com.sytaren.alerty.settings;

import android.content.Context;

import eu.alerty.enterprise.R;

public class VideoInfo {
	private String alert;
	private String acceptTime;
	private String acceptedBy;
	private String videoURL;
	private String polyLine;
	private String levels;
	private String startDate;
	private String endDate;
	private String source;
	/**
	 * Exposed as getLatitude and getLongitude, and 0.0 until they are set.
	 */
	private double startLat;
	private double startLong;
	
	public String getStartDate() {
		return startDate;
	}
	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}
	public String getEndDate() {
		return endDate;
	}
	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}
	public String getAlert() {
		return alert;
	}
	public void setAlert(String alert) {
		this.alert = alert;
	}
	public String getAcceptTime() {
		return acceptTime;
	}
	public void setAcceptTime(String acceptTime) {
		this.acceptTime = acceptTime;
	}
	public String getAcceptedBy() {
		return acceptedBy;
	}
	public void setAcceptedBy(String acceptedBy) {
		this.acceptedBy = acceptedBy;
	}
	public String getVideoURL() {
		return videoURL;
	}
	public void setVideoURL(String videoURL) {
		this.videoURL = videoURL;
	}
	public String getPolyLine() {
		return polyLine;
	}
	public void setPolyLine(String polyLine) {
		this.polyLine = polyLine;
	}
	public String getLevels() {
		return levels;
	}
	public void setLevels(String levels) {
		this.levels = levels;
	}
	
	public double getLatitude() {
		return startLat;
	}
	
	public double getLongitude() {
		return startLong;
	}
	
	public void setLatitude(double lat) {
		this.startLat = lat;
	}

	public void setLongitude(double lng) {
		this.startLong = lng;
	}
	/**
	 * Types 0 to 6 map to their alert_type strings. Example: type 1 with "Gate" gives
	 * "<alert_type_1 text> - Gate", while an unknown type 9 with "Gate" gives " - Gate".
	 */
	public void setSource(int type, String sourceName, Context context) {
		// Reset first so a type outside 0 to 6 leaves an empty label rather than the previous one.
		source = "";
		switch (type) {
		case 0: source = context.getString(R.string.alert_type_0);break;
		case 1: source = context.getString(R.string.alert_type_1);break;
		case 2: source = context.getString(R.string.alert_type_2);break;
		case 3: source = context.getString(R.string.alert_type_3);break;
		case 4: source = context.getString(R.string.alert_type_4);break;
		case 5: source = context.getString(R.string.alert_type_5);break;	
		case 6: source = context.getString(R.string.alert_type_6);break;
		}
		// A null or empty name leaves only the type text, with no " - " separator.
		if (sourceName != null && sourceName.length()>0) {
			source = String.format("%s - %s", source, sourceName);
		}
	}
	
	/**
	 * Null until setSource has been called.
	 */
	public String getSource() {
		return source;
	}
	
}
