// Stand-in for the Google Maps Android API's Marker: position, title, snippet and icon; no info
// window is drawn; remove() takes it off its map's marker list.
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {
    private final List<Marker> mapMarkers;
    private final LatLng position;
    private final String title;
    private final BitmapDescriptor icon;
    private String snippet;

    // Called by the stand-in GoogleMap, which passes its own marker list.
    public Marker(List<Marker> mapMarkers, MarkerOptions options) {
        this.mapMarkers = mapMarkers;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void showInfoWindow() {
    }

    public void remove() {
        mapMarkers.remove(this);
    }
}
