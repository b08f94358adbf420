// Stand-in for Google Maps' PolylineOptions (the map library is not available here): points,
// width and colour of a line, taken and not kept (nothing draws the line).
package com.google.android.gms.maps.model;

public final class PolylineOptions {
    public PolylineOptions add(LatLng point) {
        return this;
    }

    public PolylineOptions width(float width) {
        return this;
    }

    public PolylineOptions color(int color) {
        return this;
    }
}
