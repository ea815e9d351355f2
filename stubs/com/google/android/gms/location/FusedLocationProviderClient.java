// Stand-in for Google Play services' fused location (stubs/, see README). The real provider runs
// inside the Google Play services app; this one hands each request on to the platform's
// LocationManager (GPS provider), which does the real work.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import androidx.core.location.LocationListenerCompat;
import androidx.core.location.LocationManagerCompat;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private final LocationManager manager;
    private final Map<LocationCallback, LocationListenerCompat> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Throws SecurityException without location permission, as the platform does. */
    public void requestLocationUpdates(LocationRequest request, LocationCallback callback,
                                       Looper looper) {
        LocationListenerCompat listener =
            location -> callback.onLocationResult(new LocationResult(location));
        LocationManagerCompat.requestLocationUpdates(
            manager, LocationManager.GPS_PROVIDER, request.compat, listener, looper);
        // Registering the same callback twice leaves the first listener on the LocationManager
        // with no way to remove it, whereas Play services replaces the earlier request.
        listeners.put(callback, listener);
    }

    public void removeLocationUpdates(LocationCallback callback) {
        LocationListenerCompat listener = listeners.remove(callback);
        if (listener != null) {
            LocationManagerCompat.removeUpdates(manager, listener);
        }
    }
}
