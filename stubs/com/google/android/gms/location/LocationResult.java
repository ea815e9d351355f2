// Stand-in for Google Play services' fused location (stubs/, see README): one delivered fix.
package com.google.android.gms.location;

import android.location.Location;

public final class LocationResult {
    /**
     * Holds one fix, where Play services keeps a list.
     */
    private final Location last;

    LocationResult(Location last) {
        this.last = last;
    }

    public Location getLastLocation() {
        return last;
    }
}
