// Stand-in for Yandex MapKit (a map renderer on Yandex's servers with native code): keeps camera and placemarks so a run can read them.
package com.yandex.mapkit.map;

public class Map {
    private final MapObjectCollection mapObjects = new MapObjectCollection();
    private CameraPosition cameraPosition;

    public void move(CameraPosition position) { cameraPosition = position; }

    /** The last position moved to, null before the first move. */
    public CameraPosition getCameraPosition() { return cameraPosition; }

    public MapObjectCollection getMapObjects() { return mapObjects; }
}
