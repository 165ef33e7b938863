// Stand-in for Yandex MapKit (a map renderer on Yandex's servers with native code): keeps camera and placemarks so a run can read them.
package com.yandex.mapkit.mapview;

import android.content.Context;
import android.widget.FrameLayout;
import com.yandex.mapkit.map.Map;

/** Draws a plain map-coloured background only. */
public class MapView extends FrameLayout {
    private final Map map = new Map();
    private boolean started, noninteractive;

    public MapView(Context context) {
        super(context);
        setBackgroundColor(0xFFE8E4DA);
    }

    public Map getMap() { return map; }

    public void onStart() { started = true; }

    public void onStop() { started = false; }

    public boolean isStarted() { return started; }

    public void setNoninteractive(boolean noninteractive) { this.noninteractive = noninteractive; }

    public boolean isNoninteractive() { return noninteractive; }
}
