/*
 * Holds one stored access point or beacon record (hardware address, texts, type code, coordinates
 * and map number) with plain accessors, and derives two flags from the type code alone.
 */
package com.sytaren.alerty.settings;

import com.sytaren.alerty.comm.AppConstants;

/**
 * A stored Wi-Fi access point or beacon that marks an indoor position.
 */
public class WifiAp {
	private int id;
	private String bssid;
	private String name;
	private String info;
	/**
	 * Decides both flags below; a value equal to none of the three AppConstants codes tested makes
	 * isBeacon and isPersonalType both false.
	 */
	private int type;
	private double locationLat;
	private double locationLon;
	private int map;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }

	public String getBssid() { return bssid; }
	public void setBssid(String bssid) { this.bssid = bssid; }

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public String getInfo() { return info; }
	public void setInfo(String info) { this.info = info; }

	public int getType() { return type; }
	public void setType(int type) { this.type = type; }

	public double getLocationLat() { return locationLat; }
	public void setLocationLat(double locationLat) { this.locationLat = locationLat; }

	public double getLocationLon() { return locationLon; }
	public void setLocationLon(double locationLon) { this.locationLon = locationLon; }

	public int getMap() { return map; }
	public void setMap(int map) { this.map = map; }

	public boolean isBeacon() {
		return type == AppConstants.WIFIAP_TYPE_BEACON_USER || type == AppConstants.WIFIAP_TYPE_BEACON_COMPANY;
	}

	/**
	 * WIFIAP_TYPE_BEACON_USER passes this check and isBeacon too, so one record can be both
	 * personal and a beacon.
	 */
	public boolean isPersonalType() {
		return type == AppConstants.WIFIAP_TYPE_USER || type == AppConstants.WIFIAP_TYPE_BEACON_USER;
	}
}
