package com.google.android.gms.maps.model;

/**
 * Stand-in for the Maps SDK's marker image: the drawable resource it was made from.
 */
public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
