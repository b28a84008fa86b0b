/*
 * Holds one video entry's ID, title, description and date. setVideoTitle also derives the
 * description from a bracketed part of the raw title, and debug logs each field through YWLog with
 * the object's toString() as tag.
 */
package com.sytaren.alerty.settings;

import com.peldevo.library.utils.YWLog;

public class Video {

	private int id;
	private String videoTitle;
	private String videoDescription;
	private String videoDate;
	
	
	public void debug() {
		YWLog.d(this.toString(), "id : " + id);
		YWLog.d(this.toString(), "videoTitle : " + videoTitle);
		YWLog.d(this.toString(), "videoDescription : " + videoDescription);
		YWLog.d(this.toString(), "videoDate : " + videoDate);
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getVideoTitle() {
		return videoTitle;
	}
	public String getVideoDescription() {
		return videoDescription;
	}
	public void setVideoTitle(String videoTitle) {
		this.videoTitle = videoTitle;
		// Reset first so a description from an earlier title does not survive a new title without
		// brackets.
		this.videoDescription = null;
		
		//Search square bracket
		int openPos = videoTitle.indexOf('[');
		// Example: "Fire drill [north wing] extra" gives the title "Fire drill" and the
		// description "north wing", and the text after "]" is dropped; a "[" with no closing "]"
		// keeps the whole title and leaves the description null.
		if (openPos != -1) {
			String subString = videoTitle.substring(openPos+1);
			int closePos = subString.indexOf(']');
			if (closePos != -1) {
				videoDescription = subString.substring(0, closePos).trim();
				//Remove description from the title
				this.videoTitle =  videoTitle.substring(0, openPos).trim();
			}
		}
	}
	public String getVideoDate() {
		return videoDate;
	}
	public void setVideoDate(String videoDate) {
		this.videoDate = videoDate;
	}
	
}
