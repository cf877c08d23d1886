// Stand-in for the Google Maps Android API's BitmapDescriptorFactory: default markers by hue.
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {
    public static final float HUE_ORANGE = 30f;
    public static final float HUE_GREEN = 120f;
    public static final float HUE_AZURE = 210f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
