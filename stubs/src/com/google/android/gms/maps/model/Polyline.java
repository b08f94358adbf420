// Stand-in for Google Maps' Polyline (the map library is not available here): a line on the map;
// nothing draws it, so it keeps nothing.
package com.google.android.gms.maps.model;

public final class Polyline {
}
