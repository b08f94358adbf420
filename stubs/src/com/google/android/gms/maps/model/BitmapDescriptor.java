// Stand-in for Google Maps' BitmapDescriptor (the map library is not available here): a marker
// icon, either a default marker of a hue or a bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final float hue;
    private final Bitmap bitmap;

    BitmapDescriptor(float hue, Bitmap bitmap) {
        this.hue = hue;
        this.bitmap = bitmap;
    }

    /** The hue of a default marker, or -1 for a bitmap icon (not in the real API; for tests). */
    public float getHue() {
        return hue;
    }

    /** The bitmap of a bitmap icon, or null (not in the real API; for tests). */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
