// Stand-in for Yandex MapKit (a map renderer on Yandex's servers with native code): keeps camera and placemarks so a run can read them.
package com.yandex.runtime.image;

import android.content.Context;

public class ImageProvider {
    private final int resourceId;

    private ImageProvider(int resourceId) { this.resourceId = resourceId; }

    public static ImageProvider fromResource(Context context, int resourceId) { return new ImageProvider(resourceId); }

    public int getResourceId() { return resourceId; }
}
