// Stand-in for the Google Maps Android API's PolylineOptions: keeps points and colour (width and
// geodesic flag are accepted and not drawn).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PolylineOptions {
    private final List<LatLng> points = new ArrayList<LatLng>();
    private int color = 0xff000000;

    public PolylineOptions() {
    }

    public PolylineOptions add(LatLng... newPoints) {
        return addAll(Arrays.asList(newPoints));
    }

    public PolylineOptions addAll(Iterable<LatLng> newPoints) {
        for (LatLng p : newPoints) {
            points.add(p);
        }
        return this;
    }

    public PolylineOptions width(float width) {
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions geodesic(boolean geodesic) {
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }
}
