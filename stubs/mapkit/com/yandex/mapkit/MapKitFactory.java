// Stand-in for Yandex MapKit (a map renderer on Yandex's servers with native code): keeps camera and placemarks so a run can read them.
package com.yandex.mapkit;

public class MapKitFactory {
    private static final MapKitFactory INSTANCE = new MapKitFactory();
    private int started;

    public static MapKitFactory getInstance() { return INSTANCE; }

    public void onStart() { started++; }

    public void onStop() { if (started > 0) started--; }

    /** True while more onStart than onStop calls were made. */
    public boolean isStarted() { return started > 0; }
}
