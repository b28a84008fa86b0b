/*
 * Plain data holder for one alert, built by AlertManager through the package-private constructor
 * and passed to the banner presenter while the alert is being polled.
 */
package com.sytaren.alerty.comm;

public class AlertInfo {
    public int alertId;
    public int alertUserId;
    public String userName;
    public String message;
    public String roomName;
    public String token;

    AlertInfo(int alertId, int alertUserId, String userName, String message, String roomName, String token) {
        this.alertId = alertId;
        this.alertUserId = alertUserId;
        this.userName = userName;
        this.message = message;
        this.roomName = roomName;
        this.token = token;
    }
}
