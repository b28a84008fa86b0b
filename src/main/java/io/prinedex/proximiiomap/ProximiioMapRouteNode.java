/*
 * Mutable route waypoint holding coordinates, floor, help text and label; setNext links nodes into
 * a singly linked chain, and a node whose next was never set has null there.
 */
package io.prinedex.proximiiomap;

public class ProximiioMapRouteNode {
    public double lat;
    public double lon;
    public int floorNumber;
    /**
     * The constructor leaves this null; it changes only through setNext or by writing the public
     * field directly.
     */
    public ProximiioMapRouteNode next;
    public String helpText;
    public String label;

    public ProximiioMapRouteNode(final double lat, final double lon, final int floorNumber, final String helpText, final String label) {
        this.lat = lat;
        this.lon = lon;
        this.floorNumber = floorNumber;
        this.helpText = helpText;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public ProximiioMapRouteNode getNext() {
        return next;
    }

    public int getFloorNumber() {
        return floorNumber;
    }

    public String getHelpText() {
        return helpText;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public void setNext(ProximiioMapRouteNode target) {
        next = target;
    }

    /**
     * The label can be replaced after construction, unlike the help text, which has no setter.
     */
    public void setLabel(String label) {
        this.label = label;
    }
}
