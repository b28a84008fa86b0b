/*
 * Mutable holder for one location fix, with double coordinates, integer measures, a timestamp and
 * an sos flag.
 */
package com.sytaren.alerty.location;

public class Position {

    public double latitude;
    public double longitude;
    public int accuracy;
    public int altitude;
    public int speed;
    public int distance;
    public int course;
    public long timestamp;
    public int duration;
	public boolean sos;
}
