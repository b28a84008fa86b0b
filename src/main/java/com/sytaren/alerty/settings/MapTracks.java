/*
 * Parses a "lat|lon|lat|lon|" string into map points; null or empty input leaves points null
 * rather than empty.
 */
package com.sytaren.alerty.settings;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;

public class MapTracks
{
	private ArrayList<LatLng> points;
	
	public MapTracks(String tracks)
	{
		if ((tracks != null) && (!tracks.equals("")) && (tracks.length() > 0))
		{
			// Input is "lat|lon|lat|lon|..." with one trailing character
			tracks = tracks.substring(0, tracks.length() - 1);
			points = new ArrayList<LatLng>();
			String[] lines = tracks.split("\\|");
			// Values are read in pairs: "1.5|2.5|3|4|" is trimmed to "1.5|2.5|3|4" and yields
			// (1.5,2.5) and (3,4).
			for (int i = 0; i < lines.length; i += 2)
				points.add(new LatLng(Double.parseDouble(lines[i]), Double.parseDouble(lines[i + 1])));
		}
	}
	
	public ArrayList<LatLng> getPoints()
	{
		return (points);
	}
}
