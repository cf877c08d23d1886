// Stand-in for the Google Maps Android API's UiSettings: stores the flags only.
package com.google.android.gms.maps;

public class UiSettings {
    private boolean compassEnabled;
    private boolean zoomControlsEnabled;
    private boolean allGesturesEnabled;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        allGesturesEnabled = enabled;
    }
}
