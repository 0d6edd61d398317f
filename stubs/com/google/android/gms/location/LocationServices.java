// Stand-in for Google Play services' LocationServices; not the real library.
package com.google.android.gms.location;

public final class LocationServices {

    /** Token for GoogleApiClient.Builder.addApi; the stand-in ignores it. */
    public static final Object API = new Object();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
