// Stand-in for Yandex MapKit (a map renderer on Yandex's servers with native code): keeps camera and placemarks so a run can read them.
package com.yandex.mapkit.geometry;

public class Point {
    private final double latitude, longitude;

    public Point(double latitude, double longitude) { this.latitude = latitude; this.longitude = longitude; }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }
}
