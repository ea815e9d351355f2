// Stand-in for Google Play services' fused location (stubs/, see README): a location priority.
package com.google.android.gms.location;

public final class Priority {
    /**
     * Only this priority exists here, whereas Play services defines more.
     */
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private Priority() {}
}
