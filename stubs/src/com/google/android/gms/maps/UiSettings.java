// Stand-in for Google Maps' UiSettings (the map library is not available here): takes the flags and keeps nothing.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }
}
