/*
 * A serializable holder for three LocationPoint values: the south-west corner, the north-east
 * corner and the centre of a map area. It has plain accessors, and nothing ties the centre to the
 * corners.
 */
package com.sytaren.alerty.settings;

import com.peldevo.library.widgets.staticmap.LocationPoint;

import java.io.Serializable;

public class MapBounds implements Serializable
{
	private static final long serialVersionUID = -4192385597993314339L;

	private LocationPoint boundsSW;
	private LocationPoint boundsNE;
	private LocationPoint boundsCenter;
	
	public LocationPoint getBoundsSW() {
		return boundsSW;
	}
	public void setBoundsSW(LocationPoint boundsSW) {
		this.boundsSW = boundsSW;
	}
	public LocationPoint getBoundsNE() {
		return boundsNE;
	}
	public void setBoundsNE(LocationPoint boundsNE) {
		this.boundsNE = boundsNE;
	}
	public LocationPoint getBoundsCenter() {
		return boundsCenter;
	}
	public void setBoundsCenter(LocationPoint boundsCenter) {
		this.boundsCenter = boundsCenter;
	}
}
