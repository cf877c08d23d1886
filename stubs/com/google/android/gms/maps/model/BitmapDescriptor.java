// Stand-in for the Google Maps Android API's BitmapDescriptor: only the marker hue is kept.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    public float getHue() {
        return hue;
    }
}
