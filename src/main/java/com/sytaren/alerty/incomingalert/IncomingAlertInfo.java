/*
 * Holds an alert received from another user, filled from JSON by Gson using the @SerializedName
 * keys "userinfo" and "alertinfo". Coordinates and accuracy are kept as strings. getSource turns
 * the alert's numeric source into a localized label and appends any extra text.
 */
package com.sytaren.alerty.incomingalert;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import eu.alerty.enterprise.R;

/**
 * This class represents an incoming alert from another user
 *
 */

public class IncomingAlertInfo {

    private String accuracy;

    private String alarmInformation;

    private String latitude;

    private String longitude;

    private boolean acceptable;

    @SerializedName("userinfo")
    public UserInfo userInfo;

    @SerializedName("alertinfo")
    public AlertInfo alertInfo;

    public class UserInfo {

    	private String name;

    	private String sex;

    	private String age;

    	@SerializedName("generalinfo")
    	private String generalInfo;

    }

    /**
     * Several getters here return "" instead of null so callers can display the value without
     * checks. getAddress and getMap return the raw field.
     */
    public class AlertInfo {

    	private int source;

    	private String date;

        private String address;

    	private String extra;

    	private String wifi;

    	@SerializedName("alertsent")
    	private String alertSent;

    	@SerializedName("acceptedby")
    	private String acceptedBy;

    	private String accepted;

    	private String closed;

    	private int map;


		public String getAddress() {
			return address;
		}

		public String getWifi() {
			return wifi == null ? "" : wifi;
		}

		public String getClosed() {
			return closed == null ? "" : closed;
		}

		public String getAlertSent() {
			return alertSent == null ? "" : alertSent;
		}

		public String getAccepted() {
			return accepted == null ? "" : accepted;
		}

		public String getAcceptedBy() {
			return acceptedBy == null ? "" : acceptedBy;
		}

		public int getMap() {
			return map;
		}
    }

    public String getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(String accuracy) {
		this.accuracy = accuracy;
	}

    public boolean getAcceptable() {
        return acceptable;
    }

	public String getLatitude() {
		return latitude;
	}
	public void setLatitude(String lat) {
		latitude = lat;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String lon) {
		longitude = lon;
	}

	/**
	 * Needs alertInfo to be non-null, otherwise it throws NullPointerException. Sources 0 to 6 map
	 * to string resources; any other value leaves the label empty.
	 */
	public String getSource(Context context) {

        String source = "";

		switch (alertInfo.source)
		{
		case 0:
			source = context.getString(R.string.alert_type_0);
			break;
		case 1:
			source = context.getString(R.string.alert_type_1);
			break;
		case 2:
			source = context.getString(R.string.alert_type_2);
			break;
		case 3:
			source = context.getString(R.string.alert_type_3);
			break;
		case 4:
			source = context.getString(R.string.alert_type_4);
			break;
		case 5:
			source = context.getString(R.string.alert_type_5);
			break;
		case 6:
			source = context.getString(R.string.alert_type_6);
			break;
		}

		// With a null or empty extra the label stands alone. With source 9 and extra "Pendant",
		// the format gives " - Pendant", because the label part is "".
		if (alertInfo.extra != null && alertInfo.extra.length() > 0) {

			source = String.format("%s - %s", source, alertInfo.extra);
		}

		return source;
    }

	public String getAlarmInformation() {
        return alarmInformation;
    }

}
