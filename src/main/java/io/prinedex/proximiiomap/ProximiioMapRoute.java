/*
 * Holds an ordered node list and checks whether a position is near the route's end: the last
 * element must be on the same floor and within the radius, in metres, by Location.distanceBetween.
 */
package io.prinedex.proximiiomap;

import android.location.Location;

import java.util.ArrayList;

@SuppressWarnings("WeakerAccess")
public class ProximiioMapRoute {
    public ArrayList<ProximiioMapRouteNode> nodes;

    public ProximiioMapRoute(ArrayList<ProximiioMapRouteNode> nodes) {this.nodes = nodes; }

    public boolean isNearDestination(double lat, double lon, double radius, int floorNumber) {
        // An empty or null list throws here; the destination is the final list element, whatever
        // the next links between nodes say.
        ProximiioMapRouteNode destinationNode = nodes.get(nodes.size() - 1);
        if (destinationNode.getFloorNumber() == floorNumber) {
            double destinationLat = destinationNode.getLat();
            double destinationLon = destinationNode.getLon();
            float[] distance = new float[1];
            Location.distanceBetween(lat, lon, destinationLat, destinationLon, distance);
            // Example: a point 4.2 m away with radius 5 counts as near; the boundary itself (5.0)
            // also counts.
            boolean withinRadius = distance[0] <= radius;
            if (withinRadius) {
                return true;
            }
        }
        return false;
    }

    public ArrayList<ProximiioMapRouteNode> getNodes() {
        return nodes;
    }
}
