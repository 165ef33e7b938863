// Stand-in for Yandex MapKit (a map renderer on Yandex's servers with native code): keeps camera and placemarks so a run can read them.
package com.yandex.mapkit.map;

public class IconStyle {
    private Float scale;

    public IconStyle setScale(float scale) { this.scale = scale; return this; }

    public Float getScale() { return scale; }
}
