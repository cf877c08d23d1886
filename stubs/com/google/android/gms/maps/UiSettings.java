// Stand-in for the Google Maps Android API's UiSettings: there are no controls, so the flags change nothing.
package com.google.android.gms.maps;

public class UiSettings {
    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setAllGesturesEnabled(boolean enabled) {
    }
}
