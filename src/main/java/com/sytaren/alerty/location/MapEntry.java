/*
 * Describes one floor-plan image: its id, file URL, floor, bounding edges and rotation.
 */
package com.sytaren.alerty.location;

import org.json.JSONException;
import org.json.JSONObject;

public class MapEntry {
    
	public int id;
	public String url;
	public String floor;
	public float left;
	public float right;
	public float top;
	public float bottom;
	public float rotation;
	
	public MapEntry() {
		
	}
	
	/**
	 * Every key is required; a missing or non-numeric value throws JSONException.
	 */
	public MapEntry(JSONObject json) throws JSONException {
		
		id = json.getInt("id");
		// The JSON key "file" fills the url field.
		url = json.getString("file");
		floor = json.getString("floor");
		// Each value is read as a double and narrowed to float.
		left = (float)json.getDouble("left");
		right = (float)json.getDouble("right");
		top = (float)json.getDouble("top");
		bottom = (float)json.getDouble("bottom");
		rotation = (float)json.getDouble("rotation");
	}
}
