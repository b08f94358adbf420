// Stand-in for Google Maps' BitmapDescriptor (the map library is not available here): a marker
// icon, either a default marker of a hue or a bitmap; nothing draws it, so it keeps neither.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
