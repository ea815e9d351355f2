// Stand-in for Google Play services' fused location (stubs/, see README): the request, kept as
// the platform's LocationRequestCompat that FusedLocationProviderClient hands on.
package com.google.android.gms.location;

import androidx.core.location.LocationRequestCompat;

public final class LocationRequest {
    final LocationRequestCompat compat;

    private LocationRequest(LocationRequestCompat compat) {
        this.compat = compat;
    }

    public static final class Builder {
        private final LocationRequestCompat.Builder compat;

        public Builder(int priority, long intervalMillis) {
            // Every priority other than PRIORITY_HIGH_ACCURACY becomes balanced power accuracy,
            // whereas Play services keeps low-power and passive distinct.
            compat = new LocationRequestCompat.Builder(intervalMillis).setQuality(
                priority == Priority.PRIORITY_HIGH_ACCURACY
                    ? LocationRequestCompat.QUALITY_HIGH_ACCURACY
                    : LocationRequestCompat.QUALITY_BALANCED_POWER_ACCURACY);
        }

        public Builder setMinUpdateIntervalMillis(long millis) {
            compat.setMinUpdateIntervalMillis(millis);
            return this;
        }

        public Builder setMaxUpdateDelayMillis(long millis) {
            compat.setMaxUpdateDelayMillis(millis);
            return this;
        }

        public LocationRequest build() {
            return new LocationRequest(compat.build());
        }
    }
}
